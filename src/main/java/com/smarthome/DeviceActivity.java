/*
 * Lists a gateway's sub-devices and remotes as a grid of tiles, and leads the user from those
 * tiles to the pages that add, edit, share, control or reboot them. onStart calls getSlaveDevList
 * and sends the shared-device query, plus the share-count query on the first start in public mode;
 * gotSlaveDev rebuilds mDataDevice from devList and RemoteList and may send area, alarm-log and
 * remote-key requests. Replies arrive on the Handler fields and update fields and gcfg. Every
 * request built here fills the shared sData bundle and is queued on rsThread only when
 * makeSendBuffer returns 0. DeciceAdapter draws each row from its map keys and reads the row again
 * by position inside its listeners, while the add-device dialogs pass each choice through the
 * shared which field and chain in a fixed order: kind, then type, then factory, then ways, then
 * mode.
 */
package com.smarthome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.utils.MyUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceActivity extends SlaveListActivity
{
	/**
	 * Grid that shows one tile per row of mDataDevice. getViews binds it to DeviceAdapter once,
	 * and gotSlaveDev turns its scrolling cache on after each rebuild of the rows.
	 */
	private GridView GridViewDevice; 
	/**
	 * The single adapter over mDataDevice, made in getViews during onCreate. Every change to the
	 * rows is followed by notifyDataSetChanged on it so the grid redraws: a rebuild, a rename or a
	 * delete. The shared-device reply also calls it, because the share badge and the long-press
	 * menus depend on that list.
	 */
	private DeciceAdapter DeviceAdapter; 
	/**
	 * Rows behind the grid, one map per tile. The keys are img (drawable id, or null for the add
	 * tile), title, status (drawable id or null), type (1 for a SubDevice, 2 for a remote or the
	 * add tile), dev (the SubDevice or RemoteAttri itself) and click (only on the add tile).
	 * gotSlaveDev clears and refills this same list object. Rename and delete edit it in place by
	 * position, so the position a listener captured must still point at the same row when it runs.
	 */
	private List<Map<String, Object>> mDataDevice;
	/**
	 * Title bar text; getViews sets it once to the device page name and nothing here changes it
	 * afterwards.
	 */
	private TextView text_title;
	/**
	 * Single or multi mode for the light or plug being added. ChooseMode resets it to false each
	 * time its dialog opens, onClickSingleButton and onClickMultiButton set it, and the OK handler
	 * reads it at tap time. The last radio button pressed therefore decides the MultiMode extra
	 * sent to the add page.
	 */
	private boolean MultiMode = false;
	/**
	 * Becomes true once gotSlaveDev sees a device of sub_type 282, and this class never sets it
	 * back to false. While true, the add-device menu gains the alarm item and remotes of dev_type
	 * 134 take the security icon.
	 */
	private boolean hasAlarm = false;
	/**
	 * Shared selection slot for whichever dialog is open. Each dialog resets it to 0 to match its
	 * preselected item, because the item listener only fires when the user changes the choice. In
	 * ChooseFactory it holds a factory id instead of a list index.
	 *
	 * Inside the dialog handlers, the parameter which shadows this field, so the handlers only
	 * ever see the tapped index.
	 */
	private int which;
	/**
	 * Radio buttons of the single/multi dialog, looked up each time ChooseMode inflates its
	 * layout. They are null until ChooseMode has run once, and each later ChooseMode replaces them
	 * with the new dialog's buttons, so the two click handlers always act on the dialog built
	 * last.
	 */
	private RadioButton radioButton_lighttype_choose1;
	/**
	 * Multi-mode button of the pair. onClickSingleButton unchecks it by hand, just as
	 * onClickMultiButton unchecks the first button, so exactly one of the two shows as chosen.
	 */
	private RadioButton radioButton_lighttype_choose2;
	
	/**
	 * Alarm log ids exactly as the last action 8 reply sent them, including any zero or negative
	 * entries, which getLogListHandler then skips.
	 */
	private int[] uuids;
	/**
	 * Positive ids from uuids. Being a set, it counts an id that appears twice in the reply only
	 * once toward the unread total.
	 */
	private HashSet<Integer> LogsSet;
	/**
	 * Ids already read, taken from gcfg under read_logs_set on each action 8 reply. This field
	 * refers to the set held in gcfg, and the handler only reads it, subtracting it from
	 * ResultSet.
	 */
	private HashSet<Integer> readLogsSet;
	/**
	 * Unread ids: LogsSet minus readLogsSet. Its size is the reminder count sent to gcfg and to
	 * the SecurityLog handler. A later action 0, 6 or 7 reply picks the log it shows from among
	 * these ids, so an action 8 reply must have set this field before such a reply arrives.
	 */
	private HashSet<Integer> ResultSet;
	/**
	 * Alarm logs from the latest action 0, 6 or 7 reply. Each such reply replaces the list rather
	 * than adding to it.
	 */
	private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();

	/**
	 * sub_type given to the virtual tile for a shared gateway, taken from the share_type extra,
	 * and 3 when there are no extras or no such key. ShareCount also sends it as the type of its
	 * request.
	 */
	private int share_type = 3;// default
	/**
	 * Serial of the device this page shows. onCreate reads it from the share_sn extra and uses the
	 * current gateway's serial when the extras lack that key; with no extras at all it keeps 0.
	 * gotSlaveDev compares it with each device's sn to decide which rows to list and whether the
	 * viewer is the master.
	 */
	private long share_sn;
	/**
	 * Device word placed between the two fixed parts of the ChooseMode dialog title; ChooseMode
	 * sets it just before building that dialog.
	 */
	private String typeStr;
	/**
	 * Devices this gateway shares, from gcfg in onStart or from the latest CmdDevSharedInfo reply.
	 * It is null until one of those supplies it, and the share badge and the share items of the
	 * long-press menus are only built once it is not null.
	 */
	private List<DsProtocol.PublicDevice> SharedDevice = null;
	/**
	 * Gates the action 8 alarm-log id request so gotSlaveDev sends it only once. A failed log
	 * reply sets it back to true, so the next rebuild asks again, and any successful reply sets it
	 * false.
	 */
	private boolean isFirst = true;
	/**
	 * True only before the first onStart finishes, so ShareCount is sent once per activity
	 * instance even though onStart runs again each time the page comes back.
	 */
	private boolean isFirst_share = true;
	/**
	 * onStart sets it true and gotSlaveDev clears it after requesting keys for at least one
	 * remote, so keys are fetched once per start. If a rebuild lists no remote rows it stays true,
	 * and the next rebuild tries again.
	 */
	private boolean isFirst_getkey = true;
	/**
	 * Set from the gcfg key spport_forward. When true, tapping a dev_type 254 remote picks its
	 * control page from factory_id 1 to 4; when false, only factory_id 0 opens a page.
	 */
	private boolean hasForward = false;
	/**
	 * Area list from the last successful action 0 CmdAreaConfig reply, also stored in gcfg under
	 * Areas by getAreaHandler.
	 */
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	private ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
	/**
	 * Set from the gcfg key isSupportArea. When true, every add flow opens AreaListActivity with
	 * the same extras instead of the page it would open otherwise, gotSlaveDev requests the areas
	 * on each rebuild, and the remote long-press menu gains an area item.
	 */
	private boolean SupportArea = false;//是否支持区域配置(分房间)
	/**
	 * Set from the gcfg key has001E. It is only ever tested together with spport_001E: the 001E
	 * infrared add flow and the connect-001E item of the remote menu need both to be true.
	 */
	private boolean has001E = false;
	private boolean spport_001E = false;//支持场景红外遥控器(001E)
	/**
	 * ChooseFactory resets it to 0 when its dialog opens and copies the choice in on OK.
	 * ChooseFactory's own add path and ChooseMode's OK handler send it as factory_id, so it must
	 * be set before ChooseLightWays or ChoosePlugWays leads to ChooseMode.
	 */
	private int avc_factory;  //厂商 0 其它 10000 侨汇 
	/**
	 * Kind of device being added through the Wi-Fi menu. ChooseWifiType sets 129, 133 or 132
	 * before calling ChooseFactory, whose OK handler branches on it: 133 leads to ChooseLightWays,
	 * 132 to ChoosePlugWays, and any other value adds a type 129 device at once. The value
	 * persists from one flow to the next.
	 */
	private int avc_type = 0;   //记录avc设备的类型
	
	/**
	 * Receives the CmdRemoteKeyConfig replies that getRemoteKey requests, one per remote. On
	 * success with action 0 and a non-empty key list, it files the list in GKeyList under the
	 * first key's local_id as a string and stores GKeyList again in gcfg under KeyList.
	 */
	private Handler RemoteKeyHandler = new MyHandler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			ArrayList<DsProtocol.RemoteKeyAttri> Key = null;

			// A nonzero getError result means the request failed. A toast built by getErrStr from
			// errNo and info_getusrerr is then shown, and nothing is stored.
			if(getError(msg) != 0) {
				AlertToast.showAlert(context,getErrStr(errNo,getString(R.string.info_getusrerr)));
			} else {
				Key = (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");
				// Only action 0 replies are stored. An empty or missing list leaves GKeyList as it
				// was, so an entry stored earlier for that remote stays.
				if(rData.getInt("action") == 0) {
					if(Key != null && Key.size() > 0) {
						// The key is the first entry's local_id as text, so every reply for the
						// same remote is stored under the same key.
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
		// Receives the CmdAreaConfig replies that getAreaInfo requests. Only successful action 0
		// replies change state: the old Areas list is emptied, replaced by the reply's list and
		// stored in gcfg under Areas. Failures show a toast and leave Areas as it was.
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			int ac_action = 0;
			
			if(getError(msg) != 0) {
				AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			} else {
				ac_action = rData.getInt("action");
				if(ac_action == 0) {
					// clear empties the old list object itself, which is the object gcfg held
					// under Areas, so anything else holding that reference also sees it empty
					// before the new list is stored.
					if(Areas != null) {
						Areas.clear();
					}
					// The reply's list becomes the field. If the reply has no Areas entry,
					// getSerializable gives null and the field becomes null.
					Areas = (ArrayList<DsProtocol.Areas>)rData.getSerializable("Areas");
					// The old gcfg entry is removed first and the new list is then stored under
					// the same key.
					if(gcfg.get("Areas") != null) {
						gcfg.remove("Areas");
					}
					gcfg.put("Areas", Areas);
				}
			}
		}
	};

	/**
	 * Reads the share target from the launching intent before building the views. getViews must
	 * run here rather than later, because gotSlaveDev and the reply handlers call DeviceAdapter
	 * and fill mDataDevice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		
		Intent intent = this.getIntent();
		Bundle b = intent.getExtras();
		if(b != null)
		{
			// Extras without share_sn mean the current gateway: share_sn then equals
			// dispatchServer.serialNumber, and gotSlaveDev treats the viewer as master. Example:
			// extras holding only share_type 6 give share_sn equal to the gateway's serial and
			// share_type 6.
			share_sn = b.getLong("share_sn",dispatchServer.serialNumber);
			share_type = b.getInt("share_type",3);
		}

		getViews();
	}

	/**
	 * Runs each time the page comes back. It asks for the device list again, restores the cached
	 * shared-device list so share badges can show at once, and queries the shared devices again.
	 * ShareCount runs only on the first start and only in public mode.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public  void onStart()
	{	
		super.onStart();
		
		getSlaveDevList();
		if(isFirst_share && isPublic) {
			ShareCount();
		}
		
		// gcfg keeps the list from an earlier CmdDevSharedInfo reply, so badges can be drawn
		// before this start's reply arrives. A null here just leaves the badges off until the
		// reply comes.
		SharedDevice = (ArrayList<DsProtocol.PublicDevice>)gcfg.get("SharedDevice");
		if(SharedDevice != null && DeviceAdapter != null) {
			DeviceAdapter.notifyDataSetChanged();
		}
		// A fresh query on every start; its handler replaces SharedDevice and gcfg's copy and
		// redraws the grid.
		getSharedDevice(0);
		isFirst_share = false;
		// Re-arms the remote key fetch, so the next rebuild requests keys again for each remote it
		// lists.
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
		// The row list is created before the adapter because the adapter's getCount reads
		// mDataDevice as soon as the grid asks for rows. gotSlaveDev later clears and refills this
		// same list.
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
		// Rebuilds the grid rows from devList and RemoteList. It first reads capability flags from
		// gcfg, then adds one row per listed sub-device, then one per remote, then the add tile,
		// and finally notifies the adapter once. Along the way it may send area, alarm-log and
		// remote-key requests and writes support_alarm and supportAlarm into gcfg. The flags this
		// method sets are only ever set to true here, never back to false.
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
			// Compared as strings, so only the exact value "true" turns the flag on. Any other
			// value leaves the flag as it was, which after an earlier "true" means still on.
			if(gcfg.getString("spport_forward").equals("true")) {
				hasForward = true;
			}
		}
		
		// 是否支持安防定制
		if(gcfg.get("has001E") != null ) {
			// has001E and spport_001E are read separately but only used together. The 001E add
			// flow and the connect-001E menu item both need both flags.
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
		
		// Clearing instead of replacing keeps the one list object that the adapter and the
		// listeners read through the field. Rows are only added again below, so the grid must not
		// be redrawn in between.
		if (mDataDevice == null)
		    mDataDevice = new ArrayList<Map<String, Object>>();
		else
		    mDataDevice.clear();

		// 是不是主设备？
		boolean share_master;
		// The viewer is the master when the page shows the current gateway itself. Example: with
		// no extras share_sn is 0, so against a nonzero gateway serial share_master is false.
		if(dispatchServer.serialNumber == share_sn) share_master = true;
		else share_master = false;

		// Each device falls into one of three cases. sub_type 281 only sets hasRemote and adds no
		// row, sub_type 282 marks alarm support and may start the log request, and every other
		// device may become a row by the rules below.
		for (i = 0; i < devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			if (dev.sub_type == 281) {
				hasRemote = true;
			}
			// 不管是否授权0，1，还是授权2该有的都有_______get安防报警数据
			else if (dev.sub_type == 282) {
				// The action 8 alarm-log id request is sent for the first 282 device only. If its
				// reply fails, the handler sets isFirst back to true so a later rebuild asks
				// again.
				if(isFirst) {
					getSecurityLogInfo(8, 0, 0, 0, null);
					isFirst = false;
				}
				hasAlarm = true;
				// Recorded in gcfg as the string "true"; nothing in this class writes false for
				// it.
				gcfg.put("support_alarm", "true");
			}
			else {
				// 主设备的共享彩图（没有过用户密码验证 ）
				if(dev.sn == dispatchServer.serialNumber && dev.status == 3 && isPublic && !share_master) {
					DsProtocol.SubDevice VirtualDevice = proto.newSubDevice();
					Map<String, Object> map = new HashMap<String, Object>();
					VirtualDevice.sub_type = share_type;
					VirtualDevice.virtualdevice = true;
					// share_type picks the virtual tile's name: 3 and 201 share one name, 6, 8 and
					// 0 each have their own, and any other value gets the unknown-type name.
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
					// This break leaves the device loop, not the switch, which has already ended.
					// Once the virtual tile is added, no further device in devList is examined.
					// Example: for devList [A, gateway, B] the loop stops at the gateway, so B is
					// never listed.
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

		// A remote deleted from the long-press menu is remembered in DelRemote. If the refreshed
		// RemoteList still holds an entry with the same time_stamp_id and local_id, that entry is
		// dropped here and the marker cleared, so a list fetched before the delete took effect
		// cannot bring the tile back.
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
				// A row that matches a still pending DelRemote is skipped and the marker cleared,
				// so only one row is skipped for it.
				if(DelRemote!=null&&Attri.time_stamp_id==DelRemote.time_stamp_id&&Attri.local_id==DelRemote.local_id) {
					DelRemote = null;
				} else {
					Map<String, Object> map = new HashMap<String, Object>();
					
					// security remote gets the alarm icon
					if(hasAlarm && Attri.dev_type == 134) {
						map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
						// supportAlarm is written again for each remote, so after the loop gcfg
						// holds the value for the last remote that was not skipped.
						gcfg.put("supportAlarm", true);
					} else {
						map.put("img", getRemoteDeviceImg(Attri.dev_type,RemoteList.get(i).factory_id));
						gcfg.put("supportAlarm", false);
					}
					
					map.put("title", Attri.name);
					// Ability bit 0x2 decides the status icon: when clear the row shows
					// getStateImg(0), when set it shows none, and getView hides the status view
					// for a null. Example: ability 3 has the bit set, so no icon; ability 1 gets
					// getStateImg(0).
					if((Attri.ability&0x2) == 0) { 
						map.put("status", getStateImg(0));
					} else {
						map.put("status", null);
					}
	
					map.put("type", 2);// 遥控器
					map.put("dev", RemoteList.get(i));
					mDataDevice.add(map);
					// Keys are requested for every remote listed in this pass while isFirst_getkey
					// holds. The flag is cleared after the loop rather than inside it, so every
					// remote of the same pass gets its own request.
					if(isFirst_getkey) {
						getRemoteKey(Attri.local_id);
						is_getkey = true;
					}
				}
			}
			if(is_getkey) {
				isFirst_getkey = false;
			}
			
			// The add tile has no img and no dev, only title, type 2 and a click listener. getView
			// uses the null img to hide the icon and bind this listener instead of the normal tap
			// handler, and the long-press handler ignores the tile. It is offered only in owner
			// mode and only when hasRemote is true.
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
		// One notification after all rows are in place, so the grid redraws once per rebuild.
		DeviceAdapter.notifyDataSetChanged();
		GridViewDevice.setScrollingCacheEnabled(true);
	}
	
	/**
	 * Puts the edit page's "itv" and "flag" from the device's module 200, as the unbound tile's tap
	 * does. A device row carries no modules, so they come from the list the gateway sent.
	 */
	@SuppressWarnings("unchecked")
	private void putItv(Bundle bundle, long sn)
	{
		// Searches the device list stored in gcfg under devList for every entry with this sn. For
		// each module with id 200 it sets itv true and flag to that module's flag, so with several
		// such modules the last one's flag wins. When nothing matches, neither key is put.
		for (DsProtocol.SubDevice dev : (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList")) {
			if (dev.sn != sn)
				continue;
			// module_count, not the list size, bounds the loop, so it must not exceed the size of
			// modules.
			for (int i = 0; i < dev.module_count; i++) {
				if (dev.modules.get(i).id == 200) {
					bundle.putBoolean("itv", true);
					bundle.putInt("flag", dev.modules.get(i).flag);
				}
			}
		}
	}
	
	/**
	 * Queues one CmdRemoteKeyConfig read with action 0 for the remote with this local_id, for the
	 * current gateway's serial. The packet uses the fixed id 291 rather than a named handle from
	 * getHandle, and its reply goes to RemoteKeyHandler.
	 */
	private void getRemoteKey(int local_id)
	{
		int ret = 0;
		String error_info;
		// Packet.clone may return null; then nothing is sent and no error is shown.
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", 291, RemoteKeyHandler);
		
		if(pkt != null) {
			// sData is one shared bundle reused by every request in this class, so each request
			// makes a new one before filling it.
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", 0);
			sData.putInt("local_id", local_id);
			
			ret = pkt.makeSendBuffer(sData);
			// A nonzero makeSendBuffer result means the packet could not be built. The packet is
			// then not queued, and the toast uses the error number the packet reports.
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

	/**
	 * Offers the kinds of device that can be added, then opens the matching chooser. The item list
	 * depends on hasAlarm, spport_ir, spport_rf and dev_hasRemote, and the OK handler maps the
	 * position back with the same tests, so the two must change together. Example: hasAlarm with
	 * only spport_rf gives [Wi-Fi, alarm]; position 0 reaches ChooseWifiType and position 1
	 * ChooseAlarmType.
	 */
	private void showAddDeviceDialog(){
		String[] item = null;
		which = 0;

		if(hasAlarm){
			// dev_hasRemote counts as both infrared and Wi-Fi, so it alone is enough for the
			// infrared and Wi-Fi items, whatever spport_ir and spport_rf say.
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
			// Without alarm support and with none of spport_ir, spport_rf or dev_hasRemote set, no
			// branch assigns item, and it stays null.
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
				// Position 0 is infrared whenever spport_ir or dev_hasRemote is set, Wi-Fi when
				// only RF is, and alarm when alarm is the only item. Example: no alarm and only
				// spport_ir give [infrared], and position 0 opens ChooseInfraredType.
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
					// Position 1 is Wi-Fi in the layouts that hold both infrared and Wi-Fi, and
					// alarm in the two-item alarm layouts that hold only one of them. Example:
					// hasAlarm with only spport_ir gives [infrared, alarm], and position 1 reaches
					// ChooseAlarmType.
					if((spport_ir && spport_rf) || dev_hasRemote) {
						ChooseWifiType();
					} else if(!spport_ir && spport_rf || spport_ir && !spport_rf) {
						ChooseAlarmType();
					}
					break;
				case 2:
					// Position 2 exists only in the three-item alarm layout, where it is always
					// alarm.
					ChooseAlarmType();
					break;
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Replies to ShareCount. Only failures are acted on: myTask is cancelled if it is still
	 * running, an error toast is shown, and for message 142 with errNo 42 the pending packet is
	 * removed from rsThread by the id in arg1. A successful reply changes nothing here.
	 */
	private Handler ShareCountHandler = new MyHandler()
	{
		public void handleMessage(Message msg)
		{	
			if(getError(msg) != 0) {
				if(!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(DeviceActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
				if(msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			}
		}
	};

	/**
	 * Replies to CmdAlarmLog. Action 8 carries the list of log ids: the handler works out the
	 * unread ones, updates the stored max_uuid, sends out the unread count, and then either
	 * requests the logs (one new id) or shows the count dialog (several). Actions 0, 6 and 7 carry
	 * logs, and the one matching an unread id is shown. A failure cancels myTask and sets isFirst
	 * so the id request is repeated.
	 */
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
				isFirst = true;
			} else {
				action = rData.getInt("action");
				if(action == 8) {
					// max_uuid is kept in preferences across runs and holds the highest id already
					// announced; only ids above it count as new.
					int max_uuid = ihomePref.getInt("max_uuid", 0);
					uuids = rData.getIntArray("uuids");
					LogsSet = new HashSet<Integer>();
					HashSet<Integer> LogsNewSet = new HashSet<Integer>();
					for(int i=0; i<uuids.length; i++){	
						// Ids of zero or below are skipped. Example: uuids [5, 7, 9, 0] give
						// LogsSet {5, 7, 9}.
						if(uuids[i]>0) {LogsSet.add(uuids[i]);}
					}
					ResultSet = new HashSet<Integer>();
					readLogsSet = (HashSet<Integer>)gcfg.get("read_logs_set");
					// ResultSet becomes LogsSet minus the read ids. Example: with read ids {5},
					// LogsSet {5, 7, 9} leaves ResultSet {7, 9}.
					ResultSet.clear();
					ResultSet.addAll(LogsSet);
					ResultSet.removeAll(readLogsSet);
					ArrayList<Integer> newno_readLogs_array = new ArrayList<Integer>(ResultSet);
					
					// This first pass compares against the stored max_uuid, before the second pass
					// raises it, so new ids are those that are unread and above the old maximum.
					// Example: max_uuid 6 with unread {7, 9} gives new {7, 9}, and max_uuid then
					// becomes 9.
					for(int i=0; i<newno_readLogs_array.size();i++) {
						if(newno_readLogs_array.get(i) > max_uuid)
							LogsNewSet.add(newno_readLogs_array.get(i));
					}
					
					for(int i=0; i<newno_readLogs_array.size(); i++) {
						if(newno_readLogs_array.get(i) > max_uuid)
							max_uuid = newno_readLogs_array.get(i);
					}
					// Saved at once, so the next action 8 reply with the same ids finds none new.
					// With unread {7, 9} and max_uuid 9, no dialog appears, but the unread count
					// stays 2.
					ihomePref.edit().putInt("max_uuid", max_uuid).commit();
					
					Message LogMsg = new Message();
					LogMsg.what = msg.what;
					// arg1 carries the unread count, not the new count; gcfg keeps the same number
					// under SecurityLogRemind.
					LogMsg.arg1 = ResultSet.size();
					gcfg.put("SecurityLogRemind", ResultSet.size());
					// The message is sent only when a Handler is registered in gcfg under
					// SecurityLog; otherwise only the gcfg count is updated.
					if((Handler)gcfg.get("SecurityLog") != null)((Handler)gcfg.get("SecurityLog")).sendMessage(LogMsg);
					
					// Exactly one new id: an action 0 request fetches logs, and its reply shows
					// the matching one in a dialog. More than one: only the count dialog. None:
					// nothing is shown.
					if(LogsNewSet.size() == 1) {
						getSecurityLogInfo(0, 0, 0, 0, null);
					} else if(LogsNewSet.size() > 1) {
						ArrayList<Integer> newno_read = new ArrayList<Integer>(LogsNewSet);	
						showPushDialogCount(newno_read.size());
					}
				}
				// The log shown is the last log in the reply whose uuid is in ResultSet. If none
				// matches, the blank log from proto.newAlarmLog goes to showPushDialog. ResultSet
				// must already hold the ids from an action 8 reply.
				if(action == 0 || action == 6 || action == 7) {
					Logs = (ArrayList<DsProtocol.AlarmLog>)rData.getSerializable("Logs");
					DsProtocol.AlarmLog newlog = proto.newAlarmLog();
					ArrayList<Integer> result_array = new ArrayList<Integer>(ResultSet);
					for(int i = 0; i < Logs.size(); i++) {
						for(int j = 0; j < result_array.size(); j++) {
							if(Logs.get(i).uuid == result_array.get(j)) {
								newlog = Logs.get(i);
							}
						}
					}
					showPushDialog(newlog);
				}
				// Any successful reply, not only action 8, marks the id request as done.
				isFirst = false;
			}
		}
	};
	 
	/**
	 * Replies to getSharedDevice. On success with action 0, the reply's list replaces SharedDevice
	 * and gcfg's copy, and the grid redraws so badges and menus follow the new list. Message 142
	 * with errNo 42 removes the packet from rsThread without a toast; any other failure shows one.
	 */
	private Handler getSharedDeviceHandler = new MyHandler()
	{			
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg)
		{
			int action;

			if(getError(msg) != 0) {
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
	
	/**
	 * Reply to the request StartReboot sends: a toast on either outcome and no other change of
	 * state.
	 */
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

	/**
	 * 选择厂商
	 */
	private void ChooseFactory(){
		// Asks for the factory of a Wi-Fi device, then continues by avc_type. Item 0 maps to 10000
		// and item 1 to 0. Item 1 is preselected and which starts at 0, so OK without a tap gives
		// factory 0, matching the preselection. Example: tapping item 0 and then OK sets
		// avc_factory to 10000 and, with avc_type 133, opens ChooseLightWays.
		final String items[] = {"侨汇", "其他"};//dialog
		which = 0;
		// After a cancel avc_factory is 0, not the value from an earlier flow.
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
						avc_factory = DeviceActivity.this.which;
						//如果类型为灯则需要选择通道
						if ( avc_type == 133){
							ChooseLightWays();
						} else if(avc_type == 132){//如果类型为插座
							ChoosePlugWays();
						}else{
							int sameCount = 0;
							// max is the number of remotes that already have dev_type 129, counted
							// over RemoteList. Example: two such remotes give max 2, passed with
							// type 129, main_type 2 and the chosen factory_id.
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
							bundle.putInt("main_type", 2);
							// With area support the add goes through AreaListActivity, which
							// receives the same extras.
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
		// Picks the channel count for a light. OK passes index+1 to ChooseMode with type 133.
		// Example: the third item gives ways 3.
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
				ChooseMode(133, DeviceActivity.this.which+1); //灯的通道从1开始
			}
		}
		).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * 选择插座的类型
	 */
	private void ChoosePlugWays(){
		// Picks the channel count for a plug. OK passes index+1 to ChooseMode with type 132.
		// Example: the first item, preselected, gives ways 1.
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
		// Picks the kind of infrared remote to add. With both has001E and spport_001E, the choice
		// becomes command type 10 to 13, and the flow depends on whether this gateway is
		// independent and on area support. Otherwise the choice becomes alarm_type index+1 on a
		// type 254 add.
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
					// Index 0 to 3 maps to command types 10 to 13; any other index leaves
					// commandtype 0.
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
						// Existing remotes of the same kind are those whose dev_type equals
						// index+10, the same value as commandtype for indices 0 to 3. Example:
						// index 2 counts the remotes of dev_type 12.
						if (RemoteList.get(i).dev_type == DeviceActivity.this.which + 10) {
							samecount++;
						}
					}
					bundle.putInt("type", commandtype);
					bundle.putInt("max", samecount);
					bundle.putInt("main_type", 1);
					boolean isIndependent = true;//主机独立
					// isIndependent is true only when gcfg holds the string "true" under
					// isIndependent; a missing key means false.
					if (gcfg.get("isIndependent") == null)
						isIndependent = false;
					else{
						if (gcfg.getString("isIndependent").equals("true"))
							isIndependent = true;
						else
							isIndependent = false;
					}
					// An independent gateway adds its own serial and the 001E flag, then goes to
					// AreaListActivity with area support or to SelectManufacturerActivity without
					// it.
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
						// A gateway that is not independent gets neither sn nor the 001E flag.
						// With area support it still goes to AreaListActivity; otherwise it goes
						// to DeviceIrRepeaterListActivity.
						if(SupportArea){//共享主机区域版本
							intent.setClass(DeviceActivity.this, AreaListActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}else{//共享主机非区域版本
							// ChangeIrRepeater is added only when dev_hasRemote is false and
							// hasRemote is true.
							if (!dev_hasRemote && hasRemote)
								bundle.putBoolean("ChangeIrRepeater", true);
							intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}		
					}				
				}else{//不支持001E		
					// Without 001E the infrared choice is added as a type 254 remote whose
					// alarm_type is index+1, and max counts the remotes with that factory_id.
					// Example: index 1 gives alarm_type 2 and counts remotes with factory_id 2.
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
		// Items 0 to 2 record avc_type (129, 133 or 132) and pass on to ChooseFactory. Item 3 adds
		// a type 254 device at once with main_type 2. ChooseFactory resets which, but this handler
		// has already read it by then.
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
					// For item 3, max counts the remotes whose dev_type is 254.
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
		// Maps the chosen index to an alarm_type: 0 to 1, 1 to 2, 2 to 3, 3 to 5, 4 to 4 and 5 to
		// 7, and any other index to 0. The add page gets type 134, main_type 3, that alarm_type
		// and max, the count of remotes whose factory_id equals it.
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
				int alarmType = 0;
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
				// Example: index 3 gives alarmType 5, so max counts the remotes with factory_id 5.
				int sameCount = 0;
				for (int i = 0; i < RemoteList.size(); i++){
					if (RemoteList.get(i).factory_id == alarmType) {
						sameCount++;
					}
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
		// Shows the single/multi dialog for a light (133) or a plug (132) with the given channel
		// count, then opens the add page. Any other device type returns before a dialog is built.
		// MultiMode starts false and the first radio button starts checked, so the two agree until
		// the user changes them.
		MultiMode = false;
		if(device_type == 132){
			// This first assignment also serves to reject other types; typeStr is set again below
			// before the title uses it.
			typeStr = getString(R.string.plug_type_choose_title);
		}else if(device_type == 133){
			typeStr = getString(R.string.light_type_choose_title);
		} else {
			return;
		}
		LayoutInflater factory = (LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE);//在当前的界面弹出
		View myview = null;
		// The layout is inflated without a parent, and the radio buttons found in it are both the
		// ones the dialog shows and the ones the click handlers change.
		myview = factory.inflate(R.layout.light_type_choose, null);

		radioButton_lighttype_choose1 = (RadioButton)myview.findViewById(R.id.radioButton_lighttype_choose1);
		radioButton_lighttype_choose2 = (RadioButton)myview.findViewById(R.id.radioButton_lighttype_choose2);
		radioButton_lighttype_choose1.setChecked(true);
		if (device_type == 133)
			typeStr = getString(R.string.device_remote_light);
		else if(device_type == 132)
			typeStr = getString(R.string.device_remote_plug);
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setTitle(getString(R.string.type_choose_desp1) + typeStr + getString(R.string.type_choose_desp2));
		dbuilder.setView(myview);
		dbuilder.setCancelable(false);//防止按对话框外部使对话框消失
		// Copied into finals so the OK listener, which runs later, sees this call's type and ways.
		final int type = device_type;
		final int final_ways = ways;
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface arg0, int arg1) {

				// max is the count of remotes already of this dev_type. Example: type 133 with two
				// light remotes in RemoteList gives max 2.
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
				// MultiMode is read when OK is tapped, so it reflects the last radio button
				// pressed in this dialog.
				bundle.putBoolean("MultiMode", MultiMode);
				bundle.putInt("max", sameCount);
				// avc_factory is whatever ChooseFactory stored in this flow: 10000 or 0.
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
	 * Public with a single View parameter, the form an android:onClick attribute in a layout
	 * calls. It unchecks the multi button by hand and records single mode for the OK handler.
	 */
	public void onClickSingleButton(View view) {
		radioButton_lighttype_choose2.setChecked(false);
		MultiMode = false;
	}

	/**
	 * Counterpart of onClickSingleButton: it unchecks the single button and records multi mode.
	 */
	public void onClickMultiButton(View view) {
		radioButton_lighttype_choose1.setChecked(false);
		MultiMode = true;
	}

	/**
	 * 设备未读消息数请求
	 */
	private void ShareCount() {
		// Sends CmdDevSharedCount for share_sn and share_type, and ShareCountHandler handles the
		// reply, acting only on failures. The handle id comes from getHandle once and is stored
		// under the name ShareCount, so every later call reuses the same id.
		Packet pkt = null;
		if (getHandle("ShareCount") == null) {
			pushHandle("ShareCount", getHandle());
		}
		pkt = Packet.clone("CmdDevSharedCount", getHandle("ShareCount").intValue(), ShareCountHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", share_sn);   
			sData.putInt("type", share_type);   //消息类型
			int ret = pkt.makeSendBuffer(sData);
			if ( 0 != ret ) {
				// A build failure only shows a toast; the packet is not queued.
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
		// Sends CmdAlarmLog with the given action, query window and log list; replies go to
		// getLogListHandler, which branches on the action in the reply. gotSlaveDev sends action 8
		// first, and the handler sends action 0 with zero counts and a null list when exactly one
		// new id appears.
		Packet pkt = null;
		if(getHandle("getloglist") == null){
			pushHandle("getloglist", getHandle());	
		}
		// The handle id is stored once under getloglist, so every alarm-log request shares it.
		pkt = Packet.clone("CmdAlarmLog", getHandle("getloglist").intValue(), getLogListHandler);

		if (pkt != null) {		
			sData = new Bundle();
			sData.putLong("masterSn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("query_start_time", start_time);
			sData.putInt("query_start_index", index);
			sData.putInt("query_want_num", want_num);
			// Logs1 may be null; every call in this class passes null.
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
        // Sends CmdAreaConfig with action, area_id and item_num through the handle stored under
        // getAreaInfo. Replies go to getAreaHandler, which only keeps action 0 results, the action
        // gotSlaveDev sends.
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
		// Queries the shared devices for the current gateway's serial, not share_sn, so the list
		// describes the current gateway even while another device is being shown.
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
				// On a build failure the method returns before queuing.
				return;
			}
			rsThread.add(pkt);
		}
		
	}
	/**
	 * 显示未读次数Dialog
	 */
	private void showPushDialogCount(int count){
		// Shows how many new alarm logs arrived. The count goes into the message by replacing
		// every "1" character in the template string, so the template must hold the digit 1 only
		// where the count belongs. Example: count 3 turns that "1" into "3". The first button only
		// closes the dialog, the second opens SecurityLogActivity, and with setCancelable(false)
		// the back key does not close it.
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
		// Asks for confirmation, then sends CmdDevReboot for dev_sn with version and flag 0
		// through the handle stored under getreboot; getRebootHandler shows a toast for the reply.
		// If Packet.clone returns null the OK tap does nothing.
		new AlertDialog.Builder(this).
		setTitle(R.string.prompt_latelyrecord).
		setMessage("确定重启该设备？").
		setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ //确定

			public void onClick(DialogInterface dialoginterface, int i) {

				Packet pkt = null;
				if(getHandle("getreboot") == null)
					pushHandle("getreboot", getHandle());
				pkt = Packet.clone("CmdDevReboot", getHandle("getreboot").intValue(),getRebootHandler);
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


    /**
     * Holds the child views of one inflated row so getView skips repeated lookups.
     *
     * Per-row views. bar receives the long press, and title supplies both the dialog titles and
     * the starting name for a remote rename.
     */
    public final class ViewHolder {
        /**
         * Device icon; getView hides it for the add tile and shows it with the row's drawable id
         * otherwise.
         */
        ImageView img;
        /**
         * Frame behind the icon, shown and hidden together with it.
         */
        ImageView img_bk;
        TextView title;
        /**
         * Status icon; hidden when the row has no status value.
         */
        ImageView status;
        View bar;
        /**
         * Share badge. getView hides it on every bind and shows it only for a sub-device row found
         * in the shared list.
         */
        ImageView share;
    }


    /**
     * Rename dialog for a remote row. The new name is checked in order: empty, unchanged, then
     * twelve digits once spaces are removed; the first failing test shows a toast, and the dialog
     * closes without saving, since an AlertDialog button closes it after its handler runs. A name
     * that passes is written into remote_dev, sent with RemoteConfig(2), and copied into the row's
     * title at position without waiting for a reply.
     */
    private void showChangeRemoteName(final DsProtocol.RemoteAttri remote_dev, final int position) {
        LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = factory.inflate(R.layout.changenick, null);
        TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
        final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
        edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
        // The filter receives the field's text as it is before setText below fills in the current
        // name.
        edt_nickname.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())});
        text.setText(getString(R.string.changenick_input_title));
        edt_nickname.setText(remote_dev.name);
        edt_nickname.setSelection(edt_nickname.getText().length());

        AlertDialog.Builder dbuilder = new AlertDialog.Builder(DeviceActivity.this);
        dbuilder.setView(layout);
        dbuilder.setCancelable(false);
        dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: "1234 5678 9012" becomes "123456789012" without spaces, twelve digits,
                // so it is rejected; "Hall 12" passes the same test.
                String newName = edt_nickname.getText().toString();
                if(newName.equals("")) {
                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.device_no_name));
                    return;
                } else if(newName.equals(remote_dev.name)) {
                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_samenick));
                    return;
                } else if(newName.replaceAll(" ", "").length() == 12 && newName.replaceAll(" ", "").matches("[0-9]+")) {
                    // a 12-digit name would look like a serial number
                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_illegal_nick));
                    return;
                }
                // The name is saved as typed, spaces included; only the twelve-digit test ignored
                // them.
                remote_dev.name = edt_nickname.getText().toString();
                RemoteConfig(2, remote_dev);
                // position was captured when the long-press menu was built, so the row must still
                // be at that index when OK is tapped.
                mDataDevice.get(position).put("title", edt_nickname.getText().toString());
                DeviceAdapter.notifyDataSetChanged();
            }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        dbuilder.show();
    }


    /**
     * Adapter over mDataDevice. Each row map may hold "img", "title", "click", "type", "dev" and
     * "status", and getView reads them by these keys.
     *
     * The adapter for the device list. Its long-press menus are built and dispatched here.
     */
    private class DeciceAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        private Context context;

        /**
         * Keeps the activity as context; the tap handlers use it as the source of the intents they
         * build.
         */
        public DeciceAdapter(Context context){
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Reads the field on every call, so the count follows the list that gotSlaveDev
            // refills and that rename and delete edit.
            return mDataDevice.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataDevice.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, since rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Binds one tile: icon and title, the tap and long-press listeners, the share badge
            // and the status icon. A recycled view keeps its old state, so each of these is set
            // again on every call.
            ViewHolder holder = null;
            if (convertView == null) {
                holder=new ViewHolder();
                convertView = mInflater.inflate(R.layout.menustyle, null);
                holder.img = (ImageView)convertView.findViewById(R.id.imageView_menustyle_img);
                holder.img_bk = (ImageView)convertView.findViewById(R.id.imageView_menustyle_bk);
                holder.title = (TextView)convertView.findViewById(R.id.textView_menustyle_img);
                holder.status = (ImageView)convertView.findViewById(R.id.imageView_menustyle_status);
                holder.bar  = (View)convertView.findViewById(R.id.RelativeLayout_menustyle_img);
                holder.share = (ImageView)convertView.findViewById(R.id.imageView_menustyle_shared);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }
            // The badge is hidden first and only turned on below, so a recycled view does not keep
            // the badge of another row.
            holder.share.setVisibility(View.GONE);

            // A null img marks the add tile. Icon and frame are hidden, and the row's own click
            // listener is bound instead of addClickListener.
            if(mDataDevice.get(position).get("img") == null) {
                holder.img.setVisibility(View.GONE);
                holder.img_bk.setVisibility(View.GONE);
                holder.title.setText((String)mDataDevice.get(position).get("title"));
                holder.bar.setOnClickListener((View.OnClickListener)mDataDevice.get(position).get("click"));
                // The long-press listener is still attached here, but it returns at once for this
                // tile because its img is null.
                addLongClickListener(holder, position);
            } else {
                holder.img.setVisibility(View.VISIBLE);
                holder.img_bk.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.img.setImageResource((Integer)mDataDevice.get(position).get("img"));
                holder.title.setText((String)mDataDevice.get(position).get("title"));
                addClickListener(holder, position);
                addLongClickListener(holder, position);
            }
            // Badge rule: owner mode, a known shared list, and a sub-device row whose sn is in
            // that list and whose sub_type is 3 or 8 or whose module_id is 0. Example: a shared
            // sub_type 6 device with module_id 2 shows no badge.
            if(!isPublic && SharedDevice != null && (Integer)mDataDevice.get(position).get("type") == 1) {
                DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
                for(int i = 0; i < SharedDevice.size(); i++) {
                    if(SharedDevice.get(i).sn == ij_dev.sn &&
                            (ij_dev.sub_type == 3 ||
                                    ij_dev.sub_type == 8 ||
                                    ij_dev.module_id == 0)) {
                        holder.share.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
            // Rows without a status value, such as the add tile and remotes with ability bit 0x2
            // set, hide the icon. For sub-device rows a nonzero Exflag replaces the status icon
            // with the binding error icon.
            if(mDataDevice.get(position).get("status") != null) {
                if((Integer)mDataDevice.get(position).get("type") == 1) {
                    DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
                    holder.status.setImageResource((Integer)mDataDevice.get(position).get("status"));
                    if(ij_dev.Exflag != 0) {
                        holder.status.setImageResource(R.drawable.device_binding_error);
                    }
                } else {
                    holder.status.setImageResource((Integer)mDataDevice.get(position).get("status"));
                }
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            return convertView;
        }

        /**
         * Tap handler for rows that have an icon. MyUtils.isFastDoubleClick filters rapid repeats.
         * Remote rows (type not 1) build extras from every RemoteAttri field plus a state map and
         * open the page for their dev_type; sub-device rows open the edit page, an offline toast
         * or the page for their sub_type.
         */
        private void addClickListener(final ViewHolder holder, final int position) {
            holder.bar.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (!MyUtils.isFastDoubleClick()) {
                        Intent intent = new Intent();
                        Bundle bundle=new Bundle();
                        if((Integer)mDataDevice.get(position).get("type") != 1) {
                            DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri)mDataDevice.get(position).get("dev");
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
                            bundle.putInt("type", remote_dev.dev_type);
                            // States become a map from state_id to state_value; a repeated
                            // state_id keeps the later value.
                            Map<Integer, Integer> state = new HashMap<>();
                            for(int i = 0; i < remote_dev.States.size(); i++) {
                                state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
                            }
                            bundle.putSerializable("state", (Serializable)state);
                            // Types 1, 2 and 3 open their control page only with ability bit 0x2
                            // set; without it they go to SelectManufacturerActivity with
                            // device_name added. Example: dev_type 3 with ability 0 opens
                            // SelectManufacturerActivity, and with ability 2 it opens
                            // DeviceInfraredAir1Activity.
                            switch (remote_dev.dev_type) {
                                case 1:
                                case 2:
                                    // bit 2 of ability: codes already learned, otherwise pick a manufacturer first
                                    if((remote_dev.ability & 2) != 0) {
                                        intent.putExtras(bundle);
                                        intent.setClass(context, DeviceInfraredTVActivity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                    bundle.putInt("local_id", remote_dev.local_id);
                                    bundle.putString("device_name", remote_dev.name);
                                    intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 3:
                                    if((remote_dev.ability & 2) != 0) {
                                        intent.putExtras(bundle);
                                        intent.setClass(context, DeviceInfraredAir1Activity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                    bundle.putInt("local_id", remote_dev.local_id);
                                    bundle.putString("device_name", remote_dev.name);
                                    intent.setClass(DeviceActivity.this, SelectManufacturerActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                // Types 10 to 13 open their pages without any ability check.
                                case 10:
                                    intent.setClass(context, DeviceInfraredTV2Activity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 11:
                                    intent.setClass(context, DeviceInfraredTVBoxActivity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 12:
                                    intent.setClass(DeviceActivity.this, DeviceInfraredAir2Activity.class);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    break;
                                case 13:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceDIY2ControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 129:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceCurtainControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 132:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DevicePlugControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 133:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceLightControlActivity.class);
                                    startActivity(intent);
                                    break;
                                case 134:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceSecurityActivity.class);
                                    startActivity(intent);
                                    break;
                                // Example: factory_id 2 opens DeviceInfraredTVBoxActivity when
                                // hasForward is true and shows the not-supported toast when it is
                                // false; factory_id 0 opens DeviceDIYControlActivity either way.
                                case 254:
                                    intent.putExtras(bundle);
                                    // custom remotes: the factory id selects the control page
                                    if(hasForward) {
                                        if(remote_dev.factory_id == 1) {
                                            intent.setClass(context, DeviceInfraredTV2Activity.class);
                                        } else if(remote_dev.factory_id == 2) {
                                            intent.setClass(context, DeviceInfraredTVBoxActivity.class);
                                        } else if(remote_dev.factory_id == 3) {
                                            intent.setClass(context, DeviceInfraredAir2Activity.class);
                                        } else if(remote_dev.factory_id == 4) {
                                            intent.setClass(context, DeviceDIY2ControlActivity.class);
                                        } else {
                                            intent.setClass(context, DeviceDIYControlActivity.class);
                                        }
                                        startActivity(intent);
                                        break;
                                    }
                                    if(remote_dev.factory_id == 0) {
                                        intent.setClass(context, DeviceDIYControlActivity.class);
                                        startActivity(intent);
                                        break;
                                    }
                                    AlertToast.showAlert(context, getString(R.string.device_info_nosppoort_infr));
                                    break;
                                default:
                                    break;
                            }
                            // Returning here keeps the sub-device code below from casting a
                            // RemoteAttri.
                            return;
                        }
                        DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mDataDevice.get(position).get("dev");
                        // Devices other than sub_type 280 that are not status 2 are handled by
                        // status; sub_type 280 and status 2 go to the page for their sub_type.
                        // Example: status 1 with sub_type 6 opens DeviceEditActivity with itv
                        // false, while status 2 with sub_type 6 opens GatewayInfoActivity.
                        if(ij_dev.sub_type != 280 && ij_dev.status != 2) {
                            switch (ij_dev.status) {
                                case 0:
                                    Bundle bundle_unbind = new Bundle();
                                    bundle_unbind.putLong("sn", ij_dev.sn);
                                    // The name sent is the text shown on the tile.
                                    bundle_unbind.putString("name", holder.title.getText().toString());
                                    bundle_unbind.putInt("devtype", ij_dev.sub_type);
                                    bundle_unbind.putInt("status", ij_dev.status);
                                    bundle_unbind.putInt("Exflag", ij_dev.Exflag);
                                    boolean itv_support = false;
                                    int flag = 0;
                                    // itv and flag come from this row's own modules, and the last
                                    // module with id 200 decides the flag.
                                    for(int i = 0; i < ij_dev.module_count; i++) {
                                        if(ij_dev.modules.get(i).id == 200) {
                                            itv_support = true;
                                            flag = ij_dev.modules.get(i).flag;
                                        }
                                    }
                                    bundle_unbind.putBoolean("itv", itv_support);
                                    bundle_unbind.putInt("flag", flag);
                                    Intent intent_unbind = new Intent();
                                    intent_unbind.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                    intent_unbind.putExtras(bundle_unbind);
                                    startActivity(intent_unbind);
                                    break;
                                case 1:
                                    Bundle bundle_binding = new Bundle();
                                    bundle_binding.putLong("sn", ij_dev.sn);
                                    bundle_binding.putString("name", holder.title.getText().toString());
                                    bundle_binding.putInt("devtype", ij_dev.sub_type);
                                    bundle_binding.putInt("status", ij_dev.status);
                                    bundle_binding.putInt("Exflag", ij_dev.Exflag);
                                    bundle_binding.putBoolean("itv", false);
                                    bundle_binding.putInt("flag", 0);
                                    Intent intent_binding = new Intent();
                                    intent_binding.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                    intent_binding.putExtras(bundle_binding);
                                    startActivity(intent_binding);
                                    break;
                                case 3:
                                    // Status 3 shows the offline toast; any status other than 0, 1
                                    // and 3 does nothing.
                                    AlertToast.showAlert(DeviceActivity.this, getString(R.string.info_bind_offline));
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Every page below gets sn, name, moduleid and flag, and some add keys
                            // of their own.
                            bundle.putLong("sn", ij_dev.sn);
                            bundle.putString("name", ij_dev.name);
                            bundle.putInt("moduleid", ij_dev.module_id);
                            bundle.putInt("flag", ij_dev.flag);
                            switch (ij_dev.sub_type) {
                                case 0:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, GatewayInfoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 1:
                                    intent.putExtras(bundle);
                                    // sub_type 1 opens gateway info for the current gateway itself
                                    // and Device001EListActivity for any other device.
                                    if(ij_dev.sn == dispatchServer.serialNumber) {
                                        intent.setClass(context, GatewayInfoActivity.class);
                                    } else {
                                        intent.setClass(context, Device001EListActivity.class);
                                    }
                                    startActivity(intent);
                                    break;
                                case 3:
                                    bundle.putInt("moduleid", ij_dev.module_id);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, VideoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 6:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, GatewayInfoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 8:
                                    intent.putExtras(bundle);
                                    // sub_type 8 with module_id 0 opens the gateway info page;
                                    // with any other module_id it opens PlugActivity.
                                    if(ij_dev.module_id == 0) {
                                        intent.setClass(context, GatewayInfoActivity.class);
                                    } else {
                                        intent.setClass(context, PlugActivity.class);
                                    }
                                    startActivity(intent);
                                    break;
                                case 201:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, VideoActivity.class);
                                    startActivity(intent);
                                    break;
                                case 202:
                                    intent.putExtras(bundle);
                                    intent.setClass(context, PlugActivity.class);
                                    startActivity(intent);
                                    break;
                                case 203:
                                    bundle.putInt("method", -1879048191);
                                    bundle.putBoolean("isHaveGnet", true);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, EducationListActivity.class);
                                    startActivity(intent);
                                    break;
                                case 204:
                                    bundle.putBoolean("isHaveBelter", true);
                                    bundle.putBoolean("firstpageIn", true);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, HealthListActivity.class);
                                    startActivity(intent);
                                    break;
                                case 214:
                                    bundle.putBoolean("LearnPage", false);
                                    intent.putExtras(bundle);
                                    intent.setClass(context, DeviceInfraredTVActivity.class);
                                    startActivity(intent);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            });
        }

        /**
         * Long-press menus. Add tiles and public mode get none. Sub-device rows get a menu chosen
         * by sub_type, status, area support, reboot support, flag bit 1<<2 and the shared list;
         * remote rows get rename, area, connect-001E and delete items. Each menu's item list and
         * its click handler test the same conditions, so a change to one must be matched in the
         * other or positions open the wrong page. The listener always returns true.
         */
        private void addLongClickListener(ViewHolder holder, final int position){
           holder.bar.setOnLongClickListener(new View.OnLongClickListener(){
                    @Override
                    public boolean onLongClick(View v) {
                        // Add tiles (null img) and public mode consume the press without a menu.
                        if (mDataDevice.get(position).get("img")==null || isPublic)
                            return true;
                        if (((Integer) mDataDevice.get(position).get("type")) == 1) {
                            DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                    .get(position).get("dev");
                            // The current gateway's own row with status 3 gets no menu.
                            if (ij_dev.sn == dispatchServer.serialNumber
                                    && ij_dev.status == 3)
                                return true;

                            // Sub types 204, 214 and 203 skip every branch below. They show no
                            // dialog and fall through to the final return true.
                            if(ij_dev.sub_type != 204 && ij_dev.sub_type != 214 && ij_dev.sub_type != 203)
                            {
                                // sub_type 3: with area support the menus include the area item,
                                // without it they do not, and otherwise the two halves follow the
                                // same rules.
                                if (ij_dev.sub_type == 3)
                                {
                                    if(ij_dev.supportArea)
                                    {
                                        // Online (status 2) with a known shared list gives the
                                        // fullest menu, with info first and a share item.
                                        if (SharedDevice != null
                                                && ij_dev.status == 2) {
                                            String[] item02 = null;
                                            // The share item reads modify instead of share when
                                            // the device's sn is already in the shared list.
                                            String str_share = getString(R.string.share_device);
                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                    str_share = getString(R.string.modify_share_info);
                                                    break;
                                                }
                                            }

                                            if (ij_dev.status == 2) {
                                                // Flag bit 1<<2 (value 4) adds the timer and motion
                                                // items, and supportReboot adds reboot at the end.
                                                // Example: flag 4 with reboot gives [info, edit,
                                                // area, share, timer, motion, reboot].
                                                if ((ij_dev.flag & (1 << 2)) != 0 )
                                                {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)
                                                        };
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share,
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share
                                                        };
                                                    }
                                                }
                                                // When the only shared entry is the current gateway
                                                // and this row is another device, the share item is
                                                // dropped and the later items move up one place.
                                                // Example: flag 4 with reboot then gives [info,
                                                // edit, area, timer, motion, reboot].
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber) {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting),
                                                                        getString(R.string.device_reboot_desp)};
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting)
                                                                };
                                                            }
                                                        } else {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area)
                                                                };
                                                            }
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which)
                                                                    {
                                                                        // The row is read again by position at tap time, and
                                                                        // positions are mapped back with the same tests that
                                                                        // built the list.
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            // DeviceEditActivity gets sn, devtype, name, status
                                                                            // and Exflag from every menu in this adapter, and
                                                                            // from the online ones "itv" and "flag" too. The
                                                                            // key strings, including the capitalised "Exflag",
                                                                            // are what that activity receives, so a key renamed
                                                                            // in one copy alone no longer reaches it.
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            putItv(bundle, ij_dev.sn);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        }
                                                                        // Position 3 is share unless the share item was
                                                                        // dropped; then it is reboot when flag bit 4 is
                                                                        // clear and reboot is supported, and timer
                                                                        // otherwise. Example: share dropped, flag 4 with
                                                                        // reboot gives [info, edit, area, timer, motion,
                                                                        // reboot], so 3 opens RecTimerListActivity.
                                                                        if (which == 3) {
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            // Position 4 is motion when share was dropped (flag
                                                                            // set), reboot when share is present with flag clear
                                                                            // and reboot supported, and timer when share is
                                                                            // present with the flag set.
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 5) {
                                                                            // Position 5 is reboot only when share was dropped
                                                                            // and both flag bit 4 and reboot are present; in
                                                                            // every other layout that has a position 5, it is
                                                                            // motion.
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                if ((ij_dev.flag & (1 << 2)) != 0 && ij_dev.supportReboot)
                                                                                {
                                                                                    StartReboot(ij_dev.sn);
                                                                                }
                                                                                else
                                                                                {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }

                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 6) {
                                                                            // Position 6 exists only in the seven-item layout,
                                                                            // where it is reboot.
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                if ((ij_dev.flag & (1 << 2)) != 0)
                                                {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            str_share,
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)};

                                                }
                                                else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            str_share};
                                                }
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber)
                                                    {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    getString(R.string.rec_timer_set),
                                                                    getString(R.string.motion_detection_setting)};
                                                        }
                                                        else
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)
                                                            };
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        int i;
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        } else {
                                            // Here the shared list is null or the device is not
                                            // online. Online rows get info, edit and area with
                                            // optional timer, motion and reboot but no share item;
                                            // other rows get edit and area with optional timer and
                                            // motion.
                                            if (ij_dev.status == 2)
                                            {
                                                String[] item02 = null;
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)
                                                        };
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area)
                                                        };
                                                    }
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }

                                                                        if (which == 1) {
                                                                            bundle.putInt(
                                                                                    "devtype",
                                                                                    ij_dev.sub_type);
                                                                            bundle.putString("name",
                                                                                    ij_dev.name);
                                                                            bundle.putInt("status",
                                                                                    ij_dev.status);
                                                                            bundle.putInt("Exflag",
                                                                                    ij_dev.Exflag);
                                                                            putItv(bundle, ij_dev.sn);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 2) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id", ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        } else if (which == 3) {
                                                                            // Position 3 is reboot when flag bit 4 is clear and
                                                                            // reboot is supported, and timer otherwise; 4 is
                                                                            // motion and 5 reboot. Example: flag 0 with reboot
                                                                            // gives [info, edit, area, reboot], so 3 reboots.
                                                                            if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 5) {
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                // Offline without a share item: [edit, area], plus
                                                // timer and motion when flag bit 4 is set; positions
                                                // follow that order.
                                                String[] item02 = null;
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)};
                                                }
                                                else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area)};
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        if (which == 0) {
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        else if(which == 1) {
                                                                            bundle.putInt("action",4);
                                                                            bundle.putInt("obj_type",1);
                                                                            bundle.putLong("sn",ij_dev.sn);
                                                                            bundle.putInt("area_id",ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        }
                                                                        else if(which == 2)
                                                                        {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        }
                                                                        else if(which == 3)
                                                                        {
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }

                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Same rules as the area case above without the area item,
                                        // so every later position is one lower.
                                        if (SharedDevice != null
                                                && ij_dev.status == 2) {
                                            String[] item02 = null;
                                            String str_share = getString(R.string.share_device);
                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                    str_share = getString(R.string.modify_share_info);
                                                    break;
                                                }
                                            }

                                            if (ij_dev.status == 2) {
                                                if ((ij_dev.flag & (1 << 2)) != 0)
                                                {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share,
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)};
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share,
                                                                getString(R.string.device_reboot_desp)};
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                str_share};
                                                    }
                                                }
                                                // Example: a device other than the gateway, with the
                                                // gateway as the sole shared entry, flag 0 and no
                                                // reboot, gives [info, edit] only.
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber)
                                                    {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting),
                                                                        getString(R.string.device_reboot_desp)};
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.rec_timer_set),
                                                                        getString(R.string.motion_detection_setting)
                                                                };
                                                            }
                                                        }
                                                        else {
                                                            if(ij_dev.supportReboot) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                            else
                                                            {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device)
                                                                };
                                                            }
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            bundle.putInt(
                                                                                    "devtype",
                                                                                    ij_dev.sub_type);
                                                                            bundle.putString("name",
                                                                                    ij_dev.name);
                                                                            bundle.putInt("status",
                                                                                    ij_dev.status);
                                                                            bundle.putInt("Exflag",
                                                                                    ij_dev.Exflag);
                                                                            putItv(bundle, ij_dev.sn);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 2) {
                                                                            // Position 2 here plays the part position 3 plays in
                                                                            // the area menu: share, or reboot or timer when
                                                                            // share was dropped.
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            // Position 3 here matches position 4 of the area
                                                                            // menu: motion when share was dropped, otherwise
                                                                            // reboot or timer.
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 4) {
                                                                            // Position 4 here matches position 5 of the area
                                                                            // menu: reboot only when share was dropped with flag
                                                                            // bit 4 and reboot support, otherwise motion.
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                if ((ij_dev.flag & (1 << 2)) != 0 && ij_dev.supportReboot) {
                                                                                    StartReboot(ij_dev.sn);
                                                                                } else {
                                                                                    bundle.putString("name", ij_dev.name);
                                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                                    intent.putExtras(bundle);
                                                                                    intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                    startActivity(intent);
                                                                                }
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 5) {
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                if ((ij_dev.flag & (1 << 2)) != 0)
                                                {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            str_share,
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)};

                                                }
                                                else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            str_share};
                                                }
                                                if (SharedDevice.size() == 1
                                                        && SharedDevice.get(0).sn == dispatchServer.serialNumber) {
                                                    if (ij_dev.sn != dispatchServer.serialNumber)
                                                    {
                                                        if ((ij_dev.flag & (1 << 2)) != 0)
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.rec_timer_set),
                                                                    getString(R.string.motion_detection_setting)};
                                                        }
                                                        else
                                                        {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device)
                                                            };
                                                        }
                                                    }
                                                }

                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() != 1 ||
                                                                                    SharedDevice.get(0).sn != dispatchServer.serialNumber ||
                                                                                    ij_dev.sn == dispatchServer.serialNumber) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            if (SharedDevice.size() == 1 &&
                                                                                    SharedDevice.get(0).sn == dispatchServer.serialNumber &&
                                                                                    ij_dev.sn != dispatchServer.serialNumber) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        } else {
                                            // No shared list or not online, and no area: online
                                            // rows get [info, edit] plus timer and motion with
                                            // flag bit 4 and reboot with supportReboot.
                                            if (ij_dev.status == 2)
                                            {
                                                String[] item02 = null;
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.rec_timer_set),
                                                                getString(R.string.motion_detection_setting)
                                                        };
                                                    }
                                                }
                                                else {
                                                    if(ij_dev.supportReboot) {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_reboot_desp)
                                                        };
                                                    }
                                                    else
                                                    {
                                                        item02 = new String[]{
                                                                getString(R.string.device_item_info),
                                                                getString(R.string.edit_device)
                                                        };
                                                    }
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }

                                                                        if (which == 1) {
                                                                            bundle.putInt(
                                                                                    "devtype",
                                                                                    ij_dev.sub_type);
                                                                            bundle.putString("name",
                                                                                    ij_dev.name);
                                                                            bundle.putInt("status",
                                                                                    ij_dev.status);
                                                                            bundle.putInt("Exflag",
                                                                                    ij_dev.Exflag);
                                                                            putItv(bundle, ij_dev.sn);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 2) {
                                                                            // Position 2 is reboot when flag bit 4 is clear and
                                                                            // reboot is supported, and timer otherwise. Example:
                                                                            // flag 0 with reboot gives [info, edit, reboot], so
                                                                            // 2 reboots.
                                                                            if ((ij_dev.flag & (1 << 2)) == 0 && ij_dev.supportReboot) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                                intent.putExtras(bundle);
                                                                                DeviceActivity.this.startActivity(intent);
                                                                            }
                                                                        } else if (which == 3) {
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 4) {
                                                                            StartReboot(ij_dev.sn);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            } else {
                                                // Offline and no area: [edit], or [edit, timer,
                                                // motion] with flag bit 4.
                                                String[] item02 = null;
                                                if ((ij_dev.flag & (1 << 2)) != 0) {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device),
                                                            getString(R.string.rec_timer_set),
                                                            getString(R.string.motion_detection_setting)
                                                    };

                                                } else {
                                                    item02 = new String[]{
                                                            getString(R.string.edit_device)
                                                    };
                                                }
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02, new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        else if(which == 1)
                                                                        {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.setClass(DeviceActivity.this, RecTimerListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            DeviceActivity.this.startActivity(intent);
                                                                        }
                                                                        else if(which == 2)
                                                                        {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, VideoSensitActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        dialog.dismiss();
                                                                    }
                                                                }).show();
                                            }
                                        }
                                    }
                                }
                                else if (ij_dev.sub_type == 0x0001)
                                {
                                    String[] item02 = null;
                                    // sub_type 1: online rows start with info and end with reboot
                                    // when it is supported, and area comes with supportArea.
                                    // Offline rows get edit and, with area support, area. No share
                                    // item appears for this type.
                                    if (((DsProtocol.SubDevice) mDataDevice.get(position).get("dev")).status == 2) {
                                        if (ij_dev.supportArea)
                                        {
                                            if(ij_dev.supportReboot) {
                                                item02 = new String[]{
                                                        getString(R.string.device_item_info),
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_mod_area),
                                                        getString(R.string.device_reboot_desp)
                                                };
                                            }
                                            else
                                            {
                                                item02 = new String[]{
                                                        getString(R.string.device_item_info),
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_mod_area)
                                                };
                                            }
                                        }
                                        else
                                        {
                                            if(ij_dev.supportReboot) {
                                                item02 = new String[]{
                                                        getString(R.string.device_item_info),
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_reboot_desp)
                                                };
                                            }
                                            else
                                            {
                                                item02 = new String[]{
                                                    getString(R.string.device_item_info),
                                                    getString(R.string.edit_device)
                                                };
                                            }
                                        }
                                    }
                                    else {
                                        if (ij_dev.supportArea)
                                        {
                                            item02 = new String[]{
                                                    getString(R.string.edit_device),
                                                    getString(R.string.device_mod_area)};
                                        }
                                        else
                                        {
                                            item02 = new String[]{
                                                    getString(R.string.edit_device)};
                                        }
                                    }

                                    new AlertDialog.Builder(DeviceActivity.this)
                                            .setIcon(null)
                                            .setTitle(holder.title.getText().toString())
                                            .setItems(item02,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                    .get(position).get(
                                                                            "dev");
                                                            Intent intent = new Intent();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putLong("sn", ij_dev.sn);
                                                            // Position 0 is info when online. Offline it is
                                                            // edit, which opens ModuleEditActivity for a module
                                                            // of the current gateway (sn equal to the gateway
                                                            // serial and module_id above 0) and
                                                            // DeviceEditActivity otherwise.
                                                            if (which == 0) {
                                                                if (ij_dev.status == 2) {
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(
                                                                            DeviceActivity.this,
                                                                            GatewayInfoActivity.class);
                                                                    startActivity(intent);
                                                                } else if (ij_dev.sub_type != 3
                                                                        && ij_dev.sn == dispatchServer.serialNumber
                                                                        && ij_dev.module_id > 0) {
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(
                                                                            DeviceActivity.this,
                                                                            ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else {
                                                                    bundle.putInt("devtype", ij_dev.sub_type);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("status", ij_dev.status);
                                                                    bundle.putInt("Exflag", ij_dev.Exflag);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(
                                                                            DeviceActivity.this,
                                                                            DeviceEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                            // Position 1 is edit when online and area when
                                                            // offline.
                                                            if (which == 1) {
                                                                if (ij_dev.status == 2) {
                                                                    if (ij_dev.sub_type != 3
                                                                            && ij_dev.sn == dispatchServer.serialNumber
                                                                            && ij_dev.module_id > 0) {
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("moduleid", ij_dev.module_id);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(
                                                                                DeviceActivity.this,
                                                                                ModuleEditActivity.class);
                                                                        startActivity(intent);
                                                                    } else {
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putString("name", ij_dev.name);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        putItv(bundle, ij_dev.sn);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(
                                                                                DeviceActivity.this,
                                                                                DeviceEditActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                } else {
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    DeviceActivity.this.startActivity(intent);
                                                                }
                                                            } else if (which == 2) {
                                                                // Position 2 is area with area support and reboot
                                                                // without it; position 3 is reboot and exists only
                                                                // online with both. Example: online with reboot but
                                                                // no area gives [info, edit, reboot], so 2 reboots.
                                                                if (ij_dev.supportArea) {
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    DeviceActivity.this.startActivity(intent);
                                                                } else if (ij_dev.supportReboot) {
                                                                    StartReboot(ij_dev.sn);
                                                                }
                                                            } else if (which == 3) {
                                                                StartReboot(ij_dev.sn);
                                                            }
                                                        }
                                                    }).show();
                                }
                                else if (ij_dev.sub_type != 2 && ij_dev.sub_type != 3 && ij_dev.sub_type != 6
                                        && ij_dev.sub_type != 0 && ij_dev.sub_type != 8)
                                {
                                    // Sub types outside 0, 1, 2, 3, 6, 8, 203, 204 and 214 get an
                                    // edit_device item, and device_mod_area with area support.
                                    // Edit opens ModuleEditActivity with sn, name and moduleid.
                                    if (ij_dev.supportArea) {
                                        new AlertDialog.Builder(DeviceActivity.this)
                                                .setIcon(null)
                                                .setTitle(holder.title.getText().toString())
                                                .setItems(new String[]{getString(R.string.edit_device), getString(R.string.device_mod_area)},
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // ModuleEditActivity gets only sn, name and moduleid
                                                                // here, without Exflag.
                                                                if (which == 0) {
                                                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                } else if (which == 1) {
                                                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putInt("action", 4);
                                                                    bundle.putInt("obj_type", 1);
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putInt("area_id", ij_dev.area_id);
                                                                    intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                    intent.putExtras(bundle);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                    } else {
                                        new AlertDialog.Builder(DeviceActivity.this)
                                                .setIcon(null)
                                                .setTitle(holder.title.getText().toString())
                                                .setItems(new String[]{getString(R.string.edit_device)},
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                if (which == 0) {
                                                                    final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                    Intent intent = new Intent();
                                                                    Bundle bundle = new Bundle();
                                                                    bundle.putLong("sn", ij_dev.sn);
                                                                    bundle.putString("name", ij_dev.name);
                                                                    bundle.putInt("moduleid", ij_dev.module_id);
                                                                    intent.putExtras(bundle);
                                                                    intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            }
                                                        }).show();
                                    }
                                }
                                else
                                {
                                    String[] item02 = null;
                                    // Only sub_types 0, 2, 6 and 8 reach this branch. A module of
                                    // the current gateway (sn equal to the gateway serial and
                                    // module_id above 0) gets no share item, only info, edit, area
                                    // and reboot as status and support allow.
                                    if (ij_dev.sub_type != 3
                                            && ij_dev.sn == dispatchServer.serialNumber
                                            && ij_dev.module_id > 0) {
                                        if (((DsProtocol.SubDevice) mDataDevice.get(position).get("dev")).status == 2) {
                                            if (ij_dev.supportReboot) {
                                                if (ij_dev.supportArea) {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area),
                                                            getString(R.string.device_reboot_desp)
                                                    };
                                                } else {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_reboot_desp)
                                                    };
                                                }
                                            }
                                            else
                                            {
                                                if (ij_dev.supportArea) {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device),
                                                            getString(R.string.device_mod_area)
                                                    };
                                                } else {
                                                    item02 = new String[]{
                                                            getString(R.string.device_item_info),
                                                            getString(R.string.edit_device)
                                                            };
                                                }
                                            }
                                        } else {
                                            if (ij_dev.supportArea) {
                                                item02 = new String[]{
                                                        getString(R.string.edit_device),
                                                        getString(R.string.device_mod_area)};
                                            } else {
                                                item02 = new String[]{getString(R.string.edit_device)};
                                            }
                                        }
                                    } else {
                                        if (SharedDevice != null
                                                && ij_dev.status == 2) {
                                            String str_share = getString(R.string.share_device);
                                            // With a shared list that is not just the current
                                            // gateway, an online device gets the share item,
                                            // reading modify when it is already shared. Example:
                                            // supportReboot and supportArea give [info, edit,
                                            // area, share, reboot].
                                            if (SharedDevice.size() != 1
                                                    || SharedDevice.get(0).sn != dispatchServer.serialNumber) {
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share
                                                            };
                                                        } else {
                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                    str_share = getString(R.string.modify_share_info);
                                                                    break;
                                                                }
                                                            }
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                            if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                str_share = getString(R.string.modify_share_info);
                                                                break;
                                                            }
                                                        }
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share};
                                                    } else {
                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                            if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                                str_share = getString(R.string.modify_share_info);
                                                                break;
                                                            }
                                                        }
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                str_share
                                                        };
                                                    }
                                                }
                                            } else if (ij_dev.sn == dispatchServer.serialNumber) {
                                                // When the shared list is just the current gateway,
                                                // the gateway's own row still gets the share item.
                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        break;
                                                    }
                                                }
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share,
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    str_share
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area),
                                                                str_share
                                                        };
                                                    } else {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                str_share
                                                        };
                                                    }
                                                }
                                            } else {
                                                // Any other device in that case gets no share item.
                                                if (ij_dev.status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device)
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area)
                                                        };
                                                    } else {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device)
                                                        };
                                                    }
                                                }
                                            }
                                        } else {
                                            // Reached when the shared list is null or the device
                                            // is not online. With a list, an offline device gets
                                            // the share item only when it is already in the list.
                                            if (SharedDevice != null) {
                                                boolean IsFound = false;
                                                String str_share = getString(R.string.share_device);
                                                for (int i = 0; i < SharedDevice.size(); i++) {
                                                    if (ij_dev.sn == SharedDevice.get(i).sn) {
                                                        str_share = getString(R.string.modify_share_info);
                                                        IsFound = true;
                                                        break;
                                                    }
                                                }

                                                if (IsFound) {
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        str_share,
                                                                        getString(R.string.device_reboot_desp)
                                                                };

                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        str_share,
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        str_share
                                                                };
                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        str_share
                                                                };
                                                            }
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    str_share
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    str_share
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.status == 2) {
                                                        if (ij_dev.supportReboot) {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_reboot_desp)
                                                                };
                                                            }
                                                        } else {
                                                            if (ij_dev.supportArea) {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device),
                                                                        getString(R.string.device_mod_area)};
                                                            } else {
                                                                item02 = new String[]{
                                                                        getString(R.string.device_item_info),
                                                                        getString(R.string.edit_device)
                                                                };
                                                            }
                                                        }

                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)};
                                                        } else {
                                                            item02 = new String[]{getString(R.string.edit_device)};
                                                        }
                                                    }
                                                }
                                            } else {
                                                // No shared list: no share item, and the online
                                                // menus hold info, edit, optional area and optional
                                                // reboot.
                                                if (((DsProtocol.SubDevice) mDataDevice
                                                        .get(position).get("dev")).status == 2) {
                                                    if (ij_dev.supportReboot) {
                                                        if (ij_dev.supportArea) {

                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_reboot_desp)
                                                            };
                                                        }
                                                    } else {
                                                        if (ij_dev.supportArea) {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device),
                                                                    getString(R.string.device_mod_area)
                                                            };
                                                        } else {
                                                            item02 = new String[]{
                                                                    getString(R.string.device_item_info),
                                                                    getString(R.string.edit_device)
                                                            };
                                                        }
                                                    }
                                                } else {
                                                    if (ij_dev.supportArea) {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device),
                                                                getString(R.string.device_mod_area)
                                                        };
                                                    } else {
                                                        item02 = new String[]{
                                                                getString(R.string.edit_device)
                                                        };
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The handler is chosen by status, supportReboot and
                                    // supportArea, which do not say whether the share item is
                                    // present, so it tells the layouts apart by the dialog's item
                                    // count.
                                    if (((DsProtocol.SubDevice) mDataDevice.get(position).get("dev")).status == 2) {
                                        if (ij_dev.supportReboot) {
                                            if (ij_dev.supportArea) {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        int i;
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        if (which == 0) {
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                putItv(bundle, ij_dev.sn);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this,	DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn",ij_dev.sn);
                                                                            bundle.putInt("area_id",ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            // With reboot and area, four items mean [info, edit,
                                                                            // area, reboot], so position 3 reboots; five mean
                                                                            // [info, edit, area, share, reboot], so 3 is share
                                                                            // and 4 reboots.
                                                                            if (which == 3 && ((AlertDialog) dialog).getListView().getCount() == 4) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else if (which == 3) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putString("name", name);
                                                                                bundle.putString("desc", desc);
                                                                                bundle.putInt("province_id", province_id);
                                                                                bundle.putInt("town_id", town_id);
                                                                                bundle.putInt("category_id", category_id);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if (which == 4) {
                                                                                StartReboot(ij_dev.sn);
                                                                            }
                                                                        }
                                                                    }
                                                                }).show();

                                            } else {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        int i;
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                .get(position).get(
                                                                                        "dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putLong("sn", ij_dev.sn);

                                                                        if (which == 0) {
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        if (which == 1) {
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("moduleid",
                                                                                        ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                bundle.putInt(
                                                                                        "devtype",
                                                                                        ij_dev.sub_type);
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("status",
                                                                                        ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                putItv(bundle, ij_dev.sn);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else {
                                                                            // Without area, three items mean [info, edit,
                                                                            // reboot], so position 2 reboots; four mean [info,
                                                                            // edit, share, reboot], so 2 is share and 3 reboots.
                                                                            if (which == 2 && ((AlertDialog) dialog).getListView().getCount() == 3) {
                                                                                StartReboot(ij_dev.sn);
                                                                            } else if (which == 2) {
                                                                                boolean IsShared = false;
                                                                                String name = ij_dev.name;
                                                                                String desc = "";
                                                                                int province_id = 0, town_id = 0, category_id = 0;
                                                                                for (i = 0; i < SharedDevice.size(); i++) {
                                                                                    if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                        IsShared = true;
                                                                                        name = SharedDevice.get(i).name;
                                                                                        desc = SharedDevice.get(i).desc;
                                                                                        province_id = SharedDevice.get(i).province_id;
                                                                                        town_id = SharedDevice.get(i).town_id;
                                                                                        category_id = SharedDevice.get(i).category_id;
                                                                                        break;
                                                                                    }
                                                                                }
                                                                                bundle.putInt(
                                                                                        "devtype",
                                                                                        ij_dev.sub_type);
                                                                                bundle.putString("name",
                                                                                        name);
                                                                                bundle.putString("desc",
                                                                                        desc);
                                                                                bundle.putInt(
                                                                                        "province_id",
                                                                                        province_id);
                                                                                bundle.putInt("town_id",
                                                                                        town_id);
                                                                                bundle.putInt(
                                                                                        "category_id",
                                                                                        category_id);
                                                                                bundle.putInt("status",
                                                                                        ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                bundle.putBoolean("isShared", IsShared);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        ShareDeviceActivity.class);
                                                                                startActivity(intent);
                                                                            } else if (which == 3) {
                                                                                StartReboot(ij_dev.sn);
                                                                            }
                                                                        }
                                                                    }
                                                                }).show();
                                            }
                                        } else {
                                            // Online without reboot, with area: [info, edit, area]
                                            // or, with share, [info, edit, area, share]; positions
                                            // follow that order.
                                            if (ij_dev.supportArea) {
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get(
                                                                                            "dev");
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("moduleid",
                                                                                        ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(
                                                                                        DeviceActivity.this,
                                                                                        ModuleEditActivity.class);
                                                                                startActivity(intent);

                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype",
                                                                                        ij_dev.sub_type);
                                                                                bundle.putLong("sn",
                                                                                        ij_dev.sn);
                                                                                bundle.putString("name",
                                                                                        ij_dev.name);
                                                                                bundle.putInt("status",
                                                                                        ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                putItv(bundle, ij_dev.sn);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get(
                                                                                            "dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("action", 4);
                                                                            bundle.putInt("obj_type", 1);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("area_id",ij_dev.area_id);
                                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                            intent.putExtras(bundle);
                                                                            startActivity(intent);
                                                                        } else if (which == 3) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            boolean IsShared = false;
                                                                            String name = ij_dev.name;
                                                                            String desc = "";
                                                                            int province_id = 0, town_id = 0, category_id = 0;
                                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                    IsShared = true;
                                                                                    name = SharedDevice.get(i).name;
                                                                                    desc = SharedDevice.get(i).desc;
                                                                                    province_id = SharedDevice.get(i).province_id;
                                                                                    town_id = SharedDevice.get(i).town_id;
                                                                                    category_id = SharedDevice.get(i).category_id;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", name);
                                                                            bundle.putString("desc", desc);
                                                                            bundle.putInt("province_id", province_id);
                                                                            bundle.putInt("town_id", town_id);
                                                                            bundle.putInt("category_id", category_id);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            bundle.putBoolean("isShared", IsShared);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                }).show();
                                            } else {
                                                // Online without reboot or area: [info, edit] or
                                                // [info, edit, share].
                                                new AlertDialog.Builder(DeviceActivity.this)
                                                        .setIcon(null)
                                                        .setTitle(holder.title.getText().toString())
                                                        .setItems(item02,
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int which) {
                                                                        if (which == 0) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(
                                                                                    DeviceActivity.this,
                                                                                    GatewayInfoActivity.class);
                                                                            startActivity(intent);
                                                                        } else if (which == 1) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            if (ij_dev.sub_type != 3
                                                                                    && ij_dev.sn == dispatchServer.serialNumber
                                                                                    && ij_dev.module_id > 0) {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("moduleid", ij_dev.module_id);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                                startActivity(intent);
                                                                            } else {
                                                                                Intent intent = new Intent();
                                                                                Bundle bundle = new Bundle();
                                                                                bundle.putInt("devtype", ij_dev.sub_type);
                                                                                bundle.putLong("sn", ij_dev.sn);
                                                                                bundle.putString("name", ij_dev.name);
                                                                                bundle.putInt("status", ij_dev.status);
                                                                                bundle.putInt("Exflag", ij_dev.Exflag);
                                                                                putItv(bundle, ij_dev.sn);
                                                                                intent.putExtras(bundle);
                                                                                intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                                startActivity(intent);
                                                                            }
                                                                        } else if (which == 2) {
                                                                            final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            boolean IsShared = false;
                                                                            String name = ij_dev.name;
                                                                            String desc = "";
                                                                            int province_id = 0, town_id = 0, category_id = 0;
                                                                            for (int i = 0; i < SharedDevice.size(); i++) {
                                                                                if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                    IsShared = true;
                                                                                    name = SharedDevice.get(i).name;
                                                                                    desc = SharedDevice.get(i).desc;
                                                                                    province_id = SharedDevice.get(i).province_id;
                                                                                    town_id = SharedDevice.get(i).town_id;
                                                                                    category_id = SharedDevice.get(i).category_id;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", name);
                                                                            bundle.putString("desc", desc);
                                                                            bundle.putInt("province_id", province_id);
                                                                            bundle.putInt("town_id", town_id);
                                                                            bundle.putInt("category_id", category_id);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            bundle.putBoolean("isShared", IsShared);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                }).show();
                                            }
                                        }
                                    } else {
                                        // Offline: [edit, area] or [edit, area, share] with area,
                                        // and [edit] or [edit, share] without. Edit here sends no
                                        // itv or flag.
                                        if (ij_dev.supportArea) {
                                            new AlertDialog.Builder(DeviceActivity.this)
                                                    .setIcon(null)
                                                    .setTitle(holder.title.getText().toString())
                                                    .setItems(item02, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {
                                                                    if (which == 0) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber
                                                                                && ij_dev.module_id > 0) {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid", ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        } else {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    } else if (which == 1) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("action", 4);
                                                                        bundle.putInt("obj_type", 1);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putInt("area_id", ij_dev.area_id);
                                                                        intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                                        intent.putExtras(bundle);
                                                                        startActivity(intent);
                                                                    } else if (which == 2) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        boolean IsShared = false;
                                                                        String name = ij_dev.name;
                                                                        String desc = "";
                                                                        int province_id = 0, town_id = 0, category_id = 0;
                                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                                            if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                IsShared = true;
                                                                                name = SharedDevice.get(i).name;
                                                                                desc = SharedDevice.get(i).desc;
                                                                                province_id = SharedDevice.get(i).province_id;
                                                                                town_id = SharedDevice.get(i).town_id;
                                                                                category_id = SharedDevice.get(i).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putBoolean("isShared", IsShared);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                            }).show();
                                        } else {
                                            new AlertDialog.Builder(DeviceActivity.this)
                                                    .setIcon(null)
                                                    .setTitle(holder.title.getText().toString())
                                                    .setItems(item02, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(
                                                                        DialogInterface dialog,
                                                                        int which) {

                                                                    if (which == 0)
                                                                    {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");
                                                                        if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber
                                                                                && ij_dev.module_id > 0)
                                                                        {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putLong("sn",ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("moduleid",ij_dev.module_id);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, ModuleEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                        else
                                                                        {
                                                                            Intent intent = new Intent();
                                                                            Bundle bundle = new Bundle();
                                                                            bundle.putInt("devtype", ij_dev.sub_type);
                                                                            bundle.putLong("sn", ij_dev.sn);
                                                                            bundle.putString("name", ij_dev.name);
                                                                            bundle.putInt("status", ij_dev.status);
                                                                            bundle.putInt("Exflag", ij_dev.Exflag);
                                                                            intent.putExtras(bundle);
                                                                            intent.setClass(DeviceActivity.this, DeviceEditActivity.class);
                                                                            startActivity(intent);
                                                                        }
                                                                    }
                                                                    else if (which == 1) {
                                                                        final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mDataDevice.get(position).get("dev");

                                                                        boolean IsShared = false;
                                                                        String name = ij_dev.name;
                                                                        String desc = "";
                                                                        int province_id = 0,town_id = 0,category_id = 0;
                                                                        for (int i = 0; i < SharedDevice.size(); i++) {
                                                                            if (SharedDevice.get(i).sn == ij_dev.sn) {
                                                                                IsShared = true;
                                                                                name = SharedDevice.get(i).name;
                                                                                desc = SharedDevice.get(i).desc;
                                                                                province_id = SharedDevice.get(i).province_id;
                                                                                town_id = SharedDevice.get(i).town_id;
                                                                                category_id = SharedDevice.get(i).category_id;
                                                                                break;
                                                                            }
                                                                        }
                                                                        Intent intent = new Intent();
                                                                        Bundle bundle = new Bundle();
                                                                        bundle.putInt("devtype", ij_dev.sub_type);
                                                                        bundle.putLong("sn", ij_dev.sn);
                                                                        bundle.putString("name", name);
                                                                        bundle.putString("desc", desc);
                                                                        bundle.putInt("province_id", province_id);
                                                                        bundle.putInt("town_id", town_id);
                                                                        bundle.putInt("category_id", category_id);
                                                                        bundle.putInt("status", ij_dev.status);
                                                                        bundle.putBoolean("isShared", IsShared);
                                                                        bundle.putInt("Exflag", ij_dev.Exflag);
                                                                        intent.putExtras(bundle);
                                                                        intent.setClass(DeviceActivity.this, ShareDeviceActivity.class);
                                                                        startActivity(intent);
                                                                    }
                                                                }
                                                            }).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            // Remote menu: rename first, then area with SupportArea, then
                            // connect-001E when has001E, spport_001E and a dev_type of 10 to 13
                            // all hold, and delete last. Example: no area support and dev_type 11
                            // with 001E give [rename, connect, delete].
                            final DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice.get(position).get("dev");
                            String[] item02 = null;
                            if (SupportArea) {
                                if (has001E && spport_001E &&
                                        (remote_dev.dev_type == 10||
                                                remote_dev.dev_type == 11||
                                                remote_dev.dev_type == 12||
                                                remote_dev.dev_type == 13)) {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.device_mod_area),
                                            getString(R.string.device_connect_001e),
                                            getString(R.string.delete_device)
                                    };
                                } else {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.device_mod_area),
                                            getString(R.string.delete_device)
                                    };
                                }
                            } else {
                                if (has001E && spport_001E &&
                                        (remote_dev.dev_type == 10||
                                                remote_dev.dev_type == 11||
                                                remote_dev.dev_type == 12||
                                                remote_dev.dev_type == 13)) {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.device_connect_001e),
                                            getString(R.string.delete_device)
                                    };
                                } else {
                                    item02 = new String[]{
                                            getString(R.string.rename_device),
                                            getString(R.string.delete_device)
                                    };
                                }
                            }
                            new AlertDialog.Builder(DeviceActivity.this)
                                    .setIcon(null)
                                    .setTitle(holder.title.getText().toString())
                                    .setItems(item02,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog,int which) {
                                                    // Positions are mapped back with the same tests. In
                                                    // the example above, 1 opens ChangeIrRepeater and 2
                                                    // deletes; with SupportArea and 001E there are four
                                                    // items, and 1 is area, 2 connect and 3 delete.
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
                                                            .get(position).get("dev");
                                                    if (which == 0) {
                                                        // The remote's name is first set from the tile
                                                        // title, so the rename dialog starts from the text
                                                        // shown and its unchanged-name test compares against
                                                        // that text.
                                                        remote_dev.name = holder.title.getText().toString();
                                                        showChangeRemoteName(remote_dev, position);
                                                    } else if (which == 1) {
                                                        if (SupportArea) {
                                                            Intent intent = new Intent();
                                                            Bundle bundle = new Bundle();
                                                            bundle.putInt("action", 4);
                                                            bundle.putInt("obj_type", 2);
                                                            bundle.putInt("local_id",remote_dev.local_id);
                                                            bundle.putInt("area_id",remote_dev.area_id);
                                                            intent.setClass(DeviceActivity.this, AreaListActivity.class);
                                                            intent.putExtras(bundle);
                                                            startActivity(intent);
                                                        } else if (has001E && spport_001E &&
                                                                (remote_dev.dev_type == 10 ||
                                                                        remote_dev.dev_type == 11 ||
                                                                        remote_dev.dev_type == 12 ||
                                                                        remote_dev.dev_type == 13)) {
                                                            ChangeIrRepeater();
                                                        } else {
                                                            DelRemoteDevice();
                                                        }
                                                    } else if (which == 2) {
                                                        if (SupportArea && has001E && spport_001E &&
                                                                (remote_dev.dev_type == 10 ||
                                                                        remote_dev.dev_type == 11 ||
                                                                        remote_dev.dev_type == 12 ||
                                                                        remote_dev.dev_type == 13))
                                                            ChangeIrRepeater();
                                                        else
                                                            DelRemoteDevice();
                                                    } else if (which == 3) {
                                                        DelRemoteDevice();
                                                    }
                                                }

                                                // Opens DeviceIrRepeaterListActivity with every
                                                // RemoteAttri field, version 1 and ChangeIrRepeater
                                                // true. A null module_name is sent as an empty
                                                // model_name.
                                                private void ChangeIrRepeater(){
                                                    DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
                                                            .get(position).get("dev");
                                                    Intent intent = new Intent();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putInt("area_id",remote_dev.area_id);
                                                    bundle.putInt("local_id", remote_dev.local_id);
                                                    bundle.putInt("dev_type",remote_dev.dev_type);
                                                    bundle.putInt("ability",remote_dev.ability);
                                                    bundle.putInt("ir_id",remote_dev.ir_id);
                                                    bundle.putInt("factory_id",remote_dev.factory_id);
                                                    bundle.putInt("time_stamp_id",remote_dev.time_stamp_id);
                                                    bundle.putString("name",remote_dev.name);
                                                    bundle.putInt("ir_addr",remote_dev.ir_addr);
                                                    bundle.putInt("version",1);
                                                    if(remote_dev.module_name == null)
                                                        bundle.putString("model_name","");
                                                    else
                                                        bundle.putString("model_name",remote_dev.module_name);
                                                    bundle.putLong("bind_sn",remote_dev.bind_sn);
                                                    bundle.putInt("alarm_flag",remote_dev.alarm_flag);
                                                    bundle.putBoolean("ChangeIrRepeater",true);
                                                    intent.setClass(DeviceActivity.this, DeviceIrRepeaterListActivity.class);
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }

                                                // Confirms, then removes the remote locally at once.
                                                // DelRemote marks it so the next gotSlaveDev drops
                                                // it even if a refreshed RemoteList still holds it,
                                                // RemoteConfig(3) sends the delete, the RemoteList
                                                // entry with the same time_stamp_id and local_id is
                                                // removed, and the row at position leaves
                                                // mDataDevice.
                                                private void DelRemoteDevice(){
                                                    new AlertDialog.Builder(DeviceActivity.this)
                                                            .setTitle(R.string.prompt_latelyrecord)
                                                            .setMessage(R.string.sure_delete_device)
                                                            .setPositiveButton(R.string.ok,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public	void onClick(
                                                                                DialogInterface dialoginterface, int i) {
                                                                            DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mDataDevice
                                                                                    .get(position).get("dev");
                                                                            DelRemote = remote_dev;
                                                                            RemoteConfig(3,remote_dev);

                                                                            for(int j=0;j < RemoteList.size(); j++)
                                                                            {
                                                                                if(remote_dev.time_stamp_id == RemoteList.get(j).time_stamp_id
                                                                                        && remote_dev.local_id == RemoteList.get(j).local_id)
                                                                                {
                                                                                    RemoteList.remove(j);
                                                                                    break;
                                                                                }
                                                                            }

                                                                            // Later rows move down one index; the notify below
                                                                            // makes getView bind their listeners again with the
                                                                            // new positions.
                                                                            mDataDevice.remove(position);
                                                                            DeviceAdapter.notifyDataSetChanged();
                                                                        }
                                                                    })
                                                            .setNegativeButton(R.string.cancel,
                                                                    new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public	void onClick(
                                                                                DialogInterface dialoginterface, int i) {
                                                                        }
                                                                    }).show();
                                                }
                                            }).show();

                            // Remote rows also return true after their dialog is shown, so the
                            // long press is consumed as for the SubDevice rows.
                            return true;
                        }
                        // Every SubDevice row that reaches this point returns true, whether or
                        // not a dialog was shown, so the long press is consumed and the view's
                        // normal click does not also run when the finger lifts.
                        return true;
                    }
                });
        }
    }

}
