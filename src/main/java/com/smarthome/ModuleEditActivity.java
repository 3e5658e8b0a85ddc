/*
 * Renames a module of a device, using the module id, device serial number and current name passed
 * in the intent extras. The edit field is set up once in onCreate and filled again from the extras
 * on every start. The change button sends a "CmdSetName" packet through setName, and
 * setNameHandler closes the screen after a successful reply.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import com.smarthome.net.packet.Packet;

public class ModuleEditActivity extends MyActivity {

	private int moduleid;
	private long sn;

	private Bundle params;
	private EditText edt_modulename;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.module_edit);

		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reads the extras on each start, so it expects them to be present with "moduleid", "sn"
		// and "name".
		Intent intent = getIntent();
		params = intent.getExtras();
		moduleid = params.getInt("moduleid");
		sn = params.getLong("sn");
		edt_modulename.setText(params.getString("name"));
		// Puts the cursor after the existing name so typing adds to its end.
		edt_modulename.setSelection(edt_modulename.getText().length());
	}

	private Handler setNameHandler = new MyHandler() {

		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(ModuleEditActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				AlertToast.showAlert(ModuleEditActivity.this,
						getString(R.string.setname_ok));
				finish();
			}
		}
	};

	/**
	 * Reuses one handle registered under "set_name", created on first use, and queues the packet
	 * on rsThread only if makeSendBuffer returns 0.
	 */
	private void setName(int moduleid, String name) {
		int handle;
		if (getHandle("set_name") == null) {
			pushHandle("set_name", getHandle());
		}

		handle = getHandle("set_name");
		Packet pkt = Packet.clone("CmdSetName", handle, setNameHandler);
		if (pkt != null) {
			sData = new Bundle();

			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putLong("devicesn", sn);
			sData.putInt("module", moduleid);
			sData.putString("name", name);

			int ret = pkt.makeSendBuffer(sData);
			if (ret != 0) {
				AlertToast.showAlert(ModuleEditActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private void getViews() {
		edt_modulename = (EditText) findViewById(R.id.text_edit_module_change_nickname);
		edt_modulename.setSingleLine();
		edt_modulename.addTextChangedListener(new NameTextWatcher());
		edt_modulename.setFilters(new InputFilter[] { new EditTextEnterFilter(
				getBaseContext(), edt_modulename.getText().toString()) });
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	public void onClickChangeNickname(View v) {
		// An empty name is rejected with a toast and sends nothing.
		if (edt_modulename.getText().toString().length() > 0) {
			setName(moduleid, edt_modulename.getText().toString());
		} else
			AlertToast.showAlert(this, ModuleEditActivity.this.getString(R.string.info_modulename));
	}
}
