/*
 * An Android screen for adding or editing one timer of a plug device, identified by the serial
 * number in the launching intent's extras. The "action" extra picks the mode: 1 fills default
 * values and 2 shows the values passed in by the caller. The four labels for name, start time,
 * duration and repeat days are the only store of what the user picks; each dialog writes its
 * result back into one label. On save, getInfo parses the labels into a DsProtocol.PlugTimer,
 * converting the local start time to UTC and rotating the seven-bit day mask when that crosses
 * midnight. getTimerInfo then queues a "CmdPlugTimerQ" packet, and its reply handler shows the
 * outcome and closes the screen.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.wheel.NumericWheelAdapter;
import com.smarthome.wheel.OnWheelChangedListener;
import com.smarthome.wheel.OnWheelScrollListener;
import com.smarthome.wheel.WheelView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * proto, sData, rsThread, getHandle, pushHandle, getError and getErrStr are not declared here, so
 * they come from MyActivity or its ancestors.
 */
public class PlugTimerActivity extends MyActivity {

	private Bundle params;
	private Long devicesn;
	/**
	 * A missing extra reads as 0, which matches neither mode, so no label is filled and
	 * onClickSave sends nothing.
	 */
	int action; // 1添加，2编辑
	/**
	 * Read only in edit mode, where it is copied into timer.id so the packet names the timer being
	 * replaced.
	 */
	int id; // 定时器ID

	/**
	 * Hour and minute text split from the start and duration labels by getInfo, then parsed there.
	 */
	String[] startTime;
	String[] lastTime;
	/**
	 * strWeek0 to strWeek6 hold the display name of Monday through Sunday when that day is checked
	 * in the day dialog, or "" when it is not, and are concatenated in that order on OK.
	 */
	String strWeek0 = "";
	String strWeek1 = "";
	String strWeek2 = "";
	String strWeek3 = "";
	String strWeek4 = "";
	String strWeek5 = "";
	String strWeek6 = "";
	/**
	 * Day bits collected by getInfo for a custom day list, with bit 0 for Sunday up to bit 6 for
	 * Saturday.
	 */
	int data = 0;

	/**
	 * Replaced by getInfo only after the name, start and duration labels pass validation, so on a
	 * first failed save it stays null and onClickSave skips sending.
	 */
	DsProtocol.PlugTimer timer = null; // new the timer

	private TextView text_timer_name; // 定时名称
	private TextView text_timer_startTime; // 开始时间
	private TextView text_timer_last; // 定时时长
	private TextView text_timer_week; // 定时星期
	private TextView title; // title
	private Button btn_timer_save; // 保存

	/**
	 * Last "HH:MM" string built by the OK button of a wheel dialog.
	 */
	private String dialogTitle;
	
	/**
	 * The wheel dialog opened most recently; its cancel button closes it through this field.
	 */
	private AlertDialog selfdialog;

	/**
	 * A plain field, so it starts false again whenever the activity object is created anew.
	 */
	private boolean loaded = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug_timer);

		Intent intent = getIntent();
		params = intent.getExtras();

		getViews();
	}

	public void onStart() {
		super.onStart();
		// The labels are set from the extras when editing, or to the defaults when adding, on the
		// first start only.
		if (loaded)
			return;
		loaded = true;
		// Bundle getters return 0 for absent keys, so a missing serial number is sent as 0.
		devicesn = params.getLong("devicesn"); // 获取SN
		action = params.getInt("action"); // 获取ACTION
		id = params.getInt("id"); // 获取ID

		if (action == 2) // 编辑
		{
			init();
		} else if (action == 1) // 添加
		{
			setDefault();
		}
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * 获取界面控件
	 */
	private void getViews() {
		title = (TextView) findViewById(R.id.text_plugtimer_title);
		title.setText(getString(R.string.edit_timer_title));
		text_timer_name = (TextView) findViewById(R.id.text_timer_desp1);
		text_timer_startTime = (TextView) findViewById(R.id.text_timer_desp2);
		text_timer_last = (TextView) findViewById(R.id.text_timer_desp3);
		text_timer_week = (TextView) findViewById(R.id.text_timer_desp4);

		btn_timer_save = (Button) findViewById(R.id.btn_plugtimer_save);
	}

	/**
	 * Shows the extras unchanged so that onClickSave can compare the labels with the same extras
	 * to see whether anything was edited.
	 */
	private void init() {
		/** 定时名称 */
		text_timer_name.setText(params.getString("name"));
		/** 开始时间与星期 */
		text_timer_startTime.setText(params.getString("startTime"));
		text_timer_week.setText(params.getString("despWeek").trim());
		// Labels longer than 20 characters, typically a long custom day list, drop to 13 sp so
		// they fit; the day dialog applies the same rule.
		if (text_timer_week.getText().length() > 20) {
			text_timer_week.setTextSize(13);
		} else {
			text_timer_week.setTextSize(14);
		}
		/** 定时时长显示 */
		text_timer_last.setText(params.getString("last"));

	}

	/**
	 * Defaults are the name resource plus the "num" extra, the current time, every day and 30
	 * minutes. The time is not zero-padded, e.g. 9:05 shows as "9:5", which getInfo still parses
	 * as 9 and 5.
	 */
	private void setDefault() {
		int curHours; // 当前小时
		int curMinutes; // 当前分钟
		Calendar c = Calendar.getInstance();
		curHours = c.get(Calendar.HOUR_OF_DAY);
		curMinutes = c.get(Calendar.MINUTE);

		text_timer_name.setText(getString(R.string.timer_name)
				+ params.getInt("num"));
		text_timer_startTime.setText(new StringBuilder().append(curHours)
				.append(":").append(curMinutes).toString());
		text_timer_week.setText(getString(R.string.timer_week_every_day));
		text_timer_last.setText("00:30");

		// Shown only in add mode and cannot be dismissed by tapping outside; OK just closes it.
		new AlertDialog.Builder(this).setCancelable(false)
				.setTitle(getString(R.string.prompt_latelyrecord))
				.setMessage(getString(R.string.info_008_timer_add_default))
				.setPositiveButton(R.string.ok_latelyrecord, null).show();
	}

	/**
	 * 返回
	 */
	public void onClickBk(View v) {
		// Leaves without sending anything; edits made so far are dropped.
		finish();
	}

	/**
	 * 保存
	 */
	public void onClickSave(View v) {
		if (action == 1) // 添加新增的定时器
		{
			// Blocks repeated taps while the request is pending; the reply handler closes the
			// screen either way.
			btn_timer_save.setClickable(false);

			getInfo(); // 获取界面基本信息

			ArrayList<DsProtocol.PlugTimer> newTimer = new ArrayList<DsProtocol.PlugTimer>();
			if (timer != null) {
				newTimer.add(timer);
				getTimerInfo(action, newTimer); // 发送数据
			}
		} else if (action == 2) // 保存编辑的定时器
		{
			btn_timer_save.setClickable(false);

			// Edit mode sends only when at least one of the four labels differs from the extra it
			// was filled from; otherwise it alerts and enables the button again.
			if (text_timer_name.getText().toString()
					.equals(params.getString("name"))
					&& text_timer_startTime.getText().toString()
							.equals(params.getString("startTime"))
					&& text_timer_last.getText().toString()
							.equals(params.getString("last"))
					&& text_timer_week.getText().toString()
							.equals(params.getString("despWeek"))) {
				AlertToast.showAlert(this,
						getString(R.string.info_008_same_timer));
				btn_timer_save.setClickable(true);
			} else {
				getInfo(); // 获取界面基本信息

				ArrayList<DsProtocol.PlugTimer> newTimer = new ArrayList<DsProtocol.PlugTimer>();
				if (timer != null) {
					// The new object from getInfo has no id of its own, so the id of the timer
					// being edited is set here before sending.
					timer.id = id;

					newTimer.add(timer);
					getTimerInfo(action, newTimer); // 发送数据
				}
			}
		}
	}

	/**
	 * 获取界面基本信息
	 */
	public void getInfo() {
		if (text_timer_name.getText().toString().replace(" ", "").equals("")) {
			AlertToast.showAlert(this,
					getString(R.string.info_008_timer_no_name));
			return;
		} else if (text_timer_startTime.getText().toString().replace(" ", "")
				.equals("")) {
			AlertToast.showAlert(this,
					getString(R.string.info_008_timer_no_start));
			return;
		} else if (text_timer_last.getText().toString().replace(" ", "")
				.equals("")) {
			AlertToast.showAlert(this,
					getString(R.string.info_008_timer_no_last));
			return;
		}
		
		timer = proto.newPlugTimer();

		// Preset masks use bit 0 for Sunday to bit 6 for Saturday: every day 0x7f is all seven,
		// workday 0x3e is Monday to Friday (bits 1 to 5), weekend 0x41 is Sunday and Saturday.
		int week = 0x00;

		startTime = text_timer_startTime.getText().toString().split(":");
		lastTime = text_timer_last.getText().toString().split(":");
		// A blank day label is replaced by the no-day text and the mask stays 0.
		if (text_timer_week.getText().toString().replace(" ", "").equals("")) // 没有天数
		{
			text_timer_week.setText(getString(R.string.timer_week_no_day));
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_every_day))) // 一周全天
		{
			week = 0x7f; // 0111 1111
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_no_day))) // 设置无定时天
		{
			week = 0x00;
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_workday))) // 工作日
		{
			week = 0x3e; // 0011 1110
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_weekend))) // 周末
		{
			week = 0x41; // 0100 0001
		} else {
			// Custom list: the label is split on the space resource and each token is matched
			// against the short day names; tokens that match none add no bit.
			String[] despWeek = text_timer_week.getText().toString()
					.split(getString(R.string.space));
			for (int i = 0; i < despWeek.length; i++) {
				if (despWeek[i].trim().equals(
						getString(R.string.timer_week_sun1))) {
					data = data | 0x01;
				} else if (despWeek[i].trim().equals(
						getString(R.string.timer_week_mon1))) {
					data = data | 0x02;
				} else if (despWeek[i].trim().equals(
						getString(R.string.timer_week_tues1))) {
					data = data | 0x04;
				} else if (despWeek[i].trim().equals(
						getString(R.string.timer_week_wed1))) {
					data = data | 0x08;
				} else if (despWeek[i].trim().equals(
						getString(R.string.timer_week_thur1))) {
					data = data | 0x10;
				} else if (despWeek[i].trim().equals(
						getString(R.string.timer_week_fri1))) {
					data = data | 0x20;
				} else if (despWeek[i].trim().equals(
						getString(R.string.timer_week_sat1))) {
					data = data | 0x40;
				}
			}
			week = data;
		}
		
		Calendar cal = Calendar.getInstance();
		int zoneOffset = cal.get(java.util.Calendar.ZONE_OFFSET);
		int dstOffset = cal.get(java.util.Calendar.DST_OFFSET);
		// The offset in minutes, so a +05:30 zone gives 330 and shifts the minutes too.
		int zone = (zoneOffset + dstOffset) / 1000 / 60;
		
		try {
			
			// 转换为UTC时间，跨天时星期随之移位
			int minute = (Integer.parseInt(startTime[0]) + 24) * 60 + Integer.parseInt(startTime[1]) - zone;
			// An hour from 24 to 47 means the UTC time is on the same day as the local time, and
			// the mask is left as it is.
			int hour = minute / 60;
			
			if (hour < 24) {
				// The UTC time falls a day earlier, so each selected day moves one day back. At
				// UTC+8, Monday (0x02) becomes Sunday (0x01).
				week = plugTimerWeekRightShift(week);
			} else if (hour >= 48) {
				// The UTC time falls a day later, so each day moves one day forward. At UTC-5,
				// local 22:00 gives 22+24+5=51, which is 03:00 UTC, and Monday (0x02) becomes
				// Tuesday (0x04).
				week = plugTimerWeekLeftShift(week);
			}
			// Removes the 24-hour bias after the day shift, e.g. 51 becomes 3.
			hour = hour % 24;
			

			timer.hours = hour;
			// Keeps the minutes left after the offset, e.g. 1410 % 60 = 30.
			timer.minute = minute % 60;
			// Duration in minutes, e.g. "00:30" gives 30 and "24:00" gives 1440.
			timer.last = Integer.parseInt(lastTime[0]) * 60
					+ Integer.parseInt(lastTime[1]);
			timer.week = week;
			// Every space is removed from the sent name, not only leading and trailing ones.
			timer.name = text_timer_name.getText().toString().replace(" ", "");
			timer.enable = true;
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Rotates the seven day bits one place up, with Saturday (bit 6) wrapping to Sunday (bit 0):
	 * 0x41 (Sunday and Saturday) becomes 0x03 (Monday and Sunday).
	 */
	private int plugTimerWeekLeftShift(int week) {
		return ((week << 1) & 0x7f) | ((week >> 6) & 0x01);
	}

	/**
	 * Rotates the seven day bits one place down, with Sunday (bit 0) wrapping to Saturday (bit 6):
	 * 0x3e (Monday to Friday) becomes 0x1f (Sunday to Thursday).
	 */
	private int plugTimerWeekRightShift(int week) {
		return (((week & 0x7f) >> 1) | ((week & 0x01) << 6));
	}

	/**
	 * 发送定时器信息
	 * 
	 * @param action
	 *            1:添加定时，2:编辑定时
	 * @param timerList
	 *            定时器列表
	 */
	private void getTimerInfo(int action,
			ArrayList<DsProtocol.PlugTimer> timerList) {
		// The "gettimer" handle is reserved once and reused by later sends, so the reply to each
		// packet goes to getTimerHandler.
		if (getHandle("gettimer") == null)
			pushHandle("gettimer", getHandle());
		Packet pkt = Packet.clone("CmdPlugTimerQ", getHandle("gettimer")
				.intValue(), getTimerHandler);
		if (null != pkt) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putLong("sn", devicesn);
			// The timer list is left out only for action 0, which onClickSave never passes.
			if (action != 0) {
				sData.putSerializable("Timer", timerList);
			}
			// A non-zero result means the buffer could not be built, so an alert is shown and
			// nothing is queued; otherwise rsThread sends the packet.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
						getString(R.string.info_getdataerr)));
			} else
				rsThread.add(pkt);
		}
	}

	/**
	 * Any reply, success or failure, shows a message and finishes the activity, so a failed save
	 * is not retried from this screen.
	 */
	private Handler getTimerHandler = new MyHandler() {

		public void handleMessage(Message msg) {
			if (0 != getError(msg)) {
				/** 操作失败 */
				AlertToast.showAlert(PlugTimerActivity.this,
						getString(R.string.info_008_timer_save_fail));
				finish();
			} else {
				AlertToast.showAlert(PlugTimerActivity.this,
						getString(R.string.info_008_timer_save_ok));
				finish();
			}
		}
	};

	/**
	 * 修改描述
	 */
	public void onClickWriteDesp(View v) {
		// Opens a text dialog filled with the current name. OK strips all spaces and keeps the old
		// name with an alert if nothing is left; cancel changes nothing.
		LayoutInflater factory = LayoutInflater.from(this);// 提示框
		final View view = factory.inflate(R.layout.changenick, null);

		/**设置提示文本*/
		TextView text_Name = (TextView)view.findViewById(R.id.text_device_chgnick);
		text_Name.setText(getString(R.string.timer_input_desp));
		
		
		final EditText editName = (EditText) view
				.findViewById(R.id.edt_device_nickname);
		editName.addTextChangedListener(new TimerTextWatcher());
		editName.setFilters(new InputFilter[] { new EditTextEnterFilter(
				getBaseContext(), editName.getText().toString()) }); // 过滤换行
		editName.setHint(getString(R.string.timer_input_hint));

		editName.setText(text_timer_name.getText()); // 显示之前输入的文本

		editName.setSingleLine();
		editName.setSelection(editName.getText().length());

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(view);
		dbuilder.setCancelable(false);

		dbuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String timerName = editName.getText().toString()
								.replace(" ", "");

						if (timerName.length() == 0) {
							AlertToast.showAlert(PlugTimerActivity.this,
									getString(R.string.info_008_timer_no_name));
						} else {
							text_timer_name.setText(timerName);
							text_timer_name.setTextSize(14);
						}
					}
				});
		dbuilder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		dbuilder.show();
	}

	/**
	 * 开始时间
	 */
	public void onClickStart(View v) {
		// start time
		View view = ((LayoutInflater) this.getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.time_layout, null);

		// Hours run 0 to 23 and minutes 0 to 59 with two-digit labels, and both wheels wrap
		// around.
		final WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_start));

		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		hours.setAdapter(new NumericWheelAdapter(0, 23));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);

		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);

		/** 当前开始时间 */
		if (text_timer_startTime.getText().toString().equals("")) // 当前时间
		{
			int curHours; // 当前小时
			int curMinutes; // 当前分钟
			Calendar c = Calendar.getInstance();
			curHours = c.get(Calendar.HOUR_OF_DAY);
			curMinutes = c.get(Calendar.MINUTE);

			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		} else // 设置之前的时间
		{
			String[] strStartTime = text_timer_startTime.getText().toString()
					.split(":");

			try {
				hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
				mins.setCurrentItem(Integer.parseInt(strStartTime[1]));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();

		selfdialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String sStartHours;
						String sStartMinutes;

						// Pads to two digits (7 becomes "07"), so after this dialog the start
						// label always reads "HH:MM", even if setDefault wrote it unpadded.
						if (hours.getCurrentItems() < 10)
							sStartHours = "0" + hours.getCurrentItems();
						else
							sStartHours = hours.getCurrentItems() + "";

						if (mins.getCurrentItems() < 10)
							sStartMinutes = "0" + mins.getCurrentItems();
						else
							sStartMinutes = mins.getCurrentItems() + "";

						dialogTitle = sStartHours + ":" + sStartMinutes;

						text_timer_startTime.setText(dialogTitle);
					}
				});
		// Cancel closes the dialog and leaves the label unchanged.
		selfdialog.setButton2(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selfdialog.cancel();
					}
				});

		selfdialog.show();
	}

	/**
	 * 定时时长(若时长为24小时，取分钟至00，若时长全为0，取分钟至1)
	 */
	public void onClickLast(View v) {
		View view = ((LayoutInflater) this.getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.time_layout, null);

		final WheelView desp = (WheelView) view.findViewById(R.id.desp);
		desp.setLabel(getString(R.string.timer_desp_wheel_last));

		final WheelView hours = (WheelView) view.findViewById(R.id.hour);
		// Hours go up to 24 so that a full day can be chosen; with wrapping, scrolling past 24
		// returns to 0.
		hours.setAdapter(new NumericWheelAdapter(0, 24));
		hours.setLabel(getString(R.string.timer_desp_start_hour));
		hours.setCyclic(true);

		final WheelView mins = (WheelView) view.findViewById(R.id.mins);
		mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
		mins.setLabel(getString(R.string.timer_desp_start_minute));
		mins.setCyclic(true);

		/** 当前持续时间 */
		if (text_timer_last.getText().toString().equals("")) // 无时长时从0开始
		{
			int curHours = 0; // 小时
			int curMinutes = 0; // 分钟

			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
		} else // 设置之前的时间
		{
			String[] strLast = text_timer_last.getText().toString().split(":");
			try {
				hours.setCurrentItem(Integer.parseInt(strLast[0]));
				mins.setCurrentItem(Integer.parseInt(strLast[1]));
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

		addChangingListener(mins, getString(R.string.timer_desp_start_minute));
		addChangingListener(hours, getString(R.string.timer_desp_start_hour));

		// Runs when a scroll ends: 24 hours forces the minutes to 0, and 00:00 forces them to 1,
		// so a scrolled choice stays between 1 and 1440 minutes.
		OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
			}

			public void onScrollingFinished(WheelView wheel) {
				if (hours.getCurrentItems() == 24) {
					mins.setCurrentItem(0);
					AlertToast.showAlert(PlugTimerActivity.this,
							getString(R.string.timer_desp_most_24hours));
				}

				if (hours.getCurrentItems() == 0 && mins.getCurrentItems() == 0) {
					mins.setCurrentItem(1);
					AlertToast.showAlert(PlugTimerActivity.this,
							getString(R.string.timer_desp_least_1min));
				}
			}
		};
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setView(view);
		selfdialog = ad.create();

		selfdialog.setButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String sHours;
						String sMinutes;

						if (hours.getCurrentItems() < 10)
							sHours = "0" + hours.getCurrentItems();
						else
							sHours = hours.getCurrentItems() + "";

						if (mins.getCurrentItems() < 10)
							sMinutes = "0" + mins.getCurrentItems();
						else
							sMinutes = mins.getCurrentItems() + "";

						dialogTitle = sHours + ":" + sMinutes;

						text_timer_last.setText(dialogTitle);
					}
				});
		selfdialog.setButton2(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						selfdialog.cancel();
					}
				});

		selfdialog.show();
	}

	/**
	 * The attached onChanged body is empty, so the chosen values are read from the wheels only
	 * when OK is pressed.
	 */
	private void addChangingListener(final WheelView wheel, final String label) {
		wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}

	/**
	 * 选择定时天数
	 */
	public void onClickSelectDays(View v) {
		// Cleared each time so day names from an earlier dialog, even a cancelled one, do not
		// carry over.
		strWeek0 = strWeek1 = strWeek2 = strWeek3 = strWeek4 = strWeek5 = strWeek6 = "";
		boolean[] isChecked;
		// Checked state is rebuilt from the label. Index 0 is Monday and index 6 is Sunday, unlike
		// the mask bits in getInfo, where Sunday is bit 0.
		if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_every_day))) {
			isChecked = new boolean[] { true, true, true, true, true, true,
					true };
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_workday))) {
			isChecked = new boolean[7];
			isChecked[0] = true;
			isChecked[1] = true;
			isChecked[2] = true;
			isChecked[3] = true;
			isChecked[4] = true;
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_weekend))) {
			isChecked = new boolean[7];
			isChecked[5] = true;
			isChecked[6] = true;
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		} else if (text_timer_week.getText().toString()
				.equals(getString(R.string.timer_week_no_day))) {
			// The no-day label starts with every box unchecked.
			isChecked = new boolean[7];
		} else {
			String[] text_week = text_timer_week.getText().toString()
					.split(getString(R.string.space));
			isChecked = new boolean[7];

			// Each token of a custom list checks its own day and sets that day's name.
			for (int i = 0; i < text_week.length; i++) {
				if (text_week[i].trim().equals(
						getString(R.string.timer_week_mon1))) {
					strWeek0 = getString(R.string.timer_week_mon);
					isChecked[0] = true;
				} if (text_week[i].trim().equals(
						getString(R.string.timer_week_tues1))) {
					strWeek1 = getString(R.string.timer_week_tues);
					isChecked[1] = true;
				} if (text_week[i].trim().equals(
						getString(R.string.timer_week_wed1))) {
					strWeek2 = getString(R.string.timer_week_wed);
					isChecked[2] = true;
				} if (text_week[i].trim().equals(
						getString(R.string.timer_week_thur1))) {
					strWeek3 = getString(R.string.timer_week_thur);
					isChecked[3] = true;
				} if (text_week[i].trim().equals(
						getString(R.string.timer_week_fri1))) {
					strWeek4 = getString(R.string.timer_week_fri);
					isChecked[4] = true;
				} if (text_week[i].trim().equals(
						getString(R.string.timer_week_sat1))) {
					strWeek5 = getString(R.string.timer_week_sat);
					isChecked[5] = true;
				} if (text_week[i].trim().equals(
						getString(R.string.timer_week_sun1))) {
					strWeek6 = getString(R.string.timer_week_sun);
					isChecked[6] = true;
				}
			}
		}

		new AlertDialog.Builder(PlugTimerActivity.this)
				.setIcon(null)
				.setTitle(getString(R.string.timer_desp_repeat))
				.setMultiChoiceItems(
						new String[] {
								getString(R.string.timer_week_mon2),
								getString(R.string.timer_week_tues2),
								getString(R.string.timer_week_wed2),
								getString(R.string.timer_week_thur2),
								getString(R.string.timer_week_fri2),
								getString(R.string.timer_week_sat2),
								getString(R.string.timer_week_sun2) },
						isChecked, new DialogInterface.OnMultiChoiceClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which, boolean isChecked) {
								// which follows the item array order, 0 for Monday to 6 for
								// Sunday.
								switch (which) {
								case 0:
									if (isChecked) {
										strWeek0 = getString(R.string.timer_week_mon);
									} else {
										strWeek0 = "";
									}
									break;
								case 1:
									if (isChecked) {
										strWeek1 = getString(R.string.timer_week_tues);
									} else {
										strWeek1 = "";
									}
									break;
								case 2:
									if (isChecked) {
										strWeek2 = getString(R.string.timer_week_wed);
									} else {
										strWeek2 = "";
									}
									break;
								case 3:
									if (isChecked) {
										strWeek3 = getString(R.string.timer_week_thur);
									} else {
										strWeek3 = "";
									}
									break;
								case 4:
									if (isChecked) {
										strWeek4 = getString(R.string.timer_week_fri);
									} else {
										strWeek4 = "";
									}
									break;
								case 5:
									if (isChecked) {
										strWeek5 = getString(R.string.timer_week_sat);
									} else {
										strWeek5 = "";
									}
									break;
								case 6:
									if (isChecked) {
										strWeek6 = getString(R.string.timer_week_sun);
									} else {
										strWeek6 = "";
									}
									break;

								default:
									break;

								}
							}
						})
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								String despWeek;
								// The concatenation always runs Monday to Sunday, whatever order
								// the boxes were tapped in, so it can be compared with the
								// every-day, workday and weekend resources and shown as the
								// matching preset.
								String despWeeks = strWeek0 + strWeek1
										+ strWeek2 + strWeek3 + strWeek4
										+ strWeek5 + strWeek6;
								if ((despWeeks.trim()).equals(getString(R.string.timer_week_every_day1))) {
									despWeek = getString(R.string.timer_week_every_day);
								} else if ((despWeeks.trim()).equals(getString(R.string.timer_week_workday1))) {
									despWeek = getString(R.string.timer_week_workday);
								} else if ((despWeeks.trim()).equals(getString(R.string.timer_week_weekend1))) {
									despWeek = getString(R.string.timer_week_weekend);
								} else if ((despWeeks.trim()).equals("")) {
									despWeek = getString(R.string.timer_week_no_day);
								} else {
									despWeek = despWeeks.trim();
								}

								text_timer_week.setText(despWeek);
								// Same 20-character size rule as init.
								if (despWeek.length() > 20) {
									text_timer_week.setTextSize(13);
								} else {
									text_timer_week.setTextSize(14);
								}
							}
						}).setNegativeButton(getString(R.string.cancel), null)
				.show();
	}
}
