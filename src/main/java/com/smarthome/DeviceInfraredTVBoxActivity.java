/*
 * Shows a TV-box infrared remote for one device, sending each button's learned code through the
 * host and letting the user teach codes the device lacks. onCreate reads the device's identity
 * from the launching intent's extras, then getViews binds the buttons and their long-press learn
 * menus. getData asks for the device's key list, and RemoteKeyHandler stores the reply in KeyAttri
 * and the shared key cache. Each tap or learn choice goes through onControlClick, which checks
 * KeyAttri and isLearnPage and then sends a CmdRemoteCtrl packet, opens LearnGuideActivity, or
 * asks the user first. Requests are packets queued on rsThread, and replies come back on the two
 * handlers.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

public class DeviceInfraredTVBoxActivity extends MyActivity{
    private Bundle				params;
	private TextView 			title;
	private Button 				btn_power;
	private Button 				btn_mute;
	private Button 				btn_cm; 
	private Button 				btn_cp;
	private Button 				btn_ok;
	private Button 				btn_volp;
	private Button 				btn_volm;
	private Button 				button_menu;
	private Button 				button_back;
	private Button 				button_up;
	private Button 				button_down;
	private Button 				button_left;
	private Button 				button_right;
	
	private String 				name;		// 设备名称 
	private int 				local_id;	// 设备ID  
	private int 				type;		// 设备类型
	private long				masterSn; 	// 主机序列号 
	private int					factory_id;
	private Map<Integer,Integer> state;		// 受控对象状态 
	
	private int					key_id; 
	private int					repeat = 0;		// 当前为按键控制，只发送一次 
    /**
     * Set to true only by a long-press learn choice, just before onControlClick runs, so that call
     * takes the learn branch. LearnKey and the shared-device refusal reset it, so the next tap
     * sends normally.
     */
    private boolean				isLearnPage = false;
	/**
	 * Holds the key list from the last successful action-0 reply and starts empty. Until that
	 * reply arrives every lookup fails, so a tap leads to the learn prompt instead of sending.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Sent as the state list with every RemoteCtrl packet. Nothing in this class adds to it.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	
    @Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		setContentView(R.layout.remoter_tvbox);
		Intent intent = getIntent();
		params = intent.getExtras();
		// Without extras the ids and serial keep their defaults of 0, and name stays null.
		if(params != null){
			masterSn = params.getLong("masterSn",0);
			name	 = params.getString  ("name");
			local_id = params.getInt  ("local_id",0);
			state	 = (Map<Integer,Integer>)params.getSerializable("state");
			type 	 = params.getInt("type",0);
			factory_id = params.getInt("factory_id",0);
        }
        // Must run after the extras are read, because the title shows the device name.
        getViews();
	}
	
	@Override
	public void onStart() { 
		super.onStart(); 
		// RemoteKeyHandler cancels this task once a key-config reply succeeds.
		myTask.execute(new String[] {"getkey"}); 
	}

	@Override
	protected void getData(){  
        // Action 0 with no key attributes asks the host for the device's whole key list. The reply
        // replaces KeyAttri in RemoteKeyHandler.
        RemoteKey(0,null);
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
	 * Looks up every remote button and gives each one a long-press menu. Taps reach the onClick
	 * methods further down, and both paths use the same key id for a given button.
	 */
	private void getViews(){  
		title = (TextView)this.findViewById(R.id.text_remoterTvbox_title);
		title.setText(name); 
		
		btn_mute = (Button)findViewById(R.id.button_mute);
		btn_power= (Button)findViewById(R.id.button_power);
		btn_ok   = (Button)findViewById(R.id.button_ok);
		
		button_up   = (Button)findViewById(R.id.button_up);
		button_left = (Button)findViewById(R.id.button_left);
		button_down = (Button)findViewById(R.id.button_down);
		button_right= (Button)findViewById(R.id.button_right);
		
		button_menu = (Button)findViewById(R.id.button_menu);
		button_back = (Button)findViewById(R.id.button_back);
		
		btn_volp = (Button)findViewById(R.id.button_vup);
		btn_volm = (Button)findViewById(R.id.button_vdown);
		btn_cp   = (Button)findViewById(R.id.button_cup);
		btn_cm   = (Button)findViewById(R.id.button_cdown);
		
		// Each long-press menu has a single item, so which == 0 is the only choice that starts
		// learning. The flag is set before onControlClick runs so that the call learns the key
		// instead of sending it.
		btn_mute.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(36, getString(R.string.device_keyname_tv_mute));
    				}
    			}
    			}).show();
				// Returning true consumes the long press, so the view's click handler does not
				// also run when the finger is lifted.
				return true;
			}
		});
		// Power uses key id 38, the same id as onClickPower.
		btn_power.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(38, getString(R.string.device_keyname_tv_switch));
    				}
    			}
    			}).show();
				return true;
			}
		});
		btn_ok.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(41, "OK");
    				}
    			}
    			}).show();
				return true;
			}
		});
		button_up.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(42, "上");
    				}
    			}
    			}).show();
				return true;
			}
		});
		button_down.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(43, "下");
    				}
    			}
    			}).show();
				return true;
			}
		});
		button_left.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(44, "左");
    				}
    			}
    			}).show();
				return true;
			}
		});
		button_right.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(45, "右");
    				}
    			}
    			}).show();
				return true;
			}
		});
		button_menu.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) { 
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(40, "菜单");
    				}
    			}
    			}).show();
				return true;
			}
		});
		button_back.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(39, "返回");
    				}
    			}
    			}).show();
				return true;
			}
		});
		btn_volp.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(34, getString(R.string.device_keyname_tv_vup));
    				}
    			}
    			}).show();
				return true;
			}
		});
		btn_volm.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(35, getString(R.string.device_keyname_tv_vdown));
    				}
    			}
    			}).show();
				return true;
			}
		});
		btn_cp.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(32, getString(R.string.device_keyname_tv_cup));
    				}
    			}
    			}).show();
				return true;
			}
		});
		btn_cm.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				new AlertDialog.Builder(DeviceInfraredTVBoxActivity.this)
    			.setIcon(null).setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[] {getString(R.string.device_btn_longac)},
    			new DialogInterface.OnClickListener() { 
    			@Override
    			public void onClick(DialogInterface dialog, int which) { 
    				if(which == 0) {
    					DeviceInfraredTVBoxActivity.this.isLearnPage = true;
    					onControlClick(33, getString(R.string.device_keyname_tv_cdown));
    				}
    			}
    			}).show();
				return true;
			}
		});
	}
	 
    @Override
	public void onClickBk(View v) {
    	// Closes the remote screen without sending anything.
    	this.finish();
	} 
    
	/**
	 * Picks one of three outcomes for a key. A registered key with a valid code is sent. In
	 * learning mode the key is learned, or only a notice is shown on a shared device. Otherwise
	 * the user is asked whether to learn it. The key name only labels the dialog, the learn
	 * screen and a new registration.
	 */
	private void onControlClick(int key_id,String name){
		// The loop takes the first entry with a matching key_id, so any later duplicate is
		// ignored. If KeyAttri is empty, both flags stay false.
		boolean isFind = false,isValid = false;
		String name1;
		
		for(int i=0;i<KeyAttri.size();++i) {
			if(KeyAttri.get(i).key_id == key_id) {
				isFind = true;
				isValid= KeyAttri.get(i).valid;
				name1  = KeyAttri.get(i).name;
				break;
			}
		}
		// This check runs before the lookup is used, so a shared device never reaches learning
		// from a long press. The flag is cleared so the next tap sends normally.
		if( isLearnPage && isPublic ) {
			isLearnPage = false;
			AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, getString(R.string.info_share_cannt_learn));
			return;
		}
		if(isFind) {
			// Example: key 34 with valid true outside learn mode is sent at once. A key that was
			// registered but never learned has valid false and falls through to the prompt below.
			if( !isLearnPage && isValid) {
				RemoteCtrl(key_id,RemoteState);
			}
			else if( isLearnPage ) {
				LearnKey(key_id,name);
			}
			else {
				new AlertDialog.Builder(this)
		        .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X",name))	
				.setPositiveButton(getString(R.string.yes),
		    	new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			// The prompt is reached outside learn mode, where the shared-device check
		    			// above does not apply, so it is repeated here.
		    			if( isPublic ) {
		    				AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, getString(R.string.info_share_cannt_learn));
		    			}
		    			else {
		    				LearnKey(key_id,name);
		    			}
		    		}
		    	 })
		    	 .setNegativeButton(getString(R.string.no),
		    	 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
		    	 }).show();
			}
		}
		else {
			if( isLearnPage ) {
				// The key is not registered yet, so a new entry with valid false is queued first
				// and learning starts straight after. LearnKey does not wait for the registration
				// reply.
				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1,Attri);
				LearnKey(key_id,name);
			}
			else {
				// Same prompt as for a found but unlearned key, except that saying yes first
				// registers the key and then learns it.
				new AlertDialog.Builder(this)
		        .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X",name))	
				.setPositiveButton(getString(R.string.yes),
		    	new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface arg0, int arg1) {
		    			if( isPublic ) {
		    				AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, getString(R.string.info_share_cannt_learn));
		    			}
		    			else {
		    				// Registration happens only after the user agrees, and only when the
		    				// device is not shared.
		    				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
		    				RemoteKey(1,Attri);
		    				LearnKey(key_id,name);
		    			}
		    		}
		    	 })
		    	 .setNegativeButton(getString(R.string.no),
		    	 new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
		    	 }).show();
			}
		}
    }

	
    /**
     * Opens the learning guide for one key and passes it everything it needs to address that key
     * on this device.
     */
    public void LearnKey(int key_id, String name) {
        // learning mode only applies to the key that was long-pressed
        isLearnPage = false;
        Intent        intent = new Intent();
        Bundle        bundle = new Bundle();
        bundle.putLong("masterSn", masterSn);
        // Here "name" carries the key's label, not the device name that arrived under the same
        // extra key.
        bundle.putString("name", name);

        bundle.putInt("local_id", local_id);
        bundle.putInt("type", type);
        bundle.putInt("key_id", key_id);
        bundle.putInt("factory_id", factory_id);
        intent.setClass(this, LearnGuideActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
	
	/**
	 * Sends a key-configuration request. Action 0 fetches the key list and action 1 registers the
	 * key described by Attri. Attri may be null, and then only the action and device id are sent.
	 */
	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri) {
		// The current handle is stored under this name the first time and reused by later calls,
		// so every key-config packet shares it.
		if( getHandle("RemoteKey") == null ) {
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"),RemoteKeyHandler);
		if(pkt != null) {
			sData = new Bundle();
			// The master serial comes from dispatchServer, not from the masterSn extra that
			// RemoteCtrl sends.
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			
			if(Attri != null) {
				sData.putInt("key_id",Attri.key_id);
				sData.putBoolean("valid",Attri.valid);
				sData.putString("name",Attri.name);
			}
			
			// A nonzero result means the buffer could not be built. The error is shown and nothing
			// is queued.
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} 
			else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Sends one key press for this device. Replies go to RemoteCtrlHandler, which only reports
	 * errors.
	 */
	protected void RemoteCtrl(int key_id,ArrayList<DsProtocol.RemoteState> RemoteState) {
		if( getHandle("RemoteCtrl") == null ) {
			pushHandle("RemoteCtrl", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"),RemoteCtrlHandler);
		if(pkt != null) {
			sData = new Bundle();
			// Unlike RemoteKey, this uses the serial passed in by the launching intent.
			sData.putLong("mastersn",masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id",key_id);
			// repeat stays 0, so each tap sends a single press.
			sData.putInt("repeat",repeat);
			sData.putSerializable("RemoteState",RemoteState);
			
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} 
			else {
				rsThread.add(pkt);
			}
		}
	}
	
    /**
     * Handles key-config replies. On error it shows a message and leaves both KeyAttri and the
     * task as they were.
     */
    private Handler RemoteKeyHandler = new MyHandler() { 
    	public void handleMessage(Message msg) { 
    		if(getError(msg) != 0){
    			AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, DeviceInfraredTVBoxActivity.this.getErrStr(errNo,
    					DeviceInfraredTVBoxActivity.this.getString(R.string.info_getusrerr)));
   	        } else { 
   	        	ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) DeviceInfraredTVBoxActivity.this.rData.getSerializable("KeyAttri");
   	        	int  action = DeviceInfraredTVBoxActivity.this.rData.getInt("action");
   	        	// Only a list fetch replaces the local list. A reply to an action-1 registration
   	        	// leaves KeyAttri unchanged, so the new key is not found locally until the list is
   	        	// fetched again.
   	        	if(action == 0) {
   	        		DeviceInfraredTVBoxActivity.this.KeyAttri = Key;
   	        		// The cache is keyed by the device id as text, so device 7 is stored under
   	        		// "7". The whole map is then saved under "KeyList" in gcfg.
   	        		DeviceInfraredTVBoxActivity.this.GKeyList.put(""+DeviceInfraredTVBoxActivity.this.local_id, Key);
   	        		DeviceInfraredTVBoxActivity.this.gcfg.put("KeyList", DeviceInfraredTVBoxActivity.this.GKeyList);
   	        	}
   	        	// Any successful reply, whatever its action, stops the loading task that onStart
   	        	// began.
   	        	if(!DeviceInfraredTVBoxActivity.this.myTask.isCancelled()){
   	        		DeviceInfraredTVBoxActivity.this.myTask.setCancel(true);
   	            }
   	        }
   	    }  
   	};
	
   	/**
   	 * A successful key send produces no feedback. Only a failure is reported, with the data-error
   	 * text.
   	 */
   	private Handler RemoteCtrlHandler = new MyHandler() { 
           	public void handleMessage(Message msg) { 
           		if(getError(msg) != 0){
           			AlertToast.showAlert(DeviceInfraredTVBoxActivity.this, DeviceInfraredTVBoxActivity.this.getErrStr(errNo,
           					DeviceInfraredTVBoxActivity.this.getString(R.string.info_getdataerr)));
           	    }
           	}  
    };
           
	
    
    /**
     * Key ids used by this remote: 32 and 33 are channel up and down, 34 and 35 are volume up and
     * down, 36 is mute, 38 is power, 39 is back, 40 is menu, 41 is OK, and 42 to 45 are up, down,
     * left and right.
     */
    public void onClickPower(View v) {
    	onControlClick(38, getString(R.string.device_keyname_tv_switch));
    }
    
    public void onClickMute(View v) {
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
    public void onClickOk(View v) {
    	onControlClick(41, "OK");
    }
    public void onClickMenu(View v) {
    	// The tap handlers for menu, back and the arrows take their labels from string resources.
    	// The long-press menus for the same keys pass inline text, and whichever label is passed
    	// is the one stored when the key is registered.
    	onControlClick(40, getString(R.string.tvbox_btn_menu));
    }
    public void onClickBack(View v) {
    	onControlClick(39, getString(R.string.tvbox_btn_back));
    }
    public void onClickUp(View v) {
    	onControlClick(42, getString(R.string.tvbox_btn_up));
    }
    public void onClickDown(View v) {
    	onControlClick(43, getString(R.string.tvbox_btn_down));
    }
    public void onClickLeft(View v) {
    	onControlClick(44, getString(R.string.tvbox_btn_left));
    }
    public void onClickRight(View v) {
    	onControlClick(45, getString(R.string.tvbox_btn_right));
    }
    
    
    /**
     * Sends a CmdRemoteCtrl press for the device and key passed in, using its own handle name. A
     * build failure is reported with the network-failure text, and replies go to RemoteCtrlHandler
     * just as RemoteCtrl's do.
     */
    public void remoteControl(int local_id, int key_id, int repeat, long masterSn,Map<Integer,Integer> state){
		if( getHandle("remote_control") == null ) {
			pushHandle("remote_control", getHandle());
		}
		// The handle is kept under "remote_control", separate from RemoteCtrl's, though both send
		// the same command type.
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("remote_control"),RemoteCtrlHandler);
		if(pkt != null) {
			sData = new Bundle();
			sData.putInt("local_id", local_id);
			sData.putInt("key_id",key_id);
			sData.putInt("repeat",repeat);
			
			if(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail))); 
			} 
			else {
				rsThread.add(pkt);
			}
		}
    }
  
}
