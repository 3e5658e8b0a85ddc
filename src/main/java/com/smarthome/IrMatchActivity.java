/*
 * Steps through a list of infrared code ids, one per button press, so the user can find the code
 * that works their appliance, then saves the chosen code as a remote device. Each Next, Previous
 * or Repeat press sends one "CmdIrCtrl" packet through IrTest and clears isReady, which blocks
 * further presses. isReady comes back when the reply reaches IrTestHandler, or when the
 * three-second TimeOutThread posts 0x101 to myMessageHandler. Complete sends the current code in a
 * "CmdRemoteConfig" packet, and the activity closes when that reply reports no error.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;

public class IrMatchActivity extends MyActivity {

	/**
	 * Device type from the extras, folded to 1, 2 or 3 in onCreate; it picks the test key name,
	 * the description text and, for 3, the extra states sent on save.
	 */
	private int type;
	private int local_id;
	private String name;
	
	/**
	 * Number of code ids in CodeList; it stays 0 when the extras or the list are missing, and then
	 * every Next press is refused.
	 */
	private int count = 0;
	/**
	 * One-based position of the code last tried, so the code id is CodeList.get(index - 1); 0
	 * means no code has been tried yet.
	 */
	private int index = 0;
	private int version;
	private String DeviceName;
	
	private Bundle params;

	private TextView match_title;
	private TextView match_desp;
	private TextView text_progress;
	private ProgressBar progress;

	private int factory_id;
	
	private ArrayList<Integer> CodeList;
	
	/**
	 * False while a test packet waits for a reply or timeout; the Next, Previous and Repeat
	 * handlers refuse to send while it is false.
	 */
	private boolean isReady = true;
	
	/**
	 * Runs when the test packet's reply arrives; either way it stops the pending timer and
	 * re-enables sending, and only the toast differs.
	 */
	private Handler IrTestHandler = new MyHandler() {
		
		public void handleMessage(Message msg)
		{
			
			if(getError(msg) != 0)
			{
				timeout.setStop(true);
				isReady = true;
				AlertToast.showAlert(IrMatchActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}else
			{
				timeout.setStop(true);
				isReady = true;
				AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_send_code));
			}
		}
	};
	
	/**
	 * Timer for the latest test packet; IrTest replaces it on each send, and onDestroy stops it so
	 * it cannot post after the activity is gone.
	 */
	private TimeOutThread timeout;

	private String test_name;
	
	/**
	 * Counts time down once per second and posts message 0x101 when it reaches zero, unless
	 * setStop(true) ends the loop first. With time 3 it checks 3, 2 and 1 with a sleep after each,
	 * then posts when it sees 0, about three seconds after start.
	 */
	public class TimeOutThread extends Thread{
		private int time;
		/**
		 * volatile, so a stop written from the UI thread is seen by the timer thread's loop.
		 */
		private volatile boolean stop = false;
		
		public void setStop(boolean stop)
		{
			this.stop = stop;
		}
		
		public boolean getStop()
		{
			return this.stop;
		}
		
		public void setTime(int time)
		{
			this.time = time;
		}
		
		public int getTime()
		{
			return this.time;
		}
		
		public TimeOutThread()
		{
			time = 0;
		}
		
		public TimeOutThread(int time)
		{
			this.time = time;
		}

		@Override
		public void run() {
			while(!stop){
				if(time <= 0){
					Message msg = new Message();
					msg.what = 0x101;
					myMessageHandler.sendMessage(msg);
					break;
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					// Restoring the interrupt flag makes later sleeps throw at once, so the
					// countdown then runs out without pausing.
					Thread.currentThread().interrupt();
				}
				time--;
			}
		}

	}

	/**
	 * Receives the timer's 0x101 on the UI thread, hands the cleanup to the inherited
	 * generalHandler, clearHandle and rsThread, then lets the user send again.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x101:
				generalHandler.restruct();
				clearHandle();
				rsThread.resetRcvList();
				isReady = true;
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.irmatch);
		
		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			type = params.getInt("type", 0);
			local_id = params.getInt("local_id", 0);
			name = params.getString("factory_name");
			version = params.getInt("version", 0);
			DeviceName = params.getString("device_name");
			factory_id = params.getInt("factory_id", 0);
			CodeList = (ArrayList<Integer>) params.getSerializable("code");
			if(CodeList != null)
			{
				count = CodeList.size();
			}
		}
		
		// Folds types of 10 and above down by 9, so 10 becomes 1 and 12 becomes 3, leaving the
		// same 1 to 3 range used below.
		if(type >= 10)
		{
			type = type - 9;
		}

		getViews();
		// Sets the bar's maximum to the list size; it starts at "0/count", for example "0/5".
		progress.setMax(count);
		text_progress.setText(index + "/" + count);

		// Picks the key name sent with each test packet; for any other type test_name stays null.
		switch (type) {
		case 1:
		case 2:
			test_name = "VOL+";
			break;
		case 3:
			test_name = "ON";
			break;
		default:
			break;
		}
	}

	/**
	 * 从各个XML文件中获取已绑定的控件
	 */
	private void getViews() {

		progress = (ProgressBar) findViewById(R.id.ProgressBar_irmatch);
		text_progress = (TextView) findViewById(R.id.textView_irmatch_progress_desp);
		match_title = (TextView) findViewById(R.id.textView_irmatch_title);
		match_desp = (TextView) findViewById(R.id.textView_irmatch_desp);

		match_title.setText(getString(R.string.irmatch_start_try));
		if(type == 1 || type == 2)
		{
			match_desp.setText(getString(R.string.irmatch_desp_tv));
		}else if(type == 3)
		{
			match_desp.setText(getString(R.string.irmatch_desp_air));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (timeout != null) {
			timeout.setStop(true);
		}
		super.onDestroy();
	}

	/**
	 * 退出当前Activity，返回上一个Activity
	 */
	@Override
	public void onClickBk(View v) {
		Intent intent = new Intent();
		// 使用Bundle传递数据
		Bundle bundle = new Bundle();

		// Passes back the folded type, not the original extra, along with the device identity so
		// the manufacturer list can be shown again.
		bundle.putInt("type", type);
		bundle.putInt("local_id", local_id);
		bundle.putString("device_name", DeviceName);

		intent.setClass(IrMatchActivity.this, SelectManufacturerActivity.class);
		// 把bundle 传递到下一个界面
		intent.putExtras(bundle);
		startActivity(intent);
		// 此处调用finish是为了在结束后不会回到该Activity
		finish();
	}

	public void onClickSave(View v) {
		AlertToast.showAlert(this, "save");
		finish();
	}

	public void onClickNext(View v) {
		if(!isReady)
		{
			AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_wait_code));
		}else
		{
			// With count 5, presses at index 0 to 4 move to 1 to 5 and send codes 0 to 4; at index
			// 5 the press is refused.
			if(index >= count)
			{
				AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_try_allcode));
			}else
			{
				index ++;
				progress.setProgress(index);
				this.match_title.setText(getString(R.string.irmatch_trying) + name + Integer.toString(CodeList.get(index - 1)));
				IrTest(CodeList.get(index - 1));
				text_progress.setText(index + "/" + count);
			}
		}
	}

	public void onClickPre(View v) {
		if(!isReady)
		{
			AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_wait_code));
		}else
		{
			// Going back needs a code before the current one, so the first code (index 1) cannot
			// step back to 0.
			if(index <= 1)
			{
				AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_no_code));
			}else
			{
				index --;
				progress.setProgress(index);
				this.match_title.setText(getString(R.string.irmatch_trying) + name + Integer.toString(CodeList.get(index - 1)));
				IrTest(CodeList.get(index - 1));
				text_progress.setText(index + "/" + count);
			}
		}
	}

	public void onClickRepeat(View v) {
		if(!isReady)
		{
			AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_wait_code));
		}else
		{
			// Resends the current code without moving; it needs at least one code to have been
			// tried.
			if(index <= 0)
			{
				AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_no_code));
			}else
			{
				IrTest(CodeList.get(index - 1));
				AlertToast.showAlert(IrMatchActivity.this, getString(R.string.irmatch_try_again) + name + Integer.toString(CodeList.get(index - 1)) );
			}
		}
	}

	public void onClicComplete(View v) {
		if(index <= 0)
		{
			AlertToast.showAlert(IrMatchActivity.this, getString(R.string.save_ir_aftermatch));
		}else
		{
	
			// Builds the saved remote from the extras and the code at the current position, with
			// area, ability and time stamp fixed at 0.
			DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();
			ctrldev.local_id = local_id;
			ctrldev.dev_type = type;
			ctrldev.area_id = 0;
			ctrldev.ability = 0;
			if(index >= 1)
			{
				ctrldev.ir_id = CodeList.get(index - 1);
			}else
			{
				ctrldev.ir_id = 0;
			}
			
			ctrldev.factory_id = factory_id;
			ctrldev.time_stamp_id = 0;
			ctrldev.name = DeviceName;
			// Type 3 devices also carry four preset states; other types are saved with an empty
			// state list.
			if(type == 3)
			{
				ctrldev.States.add(proto.newRemoteState(16, 21));
				ctrldev.States.add(proto.newRemoteState(16, 33));
				ctrldev.States.add(proto.newRemoteState(16, 39));
				ctrldev.States.add(proto.newRemoteState(16, 34));
			}
			
			// Sends with action 2; RemoteConfigHandler closes the activity on a successful reply.
			RemoteConfig(2, ctrldev);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles Back the same way as onClickBk, returning to the manufacturer list with the same
		// extras.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			Intent intent = new Intent();
			// 使用Bundle传递数据
			Bundle bundle = new Bundle();

			bundle.putInt("type", type);
			bundle.putInt("local_id", local_id);
			bundle.putString("device_name", DeviceName);

			intent.setClass(IrMatchActivity.this, SelectManufacturerActivity.class);
			// 把bundle 传递到下一个界面
			intent.putExtras(bundle);
			startActivity(intent);
			// 此处调用finish是为了在结束后不会回到该Activity
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private Handler RemoteConfigHandler = new MyHandler() {

		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(IrMatchActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				finish();
			}
		}
	};
	
	/**
	 * 发送遥控设备配置请求
	 * 
	 * @param action 配置动作
	 * @param ctrldev
	 */
	private void RemoteConfig(int action, DsProtocol.RemoteAttri ctrldev) {
		// Reuses one handle registered under "RemoteConfig", created on first use, so repeated
		// saves share it. If Packet.clone returns null, nothing is sent and no message is shown.
		Packet pkt = null;
		int handle;

		if (getHandle("RemoteConfig") == null) {
			pushHandle("RemoteConfig", getHandle());
		}
		handle = getHandle("RemoteConfig");
		pkt = Packet.clone("CmdRemoteConfig", handle, RemoteConfigHandler);
		if (pkt != null) {
			sData = new Bundle();

			// Copies each attribute field into the bundle under the key makeSendBuffer reads, with
			// the state list as one serializable value.
			sData.putLong("mastersn", dispatchServer.serialNumber);

			sData.putInt("action", action);

			sData.putInt("local_id", ctrldev.local_id);
			sData.putInt("dev_type", ctrldev.dev_type);
			sData.putInt("area_id", ctrldev.area_id);
			sData.putInt("ability", ctrldev.ability);
			sData.putInt("ir_id", ctrldev.ir_id);
			sData.putInt("factory_id", ctrldev.factory_id);
			sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
			sData.putString("name", ctrldev.name);
			sData.putSerializable("State", ctrldev.States);
			
			int ret = pkt.makeSendBuffer(sData);
			if (ret != 0) {
				AlertToast.showAlert(IrMatchActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private void IrTest(int ir_id)
	{
		Packet pkt = null;
		int handle;
	
		// Cleared before any work, so every path that does not queue a packet (a null clone or a
		// build error) has to set it back to true.
		isReady = false;
		if (getHandle("IrTest") == null) {
			pushHandle("IrTest", getHandle());
		}
		handle = getHandle("IrTest");
		pkt = Packet.clone("CmdIrCtrl", handle, IrTestHandler);
		if (pkt != null) {
			sData = new Bundle();

			sData.putLong("mastersn", dispatchServer.serialNumber);
	
			sData.putInt("version", version);
			sData.putInt("ir_id", ir_id);
			sData.putString("name", test_name);

			int ret = pkt.makeSendBuffer(sData);
			if (ret != 0) {
				isReady = true;
				AlertToast.showAlert(IrMatchActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
				// Starts a new three-second timer for this packet only after it is queued.
				timeout = new TimeOutThread(3);
				timeout.start();
			}
		} else {
			isReady = true;
		}
	}
}
