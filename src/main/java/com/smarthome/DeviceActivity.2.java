package com.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import java.util.ArrayList;

public class DeviceActivity extends SlaveListActivity {
	/**
	 * Shared selection slot for whichever dialog is open. Each dialog resets it to 0 to match its
	 * preselected item, because the item listener only fires when the user changes the choice. In
	 * ChooseFactory it holds a factory id instead of a list index.
	 */
	private int which;
	private int avc_factory;  //厂商 0 其它 10000 侨汇 
	private boolean MultiMode = false;
	private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
	private long share_sn;
	private int share_type = 3;
	private boolean SupportArea = false;//是否支持区域配置(分房间)
	private boolean spport_001E = false;//支持场景红外遥控器(001E)
	private boolean has001E = false;
	private RadioButton radioButton_lighttype_choose1;
	private RadioButton radioButton_lighttype_choose2;
	private String typeStr;
	private int avc_type = 0;   //记录avc设备的类型

	/**
	 * 选择厂商
	 */
	private void ChooseFactory(){
		final String items[] = {"侨汇", "其他"};//dialog
		// Item 1 is preselected, and item 1 maps to factory id 0, so starting at 0 keeps the value
		// right when the user confirms without touching the list.
		which = 0;
		avc_factory = 0;
		new AlertDialog.Builder(this).setTitle("请选择厂商")
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(items, 1,//1的时候默认为其他
				new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					DeviceActivity.this.which = 10000;
					break;
				case 1:
					DeviceActivity.this.which = 0;
					break;
				}
			}
		}
				).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// At this point which already holds the id (10000 or 0), not a list index,
						// so it is copied through unchanged.
						avc_factory = DeviceActivity.this.which;
						//如果类型为灯则需要选择通道
						if ( avc_type == 133){
							ChooseLightWays();
						} else if(avc_type == 132){//如果类型为插座
							ChoosePlugWays();
						}else{
							int sameCount = 0;
							// Existing devices of type 129 are counted and passed on as max.
							for (int i = 0; i < RemoteList.size(); i++){//获取所有类型相同的设备数量
								if (RemoteList.get(i).dev_type == 129) {
									sameCount++;
								}
							}
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("type", 129);
							bundle.putInt("max", sameCount);
							bundle.putInt("factory_id", avc_factory);
							// main_type is 1 on the infrared path, 2 on the Wi-Fi path and 3 for
							// alarms, as set by the dialogs in this class.
							bundle.putInt("main_type", 2);
							if(SupportArea)
								intent.setClass(DeviceActivity.this, AreaListActivity.class);
							else
								intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				}
				).setNegativeButton(getString(R.string.cancel), null).show();
	}
	
	/**
	 * 选择灯的种类
	 */
	private void ChooseLightWays(){
		which = 0;
		new AlertDialog.Builder(this).setTitle(getString(R.string.light_ways_choose))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(R.array.light_ways, 0, new DialogInterface.OnClickListener() {
			 
			public void onClick(DialogInterface dialog, int which) {
				DeviceActivity.this.which = which;
			}
		}
		).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The list index plus one gives the channel count, so the first item (index 0)
				// sends ways 1.
				ChooseMode(133, DeviceActivity.this.which+1); //灯的通道从1开始
			}
		}
		).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 选择插座的类型
	 */
	private void ChoosePlugWays(){
		which = 0;
		new AlertDialog.Builder(this).setTitle(getString(R.string.plug_ways_choose))
		.setIcon(android.R.drawable.ic_dialog_info).
		setSingleChoiceItems(R.array.plug_ways, 0, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceActivity.this.which = which;
			}
		}
				).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ChooseMode(132, DeviceActivity.this.which+1); //插座的通道从1开始
					}
				}
				).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 选择红外类型
	 */
	private void ChooseInfraredType(){
		which = 0;
		new AlertDialog.Builder(this).setTitle(getString(R.string.device_infr_title))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(R.array.infr_type, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceActivity.this.which = which;
			}
		}
		).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				if(spport_001E && has001E){//支持场景红外遥控器(001E),并且其配置信息已包含001E
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					int commandtype = 0;
					// Command types 10 to 13 are the list index plus 10, and the count below
					// matches dev_type against that same value. Any other index leaves commandtype
					// at 0.
					switch(DeviceActivity.this.which){//选择对应的命令类型
					case 0:
						commandtype = 10;
						break;
					case 1:
						commandtype = 11;
						break;
					case 2:
						commandtype = 12;
						break;
					case 3:
						commandtype = 13;
						break;
					}
					int samecount = 0; //相同种类红外遥控器设备数量
					for (int i = 0; i < RemoteList.size(); i++){
						if (RemoteList.get(i).dev_type == DeviceActivity.this.which + 10) {
							samecount++;
						}
					}
					bundle.putInt("type", commandtype);
					bundle.putInt("max", samecount);
					bundle.putInt("main_type", 1);
					boolean isIndependent = true;//主机独立
					// The host counts as independent only when the config holds the string "true".
					// A missing key is treated as a shared host.
					if (gcfg.get("isIndependent") == null)
						isIndependent = false;
					else{
						if (gcfg.getString("isIndependent").equals("true"))
							isIndependent = true;
						else
							isIndependent = false;
					}
					// An own host sends its serial number and the 001E flag; the shared-host
					// branches send neither.
					if(isIndependent){//自己的主机
						bundle.putLong("sn", dispatchServer.serialNumber);
						bundle.putBoolean("001E", true);//是否支持001E遥控器					
						if(SupportArea){//自己的主机需要场景配置
							intent.setClass(DeviceActivity.this, AreaListActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}else{
							intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);//选择厂商
							intent.putExtras(bundle);
							startActivity(intent);
						}		
					}else{//共享的主机
						if(SupportArea){//共享主机区域版本
							intent.setClass(DeviceActivity.this, AreaListActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}else{//共享主机非区域版本
							// This flag is set only when dev_hasRemote is false and hasRemote is
							// true.
							if (!dev_hasRemote && hasRemote)
								bundle.putBoolean("ChangeIrRepeater", true);
							intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}		
					}				
				}else{//不支持001E		
					// Without 001E support, the kind is sent as alarm_type = index + 1 with type
					// 254, and the count matches factory_id against that same value.
					int samecount = 0; //相同种类红外遥控器设备数量
					for (int i = 0; i < RemoteList.size(); i++){
						if (RemoteList.get(i).factory_id == DeviceActivity.this.which + 1) {
							samecount++;
						}
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle(); 
					bundle.putInt("type", 254);		
					bundle.putInt("main_type", 1);
					bundle.putInt("max", samecount);
					bundle.putInt("alarm_type", DeviceActivity.this.which+1); 
					if(SupportArea){//是否支持区域设置
						intent.setClass(DeviceActivity.this, AreaListActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}else{
						intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			}
		}
		).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 选择Wifi类型
	 */
	private void ChooseWifiType(){
		which = 0;
		new AlertDialog.Builder(this).setTitle(getString(R.string.device_wifi_title))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(R.array.wifi_type, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceActivity.this.which = which;	
			}
		}
		).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int sameCount = 0;
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				switch(DeviceActivity.this.which){
				case 0:
					avc_type = 129;
					ChooseFactory();//选择厂商
					break;
				case 1:
					avc_type = 133;//这样做的目的是照顾到ChooseFactory函数中对AVC的处理
					ChooseFactory();//选择厂商
					break;
				case 2:
					avc_type = 132;//这样做的目的是照顾到ChooseFactory函数中对AVC的处理
					ChooseFactory();//选择厂商
					break;
				case 3:
					for (int i = 0; i < RemoteList.size(); i++){
						if (RemoteList.get(i).dev_type == 254) {
							sameCount++;
						}
					}	
					bundle.putInt("type", 254);
					bundle.putInt("main_type", 2);
					bundle.putInt("max", sameCount);
					if(SupportArea)
						intent.setClass(DeviceActivity.this, AreaListActivity.class);  //支持区域
					else
						intent.setClass(DeviceActivity.this, AddDeviceActivity.class); //不支持区域
					intent.putExtras(bundle);
					startActivity(intent);
					break;
				}
			}
		}
		).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 选择安防设备类型
	 */
	private void ChooseAlarmType(){
		which = 0;
		new AlertDialog.Builder(this).setTitle(getString(R.string.safe_ways_choose))
		.setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(R.array.alarm_type, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DeviceActivity.this.which = which;
			}
		}
		).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				int sameCount = 0;
				for (int i = 0; i < RemoteList.size(); i++){
					if (RemoteList.get(i).factory_id == DeviceActivity.this.which + 1) {
						sameCount++;
					}
				}
				int alarmType = 0;
				// Indexes 3 and 4 map to 5 and 4 rather than index + 1. An index outside 0 to 5
				// sends alarm type 0.
				switch(DeviceActivity.this.which){
				case 0:
					alarmType = 1;
					break;
				case 1:
					alarmType = 2;
					break;
				case 2:
					alarmType = 3;
					break;
				case 3:
					alarmType = 5;
					break;
				case 4:
					alarmType = 4;
					break;
				case 5:
					alarmType = 7;
					break;
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				bundle.putInt("type", 134);
				bundle.putInt("main_type", 3);
				bundle.putInt("max", sameCount);
				bundle.putInt("alarm_type", alarmType);
				if(SupportArea)
					intent.setClass(DeviceActivity.this, AreaListActivity.class);
				else
					intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 选择单路/多路模式，确定后进入添加设备界面
	 */
	private void ChooseMode(int device_type, int ways){
		// Resets to single mode to match radio button 1, which is checked below. The two button
		// handlers change it after that.
		MultiMode = false;
		if(device_type == 132){
			typeStr = getString(R.string.plug_type_choose_title);
		}else if(device_type == 133){
			typeStr = getString(R.string.light_type_choose_title);
		} else {
			// Only plug (132) and light (133) have a single/multi choice; any other type opens no
			// dialog.
			return;
		}
		LayoutInflater factory = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);//在当前的界面弹出
		View myview = null;
		myview = factory.inflate(R.layout.light_type_choose, null);

		radioButton_lighttype_choose1 = (RadioButton)myview.findViewById(R.id.radioButton_lighttype_choose1);
		radioButton_lighttype_choose2 = (RadioButton)myview.findViewById(R.id.radioButton_lighttype_choose2);
		radioButton_lighttype_choose1.setChecked(true);
		// Replaces the title picked above with the device name used inside the dialog title.
		if (device_type == 133)
			typeStr = getString(R.string.device_remote_light);
		else if(device_type == 132)
			typeStr = getString(R.string.device_remote_plug);
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setTitle(getString(R.string.type_choose_desp1) + typeStr + getString(R.string.type_choose_desp2));
		dbuilder.setView(myview);
		dbuilder.setCancelable(false);//防止按对话框外部使对话框消失
		final int type = device_type;
		final int final_ways = ways;
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				int sameCount = 0;
				for (int i = 0; i < RemoteList.size(); i++){
					if (RemoteList.get(i).dev_type == type) {
						sameCount++;
					}
				}
				Intent intent = new Intent();
				Bundle bundle = new Bundle(); 
				bundle.putInt("type", type);
				bundle.putInt("ways", final_ways);
				bundle.putBoolean("MultiMode", MultiMode);
				bundle.putInt("max", sameCount);
				bundle.putInt("factory_id",avc_factory);//侨汇10000; 其他0; 将此参数传递给AddDeviceActivity
				bundle.putInt("main_type", 2);
				if(SupportArea)
					intent.setClass(DeviceActivity.this, AreaListActivity.class);
				else
					intent.setClass(DeviceActivity.this, AddDeviceActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}

		});
		dbuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {
				return;
			}
		});
		dbuilder.show();
	}

	/**
	 * Works only after ChooseMode has inflated the layout, because it uses the buttons stored
	 * there. It unchecks the other button by hand so only one mode shows as selected.
	 */
	public void onClickSingleButton(View view) {
		radioButton_lighttype_choose2.setChecked(false);
		MultiMode = false;
	}

	public void onClickMultiButton(View view) {
		radioButton_lighttype_choose1.setChecked(false);
		MultiMode = true;
	}

	/**
	 * 设备未读消息数请求
	 */
	private void ShareCount() {
		Packet pkt = null;
		// The handle is registered once under this name and reused by every later request.
		if (getHandle("ShareCount") == null) {
			pushHandle("ShareCount", getHandle());
		}
		pkt = Packet.clone("CmdDevSharedCount", getHandle("ShareCount").intValue(), ShareCountHandler);
		// If cloning fails, nothing is sent and no message is shown. A nonzero result from
		// makeSendBuffer shows a toast, and the packet is not queued.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", share_sn);   
			sData.putInt("type", share_type);   //消息类型
			int ret = pkt.makeSendBuffer(sData);
			if ( 0 != ret ) {
				AlertToast.showAlert(this, getString(R.string.safe_fail_get_log));
			}else{
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * 获取安防日志信息
	 */
	private void getSecurityLogInfo(int action, int start_time, int index, int want_num, ArrayList<DsProtocol.AlarmLog> Logs1){
		Packet pkt = null;
		if(getHandle("getloglist") == null){
			pushHandle("getloglist", getHandle());	
		}
		pkt = Packet.clone("CmdAlarmLog", getHandle("getloglist").intValue(), getLogListHandler);

		if (pkt != null) {		
			sData = new Bundle();
			sData.putLong("masterSn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("query_start_time", start_time);
			sData.putInt("query_start_index", index);
			sData.putInt("query_want_num", want_num);
			// The caller's list goes into the request bundle under "Logs".
			sData.putSerializable("Logs", Logs1);
			int ret = pkt.makeSendBuffer(sData);
			if ( 0 != ret ) {
				AlertToast.showAlert(this, getString(R.string.safe_fail_get_log));
			}else{
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * 获取区域配置信息
	 */
	private void getAreaInfo(int action, int area_id, int item_num, DsProtocol.Scence scence) {
        Packet pkt = null;
        if (getHandle("getAreaInfo") == null) {
            pushHandle("getAreaInfo", getHandle());
        }
        pkt = Packet.clone("CmdAreaConfig", getHandle("getAreaInfo").intValue(), getAreaHandler, true, 10);
        if (pkt != null) {
            sData = new Bundle();
            sData.putInt("action", action);
            sData.putInt("area_id", area_id);
            sData.putInt("item_num", item_num);
            int ret = pkt.makeSendBuffer(sData);
            if (ret != 0) {
                AlertToast.showAlert(DeviceActivity.this,
                        getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
            } else {
                rsThread.add(pkt);
            }
        }
    }
	
	/**
	 * 查询共享信息
	 */
	private void getSharedDevice(int action) {
		Packet pkt = null;
		if (getHandle("getSharedDevice") == null){
			pushHandle("getSharedDevice", getHandle());
		}
		pkt = Packet.clone("CmdDevSharedInfo", getHandle("getSharedDevice").intValue(), getSharedDeviceHandler, true, 10);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			int ret = pkt.makeSendBuffer(sData);
			if ( 0 != ret ) {	
				AlertToast.showAlert(this, getString(R.string.info_getusrerr));
				return;
			}
			rsThread.add(pkt);
		}
		
	}
	/**
	 * 显示未读次数Dialog
	 */
	private void showPushDialogCount(int count){
		new AlertDialog.Builder(this).
		setCancelable(false).
		setTitle(getString(R.string.safe_noread_count)).
		setMessage(getString(R.string.safe_noread_count_desp).replace("1", count + "")).
		setCancelable(false).
		setPositiveButton(R.string.ok_latelyrecord,null).                                    //确定      

		setNegativeButton(getString(R.string.safe_to_detail), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {// 查看详情
				Intent intent = new Intent();
				intent.setClass(DeviceActivity.this, SecurityLogActivity.class);
				startActivity(intent);
			}
		}).show();
	}
	
	/**
	 * 远程重启设备
	 */
	private void StartReboot(final long dev_sn)
	{
		new AlertDialog.Builder(this).
		setTitle(R.string.prompt_latelyrecord).
		setMessage("确定重启该设备？").
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ //确定

			public void onClick(DialogInterface dialoginterface, int i) {

				Packet pkt = null;
				if(getHandle("getreboot") == null)
					pushHandle("getreboot", getHandle());
				pkt = Packet.clone("CmdDevReboot", getHandle("getreboot").intValue(),getRebootHandler);
				// No request goes out if the packet cannot be cloned; the dialog still closes.
				if (pkt == null)
					return;
				sData = new Bundle();
				sData.putLong("sn", dev_sn);  
				sData.putInt("version", 0);
				sData.putInt("flag", 0);
				int ret = pkt.makeSendBuffer(sData);
				if ( 0 != ret ) {
					AlertToast.showAlert(DeviceActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));	
				} else {
					rsThread.add(pkt);
				}
			}

		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){ 

			public void onClick(DialogInterface dialoginterface, int i) {
			}
		}).show();
	}
	
}
