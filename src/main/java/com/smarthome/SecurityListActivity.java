/*
 * Lists the security devices found in RemoteList and opens DeviceSecurityActivity for a tapped
 * one. onCreate reads isSupportAlarm from the launching Intent; when it is false a toast is shown,
 * and gotSlaveDev only clears the data, so no adapter is attached. When it is true, gotSlaveDev
 * keeps entries with dev_type 134 and copies their fields into per-row maps in mData. It then
 * attaches a fresh MyListAdapter and restores the scroll position the scroll listener recorded.
 * Each row's click listener copies that row's map fields into the extras for the detail screen.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 安防查询界面
 * 
 */
public class SecurityListActivity extends SlaveListActivity {
    /**
     * Cached child views of one list row, stored as the row view's tag.
     */
    public class Holder {
        ImageView img_device;
        TextView text_deviceName;
        TextView text_deviceState;
        View device_bar;
        View imgup;
    }
    
    /**
     * 适配器类，用于为listview设置数据
     *
     */
    public class MyListAdapter extends BaseAdapter {private Context context;
        private LayoutInflater mInflater;
        
        /**
         * 构造函数
         * @param context 上下文，用于获取控件属性。
         */
        public MyListAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }
        
        /**
         * 获取列表中项目的个数
         */
        public int getCount() {
            return mData.size();
        }
        
        public Object getItem(int position) {
            return null;
        }
        
        public long getItemId(int position) {
            return 0;
        }
        
        /**
         * 用于获取在指定位置的视图
         * 
         * @param position
         *            视图索引
         * @param convertView
         *            可复用的视图
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            
            if (convertView == null) {
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.liststyle_safe, null);
                holder.img_device = (ImageView) convertView
                        .findViewById(R.id.img_deviceOperate_list_title);
                holder.text_deviceName = (TextView) convertView
                        .findViewById(R.id.text_deviceOperate_list_title);
                holder.text_deviceState = (TextView) convertView
                        .findViewById(R.id.text_deviceOperate_list_desp);
                holder.device_bar = convertView
                        .findViewById(R.id.RelativeLayout_list_deviceOperate);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Every map built in gotSlaveDev holds these three keys, so the casts succeed;
            // "img_device" must hold an Integer drawable id.
            holder.img_device.setImageResource((Integer) mData.get(position).get(
                    "img_device"));
            holder.text_deviceName.setText((String) mData.get(position).get(
                    "text_deviceName"));
            holder.text_deviceState.setText((String) mData.get(position).get(
                    "text_deviceState"));
            // The listener is reattached on every bind, so a recycled row always opens the entry
            // at its current position.
            addClickListener(holder, position);
            return convertView;
        }
        
        /**
         * 响应点击事件，进入设备操作的界面
         * 
         * @param holder
         *            View的Holder，可在此获取bar, txt
         * @param position
         *            项目的位置
         */
        private void addClickListener(final Holder holder, final int position) {
            // 点击事件，进入详细操作界面
            holder.device_bar.setOnClickListener(new View.OnClickListener() {
                // mData is read when the row is tapped, not when it was bound, so the extras
                // reflect the map at that position at tap time. Each Integer cast relies on
                // gotSlaveDev having stored the key in every map.
                public void onClick(View v) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("name", (String) mData.get(position)
                            .get("text_deviceName"));
                    bundle.putLong("masterSn", dispatchServer.serialNumber);
                    bundle.putInt("local_id", (Integer) mData.get(position)
                            .get("local_id"));
                    bundle.putInt("ir_id", (Integer) mData.get(position)
                            .get("ir_id"));
                    bundle.putInt("factory_id", (Integer) mData.get(position)
                            .get("factory_id"));
                    bundle.putInt("ability", (Integer) mData.get(position)
                            .get("ability"));
                    bundle.putInt("area_id", (Integer) mData.get(position)
                            .get("area_id"));
                    bundle.putInt("ir_addr", (Integer) mData.get(position)
                            .get("ir_addr"));
                    bundle.putInt("time_stamp_id", (Integer) mData.get(position)
                            .get("time_stamp_id"));
                    bundle.putInt("ir_addr", (Integer) mData.get(position)
                            .get("ir_addr"));
                    bundle.putInt("alarm_flag", (Integer) mData.get(position)
                            .get("alarm_flag"));
                    intent.setClass(SecurityListActivity.this,
                            DeviceSecurityActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                
            });
            
        }
        
    }
    
    private TextView text_title;
    /**
     * Row maps built by gotSlaveDev and read by MyListAdapter and its click listeners.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    private ListView List;
    /**
     * Read once from the Intent in onCreate, defaulting to false when the extra or the whole
     * extras bundle is absent. It gates all list building.
     */
    private Boolean isSupportAlarm = false;
    private Bundle params;
    /**
     * Index of the first visible row and its top offset in pixels, recorded by the scroll listener
     * and passed to setSelectionFromTop after each rebuild.
     */
    private int scrollPos;
    private int scrollTop;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagestyle3_list);
        // 读取是否支持安防查询
        Intent intent = getIntent();
        params = intent.getExtras();
        if (params != null) {
            isSupportAlarm = params.getBoolean("isSupportAlarm", false);
        }
        if (!isSupportAlarm) {
            AlertToast.showAlert(getBaseContext(),
                    getString(R.string.safelist_not_support));//不支持安防查询
        }
        getViews();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this screen repeats the RemoteConfig call and sets
        // the refresh value to 10 again.
        RemoteConfig(0, proto.newRemoteAttri());
        rsThread.setFreshTime(10);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
    }
    
    /**
     * 获取布局中的各个控件
     */
    private void getViews() {
        text_title = (TextView) findViewById(R.id.text_pagestyle3list_title);
        text_title.setText(getString(R.string.function_safety));
        List = (ListView) findViewById(R.id.listview_pagestyle3list_list);
        List.setOnScrollListener(new AbsListView.OnScrollListener() {
            
            /* 表示状态改变时的响应方法
             */
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 获得第一个显示的view的pos
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // scrollPos changes only when scrolling comes to rest, while scrollTop is
                    // updated on every state change. For example, with row 5 first and shifted up
                    // 20 pixels, the pair becomes 5 and -20, which setSelectionFromTop restores.
                    scrollPos = List.getFirstVisiblePosition();
                }
                if (mData != null) {
                    // An empty list has no child at index 0, giving scrollTop 0.
                    View v = List.getChildAt(0);
                    scrollTop = (v == null) ? 0 : v.getTop();
                }
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                
            }
            
        });
    }
    
    @Override
    public void onClickBk(View v) {
        finish();
    }
    
    /**
     * 处理返回的遥控设备列表数据，向mData中添加数据，由MyListAdapter进行调用使用
     */
    @Override
    protected void gotSlaveDev() {
        // Clears previous rows first; when alarm support is off nothing more happens, so the
        // screen stays empty.
        if (mData == null) {
            mData = new ArrayList<Map<String, Object>>();
        } else {
            mData.clear();
        }
        if (isSupportAlarm) {
            if (RemoteList != null) {
                if (RemoteList.size() != 0) {
                    for (int i = 0; i < RemoteList.size(); i++) {
                        DsProtocol.RemoteAttri Attri = RemoteList.get(i);
                        // An entry matching DelRemote on both time_stamp_id and local_id is
                        // skipped, and DelRemote is cleared at that moment. Only the first match
                        // in this pass is hidden, and later passes filter nothing.
                        if ((DelRemote == null)
                                || !(Attri.time_stamp_id == DelRemote.time_stamp_id && Attri.local_id == DelRemote.local_id)) {
                            // Only dev_type 134 becomes a row. Every field the click listener
                            // reads is copied into the map, and the icon comes from
                            // getDeviceSecurityIcon by factory_id.
                            if (Attri.dev_type == 134) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("img_device", getDeviceSecurityIcon(Attri.factory_id));
                                map.put("text_deviceName", Attri.name);
                                map.put("local_id", Attri.local_id);
                                map.put("ir_id", Attri.ir_id);
                                map.put("factory_id", Attri.factory_id);
                                map.put("ability", Attri.ability);
                                map.put("area_id", Attri.area_id);
                                map.put("time_stamp_id", Attri.time_stamp_id);
                                map.put("ir_addr", Attri.ir_addr);
                                map.put("alarm_flag", Attri.alarm_flag);
                                // alarm_flag 1 shows the open message, while 0 and 2 both show the
                                // close message. Any other value leaves "text_deviceState" absent
                                // from the map.
                                if (Attri.alarm_flag == 1) {
                                    map.put("text_deviceState",
                                            getString(R.string.safelist_message_open));
                                } else if (Attri.alarm_flag == 2) {
                                    map.put("text_deviceState",
                                            getString(R.string.safelist_message_close));
                                } else if (Attri.alarm_flag == 0) {
                                    map.put("text_deviceState",
                                            getString(R.string.safelist_message_close));
                                }
                                mData.add(map);
                            }
                        } else {
                            DelRemote = null;
                        }
                    }
                    // Toast when filtering leaves no rows, e.g. when RemoteList holds only other
                    // dev_types; the empty-list branch below shows the same toast.
                    if (mData.size() == 0) {
                        AlertToast.showAlert(this,
                                getString(R.string.safelist_no_device));
                    }
                } else {
                    AlertToast.showAlert(this,
                            getString(R.string.safelist_no_device));
                }
                // A new adapter replaces the old one on each call, which resets scrolling, so the
                // saved position and offset are reapplied right after. This runs whenever
                // RemoteList is non-null, even if it is empty.
                List.setDivider(null);
                List.setAdapter(new MyListAdapter(SecurityListActivity.this));
                List.setSelectionFromTop(scrollPos, scrollTop);
            }
        }
    }
    
}
