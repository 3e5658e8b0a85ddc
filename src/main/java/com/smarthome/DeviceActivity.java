package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends SlaveListActivity
{
	private GridView GridViewDevice; 
	private DeciceAdapter DeviceAdapter; 
	private List<Map<String, Object>> mDataDevice;
	private TextView text_title;
	private boolean MultiMode = false;
	private boolean hasAlarm = false;
	private int which;
	private RadioButton radioButton_lighttype_choose1;
	private RadioButton radioButton_lighttype_choose2;
	
	private int[] uuids;
	private HashSet<Integer> LogsSet;
	private HashSet<Integer> readLogsSet;
	private HashSet<Integer> ResultSet;
	private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();

	private int share_type = 3;// default
	private long share_sn;
	private String typeStr;
	private List<DsProtocol.PublicDevice> SharedDevice = null;
	private boolean isFirst = true;
	private boolean isFirst_share = true;
	private boolean isFirst_getkey = true;
	private boolean hasForward = false;
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	private ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
	private boolean SupportArea = false;
	private boolean has001E = false;
	private boolean spport_001E = false;
	private int avc_factory;
	private int avc_type = 0;
	
	private Handler RemoteKeyHandler = new MyHandler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			ArrayList<DsProtocol.RemoteKeyAttri> Key = null;

			if(getError(msg) != 0) {
				AlertToast.showAlert(context,getErrStr(errNo,getString(R.string.info_getusrerr)));
			} else {
				Key = (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");
				if(rData.getInt("action") == 0) {
					if(Key != null && Key.size() > 0) {
						// The key list is stored under the first key's local_id as a string. An
						// empty or null reply leaves GKeyList unchanged.
						GKeyList.put(""+Key.get(0).local_id,Key);
						gcfg.put("KeyList",GKeyList);
					}
				}
			}
		}
	};
	
	// 服务器响应处理
	private Handler getAreaHandler = new MyHandler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			int ac_action = 0;
			
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			} else {
				ac_action = rData.getInt("action");
				if(ac_action == 0) {
					if(Areas != null) {
						// This clears the list object that gcfg still holds under "Areas", before
						// the reply replaces it.
						Areas.clear();
					}
					Areas = (ArrayList<DsProtocol.Areas>)rData.getSerializable("Areas");
					if(gcfg.get("Areas") != null) {
						gcfg.remove("Areas");
					}
					gcfg.put("Areas", Areas);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if(b != null)
		{
			// Without extras, share_sn stays 0 and share_type stays 3. With extras but no
			// share_sn, it defaults to the master's own serial number.
			share_sn = b.getLong("share_sn",dispatchServer.serialNumber);
			share_type = b.getInt("share_type",3);
		}

		getViews();
	}

	@SuppressWarnings("unchecked")
	@Override
	public  void onStart()
	{	
		super.onStart();
		
		getSlaveDevList();
		// The share count is requested only on the first start, and only when the view is public.
		if(isFirst_share && isPublic) {
			ShareCount();
		}
		
		// The cached shared list is shown at once. The request that follows refreshes it.
		SharedDevice = (ArrayList<DsProtocol.PublicDevice>)gcfg.get("SharedDevice");
		if(SharedDevice != null && DeviceAdapter != null) {
			DeviceAdapter.notifyDataSetChanged();
		}
		getSharedDevice(0);
		isFirst_share = false;
		// Resetting this makes key lists get fetched again on every start.
		isFirst_getkey = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * 获得视图组件
	 */ 
	public void getViews() 
	{
		GridViewDevice =  (GridView)findViewById(R.id.GridView_pagestyle_list);
		mDataDevice = new ArrayList<Map<String, Object>>();
		DeviceAdapter = new DeciceAdapter(this);
		GridViewDevice.setAdapter(DeviceAdapter);

		text_title = (TextView)findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_device));
	}

	/**
	 * 加入GridView需要显示的数据 
	 */ 
	@Override
	protected void gotSlaveDev()
	{
		int i;
		String isSupportArea;
		
		// 获取安防-区域
		if(gcfg.get("isSupportArea") != null) {
			isSupportArea = (String)gcfg.get("isSupportArea");
			if(isSupportArea.equals("true")) {
				SupportArea = true;
				getAreaInfo(0, 0, 0, null);
			}
		}
		
		// 安防-是否支持联动命令
		if(gcfg.get("spport_forward") != null) {
			if(gcfg.getString("spport_forward").equals("true")) {
				hasForward = true;
			}
		}
		
		// 是否支持安防定制
		if(gcfg.get("has001E") != null ) {
			if (gcfg.getString("has001E").equals("true")) {
				has001E = true;
			}
		}
		
		// 是否支持安防-ZIGBEE-001E（ZIGBEE安防设备）
		if(gcfg.get("spport_001E") != null) {
			if (gcfg.getString("spport_001E").equals("true")) {
				spport_001E = true;
			}
		}
		
		// The grid data is rebuilt from scratch on every call.
		if (mDataDevice == null)
		    mDataDevice = new ArrayList<Map<String, Object>>();
		else
		    mDataDevice.clear();

		// 是不是主设备？
		boolean share_master;
		if(dispatchServer.serialNumber == share_sn) share_master = true;
		else share_master = false;

		for (i = 0; i < devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			// Types 281 and 282 only set flags. They never get a tile of their own.
			if (dev.sub_type == 281) {
				hasRemote = true;
			}
			// 不管是否授权0，1，还是授权2该有的都有_______get安防报警数据
			else if (dev.sub_type == 282) {
				// The alarm-log summary (action 8) is requested only once, until an error sets
				// isFirst back to true.
				if(isFirst) {
					getSecurityLogInfo(8, 0, 0, 0, null);
					isFirst = false;
				}
				hasAlarm = true;
				gcfg.put("support_alarm", "true");
			}
			else {
				// 主设备的共享彩图（没有过用户密码验证 ）
				if(dev.sn == dispatchServer.serialNumber && dev.status == 3 && isPublic && !share_master) {
					DsProtocol.SubDevice VirtualDevice = proto.newSubDevice();
					Map<String, Object> map = new HashMap<String, Object>();
					VirtualDevice.sub_type = share_type;
					VirtualDevice.virtualdevice = true;
					switch(VirtualDevice.sub_type) {
					case 3:
						VirtualDevice.name = getString(R.string.slavelist_sub_type_003);
						break;
					case 6:
						VirtualDevice.name = getString(R.string.slavelist_sub_type_006);
						break;
					case 8:
						VirtualDevice.name = getString(R.string.slavelist_sub_type_008);
						break;
					case 201:
						VirtualDevice.name = getString(R.string.slavelist_sub_type_003);
						break;
					case 0:
						VirtualDevice.name = getString(R.string.slavelist_sub_type_007);
						break;
					default:
						VirtualDevice.name = getString(R.string.slavelist_sub_type_unknown);
						break;
					}
					VirtualDevice.status = 3;
					VirtualDevice.sn = share_sn;
					
					// 通过该设备的类型来设置他的图标
					map.put("img", getDeviceImg(VirtualDevice.sub_type));

					map.put("title", VirtualDevice.name);
					map.put("status", getStateImg(VirtualDevice.status));
					map.put("type", 1);// 子设备
					map.put("dev", VirtualDevice);
					mDataDevice.add(map);
					// This leaves the whole device loop, not just the switch. Once the master's
					// shared tile is added, no later sub-device is listed or checked for type 281
					// or 282.
					break;
				}
		
				// 是自己的子设备（用户名密码验证0，授权1）
				// || 被分享的子设备(授权2)
				if((share_sn == dev.sn) || (!isPublic || share_master)) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("img", getDeviceImg(dev.sub_type));
					map.put("title", dev.name);
					map.put("status", getStateImg(dev.status));
					map.put("type", 1);// 子设备
					map.put("dev", dev);
					mDataDevice.add(map);
				}
			}	
		}

		// Any remote still present that matches the pending deletion is removed here, and
		// DelRemote is cleared. The check inside the next loop then only fires if no match was
		// found.
		if(RemoteList != null && DelRemote != null) {
			for(i = 0; i < RemoteList.size(); i++) {
				if(RemoteList.get(i).time_stamp_id == DelRemote.time_stamp_id && RemoteList.get(i).local_id == DelRemote.local_id) {
					RemoteList.remove(i);
					DelRemote = null;
					break;
				}
			}
		}
		
		// 遥控器
		if(RemoteList != null && (!isPublic || share_master)) {	
			boolean is_getkey = false;
			for (i = 0; i < RemoteList.size(); i++) {
				DsProtocol.RemoteAttri Attri = RemoteList.get(i);
				if(DelRemote!=null&&Attri.time_stamp_id==DelRemote.time_stamp_id&&Attri.local_id==DelRemote.local_id) {
					DelRemote = null;
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					
					// security remote gets the alarm icon
					if(hasAlarm && Attri.dev_type == 134) {
						map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
						// This flag is overwritten for every remote, so it ends up reflecting the
						// last remote in the list.
						gcfg.put("supportAlarm", true);
					} else {
						map.put("img", getRemoteDeviceImg(Attri.dev_type,RemoteList.get(i).factory_id));
						gcfg.put("supportAlarm", false);
					}
					
					map.put("title", Attri.name);
					// Bit 0x2 of ability chooses the status: clear shows the state-0 image, set
					// shows no status image.
					if((Attri.ability&0x2) == 0) { 
						map.put("status", getStateImg(0));
					} else {
						map.put("status", null);
					}
	
					map.put("type", 2);// 遥控器
					map.put("dev", RemoteList.get(i));
					mDataDevice.add(map);
					// Keys are requested for each remote only on the first build after onStart.
					if(isFirst_getkey) {
						getRemoteKey(Attri.local_id);
						is_getkey = true;
					}
				}
			}
			// The flag is cleared only if at least one key request was actually sent.
			if(is_getkey) {
				isFirst_getkey = false;
			}
			
			// The "add" tile has no "dev" entry. It carries a click listener instead.
			if(hasRemote && !isPublic) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("img",null);
				map.put("title", getString(R.string.add));
				map.put("type", 2);// 遥控器
				map.put("click", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showAddDeviceDialog();
					}
				});
				mDataDevice.add(map);
			}
		}		
		DeviceAdapter.notifyDataSetChanged();
		GridViewDevice.setScrollingCacheEnabled(true);
	}
	
	private void getRemoteKey(int local_id)
	{
		int ret = 0;
		String error_info;
		// The reply to request 291 is handled by RemoteKeyHandler, which stores the keys in
		// GKeyList.
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", 291, RemoteKeyHandler);
		
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", 0);
			sData.putInt("local_id", local_id);
			
			ret = pkt.makeSendBuffer(sData);
			if (ret != 0) {
				error_info = this.getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr));
				AlertToast.showAlert(DeviceActivity.this,error_info);
				return;
			}
			else {
				rsThread.add(pkt);
			}
		}
	}

	private void showAddDeviceDialog(){
		String[] item = null;
		// The dialog preselects item 0, and the choice listener fires only on a change. So which
		// must start at 0.
		which = 0;

		if(hasAlarm){
			if((spport_ir && spport_rf) || dev_hasRemote) {
				item = new String[] {getString(R.string.device_class_infr),getString(R.string.device_class_wifi),getString(R.string.device_class_alarm)};
			} else if(!spport_ir && spport_rf) {
				item = new String[] {getString(R.string.device_class_wifi),getString(R.string.device_class_alarm)};
			} else if(spport_ir && !spport_rf) {
				item = new String[] {getString(R.string.device_class_infr),getString(R.string.device_class_alarm)};
			} else {
				item = new String[] {getString(R.string.device_class_alarm)};
			}
		} else {
			if((spport_ir && spport_rf) || dev_hasRemote) {
				item = new String[] {getString(R.string.device_class_infr),getString(R.string.device_class_wifi)};
			} else if(!spport_ir && spport_rf) {
				item = new String[] {getString(R.string.device_class_wifi)};
			} else if(spport_ir && !spport_rf) {
				item = new String[] {getString(R.string.device_class_infr)};
			}
		}

		new AlertDialog.Builder(DeviceActivity.this).setTitle(getString(R.string.choose_add_type))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(item,0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceActivity.this.which = which;
			}
		}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Indexes follow the item order built above. Index 0 is infrared if offered, else
				// wifi, else alarm. Index 1 is wifi in the two-class lists, else alarm. Index 2
				// exists only in the three-item list.
				switch(DeviceActivity.this.which) {
				case 0:
					if(spport_ir || dev_hasRemote) {
						ChooseInfraredType();
					} else if(!spport_ir && spport_rf) {
						ChooseWifiType();
					} else if(hasAlarm && !spport_ir && !spport_rf) {
						ChooseAlarmType();
					}
					break;
				case 1:
					if((spport_ir && spport_rf) || dev_hasRemote) {
						ChooseWifiType();
					} else if(!spport_ir && spport_rf || spport_ir && !spport_rf) {
						ChooseAlarmType();
					}
					break;
				case 2:
					ChooseAlarmType();
					break;
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private Handler ShareCountHandler = new MyHandler()
	{
		public void handleMessage(Message msg)
		{	
			if(getError(msg) != 0) {
				if(!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
				// On error 42 for message 142, the pending packet identified by arg1 is dropped
				// from rsThread.
				if(msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			}
		}
	};

	private Handler getLogListHandler = new MyHandler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			int action = 0;
			if(getError(msg) != 0) {
				if(!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
				if(msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
				// isFirst is reset so the next gotSlaveDev sends the action-8 request again.
				isFirst = true;
			} else {
				action = rData.getInt("action");
				if(action == 8) {
					int max_uuid = ihomePref.getInt("max_uuid", 0);
					uuids = rData.getIntArray("uuids");
					LogsSet = new HashSet<Integer>();
					HashSet<Integer> LogsNewSet = new HashSet<Integer>();
					// Only positive uuids count. For example, uuids {5,6,7,0} with read set {5}
					// and stored max_uuid 6 gives unread {6,7}, new {7} and a new max_uuid of 7.
					for(int i=0; i<uuids.length; i++){	
						if(uuids[i]>0) {LogsSet.add(uuids[i]);}
					}
					ResultSet = new HashSet<Integer>();
					readLogsSet = (HashSet<Integer>)gcfg.get("read_logs_set");
					ResultSet.clear();
					ResultSet.addAll(LogsSet);
					ResultSet.removeAll(readLogsSet);
					ArrayList<Integer> newno_readLogs_array = new ArrayList<Integer>(ResultSet);
					
					for(int i=0; i<newno_readLogs_array.size();i++) {
						if(newno_readLogs_array.get(i) > max_uuid)
							LogsNewSet.add(newno_readLogs_array.get(i));
					}
					
					for(int i=0; i<newno_readLogs_array.size(); i++) {
						if(newno_readLogs_array.get(i) > max_uuid)
							max_uuid = newno_readLogs_array.get(i);
					}
					// max_uuid is persisted, so a uuid raises the new-log prompt only once, even
					// while it stays unread.
					ihomePref.edit().putInt("max_uuid", max_uuid).commit();
					
					Message LogMsg = new Message();
					LogMsg.what = msg.what;
					LogMsg.arg1 = ResultSet.size();
					gcfg.put("SecurityLogRemind", ResultSet.size());
					if((Handler)gcfg.get("SecurityLog") != null)((Handler)gcfg.get("SecurityLog")).sendMessage(LogMsg);
					
					// With exactly one new log, its details are fetched with action 0. With more
					// than one, only the count is shown.
					if(LogsNewSet.size() == 1) {
						getSecurityLogInfo(0, 0, 0, 0, null);
					} else if(LogsNewSet.size() > 1) {
						ArrayList<Integer> newno_read = new ArrayList<Integer>(LogsNewSet);	
						showPushDialogCount(newno_read.size());
					}
				}
				if(action == 0 || action == 6 || action == 7) {
					Logs = (ArrayList<DsProtocol.AlarmLog>)rData.getSerializable("Logs");
					DsProtocol.AlarmLog newlog = proto.newAlarmLog();
					// This relies on ResultSet having been filled by an earlier action-8 reply.
					ArrayList<Integer> result_array = new ArrayList<Integer>(ResultSet);
					for(int i = 0; i < Logs.size(); i++) {
						for(int j = 0; j < result_array.size(); j++) {
							if(Logs.get(i).uuid == result_array.get(j)) {
								newlog = Logs.get(0);
							}
						}
					}
					showPushDialog(newlog);
				}
				isFirst = false;
			}
		}
	};
	 
	private Handler getSharedDeviceHandler = new MyHandler()
	{			
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			int action;

			if(getError(msg) != 0) {
				// Error 42 on message 142 is dropped silently. Any other error is shown to the
				// user.
				if(msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				} else {
					AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
				}
			} else {
				action = rData.getInt("action");
				if(action == 0) {
					SharedDevice = (ArrayList<DsProtocol.PublicDevice>)rData.getSerializable("SharedDevice");
					gcfg.put("SharedDevice", SharedDevice);
					if(SharedDevice != null && DeviceAdapter != null) {
						DeviceAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	
	private Handler getRebootHandler = new MyHandler()
	{
		public void handleMessage(Message msg)
		{
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_chgpwderr)));					
			} else {
				AlertToast.showAlert(DeviceActivity.this.context,"开始远程重启...");
			}
		}
	};

}
