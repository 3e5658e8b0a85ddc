/*
 * Lists the current gateway's remote-controllable appliances and, when one is tapped, opens the
 * control screen that matches its type. The "isSupportRemote" intent extra decides whether
 * anything is listed. onStart calls RemoteConfig and sets rsThread's refresh time. gotSlaveDev
 * rebuilds mData from RemoteList, skips the entry matching DelRemote and security-type devices,
 * and then sets a new adapter. A scroll listener records the first visible position and its top
 * offset so each rebuild can restore where the user was. Each row's click listener packs the
 * device's fields and states into a Bundle and picks the target activity from dev_type, ability
 * and factory_id.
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

public class ApplianceListActivity extends SlaveListActivity {

	private ListView List;
	private Bundle params;
	/**
	 * Taken from the "isSupportRemote" intent extra; stays false when there are no extras.
	 */
	private Boolean isSupportRemote = false;
	
	private TextView text_title;
	private List<Map<String, Object>> mData;
	/**
	 * scrollPos and scrollTop are written by the scroll listener and passed to setSelectionFromTop
	 * after each rebuild, so a periodic refresh does not jump the list back to the top.
	 */
	private int scrollPos;
	private int scrollTop;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle3_list);
		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			isSupportRemote = params.getBoolean("isSupportRemote", false);
		}
		
		if (!isSupportRemote) {
			// The activity still starts; gotSlaveDev later shows a no-device toast instead of a
			// list.
			AlertToast.showAlert(getBaseContext(), getString(R.string.not_support_remoter));
		} 
		
		getViews();		
	}

	@Override
	public void onStart() {
		super.onStart();
		isFirst = true;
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

	private void getViews() {
		text_title = (TextView) findViewById(R.id.text_pagestyle3list_title);
		text_title.setText(getString(R.string.function_appliance));
		List = (ListView) findViewById(R.id.listview_pagestyle3list_list);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is saved only when scrolling stops. The top offset is updated on
				// every state change once data exists, and is 0 when the list has no child views.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (mData != null) {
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

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// mData stays null until gotSlaveDev runs, and the adapter is only set after that.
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
			Holder holder;
			// Recycled rows keep their Holder in the view tag, which avoids repeated findViewById
			// calls.
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.liststyle_deviceoperate,
						null);
				holder.img_device = (ImageView) convertView
						.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName = (TextView) convertView
						.findViewById(R.id.text_deviceOperate_list_title);
				holder.device_bar = (View) convertView
						.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.img_device
					.setImageResource((Integer) mData.get(position).get(
							"img_device"));
			holder.text_deviceName.setText((String) mData.get(position).get(
					"text_deviceName"));
			// The listener is attached again on every call because a recycled row may now show a
			// different position.
			addClickListener(holder, position);
			
			return convertView;
		}

		private void addClickListener(Holder holder, final int position) {

			holder.device_bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The device object stored under "dev" by gotSlaveDev supplies every extra
					// that the control screens receive.
					DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mData.get(position).get("dev");
					Intent intent = new Intent();
					Bundle  bundle = new Bundle();
					bundle.putLong("masterSn", dispatchServer.serialNumber);
					bundle.putString("name", remote_dev.name);
					bundle.putInt("local_id", remote_dev.local_id);
					bundle.putInt("ir_id", remote_dev.ir_id);
					bundle.putInt("factory_id", remote_dev.factory_id);
					bundle.putInt("ability", remote_dev.ability);
					bundle.putInt("area_id", remote_dev.area_id);
					bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
					bundle.putInt("ir_addr", remote_dev.ir_addr);
					bundle.putInt("alarm_flag", remote_dev.alarm_flag);
					Map<Integer, Integer> state = new HashMap<Integer, Integer>();
					// Converts the States list into a state_id to state_value map; if an id
					// repeats, its last value wins.
					for (int i=0; i<remote_dev.States.size(); i++) {
						state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
					}
					bundle.putSerializable("state", (Serializable) state);
					// For types 1, 2 and 3, bit 2 of ability chooses between the control screen
					// and manufacturer selection. For example, ability 3 (binary 11) has that bit
					// set and opens the control screen, while ability 1 goes to
					// SelectManufacturerActivity with type, local_id and device_name added. An
					// unknown dev_type does nothing.
					switch (remote_dev.dev_type) {
					case 1: // tv
						if ((remote_dev.ability&2) != 0) {
							intent.putExtras(bundle);
							intent.setClass(context, DeviceInfraredTVActivity.class);
							startActivity(intent);
						} else {
							bundle.putInt("type", remote_dev.dev_type);
							bundle.putInt("local_id", remote_dev.local_id);
							bundle.putString("device_name", remote_dev.name);							
							intent.setClass(ApplianceListActivity.this, SelectManufacturerActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						break;
					case 2: // stb
						if ((remote_dev.ability&2) != 0) {
							intent.putExtras(bundle);
							intent.setClass(context, DeviceInfraredTVActivity.class);
							startActivity(intent);
						} else {
							bundle.putInt("type", remote_dev.dev_type);
							bundle.putInt("local_id", remote_dev.local_id);
							bundle.putString("device_name", remote_dev.name);							
							intent.setClass(ApplianceListActivity.this, SelectManufacturerActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						break;
					case 3: // air
						if ((remote_dev.ability&2) != 0) {
							intent.putExtras(bundle);
							intent.setClass(context, DeviceInfraredAir1Activity.class);
							startActivity(intent);
						} else {
							bundle.putInt("type", remote_dev.dev_type);
							bundle.putInt("local_id", remote_dev.local_id);
							bundle.putString("device_name", remote_dev.name);							
							intent.setClass(ApplianceListActivity.this, SelectManufacturerActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
						break;
					
					case 132: // plug
						intent.putExtras(bundle);
						intent.setClass(context, DevicePlugControlActivity.class);
						startActivity(intent);
						break;
					case 133: // light
						intent.putExtras(bundle);
						intent.setClass(context, DeviceLightControlActivity.class);
						startActivity(intent);
						break;
					case 129: // curtain
						intent.putExtras(bundle);
						intent.setClass(context, DeviceCurtainControlActivity.class);
						startActivity(intent);
						break;
					case 134: // security
						intent.putExtras(bundle);
						intent.setClass(context, DeviceSecurityActivity.class);
						startActivity(intent);
						break;
					// For DIY devices, factory_id 1 to 4 each select a dedicated screen; any other
					// value falls back to DeviceDIYControlActivity.
					case 254: // DIY(红外遥控器)
						intent.putExtras(bundle);
						if (remote_dev.factory_id == 1) {
							intent.setClass(context, DeviceInfraredTV2Activity.class);
						} else if (remote_dev.factory_id == 2) {
							intent.setClass(context, DeviceInfraredTVBoxActivity.class);
						} else if (remote_dev.factory_id == 3) {
							intent.setClass(context, DeviceInfraredAir2Activity.class);
						} else if (remote_dev.factory_id == 4) {
							intent.setClass(context, DeviceDIY2ControlActivity.class);							
						} else {
							intent.setClass(context, DeviceDIYControlActivity.class);							
						}
						startActivity(intent);
						break;
					default:
						break;
					}
				}
			});			
		}
	}

	public class Holder {
		ImageView img_device;
		TextView text_deviceName;
		View device_bar;
		View imgup;
	}
	
	@Override
	protected void gotSlaveDev() {
		// The existing list is cleared rather than replaced, so a refresh never duplicates rows.
		if (mData==null) {
			mData = new ArrayList<Map<String, Object>>();
		} else {
			mData.clear();
		}
		
		// 只有支持遥控的网关需要显示，这个列表
		if ( isSupportRemote) {
			// 查询从机列表（安防设备不在此显示）
			if  (RemoteList != null)  {
				if (RemoteList.size() != 0) {
					for (int i = 0; i < RemoteList.size(); i++) {
						DsProtocol.RemoteAttri Attri = RemoteList.get(i);
						// The first entry that matches DelRemote on both time_stamp_id and
						// local_id is skipped once, and DelRemote is cleared, so a later refresh
						// shows that device again if it is still reported.
						if (DelRemote != null && (Attri.time_stamp_id == DelRemote.time_stamp_id && Attri.local_id == DelRemote.local_id)) {
							DelRemote = null;
						} else {
							// 0x86 is 134, the security type that the click switch sends to
							// DeviceSecurityActivity; such devices are left out of this list.
							if (Attri.dev_type != 0x86) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("img_device", getDeviceIcon(Attri.dev_type, RemoteList.get(i).factory_id));
								map.put("text_deviceName", RemoteList.get(i).name);
								map.put("dev", RemoteList.get(i));
								mData.add(map);
							}
						}
					}
					// Devices were reported, but every one was filtered out.
					if (mData.size() == 0) {
						AlertToast.showAlert(this, getString(R.string.applicationlist_no_control));
					}
				} else {
					AlertToast.showAlert(this, getString(R.string.applicationlist_no_control));
				}
				// A new adapter is built on every refresh; the saved scroll position is then
				// restored.
				List.setDivider(null);				
				List.setAdapter(new MyListAdapter(this));
				List.setSelectionFromTop(scrollPos, scrollTop);
			}
		} else {
			// Reached when the gateway does not support remotes; mData stays empty and no adapter
			// is set.
			AlertToast.showAlert(this, getString(R.string.applicationlist_no_device));
		}
	}

	/******************************************************** 按 钮 操 作 ***********************************************/
	// 　返回键
	@Override
	public void onClickBk(View v) {
		finish();
	}
}
