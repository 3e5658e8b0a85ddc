/*
 * Shows the on/off switch for the gnet feature and the entry points to its sub-screens, kept in
 * step with the device. The "isHaveGnet" extra decides whether anything is requested. On start and
 * resume the gcfg flags "vip", "gnet_vip" and "gnet" choose between forcing the switch off and
 * fetching status with getGnetStatus (op 1). getGnetStatusHandler copies the reply into gnet, sets
 * gnetLoaded, syncs the checkbox and label, and recounts child PCs. onClickSwitch changes only
 * gnet.enable and sends the whole gnet back through setGnetStatus (op 0). The navigation handlers
 * open their screens only while the checkbox is checked.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;

public class EducationListActivity extends MyActivity {

	private View view_main;
	private CheckBox check_switch;
	private TextView switch_desp;
	private TextView childPc_desp;
	private DsProtocol.Gnet gnet;
	/**
	 * False until a reply with data has filled gnet. Before that gnet holds only what
	 * proto.newGnet gave it, so onClickSwitch undoes clicks.
	 */
	private boolean gnetLoaded;
	/**
	 * Read from the "isHaveGnet" extra, defaulting to false. Without extras both method and isHave
	 * keep their field defaults of 0 and false.
	 */
	private boolean isHave;

	private Bundle params;
	private int method;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edu);

		Intent intent = getIntent();
		params = intent.getExtras();

		if (params != null) {
			method = params.getInt("method", -1879048190);
			isHave = params.getBoolean("isHaveGnet", false);
		}
		// getViews must run after method is read, because the background choice depends on it.
		getViews();
	}

	public void onStart() {
		super.onStart();
		if (isHave) {
			// A new gnet and a cleared gnetLoaded on each start mean switch clicks are undone
			// until the next status reply arrives.
			gnet = proto.newGnet();
			gnetLoaded = false;
			switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
					+ "<font color='red'>" + getString(R.string.switch_off)
					+ "</font>"));
			// Checks run in a fixed order: vip required but user not vip, then gnet unsupported,
			// then a normal fetch. In the vip case status is still fetched, with flush false; the
			// reply handler applies the same vip rule and forces the box off again.
			if (gcfg.get("vip") != null && gcfg.get("gnet_vip") != null
					&& (Boolean) gcfg.get("gnet_vip")
					&& !(Boolean) gcfg.get("vip")) {
				getGnetStatus(false);
				check_switch.setChecked(false);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='red'>" + getString(R.string.switch_off)
						+ "</font>"));
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.err_not_vip));
			} else if (gcfg.get("gnet") != null && !(Boolean) gcfg.get("gnet")) {
				check_switch.setChecked(false);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='red'>" + getString(R.string.switch_off)
						+ "</font>"));
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.err_gnet_nonsupport));
			} else {
				getGnetStatus(true);
			}
		} else {
			AlertToast.showAlert(EducationListActivity.this,
					getString(R.string.not_support_gnet));
		}
	}

	/**
	 * Android calls onResume right after onStart, so on a fresh start these checks and
	 * getGnetStatus run twice. Only this path calls rsThread.setFreshTime.
	 */
	public void onResume() {
		super.onResume();
		if (isHave) {
			if (gcfg.get("vip") != null && gcfg.get("gnet_vip") != null
					&& (Boolean) gcfg.get("gnet_vip")
					&& !(Boolean) gcfg.get("vip")) {
				getGnetStatus(false);
				check_switch.setChecked(false);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='red'>" + getString(R.string.switch_off)
						+ "</font>"));
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.err_not_vip));
			} else if (gcfg.get("gnet") != null && !(Boolean) gcfg.get("gnet")) {
				check_switch.setChecked(false);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='red'>" + getString(R.string.switch_off)
						+ "</font>"));
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.err_gnet_nonsupport));
			} else {
				getGnetStatus(true);
				rsThread.setFreshTime(5);
			}
		} else {
			AlertToast.showAlert(EducationListActivity.this,
					getString(R.string.not_support_gnet));
		}

	}

	private Handler getGnetStatusHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationListActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
				// Only for this message and error pair is the pending packet identified by arg1
				// removed from rsThread.
				if (msg.what == 142
						&& errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			} else {
				// A positive datalen means the reply carries a payload. Zero means none and the
				// switch is shown off. A negative value changes nothing.
				int len = rData.getInt("datalen");
				if (len > 0) {
					// When the key is absent, last_modify becomes -1. It is later sent back
					// unchanged by setGnetStatus.
					gnet.last_modify = rData.getLong("last_modify", -1);
					gnet.child_passwd = rData.getString("child_passwd");
					gnet.enable = rData.getBoolean("enable");
					gnet.workday_minute = rData.getInt("workday_minute");
					gnet.workday_app = rData.getString("workday_app");
					gnet.weekend_minute = rData.getInt("weekend_minute");
					gnet.weekend_app = rData.getString("weekend_app");
					// Absent permit times fall back to 9:00 and 20:00, so the set request always
					// carries both times.
					gnet.permit_time_start = rData.getString("permit_time_start") == null ? "9:00" : rData.getString("permit_time_start");
					gnet.permit_time_end = rData.getString("permit_time_end") == null ? "20:00" : rData.getString("permit_time_end");
					gnet.hostList = (ArrayList) rData
							.getSerializable("hostList");
					// An empty list keeps initChildPc and the later hostList serialization from
					// seeing null.
					if (gnet.hostList == null) {
						gnet.hostList = new ArrayList<>();
					}
					gnet.other = rData.getString("other");
					gnetLoaded = true;

					// The box first mirrors the device's enable flag, then the support and vip
					// rules below may override it. Those overrides change only the UI; gnet.enable
					// keeps the device value.
					check_switch.setChecked(gnet.enable);

					if (gcfg.get("gnet") != null
							&& !(Boolean) gcfg.get("gnet")) {
						check_switch.setChecked(false);
						switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
								+ "<font color='red'>"
								+ getString(R.string.switch_off) + "</font>"));
						AlertToast.showAlert(EducationListActivity.this,
								getString(R.string.err_gnet_nonsupport));
					} else {
						if (gnet.enable) {
							switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
									+ "<font color='#7CFC00'>"
									+ getString(R.string.switch_on)
									+ "</font>"));
						}
						else {
							switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
									+ "<font color='red'>"
									+ getString(R.string.switch_off)
									+ "</font>"));
						}

						if (gcfg.get("gnet_vip") != null
								&& (Boolean) gcfg.get("gnet_vip")
								&& gcfg.get("vip") != null
								&& !(Boolean) gcfg.get("vip")) {
							check_switch.setChecked(false);
							switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
									+ "<font color='red'>"
									+ getString(R.string.switch_off)
									+ "</font>"));
						}

					}
					// Runs on every payload reply, including the override branches.
					initChildPc();
				} else if(rData.getInt("datalen")==0)
				{
					check_switch.setChecked(false);
					switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
							+ "<font color='red'>"
							+ getString(R.string.switch_off) + "</font>"));
				}
			}
		}
	};

	/**
	 * Reports failures only. On success the label that onClickSwitch already set stays as it is.
	 */
	private Handler setGnetStatusHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationListActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
			}
		}
	};

	/**
	 * Counts all hosts and those with limite set, then substitutes them into the resource text.
	 * Every "X" becomes the total and every "Y" the limited count. For example, 3 hosts of which 1
	 * is limited gives X=3 and Y=1.
	 */
	private void initChildPc() {
		int childNum = 0;
		int totalNum = 0;
		if (gnet != null) {
			if (gnet.hostList != null) {
				totalNum = gnet.hostList.size();
				for (int i = 0; i < totalNum; i++) {
					if (gnet.hostList.get(i).limite) {
						childNum++;
					}
				}
			}
		}
		String children_computer_desp = getString(R.string.info_childcomputer)
				.replace("X", "" + totalNum).replace("Y", "" + childNum);
		childPc_desp.setText(children_computer_desp);
	}

	/**
	 * The flush flag and 5 are passed straight to Packet.clone. op 1 asks for the current
	 * settings.
	 */
	private void getGnetStatus(boolean flush) {
		if (getHandle("getgnetstatus") == null) {
			pushHandle("getgnetstatus", getHandle());
		}

		Packet pkt = Packet.clone("CmdGnet", getHandle("getgnetstatus"),
				getGnetStatusHandler, flush, 5);

		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("op", 1);

			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(EducationListActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.err_unknown)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * op 0 sends every gnet field, so the device gets the full configuration as last received with
	 * only enable changed. Packet.clone here uses its three-argument form.
	 */
	private void setGnetStatus(DsProtocol.Gnet set_gnet) {
		if (getHandle("setgnetstatus") == null) {
			pushHandle("setgnetstatus", getHandle());
		}

		Packet pkt = Packet.clone("CmdGnet", getHandle("setgnetstatus"),
				setGnetStatusHandler);

		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("op", 0);
			sData.putBoolean("enable", set_gnet.enable);
			sData.putLong("last_modify", set_gnet.last_modify);
			sData.putString("child_passwd", set_gnet.child_passwd);
			sData.putInt("workday_minute", set_gnet.workday_minute);
			sData.putString("workday_app", set_gnet.workday_app);
			sData.putInt("weekend_minute", set_gnet.weekend_minute);
			sData.putString("weekend_app", set_gnet.weekend_app);
			sData.putString("permit_time_start", set_gnet.permit_time_start);
			sData.putString("permit_time_end", set_gnet.permit_time_end);
			sData.putSerializable("hostList", set_gnet.hostList);
			sData.putString("other", set_gnet.other);

			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(EducationListActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.err_unknown)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private void getViews() {
		// 设置背景图片资源
		if (method == -1879048191) {
			view_main = (View) findViewById(R.id.RelativeLayout_edu);
			view_main.setBackgroundResource(R.drawable.bk);
		} 
		check_switch = (CheckBox) findViewById(R.id.check_edu_slipswitch);
		switch_desp = (TextView) findViewById(R.id.text_edu_switch_state);
		childPc_desp = (TextView) findViewById(R.id.edu_childpc_desp);
	}

	public void onClickBk(View v) {
		finish();
	}

	/**
	 * The click has already toggled the checkbox, so isChecked is the new state. Until a status
	 * reply has filled gnet the click is undone. After that, turning off is never blocked, but
	 * turning on is refused when gnet is unsupported or requires vip. On success the label
	 * changes before any reply.
	 */
	public void onClickSwitch(View v) {
		if (!isHave) {
			check_switch.setChecked(false);
		} else if (!gnetLoaded) {
			// Flips the box back to undo the click, since there is no loaded state to send.
			check_switch.setChecked(!check_switch.isChecked());
		} else if (check_switch.isChecked()) {
			if (gcfg.get("gnet") != null && !(Boolean) gcfg.get("gnet")) {
				check_switch.setChecked(false);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='red'>" + getString(R.string.switch_off)
						+ "</font>"));
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.err_gnet_nonsupport));
			} else if (gcfg.get("gnet_vip") != null
					&& gcfg.get("vip") != null
					&& (Boolean) gcfg.get("gnet_vip")
					&& !(Boolean) gcfg.get("vip")) {
				check_switch.setChecked(false);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='red'>" + getString(R.string.switch_off)
						+ "</font>"));
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.err_not_vip));
			} else {
				// gnet.enable is set before sending, and the label switches to on without waiting
				// for the reply.
				gnet.enable = true;
				setGnetStatus(gnet);
				switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
						+ "<font color='#7CFC00'>"
						+ getString(R.string.switch_on) + "</font>"));
			}
		} else {
			// Turning off bypasses the gnet and vip checks, so it is always sent once gnet is
			// loaded.
			gnet.enable = false;
			setGnetStatus(gnet);
			switch_desp.setText(Html.fromHtml(getString(R.string.switch_status)
					+ "<font color='red'>" + getString(R.string.switch_off)
					+ "</font>"));
		}
	}

	/**
	 * Each navigation handler uses the same gate. With the box checked it opens its screen;
	 * otherwise it shows a toast if isHave, or replaces the label with the virtual_state text,
	 * dropping the status prefix.
	 */
	public void onClickSetChild(View v) {
		if (check_switch.isChecked()) {
			Intent intent = new Intent();
			intent.setClass(EducationListActivity.this,
					EducationChildrenPCActivity.class);
			startActivity(intent);
		} else {
			if (isHave) {
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.info_green_internet_switch));
			} else {
				switch_desp.setText(Html
						.fromHtml("<font color='red'>"
								+ getString(R.string.virtual_state)
								+ "</font>"));
			}
		}
	}

	public void onClickNetSet(View v) {
		if (check_switch.isChecked()) {
			Intent intent = new Intent();
			intent.setClass(EducationListActivity.this,
					EducationNetsetActivity.class);
			startActivity(intent);
		} else {
			if (isHave) {
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.info_green_internet_switch));
			} else {
				switch_desp.setText(Html
						.fromHtml("<font color='red'>"
								+ getString(R.string.virtual_state)
								+ "</font>"));
			}

		}
	}

	public void onClickTempInternet(View v) {
		if (check_switch.isChecked()) {
			Intent intent = new Intent();
			intent.setClass(EducationListActivity.this,
					EducationTempInternetActivity.class);
			startActivity(intent);
		} else {
			if (isHave) {
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.info_green_internet_switch));
			} else {
				switch_desp.setText(Html
						.fromHtml("<font color='red'>"
								+ getString(R.string.virtual_state)
								+ "</font>"));
			}
		}
	}

	/**
	 * The record screen fetches its own data on resume; nothing is passed through the intent.
	 */
	public void onClickLatelyRecords(View v) {
		if (check_switch.isChecked()) {
			Intent intent = new Intent();
			intent.setClass(EducationListActivity.this,
					EducationLatelyRecordActivity.class);
			startActivity(intent);
		} else {
			if (isHave) {
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.info_green_internet_switch));
			} else {
				switch_desp.setText(Html
						.fromHtml("<font color='red'>"
								+ getString(R.string.virtual_state)
								+ "</font>"));
			}
		}
	}

	/**
	 * The gate reads the checkbox, not gnet.enable, so a vip or support override that cleared the
	 * box also blocks navigation.
	 */
	public void onClickHistory(View v) {
		if (check_switch.isChecked()) {
			Intent intent = new Intent();
			intent.setClass(EducationListActivity.this,
					EducationHistoryActivity.class);
			startActivity(intent);
		} else {
			if (isHave) {
				AlertToast.showAlert(EducationListActivity.this,
						getString(R.string.info_green_internet_switch));
			} else {
				switch_desp.setText(Html
						.fromHtml("<font color='red'>"
								+ getString(R.string.virtual_state)
								+ "</font>"));
			}

		}
	}

}
