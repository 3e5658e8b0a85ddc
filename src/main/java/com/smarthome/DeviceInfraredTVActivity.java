/*
 * Sends fixed TV key codes as infrared control packets, or sends the user to manufacturer
 * selection when this remote has no code set. The extras read in onCreate feed every button
 * handler. Each onClick method either starts SelectManufacturerActivity with type 1, or stores its
 * key_id and calls remoteControl. remoteControl builds a CmdRemoteCtrl packet and queues it on
 * rsThread, and RemoteCtrlHandler reports the reply as a toast.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;

import java.util.Map;

/**
 * Plain TV remote. With no code set (ir_id 0), every key opens manufacturer selection. Otherwise
 * it sends a fixed key_id: 38 power, 36 mute, 34 volume up, 35 volume down, 32 channel up, 33
 * channel down, 37 AV/TV.
 */
public class DeviceInfraredTVActivity extends MyActivity{
	
	private TextView title;
	private Bundle params;
	private String name;
	private long masterSn;
	private int local_id;
	/**
	 * Read only in onCreate. It defaults to 0 when the extra or all extras are missing, which
	 * sends every key to manufacturer selection.
	 */
	private int ir_id;
	/**
	 * Holds the last key sent; each handler overwrites it just before calling remoteControl.
	 */
	private int key_id;
	private Map<Integer, Integer> state;
	/**
	 * Never changed in this class, so every press is sent with repeat 0.
	 */
	private int repeat = 0;


	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remoter_tv);
		Intent intent = getIntent();

		this.params = intent.getExtras();
		if( this.params != null ){
			masterSn = params.getLong("masterSn", 0);		
			name = params.getString("name");		
			local_id = params.getInt("local_id",0);
			ir_id = params.getInt("ir_id", 0);
			// Unchecked cast. state is passed on to remoteControl, which does not put it into the
			// packet.
			state = (Map<Integer, Integer>)params.getSerializable("state");
		}

		getViews();

	}


	@Override
	public void onStart() {
		super.onStart();	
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
		title = (TextView)findViewById(R.id.text_remoterTv_title);	
		title.setText(name);
	}

	public void onClickBk(View v) {
		finish();
	}

	public void onClickPower(View v) {   //开关
		// The redirect repeats on every press until ir_id is nonzero. Because ir_id is only read
		// in onCreate, a code chosen later takes effect only when this activity is created again.
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			// ir_id is always 0 here, since this branch only runs when it is. The name goes out
			// under both "name" and "device_name".
			bundle.putInt("ir_id", ir_id);
			// All seven handlers build this same bundle, so any change to it must be repeated in
			// each of them.
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 38;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}		
	}

	public void onClickMute(View v) {    //静音
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("ir_id", ir_id);
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 36;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}	
	}

	public void onClickVolumeUp(View v) {
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("ir_id", ir_id);
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 34;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}	
	}

	public void onClickVolumeDown(View v) {
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("ir_id", ir_id);
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 35;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}	
	}

	public void onClickChannelUp(View v) {
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("ir_id", ir_id);
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 32;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}	
	}

	public void onClickChannelDown(View v) {
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("ir_id", ir_id);
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 33;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}	
	}

	public void onClickAvTv(View v){
		if(ir_id == 0){
			AlertToast.showAlert(this, getString(R.string.remoter_no_learn_desp));
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn", masterSn);
			bundle.putString("name", name);
			bundle.putInt("ir_id", ir_id);
			bundle.putInt("type", 1);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", name);
			intent.setClass(this, SelectManufacturerActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);					

		}else{
			key_id = 37;
			remoteControl(local_id, key_id, repeat, masterSn, state); 
		}	
	}

	// 红外控制
	public void remoteControl(int local_id,int key_id,int repeat,long masterSn,Map<Integer, Integer> state ) {
		if(getHandle("remote_control")==null){
			pushHandle("remote_control", getHandle());
		}

		// If Packet.clone returns null, the send is skipped without any message.
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("remote_control"), RemoteCtrlHandler);
		if(pkt!=null){
			sData = new Bundle();	

			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", repeat);		

			// A nonzero return means the send buffer could not be built. The packet is then
			// dropped, and a network-failure toast with the error number's text is shown.
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			}else{
				rsThread.add(pkt);
			}
		}		
	}
	
	/**
	 * Every reply produces a toast, the error text on failure and a success notice otherwise, so
	 * each press gets visible feedback.
	 */
	private Handler RemoteCtrlHandler = new MyActivity.MyHandler(){
		public void handleMessage(Message msg){
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceInfraredTVActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
			}else{
				AlertToast.showAlert(DeviceInfraredTVActivity.this, getString(R.string.remoter_control_sucess));
			}
		}
	};

}
