/*
 * Shows one sub-device of the current master and lets the user bind or unbind it, rename it,
 * change its password and toggle its switch. onStart reads the device's serial, type, name, status
 * and flags from the intent extras, fills the views and sends one refresh request. Each action
 * builds a Packet from a handle registered lazily under its own key, fills the shared sData bundle
 * and queues it on rsThread. The reply goes to that request's Handler, which shows an error toast
 * or updates the views. setStatus is the single place that turns a status code into visible
 * layouts, status text and bind-button state.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.ListIterator;

public class DeviceEditActivity extends MyActivity
{
	private TextView text_DeviceNickname;
	private TextView text_DeviceType;
	private TextView text_DeviceStatus;
	private TextView text_DeviceFunction;
	/**
	 * Copy of the "sn" extra, set in onStart; setStatus compares it with the master's serial and
	 * getSlaveDevInfoHandler uses it to pick the device out of the reply.
	 */
	private long serialNumber;

	private EditText edt_Bind;
	private EditText edt_ChangePasswd;
	private EditText edt_ChangeNickname;
	private Button btn_Bind;

	/**
	 * Last code passed to setStatus; onClickBind branches on it, treating 0 as unbound and any
	 * other value as bound.
	 */
	private int bindstatus;

	private Bundle params;
	/**
	 * Bit 0 of this extra decides whether onStart shows the switch as on, e.g. flag 5 has bit 0
	 * set so the switch starts checked.
	 */
	private int flag;
	private CheckBox check_switch;
	private TextView text_device_switch_desp;
	private View layout_bind;
	private View layout_chgpaw;
	private View layout_chgnick;

	private View switch_layout;
	
	/**
	 * Defaults to 0 when the extra is absent; non-zero makes onStart ask for bind info instead of
	 * the slave list.
	 */
	private int Exflag;
	
	/**
	 * On success the screen is finished first and a slave-list refresh is queued afterwards, so
	 * its reply arrives after finish() was called.
	 */
	private Handler bindHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) 
		{
			if( getError(msg) != 0 )
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			else
			{
				DeviceEditActivity.this.finish();
				getSlaveList();
			}
		}
	};

	/**
	 * Success confirms with a toast, queues a slave-list refresh, then closes the screen.
	 */
	private Handler setNameHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) 
		{
			if( getError(msg) != 0 )
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			else
			{
				AlertToast.showAlert(DeviceEditActivity.this,getString(R.string.setname_ok));
				getSlaveList();
				DeviceEditActivity.this.finish();
			}
		}
	};

	private Handler slaveListHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) 
		{
			if( getError(msg) != 0 )
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
				// Only for this what/errNo pair is the queued request whose id is in arg1 removed
				// from rsThread; any other error just shows the toast.
				if(msg.what == 142 && errNo == 42)
					rsThread.remove(msg.arg1);	// 超时后就不用setError了
			}
			else
			{
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.SubDevice> devList = (ArrayList<DsProtocol.SubDevice>) rData.getSerializable("subdevices");
				if( devList != null )
				{
					ListIterator<DsProtocol.SubDevice> itr = devList.listIterator();
					while( itr.hasNext() )
					{
						DsProtocol.SubDevice dev = itr.next();
						// There is no break, so every entry with a matching serial is applied in
						// turn and the last one decides the name and status shown.
						if( dev.sn == params.getLong("sn") )
						{
							text_DeviceNickname.setText(dev.name);
							setStatus(dev.status);
						}
					}
				}
			}
		}
	};

	private Handler controlItvHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) 
		{
			if( getError(msg) != 0 )
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			else
			{
				// A reply without an error can still report that the device refused the command,
				// which is shown as a separate toast.
				if( !rData.getBoolean("itvHandle") )
					AlertToast.showAlert(DeviceEditActivity.this,getString(R.string.err_operate));
			}
		}
	};
	
	private Handler passwordChangeHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(getError(msg) != 0)
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(errNo,getString(R.string.info_chgpwderr)));
			else
			{
				// After the password change succeeds, the device is bound again using the new
				// password read from the same edit box, then the screen closes.
				bindDev(edt_ChangePasswd.getText().toString());
				AlertToast.showAlert(DeviceEditActivity.this,getString(R.string.info_chgok));
				DeviceEditActivity.this.finish();
			}
		}
	};
	
	private Handler getSlaveDevInfoHandler = new MyHandler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			if(getError(msg) ==0)
			{
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.slaveDev> slaveDev =(ArrayList<DsProtocol.slaveDev>) rData.getSerializable("slaveDev");
				DsProtocol.slaveDev  dev = null; 
				// Linear search that stops at the first entry whose serial equals serialNumber;
				// with no match dev stays null and nothing changes.
				for(int i=0;i<slaveDev.size();i++)
				{
					if(slaveDev.get(i).sn == serialNumber)
					{
						dev = slaveDev.get(i);
						break;
					}
				}
				if(dev!=null)
				{
					// bind_errno 1 and 2 replace the status text with a bind-failure message and
					// skip setStatus; 0 applies the reported status; any other value leaves the
					// views as they are.
					if(dev.bind_errno == 1)
					{
						text_DeviceStatus.setText(getString(R.string.bind_fail_pwd));
						return ;
					}
					else if(dev.bind_errno == 2)
					{
						text_DeviceStatus.setText(getString(R.string.bind_fail_binded));
						return ;
					}
					else if(dev.bind_errno==0)
					{
						setStatus(dev.status);
					}
				}
			}
			else
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(errNo, getString(R.string.info_chgpwderr)));	
			}
			
		}
		
	};
	private void bindDev(String devpwd)
	{
		// The handle for each request key is registered once and reused by later calls with the
		// same key.
		if( getHandle("bind_dev") == null )
			pushHandle("bind_dev",getHandle());

		// 发送请求，并添加Handler
		Packet pkt = Packet.clone("CmdBind",getHandle("bind_dev"),bindHandler);
		if( pkt != null )
		{
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", params.getLong("sn"));
			// A null password leaves "devpwd" out of the request; onClickBind passes null when
			// unbinding.
			if( devpwd != null )
				sData.putString("devpwd", devpwd);
			// 封包并发送
			if( pkt.makeSendBuffer(sData) != 0 )
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
			}
			else
				rsThread.add(pkt);	// 添加到请求队列
		}
		
	}
	
	private void setName(int moduleId, String newName)
	{
		if( getHandle("set_name") == null )
			pushHandle("set_name",getHandle());

		Packet pkt = Packet.clone("CmdSetName",getHandle("set_name"),setNameHandler);
		if( pkt != null )
		{
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", params.getLong("sn"));
			// onClickChangeNickname always passes module 0.
			sData.putInt("module", moduleId);
			sData.putString("name", newName);
			if( pkt.makeSendBuffer(sData) != 0 )
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
			}
			else
				rsThread.add(pkt);	// 添加到请求队列
		}
	}

	private void getSlaveList()
	{
		if( getHandle("getSlaveList") == null )
			pushHandle("getSlaveList",getHandle());

		// 加checkiv、timeout参数，30秒
		Packet pkt = Packet.clone("GetMisc",getHandle("getSlaveList"),slaveListHandler,true,30);
		if( pkt != null )
		{
			// Requests only the slave-list section of the misc data; slaveListHandler reads it
			// back from the "subdevices" key.
			int[] types = {proto.MT_SLAVE_LIST};
			
			// 封包并发送
			sData = new Bundle();
			sData.putIntArray("types",types);
			if( pkt.makeSendBuffer(sData) != 0 )
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
			}
			else
				rsThread.add(pkt);	// 添加到请求队列
		}
	}

	private void controlItv(boolean status)
	{
		if( getHandle("controlitv") == null )
			pushHandle("controlitv",getHandle());
		
		Packet pkt = Packet.clone("GetMisc", getHandle("controlitv"), controlItvHandler);
		if( pkt != null )
		{
			int[] types = new int[1];
			// The same request type carries either the enable or the disable code, chosen by the
			// checkbox state.
			if( status == true )
				types[0] = proto.MT_ENABLE_ITV;
			else
				types[0] = proto.MT_DISABLE_ITV;
			
			sData = new Bundle();
			sData.putIntArray("types", types);
			// Uses serialNumber, which onStart copied from the same "sn" extra the other requests
			// read from params.
			sData.putLong("devicesn", serialNumber);
			if( pkt.makeSendBuffer(sData) != 0 )
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
			}
			else
				rsThread.add(pkt);
		}
	}
	
	private void changePassword(String newpwd)
	{
		if( getHandle("change_password") == null )
			pushHandle("change_password", getHandle());
		
		Packet pkt = Packet.clone("ChangePassword", getHandle("change_password"), passwordChangeHandler);
		if( pkt != null )
		{
			sData = new Bundle();
			sData.putLong("mastersn",dispatchServer.serialNumber);
			sData.putLong("devicesn",params.getLong("sn"));
			sData.putString("pwd", newpwd);
			if( pkt.makeSendBuffer(sData) != 0 )
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.info_chgpwderr)));
			else
				rsThread.add(pkt);
		}
		
	}
	
	private void getSlaveDevInfo(long Sn)
	{
		if( getHandle("getSlaveDevInfo") == null )
			pushHandle("getSlaveDevInfo", getHandle());
		// Uses the same extra arguments as getSlaveList, and its reply is read from the "slaveDev"
		// key.
		Packet pkt = Packet.clone("CmdSlaveBindInfo",getHandle("getSlaveDevInfo"),getSlaveDevInfoHandler,true,30);
		if( pkt != null)
		{
			sData = new Bundle();
			// This request names the device under "devSn", not the "devicesn" key the other
			// requests use.
			sData.putLong("devSn", Sn);
			if(pkt.makeSendBuffer(sData) != 0)
			{
				AlertToast.showAlert(DeviceEditActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.info_chgpwderr)));
			}
			else
				rsThread.add(pkt);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_edit);
		getViews();
		// Default off state; onStart overwrites both the checkbox and the label from the flag
		// extra before the screen is used.
		check_switch.setChecked(false);
		text_device_switch_desp.setText(getString(R.string.switch_status) + "<font color='red'>"+ getString(R.string.switch_off) +"</font>");
	}

	@Override
	public void onStart()
	{
		super.onStart();

		Intent intent = getIntent();
		// Extras are read again on every start, so serialNumber, params and all views are
		// refreshed whenever the activity returns to the foreground.
		params = intent.getExtras();
		serialNumber = params.getLong("sn");
		// Maps devtype to a fixed type label and function text; a devtype not listed here leaves
		// both views with their layout defaults.
		if( params.getInt("devtype") == 1 )
		{
			text_DeviceType.setText("001E");
			text_DeviceFunction.setText("红外转发器");
		}
		else if( params.getInt("devtype") == 6 ){
			text_DeviceType.setText("006");
			text_DeviceFunction.setText(getString(R.string.device_title_intelgateway));
		}
		else if( params.getInt("devtype") == 0 ){
			text_DeviceType.setText("007");
			text_DeviceFunction.setText(getString(R.string.device_title_intelgateway));
		}
		else if( params.getInt("devtype") == 3 ){
			text_DeviceType.setText("003");
			text_DeviceFunction.setText(getString(R.string.device_title_wirelesscam));
		}
		else if( params.getInt("devtype") == 8 )
		{
			text_DeviceType.setText("008");
			text_DeviceFunction.setText(getString(R.string.device_title_plug));
		}
		text_DeviceNickname.setText(params.getString("name"));
		setStatus(params.getInt("status"));
		flag = params.getInt("flag");
		Exflag = params.getInt("Exflag",0);
		if((flag&1) != 0)
		{
			check_switch.setChecked(true);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status) + "<font color='#7CFC00'>"+ getString(R.string.switch_on) +"</font>"));
		}
		else
		{
			check_switch.setChecked(false);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status) + "<font color='red'>"+ getString(R.string.switch_off) +"</font>"));
		}
		// The switch row stays only for an online device (status 2) whose itv extra is true;
		// nothing in this class makes it visible again once hidden.
		if(params.getInt("status") == 2 && params.getBoolean("itv") == true)
		{
			;
		}
		else
		{
			switch_layout.setVisibility(View.GONE);
		}
		// Exactly one refresh request is sent per start, and the extra decides which reply handler
		// will update the status.
		if(Exflag!=0)
		{
			getSlaveDevInfo(serialNumber);
		}
		else
			getSlaveList();
	}
	
	@Override
    public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onClickBk(View v)
	{
		finish();
	}

	/**
	 * The label changes as soon as the request is queued; if the device refuses, controlItvHandler
	 * only shows a toast and the checkbox is not reverted.
	 */
	public void onClickSwitch(View v)
	{
		if(check_switch.isChecked())
		{
			controlItv(true);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status) + "<font color='#7CFC00'>"+ getString(R.string.switch_on) +"</font>"));
		}
		else
		{
			controlItv(false);
			text_device_switch_desp.setText(Html.fromHtml(getString(R.string.switch_status) + "<font color='red'>"+ getString(R.string.switch_off) +"</font>"));
		}
	}
	
	// 状态：0 未绑定，1 绑定中，2 绑定在线，3 绑定离线
	private void setStatus(int status)
	{
		// When this device is the master itself, the bind and password rows are hidden whatever
		// the status, and the nickname row keeps its current visibility.
		if(serialNumber == dispatchServer.serialNumber)
		{
			layout_bind.setVisibility(View.GONE);
			layout_chgpaw.setVisibility(View.GONE);
		}
		else if(status!=2)
		{
			layout_chgpaw.setVisibility(View.GONE);
			layout_chgnick.setVisibility(View.GONE);
		}
		else
		{
			layout_chgpaw.setVisibility(View.VISIBLE);
			layout_chgnick.setVisibility(View.VISIBLE);
		}
		
		// Stored before the text switch, so an unknown code is still kept and later treated as
		// bound by onClickBind.
		bindstatus = status;
		switch( status )
		{
		case 0:
			text_DeviceStatus.setText(getString(R.string.unbind));
			break;
		case 1:
			text_DeviceStatus.setText(getString(R.string.binding));
			break;
		case 2:
			text_DeviceStatus.setText(getString(R.string.bind_online));
			break;
		case 3:
			text_DeviceStatus.setText(getString(R.string.bind_offline));
			break;
		// Codes outside 0 to 3 leave the status text unchanged.
		default:;
		}

		// 根据“未绑定”或“绑定”状态设定Bind按钮及密码框的显示
		if( bindstatus == 0  )
		{
			btn_Bind.setText(getString(R.string.bind));
			edt_Bind.setHint(getString(R.string.hint_bind));
			edt_Bind.setEnabled(true);
		}
		else
		{
			btn_Bind.setText(getString(R.string.bind_off));
			if( bindstatus == 1 )
				edt_Bind.setHint(getString(R.string.hint_binding));
			else
				edt_Bind.setHint(getString(R.string.hint_binded));
			edt_Bind.setEnabled(false);
		}
	}

	/**
	 * Must run after setContentView, because every lookup here depends on the device_edit layout
	 * being inflated.
	 */
	private void getViews() 
	{
		edt_Bind = (EditText) findViewById(R.id.text_edit_devic_bind_passwd);
		edt_ChangeNickname = (EditText) findViewById(R.id.text_edit_device_change_nickname);
		btn_Bind = (Button) findViewById(R.id.btn_edit_devic_bind);
		text_DeviceType = (TextView) findViewById(R.id.text_device_edit_device_type);
		text_DeviceFunction = (TextView) findViewById(R.id.text_device_edit_function);
		text_DeviceNickname = (TextView) findViewById(R.id.text_device_edit_nickname);
		text_DeviceStatus = (TextView) findViewById(R.id.text_device_edit_device_status);
		layout_bind = findViewById(R.id.RelativeLayoute_edit_devic_bind);

		text_device_switch_desp = (TextView) findViewById(R.id.text_device_edit_switch_desp);
		check_switch = (CheckBox) findViewById(R.id.checkbox_deviceedit_slipswitch);
		switch_layout = findViewById(R.id.relativeLayout_switch_device_edit);
		layout_chgpaw = findViewById(R.id.RelativeLayout_edit_device_change_passwd);
		edt_ChangePasswd = (EditText) findViewById(R.id.text_edit_device_change_passwd);
		layout_chgnick = findViewById(R.id.RelativeLayout_edit_device_change_nickname);
		
		// The filter is built with the box's text at setup time, before any extras are applied.
		edt_ChangeNickname.addTextChangedListener(new NameTextWatcher());
		// 过滤器
		edt_ChangeNickname.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edt_ChangeNickname.getText().toString())});

		// 只输入一行
		edt_Bind.setSingleLine();
		edt_ChangePasswd.setSingleLine();
		edt_ChangeNickname.setSingleLine();
	}

	public void onClickBind(View v)
	{
		if( bindstatus == 0 )	// 未绑定
		{
			if( edt_Bind.getText().length() > 0 )
			{
				bindDev(edt_Bind.getText().toString());
				// The status is updated at once, before the server replies; bindHandler does not
				// reset it on failure.
				bindstatus = 1;
				setStatus(bindstatus);
			}
			else
				AlertToast.showAlert(DeviceEditActivity.this,getString(R.string.info_bind));
		}
		else	// 已绑定在线状态,已绑定离线状态,绑定中状态
		{
			// Any non-zero status, including "binding", sends an unbind request with no password
			// and shows the device as unbound straight away.
			bindDev(null);
			bindstatus = 0;
			setStatus(bindstatus);
		}
	}

	public void onClickChangeNickname(View v)
	{
		// Only an empty name is rejected here; the input filter set in getViews limits what can be
		// typed.
		if( (edt_ChangeNickname.getText().toString()).length() > 0 )
			setName(0, edt_ChangeNickname.getText().toString());
		else
			AlertToast.showAlert(DeviceEditActivity.this,getString(R.string.info_nickname));
	}
	
	public void onClickChangePasswd(View v)
	{
		if( (edt_ChangePasswd.getText().toString()).length() > 0 )
		{
			changePassword(edt_ChangePasswd.getText().toString());
		}
		else
		{
			AlertToast.showAlert(DeviceEditActivity.this,getString(R.string.info_newpasswd));
		}
	}
}
