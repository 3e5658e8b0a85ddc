/*
 * Edits a camera's motion-sensitivity alarm settings. On first start it asks the device for the
 * current settings and contact list, then fills the switch, sensitivity label and action
 * checkboxes from the replies; on save it sends the edited values back. Each request is a packet
 * cloned by command name and queued on rsThread. Each reply lands in one of two handlers, which
 * share recv_total and first to decide when myTask is cancelled or the screen closes. The contact
 * handler also stores phone_list, which the contact picker and the SMS save reuse.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;

public class VideoSensitActivity  extends MyActivity{
	private TextView text_title;
	/**
	 * Sent as devSn in every request; stays 0 when the intent has no extras at all.
	 */
	private long devicesn;
	private Bundle params;
	private CheckBox check_swtich,vcrBox,smsBox;

	private TextView openStatus,text_sensit;
	private View view_content;
	/**
	 * Sensitivity level: 30, 20 and 10 show as high, medium and low; any other value leaves the
	 * label unchanged.
	 */
	private int sensit=10;
	private boolean vcr=false,message=false,sms=false,warning=false,sensit_enable=false;
	private String[] phone_list;
	// counts replies; the first load and a save with SMS each wait for two
	private int  recv_total=0;
	/**
	 * Stays true until the initial load has counted two replies; it decides whether a query reply
	 * must wait for a second one.
	 */
	private boolean first=true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_sensit);
		getViews();
			Intent intent = this.getIntent();
			params = intent.getExtras();
			String name=this.getString(R.string.camera);
			if(params!=null){
				name=params.getString("name");
				// Falls back to dispatchServer.serialNumber only when extras exist but lack "sn".
				devicesn=params.getLong("sn",dispatchServer.serialNumber);
				}
			text_title.setText(name);
	}

	
	public void onStart() {
		super.onStart();
		// Only the first start queries the type 2 settings and resets the screen to off, so
		// returning from the contact picker keeps unsaved edits.
		if(first){
			VideoSonix(1,2);
			rsThread.setFreshTime(10);
			check_swtich.setChecked(false);
			view_content.setVisibility(View.GONE);
			openStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+this.getString(R.string.switch_off)+"</font>"));
			
		}
		// Runs on every start; the handlers cancel myTask once the expected replies have arrived.
		myTask.execute("getkey");
	}

	public void onResume() {
		super.onResume();
	}
	
	
	private void getViews(){
		text_title=(TextView) findViewById(R.id.text_viede_sensit_title);
		openStatus=(TextView) findViewById(R.id.text_viede_sensit_switch_desp);
		check_swtich=(CheckBox) findViewById(R.id.checkbox_sensit_switch);
		smsBox=(CheckBox) findViewById(R.id.checkBox_viede_sensit_action_set_sms);
		vcrBox=(CheckBox) findViewById(R.id.checkBox_viede_sensit_action_vcr);
		text_sensit=(TextView) findViewById(R.id.textView_viede_sensit_setting_value);
		view_content=findViewById(R.id.RelativeLayout_viede_sensit_content);
	}
	
	protected void getData() {
		SMSContactConfig(0,"");
	}

	public void onClickBk(View v){
		this.finish();
	}
	
	public void onClickSMSContactSelect(View v){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// phone_list is still null here if no contact reply has arrived yet.
		bundle.putStringArray("phone_num", phone_list);
		bundle.putLong("sn", devicesn);
		bundle.putString("class", this.getClass().getName());
		intent.putExtras(bundle);
		intent.setClass(this, DeviceSecurityContactsListActivity.class);
		startActivity(intent);
	}
	
	private Handler VideoSonixHandler=new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// An error reply returns before recv_total is incremented, so a failed reply never
			// counts toward the two-reply waits.
			if(getError(msg)!=0){
				AlertToast.showAlert(context, getErrStr(errNo,getString(R.string.info_getdataerr)));
				return;
			}
			recv_total++;
			int type=rData.getInt("type",-1);
			// Defaults to 1 so that a reply without an action is not taken as a save confirmation.
			int action=rData.getInt("action",1);
			if(type==2){
				sensit=rData.getInt("sensit",0);
				vcr=rData.getBoolean("vcr",false);
				message=rData.getBoolean("message",false);
				// sms is read from the "message" key, the same key under which VideoSonix sends
				// the SMS checkbox state.
				sms=rData.getBoolean("message",false);
				warning=rData.getBoolean("warning",false);
				sensit_enable=rData.getBoolean("sensit_enable",false);
				check_swtich.setChecked(sensit_enable);
				vcrBox.setChecked(vcr);
				smsBox.setChecked(sms);
				if(sensit_enable){
					openStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_on)+"</font>"));
					view_content.setVisibility(View.VISIBLE);
				}else{
					openStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_off)+"</font>"));
					view_content.setVisibility(View.GONE);
				}
				if(sensit==30){
					text_sensit.setText(getString(R.string.high));
				}else if(sensit==20){
			  		text_sensit.setText(getString(R.string.medium));
				}else if(sensit==10){
			  		text_sensit.setText(getString(R.string.low));
				}
				// On first load both this reply and the contact reply must arrive: for example,
				// contact reply first makes recv_total 1, this one makes it 2, then the count
				// resets and first clears.
				if(first){
					if(recv_total>=2){
							recv_total=0;
							first=false;
							if(!myTask.isCancelled()){
								  myTask.setCancel(true);
							}
					}
				}else{
					recv_total=0;	
					if(!myTask.isCancelled()){
						  myTask.setCancel(true);
					}
				}
			}
			
			// Save confirmation: with SMS on, the screen closes only when this reply is the second
			// counted one, because the contact save is also pending; without SMS it closes at
			// once.
			if(action==0){
				if(sms){
					if(recv_total>=2) {
						recv_total=0;
						AlertToast.showAlert(context, getString(R.string.info_save));
						finish();
					}
				}else{
					recv_total=0;	
					AlertToast.showAlert(context, getString(R.string.info_save));
					finish();
				}
			}		
		}
	};
	
		private Handler SMSContactConfigHandler=new MyHandler() {
			@Override
			public void handleMessage(Message msg) {
				if(getError(msg)!=0){
					AlertToast.showAlert(context, getErrStr(errNo,getString(R.string.info_getdataerr)));
				}else{
					recv_total++;
					// Defaults to 0, so a reply without an action is handled as a query reply.
					int action=rData.getInt("action",0);
					rData.getString("msg");
					phone_list=rData.getStringArray("phone_list");
					if(action==0){
						if(first){
							if(recv_total>=2){
									recv_total=0;
									first=false;
									if(!myTask.isCancelled()){
										  myTask.setCancel(true);
									}
							}
						}else{
							recv_total=0;	
							if(!myTask.isCancelled()){
								  myTask.setCancel(true);
							}
						}
						
					}else {
						// Save reply: it toasts and finishes whatever the count is; with SMS on,
						// the count resets only once it has reached two.
						if(sms){
							if(recv_total>=2) recv_total=0;
						}else{
							recv_total=0;	
						}
						AlertToast.showAlert(context, getString(R.string.info_save));
						finish();
					}
				}
			}
		};

	/**
	 * action 0 saves and other values query; type 1 with action 0 sends only the flip flag, while
	 * type 2 with action 0 sends the alarm fields. The handle is registered once under
	 * "VideoSonix" and is then reused.
	 */
	private void VideoSonix(int action,int type) {
		if(getHandle("VideoSonix")==null) pushHandle("VideoSonix",getHandle());
		Packet pkt = Packet.clone("CmdVideoSonix", getHandle("VideoSonix"),
				VideoSonixHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devSn", devicesn);
			sData.putInt("action", action);
			sData.putInt("type", type);
			if(action==0&&type==1){
				sData.putBoolean("flip", true);
			}else if(action==0&&type==2){
				sData.putInt("sensit",sensit);
				sData.putBoolean("sensit_enable",sensit_enable);
				sData.putBoolean("vcr",vcr);
				sData.putBoolean("message",sms);
				// The SMS checkbox state travels under "message", while "sms" is always sent as
				// false.
				sData.putBoolean("sms",false);
				sData.putBoolean("warning",warning);
			}
			// A nonzero result means the packet was not built, so nothing is queued and only an
			// error toast shows.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
				return;
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * action 0 queries the contact list, and 1 saves the current phone_list along with
	 * sms_content.
	 */
	private void SMSContactConfig(int action,String sms_content) {
		if(getHandle("CmdVideoControlAlarmCfg")==null)pushHandle("CmdVideoControlAlarmCfg",getHandle());
		Packet pkt = Packet.clone("CmdVideoControlAlarmCfg", getHandle("CmdVideoControlAlarmCfg"),SMSContactConfigHandler);
		if (pkt != null) {
			 sData = new Bundle();
			sData.putLong("devSn", devicesn);
			sData.putInt("action", action);
			sData.putString("msg", sms_content);
			sData.putStringArray("phone_list", phone_list);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
				return;
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Changes only local state and the view; nothing is sent until save.
	 */
	public void onClickSwitch(View v){
		if(check_swtich.isChecked()){
			sensit_enable=true;
			view_content.setVisibility(View.VISIBLE);
			openStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_on)+"</font>"));
		}else{
			sensit_enable=false;
			view_content.setVisibility(View.GONE);
			openStatus.setText(Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_off)+"</font>"));
		}
	}
	
	public void onClickSetSensit(View v){
		  new AlertDialog.Builder(this)
		    .setTitle(getString(R.string.sensitivity_setting))
		    .setItems(new String[] {getString(R.string.high),getString(R.string.medium),getString(R.string.low)}, new DialogInterface.OnClickListener() {
		      // The index follows the item order: 0, 1 and 2 give 30, 20 and 10.
		      public void onClick(DialogInterface dialog, int which) {
		        switch(which) {
		          case 0:
		        	sensit=30;
				  	text_sensit.setText(getString(R.string.high));
		            break;
		          case 1:
		            sensit=20;
				  	text_sensit.setText(getString(R.string.medium));
		            break;
		          case 2:
			        sensit=10;
				  	text_sensit.setText(getString(R.string.low));
		          default:
		            break;
		        }
		        dialog.dismiss();
		      }
		    }).show();

	}
	
	/**
	 * The checkboxes are copied into the fields first, because VideoSonix reads the fields; the
	 * contact save is sent only with SMS on, which is what makes both handlers expect two replies.
	 */
	public void onClickSave(View v){
		vcr=vcrBox.isChecked();
		sms=smsBox.isChecked();
		VideoSonix(0,2);
		if(sms)SMSContactConfig(1,null);
	}
	
}
