/*
 * Lists the sub-devices and remote entries that belong to one area and opens a control or setup
 * screen when a row is tapped. onCreate reads the area id and title from the intent extras.
 * onStart asks for the slave device list, and gotSlaveDev rebuilds the rows from the shared gcfg
 * lists "devList" and "RemoteList". mData is the one backing list read by both the adapter and the
 * click handlers. Each row map holds an image, a title, a type (1 for sub-devices, 2 for remote
 * entries) and the device object, and the scroll offset saved when scrolling stops is restored
 * whenever a new adapter is set.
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaDeviceListActivity extends SlaveListActivity {
	private ListView List;
	/**
	 * Defaults to 0 when the extras lack "area_id", and stays 0 when there are no extras at all;
	 * it is the key that both device lists are filtered on.
	 */
	private int area_id;
	private String area_name;
	/**
	 * Created on the first refresh and cleared on later ones, so the adapters keep reading the
	 * same list object.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * First visible row index, recorded only when scrolling goes idle and fed to
	 * setSelectionFromTop after each new adapter.
	 */
	private int scrollPos;
	/**
	 * Pixel offset of the first visible child, so the restored position matches where the row sat
	 * and not just which row was on top.
	 */
	private int scrollTop;
	private TextView text_title;
	private Bundle params;
	protected ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	/**
	 * Limits the "no device in this area" toast and the empty adapter setup to the first empty
	 * result.
	 */
	private boolean isFirstData = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pagestyle2_list);
		Intent intent = this.getIntent();
		params = intent.getExtras();
		if (params!=null){
			area_id = params.getInt("area_id", 0);
			area_name = params.getString("area_name");
		}
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back from a control screen fetches fresh data; the rows
		// are rebuilt in gotSlaveDev.
		getSlaveDevList();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	private void getViews(){
		text_title = (TextView)this.findViewById(R.id.text_pagestyle2list_title);
		text_title.setText(area_name);
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		
		List.setOnScrollListener(new AbsListView.OnScrollListener(){

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When the list is empty, getChildAt(0) is null and scrollTop falls back to 0.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					scrollPos = List.getFirstVisiblePosition();
				}
				if(mData!=null){
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, 
					int visibleItemCount, int totalItemCount) {
			}
			
		});
	}

	@Override
	protected void gotSlaveDev() {
		getDevlist();
	}
	
	private void getDevlist(){
		// Both lists are read again from the shared config on every refresh, so changes made
		// elsewhere show up on the next fetch.
		devList = (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList");
		RemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");
		if (mData == null){
			mData = new ArrayList<Map<String, Object>>();
		}else{
			mData.clear();
		}
		// A sub-device is included if any module with id 286 has a flag equal to area_id. Its
		// module_id becomes the last module id below 140. Its flag becomes the largest module
		// flag, starting from 0, so all-negative flags give 0. Example: modules (id 5, flag 3) and
		// (286, flag 7) with area_id 7 give an included row with module_id 5 and flag 7. These
		// writes change the shared device objects even for devices that are not shown.
		for (int i=0; i<devList.size(); i++ ){
			boolean isAddDeivce = false;
			DsProtocol.SubDevice dev = devList.get(i);
			int temp_flag = 0;
			for (int j=0;j<dev.module_count;j++){
				// module 286 carries the area id in its flag
				if((dev.modules.get(j).id == 286) && (area_id == dev.modules.get(j).flag)){
					isAddDeivce = true;
				}
				if (dev.modules.get(j).id < 140){
					dev.module_id = dev.modules.get(j).id;
				}
				if (temp_flag < dev.modules.get(j).flag){
					temp_flag = dev.modules.get(j).flag;
				}
			}
			dev.flag = temp_flag;
			if (isAddDeivce){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img", getDeviceImg(dev.sub_type));
				map.put("title", dev.name);
				// Stored with the row but never read by getView, which binds only the image and
				// the title.
				map.put("status",getStateImg(dev.status));
				map.put("type",1);
				map.put("dev", dev);
				mData.add(map);
			}
		}
		// Remote entries are appended after all sub-devices and are matched on their own area_id
		// field; for types other than 134, the icon depends on both dev_type and factory_id.
		for(int i=0;i< RemoteList.size();i++){
			DsProtocol.RemoteAttri Attri = RemoteList.get(i);
			if (area_id == Attri.area_id){
				Map<String, Object> map = new HashMap<String, Object>();
				if (Attri.dev_type == 134){		//安防类设备图标与其他设备不同
					map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
				}else{
					map.put("img", getRemoteDeviceImg(Attri.dev_type,RemoteList.get(i).factory_id));
				}
				map.put("title", Attri.name);
				map.put("type",2);
				map.put("dev", RemoteList.get(i));
				mData.add(map);
			}
		}
		// On the first empty result, the toast appears and an adapter with zero rows is installed.
		// Later empty results only notify the existing adapter, so the toast is not shown again. A
		// non-empty result always gets a fresh adapter, followed by the scroll restore.
		if(mData.size()==0){
			if (isFirstData){
				AlertToast.showAlert(context, getString(R.string.area_no_device));
				isFirstData = false;
				List.setDivider(null);
				List.setAdapter(new MyListAdapter(this));
				List.setSelectionFromTop(scrollPos, scrollTop);
			}else if (List.getAdapter() instanceof BaseAdapter){
				((BaseAdapter) List.getAdapter()).notifyDataSetChanged();
			}
		}else{
			List.setDivider(null);
			List.setAdapter(new MyListAdapter(this));
			List.setSelectionFromTop(scrollPos, scrollTop);
		}
	}
	
	@Override
	public void onClickBk(View v) {
		this.finish();
	}
	
	/**
	 * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	public class Holder {
		ImageView img_device;
		TextView text_deviceName;
		View device_bar;
		View imgup;
	}
	
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count is read live from mData, so clearing and refilling it and then calling
			// notifyDataSetChanged shows the new rows.
			return mData.size();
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
			Holder holder = null;
			
			if (convertView == null) {
				holder = new Holder();
				convertView = this.mInflater.inflate(R.layout.liststyle_deviceoperate, null);
				holder.img_device = (ImageView) convertView.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName = (TextView) convertView.findViewById(R.id.text_deviceOperate_list_title);
				holder.device_bar = convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.img_device.setImageResource((Integer) mData.get(position).get("img"));
			holder.text_deviceName.setText((String) mData.get(position).get("title"));
			addClickListener(holder,position);
			return convertView;
		}
		
		/**
		 * Any row type other than 1 is treated as a remote entry: its fields, plus a map from
		 * state_id to state_value, go into the bundle, and dev_type then picks the screen. If two
		 * states share an id, the later value wins.
		 */
		private void addClickListener(final Holder holder, final int position) {
			holder.device_bar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					if ((Integer)mData.get(position).get("type")!=1){
						DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri)mData.get(position).get("dev");
						bundle.putLong("masterSn", dispatchServer.serialNumber);
						bundle.putString("name", remote_dev.name);
						bundle.putInt("local_id", remote_dev.local_id);
						bundle.putInt("ir_id",remote_dev.ir_id);
						bundle.putInt("factory_id", remote_dev.factory_id);
						bundle.putInt("ability", remote_dev.ability);
						bundle.putInt("area_id",remote_dev.area_id);
						bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
						bundle.putInt("ir_addr", remote_dev.ir_addr);
						bundle.putInt("alarm_flag", remote_dev.alarm_flag);
						bundle.putInt("type", remote_dev.dev_type);
						Map<Integer,Integer> state = new HashMap<Integer, Integer>();
						for(int i=0;i<remote_dev.States.size();i++){
							state.put(remote_dev.States.get(i).state_id,remote_dev.States.get(i).state_value);
						}
						bundle.putSerializable("state", (Serializable)state);
						
						// A dev_type with no matching case launches nothing.
						switch (remote_dev.dev_type){
						case 129: //窗帘
							intent.setClass(context, DeviceCurtainControlActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 132:   //插座
							intent.setClass(context, DevicePlugControlActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 133:   //灯
							intent.setClass(context, DeviceLightControlActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 134:  //安防
							intent.putExtras(bundle);
							intent.setClass(context, DeviceSecurityActivity.class);
							AreaDeviceListActivity.this.startActivity(intent);
							break;
						case 1:
						case 2:   //TV
							// Bit value 2 of ability picks the newer screen; for example, ability
							// 3 gives 3 & 2 = 2 and opens it, while ability 1 falls to
							// SelectManufacturerActivity with the extra "device_name".
							if ((remote_dev.ability & 2)!=0){   //新TV码库
								intent.putExtras(bundle);
								intent.setClass(context, DeviceInfraredTVActivity.class);
								AreaDeviceListActivity.this.startActivity(intent);
							}else{    //老码库
								bundle.putInt("local_id", remote_dev.local_id);	
								bundle.putString("device_name", remote_dev.name);
								intent.setClass(AreaDeviceListActivity.this, SelectManufacturerActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
							break;
						case 3:   //air
							if ((remote_dev.ability & 2)!=0){   //新AIR码库
								intent.putExtras(bundle);
								intent.setClass(context, DeviceInfraredAir1Activity.class);
								AreaDeviceListActivity.this.startActivity(intent);
							}else{    //老码库
								bundle.putInt("local_id", remote_dev.local_id);	
								bundle.putString("device_name", remote_dev.name);
								intent.setClass(AreaDeviceListActivity.this, SelectManufacturerActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
							break;
						case 10:  //IPTV
							intent.setClass(context, DeviceInfraredTV2Activity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 11:  //IPTVBox
							intent.setClass(context, DeviceInfraredTVBoxActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 12:   //AIR2
							intent.setClass(AreaDeviceListActivity.this, DeviceInfraredAir2Activity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 13: //智能遥控器
							intent.setClass(context, DeviceDIY2ControlActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
							break;
						case 254: //DIY控制
							intent.putExtras(bundle);
							// Forwarding counts as enabled only when the gcfg value
							// "spport_forward" is the string "true". In that case factory_id 1 to
							// 4 each pick a specific screen and any other value opens the DIY
							// screen. Without it, only factory_id 0 opens the DIY screen and every
							// other value shows an unsupported toast.
							if (gcfg.get("spport_forward")!=null && gcfg.getString("spport_forward").equals("true")){
								if (remote_dev.factory_id == 1){  //新TV码库
									intent.setClass(context, DeviceInfraredTV2Activity.class);
								}else if(remote_dev.factory_id == 2){ //tvbox
									intent.setClass(context, DeviceInfraredTVBoxActivity.class);
								}else if(remote_dev.factory_id == 3){  //新AIR码库
									intent.setClass(context, DeviceInfraredAir2Activity.class);
								}else if(remote_dev.factory_id == 4){
									intent.setClass(context, DeviceDIY2ControlActivity.class);
								}else{
									intent.setClass(context, DeviceDIYControlActivity.class);
								}
								startActivity(intent);
							}else{
								if (remote_dev.factory_id == 0){
									intent.setClass(context, DeviceDIYControlActivity.class);
									startActivity(intent);
								}else{
									AlertToast.showAlert(context, getString(R.string.device_info_nosppoort_infr));
								}
							}
							break;
						}
					}else{
						DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
						// A sub-device opens its control screen only when sub_type is 280 or
						// status is 2; otherwise its status decides between setup and a toast. A
						// sub_type with no matching case launches nothing.
						if (ij_dev.sub_type == 280 || ij_dev.status == 2){
							bundle.putLong("sn", ij_dev.sn);
							bundle.putString("name", ij_dev.name);
							bundle.putInt("moduleid", ij_dev.module_id);
							bundle.putInt("flag", ij_dev.flag);
							switch (ij_dev.sub_type){
								case 0: 	//M3主机
									intent.putExtras(bundle);
									intent.setClass(context, GatewayInfoActivity.class);
									startActivity(intent);
								   break;
								case 1: 	//001E
									intent.putExtras(bundle);
									intent.setClass(context, Device001EListActivity.class);
									startActivity(intent);
								  break;
								case 3: 	//新Vision
									bundle.putInt("moduleid", ij_dev.module_id);
									intent.putExtras(bundle);
									intent.setClass(context, VideoActivity.class);
									startActivity(intent);
									break;
								case 6: 	//M2中心
									intent.putExtras(bundle);
									intent.setClass(context, GatewayInfoActivity.class);
									startActivity(intent);
									  break;
								case 8: 	//插座
									intent.putExtras(bundle);
									// module_id was set in getDevlist from the last module id
									// below 140; a value of 0 opens the gateway info screen
									// instead of the plug screen.
									if (ij_dev.module_id == 0){
										intent.setClass(context, GatewayInfoActivity.class);
									}else{
										intent.setClass(context, PlugActivity.class);
									}
									startActivity(intent);
									break;
								case 201: 	//老Vision
									intent.putExtras(bundle);
									intent.setClass(context, VideoActivity.class);
									startActivity(intent);
									break;
								case 202: 	//电量插座
									intent.putExtras(bundle);
									intent.setClass(context, PlugActivity.class);
									startActivity(intent);
									  break;
								case 203:  //电教
									bundle.putInt("method", -1879048191);
									bundle.putBoolean("isHaveGnet", true);
									intent.putExtras(bundle);
									intent.setClass(context, EducationListActivity.class);
									startActivity(intent);
									break;
								case 204:  //健康卫士
									bundle.putBoolean("isHaveBelter", true);
									bundle.putBoolean("firstpageIn", true);
									intent.putExtras(bundle);
									intent.setClass(context, HealthListActivity.class);
									startActivity(intent);
									break;
								case 214:	//红外学习转发
									bundle.putBoolean("LearnPage", false);
									intent.putExtras(bundle);
									intent.setClass(context, DeviceInfraredTVActivity.class);
									startActivity(intent);
									break;
								}
						}else{
							Bundle bundle_binding = new Bundle();
							// Status 0 sends itv as true, plus that module's flag, when a module
							// with id 200 exists; the last such module wins. Status 1 sends itv
							// false and flag 0. Status 3 only shows the offline toast, and any
							// other status does nothing. The name passed on is the row's displayed
							// text, not ij_dev.name.
							switch (ij_dev.status){
							case 0:
								//可以配置
								bundle_binding = new Bundle();
								bundle_binding.putLong("sn", ij_dev.sn);
								bundle_binding.putString("name", holder.text_deviceName.getText().toString());
								bundle_binding.putInt("devtype", ij_dev.sub_type);
								bundle_binding.putInt("status", ij_dev.status);
								bundle_binding.putInt("Exflag", ij_dev.Exflag);
								
								boolean itv_support = false;
								int flag = 0;
								for(int i=0; i<ij_dev.module_count; i++){ 
									if (ij_dev.modules.get(i).id == 200){
										itv_support = true;
										flag = ij_dev.modules.get(i).flag;
									}
								}
								bundle_binding.putBoolean("itv", itv_support);
								bundle_binding.putInt("flag", flag);
								intent = new Intent();
								intent.setClass(AreaDeviceListActivity.this, DeviceEditActivity.class);
								intent.putExtras(bundle_binding);
								startActivity(intent);
								break;
							case 1:
								//已绑定但未配置
								bundle_binding.putLong("sn", ij_dev.sn);
								bundle_binding.putString("name", holder.text_deviceName.getText().toString());
								bundle_binding.putInt("devtype", ij_dev.sub_type);
								bundle_binding.putInt("status", ij_dev.status);
								bundle_binding.putInt("Exflag", ij_dev.Exflag);
								
								bundle_binding.putBoolean("itv", false);
								bundle_binding.putInt("flag", 0);
								intent = new Intent();
								intent.setClass(AreaDeviceListActivity.this, DeviceEditActivity.class);
								intent.putExtras(bundle_binding);
								startActivity(intent);
								break;
							case 3:
								//离线
								AlertToast.showAlert(AreaDeviceListActivity.this, getString(R.string.info_bind_offline));
								break;
							}
						}
					}
				}
			});
		}
	}
}
