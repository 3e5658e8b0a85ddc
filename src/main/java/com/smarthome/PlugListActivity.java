/*
 * Builds a list of plug-type sub-devices from the inherited devList and rebuilds it each time
 * gotSlaveDev runs. onStart resets the no-plug warning counter, requests the device list and sets
 * the inherited rsThread's refresh time to 10. getData filters devices into per-row maps in mData,
 * and the adapter reads mData by position. A scroll listener saves the first visible row and its
 * offset so each rebuilt list reopens at the same place. Tapping a row routes on the device
 * status: 2 opens PlugActivity, 1 or 3 shows a toast, and 0 opens DeviceEditActivity.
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
import java.util.ListIterator;
import java.util.Map;

public class PlugListActivity extends SlaveListActivity{
	private TextView title;
	private ListView plugList;
	private List<Map<String, Object>> mData;
	private View view_main;
	
	//防止多次弹出无插座模块提示
	private int count;
	
	/**
	 * scrollPos is the index of the first visible row and scrollTop is that row's top offset; the
	 * scroll listener records both and gotSlaveDev reapplies them, and both start at 0 so the
	 * first load shows the top.
	 */
	private int scrollPos;
	private int scrollTop;
	
	@Override
	protected void gotSlaveDev(){
		if(mData != null){
			mData.clear();
		}
		mData = getData(devList);
		plugList.setDivider(null);
		// A new adapter is created on each refresh; it reads the outer mData field directly rather
		// than receiving the data.
		plugList.setAdapter(new MyListAdapter(this));
		plugList.setSelectionFromTop(scrollPos, scrollTop);	//重新设定ListView位置
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle3_list);
		getViews();
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Resetting count lets the no-plug warning appear again once per start of the activity.
		count = 0;
		getSlaveDevList();
		
		rsThread.setFreshTime(10);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	private void getViews(){
		title = (TextView) findViewById(R.id.text_pagestyle3list_title);
		title.setText(getString(R.string.function_plug));
		view_main = findViewById(R.id.RelativeLayout_pagestyle3list_list);
		view_main.setBackgroundResource(R.drawable.login_middle_table);
		plugList = (ListView) findViewById(R.id.listview_pagestyle3list_list);
		plugList.setOnScrollListener(new AbsListView.OnScrollListener(){
			public void onScrollStateChanged(AbsListView view, int scrollState){
				// scrollPos only changes when scrolling stops, while scrollTop is refreshed on
				// every scroll state change.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					scrollPos = plugList.getFirstVisiblePosition();
				}
				if(mData != null){
					// Child 0 is the first visible row, and its top is negative when it is partly
					// scrolled off: a top of -20 means 20 pixels are hidden. An empty list has no
					// child, so the offset falls back to 0.
					View v = plugList.getChildAt(0);
            		scrollTop = (v == null) ? 0 : v.getTop();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
			}
		});
	}
	
	@Override
	public void onClickBk(View v){
		this.finish();
	}

	private List<Map<String, Object>> getData(ArrayList<DsProtocol.SubDevice> devList){
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ListIterator<DsProtocol.SubDevice> itr = devList.listIterator();
		while(itr.hasNext()){
			DsProtocol.SubDevice dev = itr.next();
			
			// A device whose serial equals dispatchServer.serialNumber is kept only if it is a
			// plug and its flag is nonzero; any other device only needs to be a plug.
			if (dev.sn == dispatchServer.serialNumber) {
				if (isPlug(dev.sub_type) && 0 != dev.flag) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", dev.name);
					// The serial is stored already formatted for display, while the raw SubDevice
					// is kept under "dev" for the click handlers.
					map.put("sn", proto.formatSn(dev.sn));
					map.put("state", getModuleImg(dev.sub_type, dev.status));
					map.put("devtype", dev.sub_type);
					map.put("moduleid", dev.module_id);
					map.put("flag",dev.flag);
					map.put("dev", dev);
					list.add(map);
				}
			}else{
				if (isPlug(dev.sub_type)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", dev.name);
					map.put("sn", proto.formatSn(dev.sn));
					map.put("state", getModuleImg(dev.sub_type, dev.status));
					map.put("devtype", dev.sub_type);
					map.put("moduleid", dev.module_id);
					map.put("flag",dev.flag);
					map.put("dev", dev);
					list.add(map);
				}
			}
		}
		
		// count limits the warning to one toast per run of empty results. For example, an empty
		// refresh shows the toast and sets count to 1, a second empty refresh stays silent, and
		// finding one plug sets count back to 0.
		if (list.size() == 0 && count == 0) {
			AlertToast.showAlert(this, getString(R.string.info_no_plugs_modules));
			count++;
		} else if (list.size() > 0) {
			count = 0;
		}
		
		
		return list;
	}

	public class MyListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private Context context;
		
		public MyListAdapter(Context context){
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Each row view is inflated once, and its child views are cached in a ViewHolder
			// stored as the view's tag so a recycled row skips the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_childpc, null);
				holder.title_img = (ImageView) convertView.findViewById(R.id.list_style2_title_img);
				holder.title = (TextView) convertView.findViewById(R.id.list_style2_title);
				holder.desp = (TextView) convertView.findViewById(R.id.list_style2_desp);
				holder.bindstate = (TextView) convertView.findViewById(R.id.list_style2_bindstate);
				holder.right_arrow = (ImageView) convertView.findViewById(R.id.list_style2_right_arrow);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_style2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			((Integer)mData.get(position).get("flag")).intValue();
			holder.right_arrow.setVisibility(View.GONE);
			DsProtocol.SubDevice dev = (DsProtocol.SubDevice) mData.get(position).get("dev");
			
			holder.title_img.setImageResource(R.drawable.device_electric_plug);
			holder.title.setText((String)(mData.get(position).get("name")));
			holder.title.setTextColor(0xffffffff);
			holder.desp.setText((String)(mData.get(position).get("sn")));
			// The status text is the "state" label followed by whatever getBindState returns for
			// dev.status.
			holder.bindstate.setText(getString(R.string.state) + getBindState(dev.status));
			
			// The listener is set again on every bind because a recycled row would otherwise keep
			// the listener, and so the position, of the row it last showed.
			addClickListener(holder, position);
			
			return convertView;
		}
		
		/**
		 * Uses the same status routing as the row click, except that status 2 opens
		 * ModuleEditActivity and passes the module id under the key "id".
		 */
		private void addMoreClick(final int position, ViewHolder holder){
			holder.right_arrow.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					DsProtocol.SubDevice dev = (DsProtocol.SubDevice) mData.get(position).get("dev");
					if(dev.status == 2){
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putLong("sn", dev.sn);
						bundle.putInt("id", (Integer)(mData.get(position).get("moduleid")));
						bundle.putString("name", (String)mData.get(position).get("name"));
						intent.setClass(context, ModuleEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else{
						switch(dev.status){
						case 1: 
							AlertToast.showAlert(PlugListActivity.this, getString(R.string.info_binding));
							break;
						case 3: 
							AlertToast.showAlert(PlugListActivity.this, getString(R.string.info_bind_offline));
							break;
						case 0: 
							Bundle bundle_unbind = new Bundle();
							bundle_unbind.putLong("sn", dev.sn);
							bundle_unbind.putString("name", dev.name);
							bundle_unbind.putInt("devtype", dev.sub_type);
							bundle_unbind.putInt("status", dev.status);
							boolean itv_support = false;
							int flag = 0;
							// Checks the first module_count modules for id 200. If one matches,
							// itv becomes true and flag takes the flag of the last matching
							// module; if none matches, itv stays false and flag stays 0.
							for(int i=0 ; i<dev.module_count ; i++){
								if(dev.modules.get(i).id == 200){
									itv_support = true;
									flag = dev.modules.get(i).flag;
								}
							}
							bundle_unbind.putBoolean("itv", itv_support);
							bundle_unbind.putInt("flag", flag);
							Intent intent_unbind = new Intent();
							intent_unbind.setClass(PlugListActivity.this, DeviceEditActivity.class);
							intent_unbind.putExtras(bundle_unbind);
							startActivity(intent_unbind);
							break;
						default: break;
						}
					}
				}
			});
		}
		
		private void addClickListener(ViewHolder holder, final int position){
			holder.bar.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// position is fixed when the row is bound, but mData is read at click time, so
					// the click uses whatever row sits at that index in the current list.
					Map<String, Object> data = mData.get(position);
					DsProtocol.SubDevice dev = (DsProtocol.SubDevice) data.get("dev");
					// Rows whose flag has bit 0x80 set need the "vip" setting in gcfg: 0x81 & 0x80
					// is nonzero and triggers the check, while 0x01 skips it. A missing "vip"
					// entry silently ignores the click, and a false value shows the not-VIP toast.
					if((((Integer)mData.get(position).get("flag")).intValue() & 0x80) != 0){
						if(gcfg.get("vip") == null) {
							return;
						} else {
							if(!((Boolean)gcfg.get("vip"))){
								AlertToast.showAlert(PlugListActivity.this, getString(R.string.err_not_vip));
								return;
							}
						}
					}

					// Status 2 passes sn, name, moduleid and flag to PlugActivity; status values
					// other than 0 to 3 do nothing.
					if(dev.status == 2){
						Bundle bundle = new Bundle();
						bundle.putLong("sn", dev.sn);
						bundle.putString("name", (String)mData.get(position).get("name"));
						bundle.putInt("moduleid", (Integer)(data.get("moduleid")));
						bundle.putInt("flag", (Integer)mData.get(position).get("flag"));
						Intent intent = new Intent();
						intent.setClass(context, PlugActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						switch(dev.status){
						case 1:
							AlertToast.showAlert(PlugListActivity.this, getString(R.string.info_binding));
							break;
						case 3:
							AlertToast.showAlert(PlugListActivity.this, getString(R.string.info_bind_offline));
							break;
						case 0:
							Bundle bundle_unbind = new Bundle();
							bundle_unbind.putLong("sn", dev.sn);
							bundle_unbind.putString("name", dev.name);
							bundle_unbind.putInt("devtype", dev.sub_type);
							bundle_unbind.putInt("status", dev.status);
							boolean itv_support = false;
							int flag = 0;
							for(int i=0 ; i<dev.module_count ; i++){
								if(dev.modules.get(i).id == 200){
									itv_support = true;
									flag = dev.modules.get(i).flag;
								}
							}
							bundle_unbind.putBoolean("itv", itv_support);
							bundle_unbind.putInt("flag", flag);
							Intent intent = new Intent();
							intent.setClass(PlugListActivity.this, DeviceEditActivity.class);
							intent.putExtras(bundle_unbind);
							startActivity(intent);
							break;
						default: break;
						}
					}
				}
			});
		}
	}

	/**
	 * Holds one row's child views and is stored as the row view's tag so getView can reuse them.
	 */
	public final class ViewHolder{  
	    ImageView title_img; 
	    TextView title;
	    TextView desp;
	    TextView bindstate;
	    ImageView right_arrow;
	    View bar;
	} 
	
}
