/*
 * Shows three buttons of an infrared remote and, for each, either sends its stored code or starts
 * learning it. onStart runs the inherited task, and getData sends the key query, action 0.
 * RemoteKeyHandler stores the reply in KeyAttri and in the shared GKeyList/gcfg cache, then
 * cancels the task. A tap goes through onControlClick, which looks the key up in KeyAttri. A long
 * press first sets isLearnPage, so the same method opens LearnGuideActivity instead of sending.
 * Each request clones a named packet template, fills it from a Bundle and queues it on rsThread.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceInfraredAir2Activity extends MyActivity {
	private ImageButton btn_cool;
	private ImageButton btn_warm;
	private ImageButton btn_close;
	
	private Bundle params;
	private long masterSn;
	private int local_id;
	private String name;
	private int ir_id;
	private int type;
	private int time_stamp_id;
	
	private int repeat=0;
	/**
	 * Set only by the long-press menu. It is cleared by LearnKey or by the shared-device refusal,
	 * so it lasts for one click.
	 */
	private boolean isLearnPage=false;
	
	private int key_id;
	//remote
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri=new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Passed unchanged to every RemoteCtrl call; nothing in this class adds to it.
	 */
	private ArrayList<DsProtocol.RemoteState> RemoteState=new ArrayList<DsProtocol.RemoteState>();
	protected Handler RemoteCtrlHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			// Shows a toast only when getError returns nonzero; a successful send leaves the page
			// unchanged.
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceInfraredAir2Activity.this,getErrStr(errNo,getString(R.string.info_getusrerr)));
			}
		}
	};
	private Handler RemoteKeyHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceInfraredAir2Activity.this,getErrStr(errNo,getString(R.string.info_getusrerr)));
			}else{
				ArrayList<DsProtocol.RemoteKeyAttri> Key=(ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// Only the reply to the query (action 0) replaces KeyAttri and the cache entry,
				// which is keyed by local_id as a string. Update replies change nothing locally.
				if(rData.getInt("action")==0){
					KeyAttri=Key;
					GKeyList.put(""+local_id,Key);
					gcfg.put("KeyList", GKeyList);
				}
				// Any successful reply stops the loading task started in onStart, if it is still
				// running.
				if(!myTask.isCancelled())myTask.setCancel(true);
			}
		}
	};
	private Map<Integer, Integer> States;
	private List<Map<String, Object>> mDataDevice;
	private ArrayList<DsProtocol.RemoteState> remoteState;
	private ImageView img_tem_10;
	private ImageView img_tem_1;
	private View temper_show;
	private TextView  mode;
	private TextView  wind;
	private int cur_power;
	private int cur_mode;
	private int cur_temper;
	private int cur_wind;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_air_key);
		Intent intent = this.getIntent();
		params = intent.getExtras();
		// Without extras, every id stays 0 and name stays null.
		if(params != null) {
			masterSn = params.getLong("masterSn", 0);//默认值为0
			name = params.getString("name");
			local_id=params.getInt("local_id",0);
			ir_id=params.getInt("ir_id",0);
			States= (Map<Integer, Integer>) params.getSerializable("state");
			time_stamp_id=params.getInt("time_stamp_id",0);
			type =params.getInt("type",0);
		}
		getViews();
	}	

	public void getViews(){
		btn_cool=(ImageButton)findViewById(R.id.imageButton2);
		btn_warm=(ImageButton)findViewById(R.id.imageButton1);
		btn_close=(ImageButton)findViewById(R.id.imageButton3);
		// The long press offers a one-item menu. Picking it sets isLearnPage and reuses the tap
		// path with the same key id as onCLickCode. Returning true consumes the long press.
		btn_cool.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this).setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{getString(R.string.device_btn_longac)},new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							isLearnPage=true;
							onControlClick(33, getString(R.string.device_keyname_air_cool));
						}
					}
				}).show();
				return true;
			}
		});
		btn_warm.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this).setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{getString(R.string.device_btn_longac)},new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							isLearnPage=true;
							onControlClick(32, getString(R.string.device_keyname_air_warm));
						}
					}
				}).show();
				return true;
			}
		});
		btn_close.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this).setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))
				.setItems(new String[]{getString(R.string.device_btn_longac)},new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which==0){
							isLearnPage=true;
							onControlClick(34, getString(R.string.device_keyname_air_close));
						}
					}
				}).show();
				return true;
			}
		});
	}
	@Override
	public void onStart(){
		super.onStart();
		// getData, overridden below, supplies the work: a key query with no attributes.
		myTask.execute("getkey");
	}
	@Override
	protected void getData() {
		RemoteKey(0,null);
	}
	@Override
	public void onClickBk(View v) {
		finish();	
	}
	
	
	/**
	 * A learning request opens learning, or only a notice on a shared device (isPublic). Otherwise
	 * a known key with a valid code is sent at once. A known key without a valid code, or an
	 * unknown key, first asks the user, and shared devices are refused there. An unknown key is
	 * registered before learning.
	 */
	private void onControlClick(final int key_id,final String name) {
		boolean isFind=false;
		boolean isValid=false;
		// The first entry whose key_id matches wins. If there is no match, isFind and isValid both
		// stay false.
		for(int i=0;i<KeyAttri.size();i++){
			if(KeyAttri.get(i).key_id==key_id){
				isFind=true;
				isValid=KeyAttri.get(i).valid;
				String name1=KeyAttri.get(i).name;
				break;
			}
		}
		// Checked before the lookup result is used. A learning request on a shared device is
		// dropped with a notice, and the flag is reset so the next tap behaves normally.
		if(isLearnPage&&isPublic){
			isLearnPage=false;
			AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
			return;
		}
		if(isFind){
			// Example: key 33 is found with valid true on a plain tap, so RemoteCtrl(33,
			// RemoteState) sends it at once. If valid were false, the dialog below would ask
			// first.
			if(!isLearnPage&&isValid){
				RemoteCtrl(key_id, RemoteState);
			}else if(isLearnPage){
				LearnKey(key_id,name);
			}else{
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isPublic){
							AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
						}else{
							LearnKey(key_id,name);
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		}else{
			// An unknown key in learning mode is first registered as invalid with action 1.
			// Learning then opens without waiting for that reply.
			if(isLearnPage){
				DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1, Attri);
				LearnKey(key_id,name);
			}else{
				new AlertDialog.Builder(DeviceInfraredAir2Activity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isPublic){
							AlertToast.showAlert(DeviceInfraredAir2Activity.this, getString(R.string.info_share_cannt_learn));
						}else{
							DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id, false, name);
							RemoteKey(1, Attri);
							LearnKey(key_id,name);
						}
					}
				})
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
			}
		}
	}
	
	//remote	
	protected void RemoteCtrl(int key_id,ArrayList<DsProtocol.RemoteState> RemoteState){
		// The handle is stored under "RemoteCtrl" on first use and reused for every later send.
		if(getHandle("RemoteCtrl")==null){
			pushHandle("RemoteCtrl", getHandle());
		}
		Packet pkt=Packet.clone("CmdRemoteCtrl",getHandle("RemoteCtrl"),RemoteCtrlHandler);
		// If clone returns null, nothing is sent and no message is shown.
		if(pkt!=null){
			sData=new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			// A nonzero result means the buffer could not be built. The error is shown and the
			// packet is not queued.
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri){// queries (action 0) or updates the key configuration of this remote
		// Registered the same way as in RemoteCtrl, but under its own name "RemoteKey".
		if(getHandle("RemoteKey")==null){
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt=Packet.clone("CmdRemoteKeyConfig",getHandle("RemoteKey"),RemoteKeyHandler);
		if(pkt!=null){
			sData=new Bundle();
			// The key-config request is addressed to dispatchServer.serialNumber, while control
			// commands use masterSn from the extras.
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			// The query passes null, so only action and local_id are sent. Updates add the key's
			// id, valid flag and name.
			if(Attri!=null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	
	
	/**
	 * Plain taps normally arrive here with isLearnPage false, so a valid known key is sent and any
	 * other key prompts to learn.
	 */
	public void onCLickCode(View v){
		onControlClick(33, getString(R.string.device_keyname_air_cool));
	}
	public void onCLickWarm(View v){
		onControlClick(32, getString(R.string.device_keyname_air_warm));
	}
	public void onCLickClose(View v){
		onControlClick(34, getString(R.string.device_keyname_air_close));
	}
	
   /**
    * Hands the device ids, the key id and a fixed factory_id of 3 to LearnGuideActivity. It clears
    * isLearnPage right after starting it, so a later tap on this page sends instead of learning.
    */
   public void LearnKey(int key_id,final String name){
	   	Intent intent = new Intent();
	   	Bundle bundle=new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", type);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", 3);
		intent.setClass(DeviceInfraredAir2Activity.this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		isLearnPage=false;
   }
}
