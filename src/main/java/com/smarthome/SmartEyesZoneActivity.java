/*
 * Lists provinces fetched from the server, each row showing its name and online device count, and
 * opens a per-province screen when a row is tapped. Each start sends a "GetProvince" request with
 * pid 0 and binds a fresh adapter to the list. The reply reaches getProvinceListHandler, which
 * either shows an error toast or replaces mdata and refreshes the adapter. The adapter reads the
 * outer mdata field on every call, so swapping the reference is enough for the list to pick up new
 * rows.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartEyesZoneActivity extends MyActivity {

    private TextView head_title;
    /**
     * Each map is one row, read through the keys "name", "number" and "id".
     */
    private List<Map<String,Object>> mdata = new ArrayList<Map<String,Object>> ();
    private MyListAdapter mySimpleAdapter;
    private ListView class_list;
    /**
     * Receives the "GetProvince" reply. A nonzero getError result shows errMsgInner and leaves the
     * current rows in place.
     */
    protected Handler getProvinceListHandler = new MyHandler() {
        public void handleMessage(Message msg) {

            if (getError(msg) != 0) {
                AlertToast.showAlert(SmartEyesZoneActivity.this, errMsgInner);
            } else {
                // Replaces the whole list rather than merging; if the bundle holds no
                // "ProvinceList", mdata becomes null and getCount reports 0 rows.
                SmartEyesZoneActivity.this.mdata = (ArrayList<Map<String, Object>>)rData.getSerializable("ProvinceList");
                mySimpleAdapter.notifyDataSetChanged();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.classify);
        getViews();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The request goes out before the adapter exists, so the handler relies on mySimpleAdapter
        // being set by the time the reply is handled.
        getProvinceList(0);
        // A new adapter is built on every start, so returning to this screen refetches and rebinds
        // the list.
        mySimpleAdapter = new MyListAdapter(this);
        class_list.setAdapter(mySimpleAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void getViews() {
        class_list = (ListView) findViewById(R.id.listview_classify);
        head_title = (TextView)findViewById(R.id.text_pagestyle3_title);
        head_title.setText(getString(R.string.zone));

        class_list.setDivider(null);

    }
    /**
     * Sends pid in the request bundle; if HttpPacket.clone returns null, nothing is sent and the
     * list keeps its current rows.
     */
    public void getProvinceList(int pid) {
        HttpPacket pkt = null;
        pkt = HttpPacket.clone(this, "GetProvince", getProvinceListHandler);
        if (pkt != null) {

            sData=new Bundle();
            sData.putInt("pid", pid);
            pkt.makeSendBuffer(sData);

            pkt.SendRequest("GET");
        }
    }

    /**
     * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    public final class ViewHolder {
        ImageView img;
        TextView title;
        public TextView sub_title;
        View bar;
        LinearLayout citys;
        public ImageView arrows;
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater ;
        private Context context;

        public MyListAdapter(Context context)
        {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * An empty or null mdata gives 0 rows.
         */
        @Override
        public int getCount() {
            return mdata != null?mdata.size():0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates and tags a row only when no recycled view is given; otherwise it reuses the
         * holder from the tag. Either way, the text and listeners are set again for the current
         * position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.liststyle_lassify, null);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.list_style8_img);
                holder.title = (TextView) convertView
                        .findViewById(R.id.list_style8_title1);
                holder.sub_title = (TextView) convertView
                        .findViewById(R.id.list_style8_sub_title);
                holder.bar = convertView.findViewById(R.id.RelativeLayout_list_style8);
                holder.citys = (LinearLayout) convertView.findViewById(R.id.Linear_layout_city_list);
                holder.arrows = (ImageView) convertView.findViewById(R.id.list_style8_image2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Hides the arrow and shows the image on each bind, because a recycled row may carry
            // another row's state.
            holder.arrows.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);
            holder.title.setText((String)mdata.get(position).get("name"));
            holder.sub_title.setText("在线设备数："+mdata.get(position).get("number"));

            addClickListener(holder,position);
            return convertView;
        }

        /**
         * The listeners are replaced on each bind and capture only the position. They look up
         * mdata when tapped, so they use whatever list is current at that moment.
         */
        public void addClickListener(ViewHolder holder,final int position) {
            String s = (String)mdata.get(position).get("name");
            // A tap on the row bar opens SmartEyesDeviceActivity with type "province", the name,
            // and the row's "id" as pid. The cast to Integer throws if "id" is missing or not an
            // Integer.
            holder.bar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "province");
                    bundle.putString("name", (String)mdata.get(position).get("name"));
                    bundle.putInt("pid", (Integer)mdata.get(position).get("id"));
                    Intent intent = new Intent();
                    intent.setClass(SmartEyesZoneActivity.this, SmartEyesDeviceActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            });

            // A tap on the image opens SmartEyesTypeActivity with pid and the name under the key
            // "procince".
            holder.img.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("pid", (Integer)mdata.get(position).get("id"));
                    bundle.putString("procince", (String)mdata.get(position).get("name"));
                    Intent intent = new Intent();
                    intent.setClass(SmartEyesZoneActivity.this, SmartEyesTypeActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }
    }
}
