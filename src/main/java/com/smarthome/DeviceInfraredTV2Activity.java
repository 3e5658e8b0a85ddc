/*
 * Drives a learnable TV remote screen where each of seven buttons maps to a fixed key_id. A tap
 * either sends that key as an infrared command or, when no valid code is stored for it, offers to
 * learn one. onStart runs myTask with "getkey", and getData issues a query (RemoteKey action 0)
 * whose reply fills KeyAttri, the per-key learned state that onControlClick searches on every
 * press. A long press sets isLearnPage and goes through the same onControlClick, which then opens
 * LearnGuideActivity instead of sending. Learning is refused while isPublic is true.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

public class DeviceInfraredTV2Activity extends MyActivity {
	
	private TextView title;
	private Button btn_mute;
	private Button btn_power;
	private Button btn_avtv;
	private Button btn_volp;
	private Button btn_volm;
	private Button btn_cp;
	private Button btn_cm;
	
	private Bundle params;
	private String name;
	private long masterSn;
	/**
	 * local_id identifies this remote in every packet and is also the string key under which the
	 * queried key list is cached in GKeyList.
	 */
	private int local_id;
	private int repeat = 0;
	private int key_id;
	private int ir_id;
	private int type;
	private int factory_id;
	private Map<Integer, Integer> state;

	
	/**
	 * Set only just before a long press calls onControlClick. Every path that sees it true ends in
	 * LearnKey or the shared-remote notice, and both clear it again.
	 */
	private boolean isLearnPage = false;	
	/**
	 * Filled only by a query reply (action 0). Until one arrives it is empty, so every press takes
	 * the not-found branch of onControlClick.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Sent as the RemoteState payload of each CmdRemoteCtrl packet. This class never adds entries,
	 * so each packet carries an empty list.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
			
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remoter_tv);
		Intent intent = getIntent();
		
		// Without extras, masterSn, local_id, type, factory_id and ir_id stay 0, and name and
		// state stay null.
		this.params = intent.getExtras();
		if( this.params != null ){
			masterSn = params.getLong("masterSn", 0);		
			name = params.getString("name");		
			local_id = params.getInt("local_id",0);
			// Unchecked cast: whatever Serializable the sender stored under "state" is taken as an
			// Integer map.
			state = (Map<Integer, Integer>)params.getSerializable("state");
			type = params.getInt("type", 0);
			factory_id = params.getInt("factory_id", 0);
			ir_id = params.getInt("ir_id", 0);
		}
	
		getViews();

	}
	
	@Override
	public void onStart() {
		super.onStart();	
		// RemoteKeyHandler cancels myTask after any successful key reply.
		myTask.execute("getkey");    // 查询红外
	}
	
	@Override
	protected void getData(){
		// Action 0 is a query with no key attributes; its reply replaces KeyAttri and the cached
		// key list.
		RemoteKey(0, null);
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
	 * Each long press shows a one-item dialog. Picking item 0, the only one, sets isLearnPage and
	 * calls onControlClick with the key's id: 36 mute, 38 power, 37 TV/AV, 34 volume up, 35 volume
	 * down, 32 channel up, 33 channel down.
	 */
	private void getViews(){
		title = (TextView)findViewById(R.id.text_remoterTv_title);	
		title.setText(name);
		
		btn_mute = (Button)findViewById(R.id.button_mute);
		btn_power = (Button)findViewById(R.id.button_power);
		btn_avtv = (Button)findViewById(R.id.tvmenu);
		btn_volp = (Button)findViewById(R.id.volumeup);
		btn_volm = (Button)findViewById(R.id.volumedown);
		btn_cp = (Button)findViewById(R.id.channelup);
		btn_cm = (Button)findViewById(R.id.channeldown);

		btn_mute.setOnLongClickListener(new View.OnLongClickListener() {                       //静音
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							onControlClick(36, getString(R.string.device_keyname_tv_mute));						
						}
					}
				}).show();
				// Returning true consumes the long press, so a click handler on the same button does
				// not also fire on release. isLearnPage is only set later, once the dialog item is
				// picked.
				return true;
			}
		});
		
		btn_power.setOnLongClickListener(new View.OnLongClickListener() {                       //开关
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							onControlClick(38, getString(R.string.device_keyname_tv_switch)); 						
						}
					}
				}).show();
				return true;
			}
		});
		
		btn_avtv.setOnLongClickListener(new View.OnLongClickListener() {                      //TVAV
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							// TV/AV passes a literal name rather than a string resource, so that
							// label is the same in every language.
							onControlClick(37, "TV/AV"); 						
						}
					}
				}).show();
				return true;
			}
		});
		
		btn_volp.setOnLongClickListener(new View.OnLongClickListener() {                       //音量+
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							onControlClick(34, getString(R.string.device_keyname_tv_vup));     					
						}
					}
				}).show();
				return true;
			}
		});
		
		btn_volm.setOnLongClickListener(new View.OnLongClickListener() {                       //音量-
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							onControlClick(35, getString(R.string.device_keyname_tv_vdown));     
						}
					}
				}).show();
				return true;
			}
		});
		
		btn_cp.setOnLongClickListener(new View.OnLongClickListener() {                       //频道+
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							onControlClick(32, getString(R.string.device_keyname_tv_cup)); 
						}
					}
				}).show();
				return true;
			}
		});
		
		btn_cm.setOnLongClickListener(new View.OnLongClickListener() {                       //频道-
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{ getString(R.string.device_btn_longac)}, 
						new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0){								
							isLearnPage = true;
							onControlClick(33, getString(R.string.device_keyname_tv_cdown)); 
						}
					}
				}).show();
				return true;
			}
		});
	}

	public void onClickBk(View v) {
		finish();
	}
	
	//设备控制方法(功能键)
	private void onControlClick(final int key_id, final String name) {
		// Linear search: isFind is set when KeyAttri has an entry for key_id, and its valid flag
		// is copied. With a duplicate key_id only the first entry counts. Example: a tap on volume
		// up (34) with entry {34, valid true} sends RemoteCtrl(34, RemoteState). With {34, valid
		// false} it asks whether to learn. With no entry it also asks, and a yes first registers
		// the key.
		boolean isFind = false;
		boolean isValid = false;
		for(int i = 0; i < KeyAttri.size(); i++){
			if(KeyAttri.get(i).key_id == key_id){    //匹配相应的key_id
				isFind = true;
				isValid = KeyAttri.get(i).valid;
				String name1 = KeyAttri.get(i).name;
				break;
			}		
		}
				
		// Checked before the lookup result is used, so a long press on a shared remote never
		// reaches LearnKey or the key registration. The flag is reset here because no later path
		// on this branch would clear it.
		if(isLearnPage && isPublic){
			isLearnPage = false;
			AlertToast.showAlert(DeviceInfraredTV2Activity.this, getString(R.string.info_share_cannt_learn));
			return;
		}
		if(isFind){	
			if(isLearnPage || !isValid){
				if(isLearnPage){
					LearnKey(key_id, name);                  //学习
				}else{
					new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.is_learn))
					.setMessage(getString(R.string.nocode_islearn).replace("X", name))   //还未学习,是否进入学习?
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int whichButton){
							// isPublic is read again when the user answers, because this dialog
							// for an unlearned key is shown even on a shared remote.
							if(isPublic){
								AlertToast.showAlert(DeviceInfraredTV2Activity.this, getString(R.string.info_share_cannt_learn));
							}else{
								LearnKey(key_id, name);
							}
						}
					})
					.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){
									
								}
							}).show();
					
				}
			}else{
				RemoteCtrl(key_id, RemoteState);
			}			
						
		}else{	
			// An unknown key is registered with valid false through RemoteKey action 1. Learning
			// then starts at once, without waiting for that reply.
			if(isLearnPage){
				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1, Attri);	
				LearnKey(key_id, name);                  //学习	
			}else{
				new AlertDialog.Builder(DeviceInfraredTV2Activity.this)
						.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
						.setTitle(getString(R.string.is_learn))
						.setMessage(getString(R.string.nocode_islearn).replace("X", name))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton){
								if(isPublic){
									AlertToast.showAlert(DeviceInfraredTV2Activity.this, getString(R.string.info_share_cannt_learn));
								}else{								
									DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
									RemoteKey(1, Attri);	
									LearnKey(key_id, name);          
								}	
							}
						})
						.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int whichButton){
										
									}
								}).show();
			}
		}
	}
	
	// 功能键学习
	public void LearnKey(final int key_id, String name){	
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", type);					
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", factory_id);
		
		intent.setClass(this, LearnGuideActivity.class);	
		intent.putExtras(bundle);
		startActivity(intent);
		// Cleared as soon as the learn screen is requested, so returning to this screen finds taps
		// in send mode.
		isLearnPage = false;
	}
	
	// 查询红外对应按钮是否学习过,更新按键显示状态
	// modify: 修改红外对应按钮学习状态
	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri){
		// The handle is registered under "RemoteKey" only once and reused by every later packet of
		// this kind.
		if(getHandle("RemoteKey")==null){
			pushHandle("RemoteKey", getHandle());
		}
		
		// If Packet.clone returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if(pkt!=null){
			sData = new Bundle();		
			// The serial sent here comes from dispatchServer, not from the masterSn extra that
			// RemoteCtrl uses.
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);					
			// A query (Attri null) carries only mastersn, action and local_id.
			if(Attri!=null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}			
			// A nonzero return means the send buffer could not be built. The packet is then
			// dropped, and the error number is turned into a toast.
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this,getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Handles each key-config reply, using the action echoed back in rData. Action 0 replaces
	 * KeyAttri, caches the list in GKeyList under local_id as a string (for example "5"), then
	 * stores GKeyList in gcfg under "KeyList". Action 1 changes nothing locally, so KeyAttri only
	 * sees a modified key on the next query.
	 */
	private Handler RemoteKeyHandler = new MyActivity.MyHandler(){
		public void handleMessage(Message msg){
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceInfraredTV2Activity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}else{
				ArrayList<DsProtocol.RemoteKeyAttri> Key= (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");
				int action = rData.getInt("action");	// 0-query;1-modify;
					
				if(action==0){
					KeyAttri = Key;		
					GKeyList.put(""+local_id, Key);
					gcfg.put("KeyList", GKeyList);
				}	
					
				// Any successful reply, whether query or modify, cancels a still-running myTask.
				if(!myTask.isCancelled()){
					myTask.setCancel(true);
				}
			}
		}
	};
	
	// 发送红外按键控制指令
	protected void RemoteCtrl(int key_id,final ArrayList<DsProtocol.RemoteState> RemoteState){
		if(getHandle("RemoteCtrl")==null){
			pushHandle("RemoteCtrl", getHandle());
		}
			
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
		if(pkt!=null){
			sData = new Bundle();		
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
						
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Reports only failures; a successful send gives no feedback on this screen.
	 */
	private Handler RemoteCtrlHandler = new MyActivity.MyHandler(){
		public void handleMessage(Message msg){
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceInfraredTV2Activity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			}
		}
	};

	/**
	 * Plain taps arrive with isLearnPage false, because every path that sets it also clears it in
	 * the same call.
	 */
	public void onClickPower(View v) {   //开关
		onControlClick(38, getString(R.string.device_keyname_tv_switch)); 
	}

	public void onClickMute(View v) {    //静音
		onControlClick(36, getString(R.string.device_keyname_tv_mute)); 
	}

	public void onClickVolumeUp(View v) {
		onControlClick(34, getString(R.string.device_keyname_tv_vup)); 				
	}

	public void onClickVolumeDown(View v) {
		onControlClick(35, getString(R.string.device_keyname_tv_vdown)); 		
	}

	public void onClickChannelUp(View v) {
		onControlClick(32, getString(R.string.device_keyname_tv_cup)); 				
	}

	public void onClickChannelDown(View v) {
		onControlClick(33, getString(R.string.device_keyname_tv_cdown)); 
	}

	public void onClickAvTv(View v) {
		onControlClick(37, "TV/AV");   		
	}

	// 红外控制
	public void remoteControl(int local_id,int key_id,int repeat,long masterSn,Map<Integer, Integer> state ) {
		if(getHandle("remote_control")==null){
			pushHandle("remote_control", getHandle());
		}

		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("remote_control"), RemoteCtrlHandler);
		if(pkt!=null){
			sData = new Bundle();	

			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", repeat);		

			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			}else{
				rsThread.add(pkt);
			}
		}		
	}

}
