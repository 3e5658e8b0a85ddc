/*
 * Shows and drives an infrared air-conditioner remote for one slave device behind a gateway. On
 * create it reads the gateway serial, device id, remote id and a state map from the intent. It
 * seeds four cached values (temperature, mode, fan and power, under state ids 16, 15, 14 and 13),
 * using defaults where keys are absent. onStart then asks for the device's stored state, and the
 * reply handler overwrites the cache and redraws. Each control button updates the cache, redraws
 * its part and sends a key through remoteControl, which repacks the cache into remoteState before
 * queueing the packet on rsThread; while ir_id is 0, the button opens manufacturer selection
 * instead.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceInfraredAir1Activity extends SlaveListActivity {
    private List<Map<String, Object>> mDataDevice;
   
    private int local_id;//从设备id号
    private Map<Integer, Integer> state;//操作状态
    private String name;//遥控器名称
    private long masterSn;//网关sn
    private Bundle params;//数据
    private int ir_id = 0;
    private int repeat = 0;
    private int key_id;
    private View temper_show;
    private ImageView img_tem_10;
    private ImageView img_tem_1;
    private TextView mode;
    private TextView wind;
    private int cur_temper;//操作状态
    private int cur_mode;
    private int cur_wind;
    private int cur_power;
    /**
     * Rebuilt by ToRemoteState from the four cur_* values, always in the order 16, 15, 14, 13. It
     * stays null until the first rebuild, which happens only after a packet was obtained in
     * getRemoteState or remoteControl. The temperature buttons read it to find the current value.
     */
    private ArrayList<DsProtocol.RemoteState> remoteState;// 遥控器状态
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remoter_air_condition);   
        Intent intent=this.getIntent();
        params = intent.getExtras(); 
        if (params!=null)
        {
        	
        	masterSn = params.getLong("masterSn",0);
			name = params.getString("name");
			local_id = params.getInt("local_id", 0);
			ir_id = params.getInt("ir_id", 0);
			state = (Map<Integer, Integer>)params.getSerializable("state");

        }
        // Views are looked up before any handler can draw; the display starts hidden until a power
        // value of 35 is applied.
        getViews();
		// Absent keys fall back to temperature 21, mode 32 (hot, per initMode), fan 39 (auto, per
		// initWind) and power 34, which initPower renders by hiding the display.
		cur_temper = state.get(16) == null ? 21
				:state.get(16);
		cur_mode = state.get(15) == null ? 32
				:state.get(15);
		cur_wind = state.get(14) == null ?  39
				:state.get(14); 
		cur_power = state.get(13) == null ?  34
				:state.get(13); 
    }
    @Override
	public void onStart() {
        super.onStart();
       getRemoteState();
    }	
    public void getRemoteState (){ 
    	// The handle is registered once under "RemoteState" and reused on later starts.
    	if (getHandle("RemoteState")==null)
    		pushHandle("RemoteState", getHandle());
		Packet pkt = Packet.clone("CmdRemoteState", getHandle("RemoteState"),
				RemoteStateHandler,true,4);

		if (pkt != null) {
			// The request carries the current cache, so a first query sends the defaults or the
			// values passed in by the intent.
			ToRemoteState();
			sData = new Bundle();
			// Action 0 asks for the stored state; the reply arrives in RemoteStateHandler.
			sData.putInt("action", 0);
			sData.putInt("local_id", local_id);
			sData.putLong("masterSn", masterSn);
			sData.putSerializable("State",remoteState);
			// A non-zero result means the buffer could not be built, so the packet is only
			// reported and never queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				System.out.println("makeSendBuffer err");
				AlertToast.showAlert(DeviceInfraredAir1Activity.this, getErrStr(pkt
						.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
    }
    private Handler RemoteStateHandler= new MyHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{			
			if (getError(msg) == 0 ){
				// This local list shadows the field. The field is not filled from the reply; it is
				// rebuilt from the cur_* values after the loop.
				ArrayList<DsProtocol.RemoteState> remoteState =(ArrayList<DsProtocol.RemoteState>) rData.getSerializable("RemoteState");
				// Entries with other ids are ignored, and any id missing from the reply keeps its
				// cached value.
				for(int i=0;i<remoteState.size();i++){			
					switch (remoteState.get(i).state_id) {
					case 16:
						cur_temper=remoteState.get(i).state_value;				
						break;					
					case 15:
						cur_mode=remoteState.get(i).state_value;					
						break;			
					case 14:
						cur_wind=remoteState.get(i).state_value;					
						break;					
					case 13:
						cur_power=remoteState.get(i).state_value;
						break;					
					}
				}   
				// The cache list is repacked before redrawing so that later temperature steps
				// start from the replied values.
				ToRemoteState();
				initPower();
				initMode();
				initTemper();
				initWind(); 
			} else {
				AlertToast.showAlert(DeviceInfraredAir1Activity.this, getErrStr(
						errNo, getString(R.string.info_getdataerr)));
				// Only for message 142 with error 42 is the pending packet, identified by arg1,
				// removed from rsThread; other errors just toast.
				if (msg.what==142 && errNo==42)
					rsThread.remove(msg.arg1);
			}} 
	};     
	/**
	 * Only failures are reported here, because each click has already updated and drawn its new
	 * value before sending.
	 */
	private Handler RemoteCtrlHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceInfraredAir1Activity.this, getErrStr(
						errNo, getString(R.string.info_getdataerr)));
			}
		}
	};
	private void initTemper(){
		// The temperature is split into two digit images; for 25, num1 is 2 and num2 is 5. A tens
		// digit outside 1 to 3 leaves the first image unchanged.
		int num1=cur_temper/10;
		int num2=cur_temper%10;
		switch (num1) {
		case 1:
			img_tem_10.setImageResource(R.drawable.air_show_1);
			break;
		case 2:
			img_tem_10.setImageResource(R.drawable.air_show_2);
			break;
		case 3:
			img_tem_10.setImageResource(R.drawable.air_show_3);
			break;
		}
		switch (num2) {
		case 0:
			img_tem_1.setImageResource(R.drawable.air_show_0);
			break;
		case 1:
			img_tem_1.setImageResource(R.drawable.air_show_1);
			break;
		case 2:
			img_tem_1.setImageResource(R.drawable.air_show_2);
			break;
		case 3:
			img_tem_1.setImageResource(R.drawable.air_show_3);
			break;
		case 4:
			img_tem_1.setImageResource(R.drawable.air_show_4);
			break;
		case 5:
			img_tem_1.setImageResource(R.drawable.air_show_5);
			break;
		case 6:
			img_tem_1.setImageResource(R.drawable.air_show_6);
			break;
		case 7:
			img_tem_1.setImageResource(R.drawable.air_show_7);
			break;
		case 8:
			img_tem_1.setImageResource(R.drawable.air_show_8);
			break;
		case 9:
			img_tem_1.setImageResource(R.drawable.air_show_9);
			break;
		}
	}
	private void initMode(){
		// Only 32 and 33 change the text; any other mode leaves the previous text in place.
		if(cur_mode==32){
			mode.setText(Html.fromHtml("<font color='#CD6600'>"+getString(R.string.remoter_mode_hot)+"</font>"));
		}else if (cur_mode==33) {
			mode.setText(Html.fromHtml("<font color='#32CD32'>"+getString(R.string.remoter_mode_cool)+"</font>"));
		}
	}
	private void initWind(){
		// Fan codes 36 to 39 map to high, mid, low and auto; other values leave the text
		// unchanged.
		switch(cur_wind){
		case 39:
			wind.setText(Html.fromHtml("<font color='#1E90FF'>"+getString(R.string.remoter_wind_auto)+"</font>"));
			break;
		case 36:
			wind.setText(Html.fromHtml("<font color='#CD0000'>"+getString(R.string.remoter_wind_hi)+"</font>"));
			break;
		case 37:
			wind.setText(Html.fromHtml("<font color='#CD6600'>"+getString(R.string.remoter_wind_mid)+"</font>"));
			break;
		case 38:
			wind.setText(Html.fromHtml("<font color='#CDCD00'>"+getString(R.string.remoter_wind_low)+"</font>"));
			break;
		}
	}
	private void initPower(){
		// 35 shows temperature, mode and fan, and 34 hides them; any other value keeps the current
		// visibility.
		if(cur_power==35){
			temper_show.setVisibility(View.VISIBLE);
			mode.setVisibility(View.VISIBLE);
			wind.setVisibility(View.VISIBLE);
		}else if (cur_power==34) {
			temper_show.setVisibility(View.GONE);
			mode.setVisibility(View.GONE);
			wind.setVisibility(View.GONE);
		}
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
	
	private void getViews(){
		temper_show=(View) findViewById(R.id.relativeLayout_remoter_air_show);
		img_tem_10=(ImageView) findViewById(R.id.imageView_air_showtem1);
		img_tem_1=(ImageView) findViewById(R.id.imageView_air_showtem2);
		mode=(TextView)findViewById(R.id.text_air_showmode);
		wind=(TextView) findViewById(R.id.text_air_showwind);
		// Hidden here so nothing is shown before the real power state is known.
		temper_show.setVisibility(View.GONE);
		mode.setVisibility(View.GONE);
		wind.setVisibility(View.GONE);
	}
	@Override
	public void onClickBk(View v) {
		finish();
	}
    /****************************************去添加选择页面*****************************************************/
    public void ToManufacturer(){
		// Opens manufacturer selection with type 3, passing the device name twice under "name" and
		// "device_name".
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putLong("masterSn", masterSn);//网关SN
		bundle.putString("name", name);//设备名称
		bundle.putInt("ir_id", ir_id);
		bundle.putInt("type", 3);//遥控器类型
		bundle.putInt("local_id", local_id);
		bundle.putString("device_name", name);
		intent.setClass(this,SelectManufacturerActivity.class);
		intent.putExtras(bundle);//添加信息
		startActivity(intent);
	}
    /****************************************传递遥控器状态数据*****************************************************/
    public void ToRemoteState(){
    	// The list is reused and cleared rather than replaced, so anything holding the field sees
    	// the new contents.
    	if (remoteState==null)
			remoteState =new ArrayList<DsProtocol.RemoteState>();
		else
			remoteState.clear(); 
    	remoteState.add(proto.newRemoteState(16,
				cur_temper)); 
    	remoteState.add(proto.newRemoteState(15,
				cur_mode)); 
    	remoteState.add(proto.newRemoteState(14,
				cur_wind)); 
    	remoteState.add(proto.newRemoteState(13,
				cur_power));   	
    }
    /*****************************************点击监听*****************************************************/
    public void onClickOpen(View v) {		
    	// With no remote id yet, nothing is sent; the user is told and taken to manufacturer
    	// selection.
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		// The cache and screen change before the send, so a failed send still leaves the new
    		// power shown.
    		cur_power= 35;
    		initPower();
    		key_id=35;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}		
	}
    public void onClickClose(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		cur_power= 34;
    		initPower();
    		key_id=34;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    public void onClickModeHot(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		cur_mode= 32;
    		initMode();
    		key_id=32;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    public void onClickModeCool(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		cur_mode= 33;
    		initMode();
    		key_id=33;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    public void onClickTemUp(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		// Scans the cached list for id 16, so it relies on remoteState having been built in
    		// onStart.
    		for (int i = 0; i < remoteState.size(); i++) {
    			if (remoteState.get(i).state_id == 16) {
    				if(remoteState.get(i).state_value<30){
    					// The key uses the value before the step; for 21 it is 21 - 16 -
    					// 2147483632 = -2147483627.
    					key_id=remoteState.get(i).state_value-16-2147483632;
    					// Steps up to at most 30; for example, 29 becomes 30 and is sent, while at
    					// 30 only the limit toast appears.
    					cur_temper=remoteState.get(i).state_value+1;
						if(cur_temper<=30){
							initTemper();
							remoteControl(local_id, key_id,  repeat, masterSn, state);
						}					
						break;
    				}else{
    					AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_temper_outside));
    				}
    			}
    		}  			
    	}
	}
    public void onClickTemDown(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		for (int i = 0; i < remoteState.size(); i++) {
    			if (remoteState.get(i).state_id == 16) {
    				// Mirrors the up button with a lower limit of 16; for example, 17 becomes 16,
    				// while at 16 only the toast appears.
    				if(remoteState.get(i).state_value>16){
    					key_id=remoteState.get(i).state_value-16-2147483632;
    					// The key is computed from the old value exactly as in onClickTemUp, so
    					// both directions send the same key for the same starting temperature.
    					cur_temper=remoteState.get(i).state_value-1;
						if(cur_temper>=16){
							initTemper();
							remoteControl(local_id, key_id,  repeat, masterSn, state);
						}					
						break;
    				}else{
    					AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_temper_inside));
    				}
    			}
    		}  			
    	}
	}
    public void onClickAutoFan(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		// Each fan button sets the cached code and the key to the same value, here 39 for
    		// auto.
    		cur_wind= 39;
    		initWind();
    		key_id=39;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    public void onClickHighFan(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		cur_wind= 36;
    		initWind();
    		key_id=36;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    public void onClickMidFan(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		cur_wind= 37;
    		initWind();
    		key_id=37;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    public void onClickLowFan(View v) {
    	if (ir_id==0){
    		AlertToast.showAlert(DeviceInfraredAir1Activity.this, getString(R.string.remoter_no_learn_desp));
    		ToManufacturer();
    	}else {
    		cur_wind= 38;
    		initWind();
    		key_id=38;
    		remoteControl(local_id, key_id,  repeat, masterSn, state);
    	}
	}
    /**
     * The parameters shadow the fields of the same names, and the packet's handle is registered
     * once under "remote_control".
     */
    public void remoteControl(final int local_id, final int key_id, int repeat,long masterSn,Map<Integer, Integer> state) {
		if (getHandle("remote_control") == null)
			pushHandle("remote_control", getHandle());
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("remote_control"),
				RemoteCtrlHandler);
		if (pkt != null) {// 发送数据
			// The list is repacked so that it carries the value the click just changed, together
			// with the other three cached values.
			ToRemoteState();
			sData = new Bundle();
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", repeat);
			sData.putSerializable("RemoteState",remoteState);
			// On a build failure the key is not queued, but the cache and screen keep the clicked
			// value.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(DeviceInfraredAir1Activity.this, getErrStr(pkt
						.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				// 加入线程
				rsThread.add(pkt);
			}
		}
	}
   
}
