/*
 * Lets the user name a new appliance and register it with the master unit, then either closes or
 * opens that appliance's control screen. onCreate reads the launch extras into fields and
 * pre-fills the name. onClickNext picks a confirmation dialog by device type, and each dialog
 * button fills the shared ctrldev and the isSave flag. Infrared and wireless types start a MyTask,
 * whose getData override sends ctrldev through RemoteConfig, with replies going to
 * RemoteConfigHandler. Types 10 to 13 send directly through RemoteConfigNew, with replies going to
 * RemoteConfigHandlernew. Both handlers use isSave to choose between finishing and
 * toDeviceControlPage, which builds the next screen's extras from the ctrldev list in rData.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Every dialog button replaces ctrldev with a fresh object, so what is sent reflects only the most
 * recent button pressed.
 */
public class AddDeviceActivity extends MyActivity {
	/**
	 * Set by the dialog buttons before anything is sent. In the RemoteConfig path, false leads to
	 * toDeviceControlPage and true to a success toast and finish. Both startBind001E buttons set
	 * it to true.
	 */
	private boolean isSave = false;
	private PopupWindow mPopupWindow;
	private EditText edt_name;
	private String name;
	/**
	 * For lamp and plug types, ways becomes state 16 both in the request and again in
	 * toDeviceControlPage.
	 */
	private int ways;
	/**
	 * When true, state 15 is sent as 2 instead of 0 for lamp and plug types.
	 */
	private boolean MultiMode;
	private int type;
	/**
	 * Pre-filled names end in max + 1; when the extra is absent max defaults to 1, giving the
	 * suffix 2.
	 */
	private int max;
	/**
	 * Picks the name label for types 254 and 134, and replaces factory_id in the wireless request
	 * for those types.
	 */
	private int alarm_type;
	/**
	 * Read from the extra "sn", and sent as bind_sn by both request paths.
	 */
	private long bind_sn;
	private int factory_id;
	private boolean isSkip;
	private String model_name;
	/**
	 * Zero selects the learn-now prompt in startBind001E; any other value is sent as ir_id.
	 */
	private int model_code;
	private String factory_name;
	private int area_id;
	private String area_name;
	/**
	 * Shared between the dialog buttons that fill it and getData or RemoteConfigNew that send it.
	 */
	private DsProtocol.RemoteAttri ctrldev;
	private Bundle params;
	/**
	 * Set only by the positive startBind001E button, so that RemoteConfigHandlernew opens the
	 * control page instead of finishing.
	 */
	private boolean is001Etype = false;
	private int count = 0;
	private int local_id;
	private ArrayList<Integer> CodeList;

	/**
	 * getViews must run first because the name field is filled further down.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adddevice);
		getViews();
		Intent intent = getIntent();
		params = intent.getExtras();
		String[] TypeStrings;
		// Without extras every field keeps its default, type stays 0, and the switch below clears
		// the name field.
		if (params != null) {
			type = params.getInt("type", 0);
			ways = params.getInt("ways", 0);
			name = params.getString("name");
			MultiMode = params.getBoolean("MultiMode", false);
			max = params.getInt("max", 1);
			alarm_type = params.getInt("alarm_type", 0);
			bind_sn = params.getLong("sn", 0);
			factory_id = params.getInt("factory_id", 0);
			factory_name = params.getString("factory_name");
			model_name = params.getString("model_name");
			model_code = params.getInt("model_code", 0);
			isSkip = params.getBoolean("isSkip", false);
			area_id = params.getInt("area_id", 0);
			area_name = params.getString("area_name");
			// CodeList stays null when there is no "code" extra, which leaves count at 0.
			CodeList = (ArrayList<Integer>) params.getSerializable("code");
			if (CodeList != null)
				count = CodeList.size();
		}
		// The English label array is used only when language is "en"; every other language uses
		// alarm_type1.
		if (language == "en")
			TypeStrings = this.getResources().getStringArray(
					R.array.alarm_type);
		else
			TypeStrings = this.getResources().getStringArray(
					R.array.alarm_type1);

		String[] InfrTypeStrings = this.getResources().getStringArray(
				R.array.infr_type);
		// A non-empty area_name gets a trailing hyphen. For area "Hall" and max 2, a TV remote is
		// named "Hall-" plus the label plus "3". A null or empty area gives no prefix.
		if ((area_name == null) || (area_name.equals("")))
			area_name = "";
		else
			area_name = area_name + "-";
		// Types 10 and 1 share device_remote_tv, 11 and 2 share device_remote_tvbox, and 12 and 3
		// share device_remote_air, while 13 has its own label.
		switch (type) {
		case 13:
			edt_name.setText(area_name + getString(R.string.device_remote_diy)
					+ (max + 1));
			break;
		case 10:
			edt_name.setText(area_name + getString(R.string.device_remote_tv)
					+ (max + 1));
			break;
		case 11:
			edt_name.setText(area_name
					+ getString(R.string.device_remote_tvbox) + (max + 1));
			break;
		case 12:
			edt_name.setText(area_name + getString(R.string.device_remote_air)
					+ (max + 1));
			break;
		case 1:
			edt_name.setText(area_name + getString(R.string.device_remote_tv)
					+ (max + 1));
			break;
		case 2:
			edt_name.setText(area_name
					+ getString(R.string.device_remote_tvbox) + (max + 1));
			break;
		case 3:
			edt_name.setText(area_name + getString(R.string.device_remote_air)
					+ (max + 1));
			break;
		case 132:
			edt_name.setText(area_name + getString(R.string.device_remote_plug)
					+ (max + 1));
			break;
		case 129:
			edt_name.setText(area_name
					+ getString(R.string.device_remote_curtain) + (max + 1));
			break;
		case 130:
			edt_name.setText(area_name + getString(R.string.device_remote_door)
					+ (max + 1));
			break;
		case 131:
			edt_name.setText(area_name
					+ getString(R.string.device_remote_window) + (max + 1));
			break;
		case 254:
			// alarm_type is 1-based here, so alarm_type 2 takes InfrTypeStrings[1]; zero falls
			// back to adddevice_wifi_diy.
			if (alarm_type != 0)
				edt_name.setText(area_name
						+ InfrTypeStrings[alarm_type - 1 ]
						+ (max + 1));
			else
				edt_name.setText(area_name
						+ getString(R.string.adddevice_wifi_diy) + (max + 1));
			break;
		case 133:
			edt_name.setText(area_name + getString(R.string.device_remote_light)
					+ (max + 1));
			break;
		case 134:
			// The mapping is not in order: alarm_type 4 takes TypeStrings[4] and 5 takes
			// TypeStrings[3]. An alarm_type not listed, such as 6, leaves the field with whatever
			// text the layout gave it.
			switch (alarm_type) {
			case 1:
				edt_name.setText(area_name + TypeStrings[0]
						+ (max + 1));
				break;
			case 2:
				edt_name.setText(area_name + TypeStrings[1]
						+ (max + 1));
				break;
			case 3:
				edt_name.setText(area_name + TypeStrings[2]
						+ (max + 1));
				break;
			case 4:
				edt_name.setText(area_name + TypeStrings[4]
						+ (max + 1));
				break;
			case 5:
				edt_name.setText(area_name + TypeStrings[3]
						+ (max + 1));
				break;
			case 7:
				edt_name.setText(area_name + TypeStrings[5]
						+ (max + 1));
				break;
			}
			break;
		default:
			edt_name.setText("");
			break;
		}
		// Puts the cursor at the end so the user can edit after the suggested number.
		edt_name.setSelection(edt_name.getText().length());
	}

	/**
	 * The enter filter receives the field's text at this moment, which is before onCreate
	 * pre-fills it, so it sees the layout's initial text.
	 */
	private void getViews() {
		edt_name = (EditText) findViewById(R.id.editText_adddevice_name);
		edt_name.addTextChangedListener(new DeviceNameTextWatcher());
		edt_name.setFilters(new InputFilter[] { new EditTextEnterFilter(
				this.getBaseContext(), edt_name.getText().toString()) });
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
		super.onDestroy();
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Also closes without sending; a device is stored only through the dialogs opened by
	 * onClickNext.
	 */
	public void onClickSave(View v) {
		finish();
	}

	/**
	 * Only an empty field is rejected, so a name made of spaces passes; only the positive
	 * startBind001E button trims it. Types 1 to 3 go to showIrDialog, types 129 to 134 and 254 go
	 * to showWirelessDialog, and 10 to 13 go to startBind001E; any other type does nothing.
	 */
	public void onClickNext(View v) {
		if (edt_name.getText().toString().length() <= 0) {
			AlertToast.showAlert(this, getString(R.string.adddevice_input_desp));
			return;
		}
		switch (type) {
		case 3:
			showIrDialog(v);
			break;
		case 2:
			showIrDialog(v);
			break;
		case 1:
			showIrDialog(v);
			break;
		case 133:
			showWirelessDialog(v);
			break;
		case 132:
			showWirelessDialog(v);
			break;
		case 129:
			showWirelessDialog(v);
			break;
		case 130:
			showWirelessDialog(v);
			break;
		case 131:
			showWirelessDialog(v);
			break;
		case 254:
			showWirelessDialog(v);
			break;
		case 134:
			showWirelessDialog(v);
			break;
		case 10:
			startBind001E();
			break;
		case 11:
			startBind001E();
			break;
		case 12:
			startBind001E();
			break;
		case 13:
			startBind001E();
		default:
			break;
		}
		return;
	}

	@Override
	protected void getData() {
		RemoteConfig(1, 0, ctrldev);
	}

	@Override
	protected void doTaskError(int ErrNo) {
		AlertToast.showAlert(this,
				getErrStr(ErrNo, getString(R.string.err_operate)));
		finish();
		return;
	}

	/**
	 * Handles replies to RemoteConfigNew. On error it reports the problem and cancels the task but
	 * leaves the screen open. Error 13 shows a hard-coded message built around the trimmed device
	 * name instead of the generic error text.
	 */
	private Handler RemoteConfigHandlernew = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				if (errNo == 13)
					AlertToast
							.showAlert(AddDeviceActivity.this, "电器" + "["
									+ edt_name.getText().toString().trim() + "]"
									+ "创建成功，正在从云端获取编码");
				else
					AlertToast.showAlert(AddDeviceActivity.this,
							getErrStr(errNo, getString(R.string.info_getusrerr)));
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				return;
			}
			// action is read from the reply in rData. A value of 2 closes the screen, 1 depends on
			// isSave and is001Etype, and any other value does nothing.
			int action = rData.getInt("action", 0);
			if (action == 2) {
				finish();
			} else if (action == 1) {
				if (isSave) {
					if (!myTask.isCancelled())
						myTask.setCancel(true);
					if (!is001Etype)
						AddDeviceActivity.this.finish();
					else {
						toDeviceControlPage();
					}
				} else {
					AddDeviceActivity.this.finish();
				}
			}
		}
	};

	/**
	 * Unlike RemoteConfig, this takes model name and bind_sn from ctrldev rather than from the
	 * activity fields, and sends at once without a MyTask.
	 */
	protected void RemoteConfigNew(int action,
			DsProtocol.RemoteAttri ctrldev) {
		// The handle id is registered once under this name and then reused, so repeated sends
		// share one id.
		if (getHandle("RemoteConfigNew") == null) {
			pushHandle("RemoteConfigNew", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteConfig",
				getHandle("RemoteConfigNew").intValue(), RemoteConfigHandlernew);
		// If no packet can be cloned, the request is dropped without any message.
		if (pkt == null) {
			return;
		}
		sData = new Bundle();
		sData.putLong("mastersn", dispatchServer.serialNumber);
		sData.putInt("action", action);
		sData.putInt("area_id", ctrldev.area_id);
		sData.putInt("local_id", ctrldev.local_id);
		sData.putInt("dev_type", ctrldev.dev_type);
		sData.putInt("area_id", ctrldev.area_id);
		sData.putInt("ability", ctrldev.ability);
		sData.putInt("ir_id", ctrldev.ir_id);
		sData.putInt("factory_id", ctrldev.factory_id);
		sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
		sData.putString("name", ctrldev.name);
		sData.putInt("ir_addr", ctrldev.ir_addr);
		// RemoteConfig is sent with version 0 from getData. This path always sends 1 and also
		// carries ir_addr and the device's own bind_sn and module name.
		sData.putInt("version", 1);
		// A null module name is sent as an empty string.
		if (ctrldev.module_name == null) {
			sData.putString("model_name", "");
		} else {
			sData.putString("model_name", ctrldev.module_name);
		}
		sData.putLong("bind_sn", ctrldev.bind_sn);
		sData.putInt("alarm_flag", ctrldev.alarm_flag);
		sData.putSerializable("State", (Serializable) ctrldev.States);
		// A non-zero result means the bundle could not be encoded; the user sees the error and
		// nothing is queued on rsThread.
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(this,
					getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
		} else {
			rsThread.add(pkt);
		}
	}

	/**
	 * The title and message depend on model_code: zero gives the prompt about learning codes, and
	 * any other value the one about fetching them. Both buttons build ctrldev with ir_id set to
	 * model_code and send it through RemoteConfigNew.
	 */
	public void startBind001E()
	{
		String Message1;
		String Message2;
		String Message3;
		String Message4;
		if (this.model_code == 0)
		{
			Message1 = "是否立即学习？";
			Message2 = "电器[" + this.edt_name.getText().toString().trim()
					+ "]创建成功后，您需要为电器按键学习红外编码才能使用！";
			Message3 = "立即进行";
			Message4 = "直接保存";
		}
		else{
			Message1 = "温馨提示：";
			Message2 = "电器[" + this.edt_name.getText().toString().trim()
					+ "]创建成功后，将自动从云端获取编码！";
			Message3 = "立即进行";
			Message4 = "直接保存";
		}
		new AlertDialog.Builder(this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(Message1).setMessage(Message2)
		.setPositiveButton(Message3, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AddDeviceActivity.this.isSave = true;
				AddDeviceActivity.this.is001Etype = true;
				AddDeviceActivity.this.ctrldev = AddDeviceActivity.this.proto
						.newRemoteAttri();
				AddDeviceActivity.this.ctrldev.local_id = 0;
				AddDeviceActivity.this.ctrldev.dev_type = type;
				AddDeviceActivity.this.ctrldev.area_id = AddDeviceActivity.this.area_id;
				AddDeviceActivity.this.ctrldev.ability = 0;
				AddDeviceActivity.this.ctrldev.ir_id = AddDeviceActivity.this.model_code;
				AddDeviceActivity.this.ctrldev.factory_id = AddDeviceActivity.this.factory_id;
				AddDeviceActivity.this.ctrldev.time_stamp_id = 0;
				AddDeviceActivity.this.ctrldev.name = AddDeviceActivity.this.edt_name
						.getText().toString().trim();
				AddDeviceActivity.this.ctrldev.bind_sn = AddDeviceActivity.this.bind_sn;
				AddDeviceActivity.this.ctrldev.module_name = AddDeviceActivity.this.model_name;
				// Type 12 starts with the same four fixed states that showIrDialog gives type 3.
				if (type == 12) {
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(16, 21));
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(15, 33));
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(14, 39));
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(13, 34));
				}
				AddDeviceActivity.this.RemoteConfigNew(1,
						AddDeviceActivity.this.ctrldev);
			}
		})

		.setNegativeButton(Message4, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AddDeviceActivity.this.isSave = true;
				AddDeviceActivity.this.ctrldev = AddDeviceActivity.this.proto
						.newRemoteAttri();
				AddDeviceActivity.this.ctrldev.local_id = 0;
				AddDeviceActivity.this.ctrldev.dev_type = type;
				AddDeviceActivity.this.ctrldev.area_id = AddDeviceActivity.this.area_id;
				AddDeviceActivity.this.ctrldev.ability = 0;
				AddDeviceActivity.this.ctrldev.ir_id = AddDeviceActivity.this.model_code;
				AddDeviceActivity.this.ctrldev.factory_id = AddDeviceActivity.this.factory_id;
				AddDeviceActivity.this.ctrldev.time_stamp_id = 0;
				// Unlike the positive button, this one stores the name as typed, without trimming.
				AddDeviceActivity.this.ctrldev.name = AddDeviceActivity.this.edt_name
						.getText().toString();
				AddDeviceActivity.this.ctrldev.bind_sn = AddDeviceActivity.this.bind_sn;
				AddDeviceActivity.this.ctrldev.module_name = AddDeviceActivity.this.model_name;
				if (type == 12) {
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(16, 21));
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(15, 33));
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(14, 39));
					AddDeviceActivity.this.ctrldev.States.add(AddDeviceActivity.this.proto.newRemoteState(13, 34));
				}
				AddDeviceActivity.this.RemoteConfigNew(1,
						AddDeviceActivity.this.ctrldev);
			}
		}).show();
	}

	/**
	 * Both buttons build ctrldev with ir_id and factory_id at zero and start MyTask. They differ
	 * only in isSave: false for the try button, so success opens the control page, and true for
	 * cancel, so success only saves and closes.
	 */
	private void showIrDialog(View v) {
		new AlertDialog.Builder(this)
				.setIcon(
						getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.adddevice_ir_try_desp))
				.setPositiveButton(getString(R.string.adddevice_ir_try_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								isSave = false;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = AddDeviceActivity.this.area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = 0;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								// Type 3 starts with four fixed states; the other IR types send an
								// empty state list.
								if (type == 3) {
									ctrldev.States.add(proto.newRemoteState(16, 21));
									ctrldev.States.add(proto.newRemoteState(15, 33));
									ctrldev.States.add(proto.newRemoteState(14, 39));
									ctrldev.States.add(proto.newRemoteState(13, 34));
								}
								// myTask is kept in the field so the reply handlers can cancel it.
								myTask = new MyTask(
										AddDeviceActivity.this,
										getString(R.string.adddevice_ir_adding));
								myTask.execute(
										new String[] { "getkey"});
							}
						})
				.setNegativeButton(getString(R.string.adddevice_ir_try_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								isSave = true;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = AddDeviceActivity.this.area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = 0;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								if (type == 3) {
									ctrldev.States.add(proto.newRemoteState(16, 21));
									ctrldev.States.add(proto.newRemoteState(15, 33));
									ctrldev.States.add(proto.newRemoteState(14, 39));
									ctrldev.States.add(proto.newRemoteState(13, 34));
								}
								myTask = new MyTask(
										AddDeviceActivity.this,
										getString(R.string.adddevice_ir_adding));
								myTask.execute(
										new String[] { "getkey"});
							}
						}).show();
	}

	/**
	 * Follows the same pattern as showIrDialog, but keeps factory_id from the extras and adds
	 * type-specific states; isSave is false for the try button and true for cancel.
	 */
	private void showWirelessDialog(View v) {
		new AlertDialog.Builder(this)
				.setIcon(
						getResources().getDrawable(
								android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.adddevice_wifi_try_desp))
				.setPositiveButton(getString(R.string.adddevice_wifi_try_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								isSave = false;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = AddDeviceActivity.this.area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = factory_id;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								// For types 254 and 134 the factory_id slot carries alarm_type,
								// and 134 also sets alarm_flag to 2. toDeviceControlPage later
								// chooses the 254 screen from the factory_id in the reply.
								switch (type) {
								case 254:
									ctrldev.factory_id = alarm_type;
									break;
								case 134:
									ctrldev.factory_id = alarm_type;
									ctrldev.alarm_flag = 2;
									break;
								case 133:
									// For example, ways 3 with MultiMode on gives the states (16,
									// 3) and (15, 2); with MultiMode off the second becomes (15,
									// 0).
									int lamp_multiway = 0;
									if (MultiMode)
										lamp_multiway = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15, lamp_multiway));
									break;
								case 132:
									int plug_multiway = 0;
									if (MultiMode)
										plug_multiway = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15, plug_multiway));
									break;
								case 129:
									// Type 129 always sends state 16 as 1.
									ctrldev.States.add(proto.newRemoteState(16, 1));
									break;
								}
								myTask = new MyTask(
										AddDeviceActivity.this,
										getString(R.string.adddevice_ir_adding));
								myTask.execute(new String[] { "getkey"
										});
							}
						})
				.setNegativeButton(getString(R.string.adddevice_ir_try_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								isSave = true;
								ctrldev = proto.newRemoteAttri();
								ctrldev.local_id = 0;
								ctrldev.dev_type = type;
								ctrldev.area_id = AddDeviceActivity.this.area_id;
								ctrldev.ability = 0;
								ctrldev.ir_id = 0;
								ctrldev.factory_id = factory_id;
								ctrldev.time_stamp_id = 0;
								ctrldev.name = edt_name.getText().toString();
								switch (type) {
								case 254:
									ctrldev.factory_id = alarm_type;
									break;
								case 134:
									ctrldev.factory_id = alarm_type;
									ctrldev.alarm_flag = 2;
									break;
								case 133:
									// Same state building as the try button; only isSave differs.
									int lamp_multiway = 0;
									if (MultiMode)
										lamp_multiway = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15, lamp_multiway));
									break;
								case 132:
									int plug_multiway = 0;
									if (MultiMode)
										plug_multiway = 2;
									ctrldev.States.add(proto.newRemoteState(16, ways));
									ctrldev.States.add(proto.newRemoteState(15, plug_multiway));
									break;
								case 129:
									ctrldev.States.add(proto.newRemoteState(16, 1));
									break;
								}
								myTask = new MyTask(AddDeviceActivity.this,
										getString(R.string.adddevice_ir_adding));
								myTask.execute(new String[] { "getkey"
										});
							}
						}).show();
	}

	/**
	 * Handles replies to RemoteConfig. Any error reports the problem, cancels the task and closes
	 * the screen. On success, isSave chooses between a success toast followed by finish, and the
	 * control page.
	 */
	private Handler RemoteConfigHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(AddDeviceActivity.this,
						getErrStr(errNo, getString(R.string.info_getusrerr)));
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				AddDeviceActivity.this.finish();
			} else {
				System.out.println("old config");
				System.out.println("isSave: " + isSave);
				if (isSave) {
					AlertToast.showAlert(AddDeviceActivity.this,
							getString(R.string.adddevice_add_sucess));
					if (!myTask.isCancelled())
						myTask.setCancel(true);
					AddDeviceActivity.this.finish();
				} else {
					if (!myTask.isCancelled())
						myTask.setCancel(true);
					toDeviceControlPage();
				}
			}
		}
	};

	/**
	 * Builds the same command as RemoteConfigNew, but with a caller-chosen version, model_name and
	 * bind_sn taken from the activity fields, and no ir_addr.
	 */
	private void RemoteConfig(int action, int version,
			DsProtocol.RemoteAttri ctrldev) {
		// The handle is registered separately from the RemoteConfigNew one and reused on later
		// calls.
		if (getHandle("RemoteConfig") == null)
			pushHandle("RemoteConfig", getHandle());
		Packet pkt = Packet.clone("CmdRemoteConfig",
				getHandle("RemoteConfig").intValue(), RemoteConfigHandler);
		if (pkt == null) {
			return;
		}
		sData = new Bundle();
		sData.putLong("mastersn", dispatchServer.serialNumber);
		sData.putInt("action", action);
		sData.putInt("version", version);
		sData.putInt("local_id", ctrldev.local_id);
		sData.putInt("dev_type", ctrldev.dev_type);
		sData.putInt("area_id", ctrldev.area_id);
		sData.putInt("ability", ctrldev.ability);
		sData.putInt("ir_id", ctrldev.ir_id);
		sData.putInt("factory_id", ctrldev.factory_id);
		sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
		sData.putString("name", ctrldev.name);
		sData.putInt("alarm_flag", ctrldev.alarm_flag);
		// A null model_name is sent as an empty string.
		if (model_name == null) {
			sData.putString("model_name", "");
		} else {
			sData.putString("model_name", model_name);
		}
		sData.putLong("bind_sn", bind_sn);
		sData.putSerializable("State", (Serializable) ctrldev.States);
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(this,
					getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
		} else {
			rsThread.add(pkt);
		}
	}

	/**
	 * Requires rData to hold a non-empty "ctrldev" list from the last reply, and reads only
	 * element 0. Every target gets masterSn, name, local_id, LearnPage and type; per-type extras
	 * follow. It then starts the chosen screen and closes this one.
	 */
	private void toDeviceControlPage() {
		if (!myTask.isCancelled()) {
			myTask.setCancel(true);
		}
		ArrayList<DsProtocol.RemoteAttri> ctrldevs = (ArrayList<DsProtocol.RemoteAttri>) rData
				.getSerializable("ctrldev");
		int local_id = ctrldevs.get(0).local_id;
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putLong("masterSn", dispatchServer.serialNumber);
		b.putString("name", ctrldevs.get(0).name);
		b.putInt("local_id", local_id);
		b.putBoolean("LearnPage", true);
		b.putInt("type", type);
		// Lamp and plug states are rebuilt from ways and MultiMode rather than read from the
		// reply, matching what showWirelessDialog sent.
		if (type == 133) {
			Map<Integer, Integer> typeStates = new HashMap<Integer, Integer>();
			int multiway = 0;
			if (MultiMode)
				multiway = 2;
			typeStates.put(16, ways);
			typeStates.put(15, multiway);
			b.putInt("factory_id", ctrldevs.get(0).factory_id);
			b.putSerializable("state", (Serializable) typeStates);
			i.setClass(this, DeviceLightControlActivity.class);
		} else if (type == 132) {
			Map<Integer, Integer> typeStates = new HashMap<Integer, Integer>();
			int multiway = 0;
			if (MultiMode)
				multiway = 2;
			typeStates.put(16, ways);
			b.putInt("factory_id", ctrldevs.get(0).factory_id);
			typeStates.put(15, multiway);
			b.putSerializable("state", (Serializable) typeStates);
			i.setClass(this, DevicePlugControlActivity.class);
		} else if (type == 129) {
			// The curtain screen gets state 16 fixed at 1, as sent in the request.
			Map<Integer, Integer> typeStates = new HashMap<Integer, Integer>();
			typeStates.put(16, 1);
			b.putSerializable("state", (Serializable) typeStates);
			b.putInt("factory_id", ctrldevs.get(0).factory_id);
			i.setClass(this, DeviceCurtainControlActivity.class);
		} else if (type == 254) {
			b.putInt("factory_id", ctrldevs.get(0).factory_id);
			b.putSerializable("state", (Serializable) new HashMap<Integer, Integer>());
			if (ctrldevs.get(0).factory_id == 1)
				i.setClass(this, DeviceInfraredTV2Activity.class);
			else if (ctrldevs.get(0).factory_id == 2)
				i.setClass(this, DeviceInfraredTVBoxActivity.class);
			else if (ctrldevs.get(0).factory_id == 3)
				i.setClass(this,DeviceInfraredAir2Activity.class);
			else if (ctrldevs.get(0).factory_id == 4)
				i.setClass(this,DeviceDIY2ControlActivity.class);
			else
				i.setClass(this, DeviceDIYControlActivity.class);
		} else if (type == 134) {
			// Security devices also receive the remaining attributes of element 0.
			b.putInt("ir_id", ctrldevs.get(0).ir_id);
			b.putInt("factory_id",
					ctrldevs.get(0).factory_id);
			b.putInt("ability",
					ctrldevs.get(0).ability);
			b.putInt("area_id",
					ctrldevs.get(0).area_id);
			b.putInt("time_stamp_id",
					ctrldevs.get(0).time_stamp_id);
			b.putInt("ir_addr",
					ctrldevs.get(0).ir_addr);
			b.putInt("alarm_flag",
					ctrldevs.get(0).alarm_flag);
			i.setClass(this, DeviceSecurityActivity.class);
		} else if (type == 1) {
			i.setClass(this, DeviceInfraredTV2Activity.class);
		} else if (type == 2) {
			i.setClass(this, DeviceInfraredTVBoxActivity.class);
		} else if (type == 3) {
			i.setClass(this, DeviceInfraredAir2Activity.class);
		} else if (type == 10) {
			// Types 10 to 13 rewrite the common keys with the same values, then overwrite type
			// with the reply's dev_type.
			b.putLong("masterSn", dispatchServer.serialNumber);
			b.putString("name", ctrldevs.get(0).name);
			b.putInt("local_id", ctrldevs.get(0).local_id);
			b.putInt("ir_id",
					ctrldevs.get(0).ir_id);
			b.putInt("factory_id",
					ctrldevs.get(0).factory_id);
			b.putInt("ability",
					ctrldevs.get(0).ability);
			b.putInt("area_id",
					ctrldevs.get(0).area_id);
			b.putInt("time_stamp_id",
					ctrldevs.get(0).time_stamp_id);
			b.putInt("ir_addr",
					ctrldevs.get(0).ir_addr);
			b.putInt("alarm_flag",
					ctrldevs.get(0).alarm_flag);
			b.putInt("type", ctrldevs.get(0).dev_type);
			i.setClass(this, DeviceInfraredTV2Activity.class);
		} else if (type == 11) {
			b.putLong("masterSn", dispatchServer.serialNumber);
			b.putString("name", ctrldevs.get(0).name);
			b.putInt("local_id", ctrldevs.get(0).local_id);
			b.putInt("ir_id",
					ctrldevs.get(0).ir_id);
			b.putInt("factory_id",
					ctrldevs.get(0).factory_id);
			b.putInt("ability",
					ctrldevs.get(0).ability);
			b.putInt("area_id",
					ctrldevs.get(0).area_id);
			b.putInt("time_stamp_id",
					ctrldevs.get(0).time_stamp_id);
			b.putInt("ir_addr",
					ctrldevs.get(0).ir_addr);
			b.putInt("alarm_flag",
					ctrldevs.get(0).alarm_flag);
			b.putInt("type", ctrldevs.get(0).dev_type);
			i.setClass(this, DeviceInfraredTVBoxActivity.class);
		} else if (type == 12) {
			b.putLong("masterSn", dispatchServer.serialNumber);
			b.putString("name", ctrldevs.get(0).name);
			b.putInt("local_id", ctrldevs.get(0).local_id);
			b.putInt("ir_id",
					ctrldevs.get(0).ir_id);
			b.putInt("factory_id",
					ctrldevs.get(0).factory_id);
			b.putInt("ability",
					ctrldevs.get(0).ability);
			b.putInt("area_id",
					ctrldevs.get(0).area_id);
			b.putInt("time_stamp_id",
					ctrldevs.get(0).time_stamp_id);
			b.putInt("ir_addr",
					ctrldevs.get(0).ir_addr);
			b.putInt("alarm_flag",
					ctrldevs.get(0).alarm_flag);
			b.putInt("type", ctrldevs.get(0).dev_type);
			// Among 10 to 13, only type 12 also gets an empty state map.
			b.putSerializable("state", (Serializable) new HashMap<Integer, Integer>());
			i.setClass(this, DeviceInfraredAir2Activity.class);
		} else if (type == 13) {
			b.putLong("masterSn", dispatchServer.serialNumber);
			b.putString("name", ctrldevs.get(0).name);
			b.putInt("local_id", ctrldevs.get(0).local_id);
			b.putInt("ir_id",
					ctrldevs.get(0).ir_id);
			b.putInt("factory_id",
					ctrldevs.get(0).factory_id);
			b.putInt("ability",
					ctrldevs.get(0).ability);
			b.putInt("area_id",
					ctrldevs.get(0).area_id);
			b.putInt("time_stamp_id",
					ctrldevs.get(0).time_stamp_id);
			b.putInt("ir_addr",
					ctrldevs.get(0).ir_addr);
			b.putInt("alarm_flag",
					ctrldevs.get(0).alarm_flag);
			b.putInt("type", ctrldevs.get(0).dev_type);
			i.setClass(this, DeviceDIY2ControlActivity.class);
		}else {
			b.putInt("type", ctrldevs.get(0).dev_type);
			i.setClass(this, SelectManufacturerActivity.class);
		}
		i.putExtras(b);
		startActivity(i);
		// Finishing after startActivity removes this screen from the back stack.
		finish();
	}
}
