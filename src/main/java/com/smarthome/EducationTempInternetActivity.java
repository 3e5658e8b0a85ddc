/*
 * Drives a screen that turns temporary internet access on or off and shows the time left. Each
 * action sends a request packet to rsThread, with a handler passed in that updates the view.
 * Opening sends an "OpenNet" request with a minute count and the selected content kinds. Closing
 * sends the same command with minute "0". openStatus() sends a "GetMisc" query on resume and after
 * each successful open or close, and its handler syncs the switch and panels with the remaining
 * minutes. The duration comes from a wheel dialog that writes its pick into text_Time.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.smarthome.net.packet.Packet;
import com.smarthome.wheel.NumericWheelAdapter;
import com.smarthome.wheel.OnWheelChangedListener;
import com.smarthome.wheel.OnWheelScrollListener;
import com.smarthome.wheel.WheelView;

public class EducationTempInternetActivity extends MyActivity {
	// ui components
	private View view_main;
	private TextView text_title, text_Time_remind;
	private CheckBox check_swtich, studyBox, entertainmentBox, qqBox;
	private TextView openStatus, text_Time;
	private Button btn_save;
	private View timeset, contentset;
	private View view_tempnet;
	/**
	 * Last value read from the wheel by updateStatus(); the dialog's OK button copies it into the
	 * target view.
	 */
	private String DialogStr;
	/**
	 * Replaced by a new wheel on each ShowTimeSelectDialog call; updateStatus() always reads the
	 * most recent one.
	 */
	private WheelView wheel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edu_tempnet);
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// onStart always shows the switch as off with the settings hidden; the status query sent
		// from onResume, which runs after onStart, turns it back on if time remains.
		check_swtich.setChecked(false);
		openStatus.setText(Html.fromHtml(getString(R.string.switch_status)
				+ "<font color='red'>" + getString(R.string.switch_off)
				+ "</font>"));
		timeset.setVisibility(View.GONE);
		contentset.setVisibility(View.GONE);
		btn_save.setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();
		openStatus();
	}

	// ui components
	private void getViews() {
		text_title = (TextView) findViewById(R.id.text_tempnet_title);
		text_title.setText(getString(R.string.temporary_internet));
		view_tempnet = findViewById(R.id.RelativeLayout_tempnet);
		view_tempnet.setBackgroundResource(R.drawable.bk);
		check_swtich = (CheckBox) findViewById(R.id.checkbox_addsencelist_slipswitch);
		text_Time = (TextView) findViewById(R.id.temporary_internet_how_long_time_set);
		openStatus = (TextView) findViewById(R.id.text_temporary_internet_switch_desp);
		studyBox = (CheckBox) findViewById(R.id.temporary_internet_content_set_study);

		entertainmentBox = (CheckBox) findViewById(R.id.temporary_internet_content_set_entertainment);
		qqBox = (CheckBox) findViewById(R.id.temporary_internet_content_set_qq);

		timeset = findViewById(R.id.RelativeLayout_temporary_internet_how_long);
		contentset = findViewById(R.id.RelativeLayout_temporary_internet_content_set);
		btn_save = (Button) findViewById(R.id.btn_temporary_internet_save);
		text_Time_remind = (TextView) findViewById(R.id.text_temporary_internet_time_remind);
	}

	/**
	 * Handler given to the OpenNet packet built in openNet(); on success it re-queries the status
	 * before showing the toast.
	 */
	private Handler openNetHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						EducationTempInternetActivity.this,
						EducationTempInternetActivity.this.getErrStr(errNo,
								getString(R.string.open_net)
										+ getString(R.string.fail)));
			} else {
				openStatus();
				// A chosen time of "0.0" is reported as closing the net rather than opening it.
				if (text_Time.getText().equals("0.0")) {
					AlertToast.showAlert(
							EducationTempInternetActivity.this,
							getString(R.string.close_net)
									+ getString(R.string.success));
				} else {
					AlertToast.showAlert(
							EducationTempInternetActivity.this,
							getString(R.string.open_net)
									+ getString(R.string.success));
				}
			}
		}
	};

	private void openNet(String minute, String study, String play, String qq) {
		// The getHandle() result is stored once under "opennet", and each later call reuses that
		// id read back by key.
		if (getHandle("opennet") == null)
			pushHandle("opennet", getHandle());
		Packet pkt = Packet.clone("OpenNet",
				getHandle("opennet").intValue(), openNetHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putString("minute", minute);
			sData.putString("study", study);
			sData.putString("play", play);
			sData.putString("qq", qq);

			// A non-zero result means the buffer could not be built, so the packet is not queued
			// and the packet's error is shown instead.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(EducationTempInternetActivity.this,
						getErrStr(
								pkt.getErrNo(),
								getString(R.string.open_net)
										+ getString(R.string.fail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler closeNetHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						EducationTempInternetActivity.this,
						EducationTempInternetActivity.this.getErrStr(errNo,
								getString(R.string.close_net)
										+ getString(R.string.fail)));
			} else {
				openStatus();
				AlertToast.showAlert(EducationTempInternetActivity.this,
						getString(R.string.close_net)
								+ getString(R.string.success));

			}
		}
	};

	private void closeNet() {
		if (getHandle("closenet") == null)
			pushHandle("closenet", getHandle());
		Packet pkt = Packet.clone("OpenNet",
				getHandle("closenet").intValue(), closeNetHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			// Closing is the OpenNet command with zero minutes; no content flags are put in the
			// bundle.
			sData.putString("minute", "0");
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(EducationTempInternetActivity.this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.close_net)
										+ getString(R.string.fail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Reacts to the GetMisc reply, and only touches the switch and panels when their state differs
	 * from the remaining time, so an already matching screen is left alone.
	 */
	private Handler statusHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				openStatus.setText(getErrStr(errNo,
						getString(R.string.info_getdataerr)));
			} else {
				// 判断当前剩余时间是否为0
				boolean closeNetDone = false;
				int remain_minute = rData.getInt("remain_minute");

				// Zero minutes left counts as closed; any other value is shown through
				// TimeFormat.durationFormat.
				if (remain_minute == 0) {
					text_Time_remind
							.setText(getString(R.string.time_finished));
					closeNetDone = true;
				} else {
					text_Time_remind.setText(getString(R.string.net_status)
							+ TimeFormat.getInstance(
									EducationTempInternetActivity.this)
									.durationFormat(remain_minute, false));
					closeNetDone = false;
				}

				if (closeNetDone) {
					if (check_swtich.isChecked()) {
						timeset.setVisibility(View.GONE);
						contentset.setVisibility(View.GONE);
						btn_save.setVisibility(View.GONE);
						check_swtich.setChecked(false);
						openStatus.setText(Html
								.fromHtml(getString(R.string.switch_status)
										+ "<font color='red'>"
										+ getString(R.string.switch_off)
										+ "</font>"));
					}
				} else {
					if (!check_swtich.isChecked()) {
						timeset.setVisibility(View.VISIBLE);
						contentset.setVisibility(View.VISIBLE);
						btn_save.setVisibility(View.VISIBLE);
						check_swtich.setChecked(true);
						openStatus.setText(Html
								.fromHtml(getString(R.string.switch_status)
										+ "<font color='#7CFC00'>"
										+ getString(R.string.switch_on)
										+ "</font>"));
					}
				}
			}
		}
	};

	private void openStatus() {
		if (getHandle("openstatus") == null)
			pushHandle("openstatus", getHandle());
		Packet pkt = Packet.clone("GetMisc", getHandle("openstatus")
				.intValue(), statusHandler);
		if (pkt != null) {
			// Asks for both the remaining application and remaining time entries in one request.
			int[] types = { proto.MT_REMAIN_APP, proto.MT_REMAIN_TIME };
			sData = new Bundle();
			sData.putIntArray("types", types);
			if (pkt.makeSendBuffer(sData) != 0) {
				openStatus.setText(getErrStr(pkt.getErrNo(),
						getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	// 返回按钮单击事件
	@Override
	public void onClickBk(View v) {
		this.finish();
	}

	// 上网开关按钮单击事件
	public void onClickSwitch(View v) {
		// 根据开关设置相应界面
		if (check_swtich.isChecked()) {
			// By the time this click handler runs the CheckBox has already toggled, so isChecked()
			// is the new state. Turning on only reveals the settings, and nothing is sent until
			// onClickOk.
			timeset.setVisibility(View.VISIBLE);
			contentset.setVisibility(View.VISIBLE);
			btn_save.setVisibility(View.VISIBLE);
			openStatus.setText(Html.fromHtml(getString(R.string.switch_status)
					+ "<font color='#7CFC00'>" + getString(R.string.switch_on)
					+ "</font>"));

		} else {
			timeset.setVisibility(View.GONE);
			contentset.setVisibility(View.GONE);
			btn_save.setVisibility(View.GONE);
			openStatus.setText(Html.fromHtml(getString(R.string.switch_status)
					+ "<font color='red'>" + getString(R.string.switch_off)
					+ "</font>"));
			// Turning off sends the close request at once, without waiting for Save or OK.
			closeNet();
		}
	}

	public void onClickSave(View v) {
		Toast.makeText(EducationTempInternetActivity.this, "save!",
				Toast.LENGTH_SHORT).show();
	}

	public void onClickOk(View v) {
		if (check_swtich.isChecked()) {
			// text_Time holds hours as a decimal string and must parse as a float, or new Float
			// throws NumberFormatException. The value is converted to whole minutes, for example
			// "1.5" becomes 90.
			Float time = new Float(text_Time.getText().toString());
			int minute = (int) (time * 60);
			String study = null;
			String entertainment = null;
			String qq = null;
			if (studyBox.isChecked()) {
				study = "study";
			}
			if (entertainmentBox.isChecked()) {
				entertainment = "play";
			}
			if (qqBox.isChecked()) {
				qq = "qq";
			}
			// Boxes left unchecked pass null for their content kind.
			openNet(Integer.toString(minute), study, entertainment, qq);
		}
	}

	public void OnClickTimeSetLong(View v) {
		// Offers values from 0 to 8 with adapter type 2; the result is written into text_Time.
		ShowTimeSelectDialog(text_Time, 0, 8, 2);
	}

	public void ShowTimeSelectDialog(final View v, int min, int max, int type) {
		// Only a minimum above 23 forces the maximum to 24; the call above passes 0, so this case
		// is not taken there.
		if (min > 23) {
			max = 24;
		}
		wheel = new WheelView(this);
		wheel.setAdapter(new NumericWheelAdapter(min, max, type));
		// The wheel always opens on its first item rather than on the value currently shown.
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());

		android.app.AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(wheel);
		dbuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// DialogStr is refreshed here before use, so the view gets the wheel's
						// current item even if no change or scroll event fired. Cancel leaves the
						// view unchanged.
						updateStatus();
						((TextView) v).setText(DialogStr);
						
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		dbuilder.show();
	}

	
	/**
	 * True while the wheel is being scrolled; it makes change events wait until scrolling ends.
	 */
	private boolean wheelScrolled = false;
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			updateStatus();
		}
	};

	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// During a scroll each step is skipped, and onScrollingFinished reads the final item
			// once; changes made outside a scroll update DialogStr at once.
			if (!wheelScrolled) {
				updateStatus();
			}
		}
	};

	private void updateStatus() {
		DialogStr = wheel.getCurrentItem();
	}


}
