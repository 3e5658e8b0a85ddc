/*
 * Shows and edits a device's internet-access limits: an allowed time window, daily hours for
 * workdays and weekends, and which app groups are permitted on each. Each resume sends a get
 * request, and getGnetStatusHandler copies the reply into the shared gnet object, filling the
 * views from the first reply only. Time and hour values are picked on a wheel in a modal dialog
 * that writes its choice back into the tapped TextView. onClickOk checks the window, rebuilds gnet
 * from the views and sends all of it back through setGnetStatus.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.CheckBox;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.wheel.NumericWheelAdapter;
import com.smarthome.wheel.OnWheelChangedListener;
import com.smarthome.wheel.OnWheelScrollListener;
import com.smarthome.wheel.WheelView;

import java.util.ArrayList;

public class EducationNetsetActivity extends MyActivity {

	private TextView TimeSetStart;
	private TextView TimeSetEnd;
	private TextView NormalTimeSetLong;
	private TextView WeekendTimeSetLong;
	private View view_main;
	private TextView text_title;
	private View view_netset;
	private CheckBox box_study_normal;
	private CheckBox box_entertainment_normal;
	private CheckBox box_qq_normal;
	private CheckBox box_study_weekend;
	private CheckBox box_entertainment_weekend;
	private CheckBox box_qq_weekend;
	private DsProtocol.Gnet gnet;
	private WheelView wheel;
	private boolean wheelScrolled = false;
	private String DialogStr;
	/**
	 * Stays true until the first reply with data fills the views, so later replies (one per
	 * onResume) refresh gnet without overwriting what the user has edited on screen.
	 */
	private boolean first=true;

	// 获取上网限制
	private Handler getGnetStatusHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationNetsetActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
			} else {
				if (rData.getInt("datalen") > 0) {

					// A reply without last_modify stores -1, and that value is sent back unchanged
					// on save.
					gnet.last_modify = rData.getLong("last_modify",
							(long) -1.0);
					gnet.child_passwd = rData.getString("child_passwd");
					gnet.enable = rData.getBoolean("enable");
					gnet.workday_minute = rData.getInt("workday_minute");
					gnet.workday_app = rData.getString("workday_app");
					gnet.weekend_minute = rData.getInt("weekend_minute");
					gnet.weekend_app = rData.getString("weekend_app");
					// When the reply lacks the window, it defaults to 9:00 to 20:00 so the views
					// and onClickOk always have an "H:MM" string to split.
					gnet.permit_time_start = rData.getString("permit_time_start") == null ? "9:00"
							: rData.getString("permit_time_start");
					gnet.permit_time_end = rData.getString("permit_time_end") == null ? "20:00"
							: rData.getString("permit_time_end");

					gnet.hostList = (ArrayList) rData
							.getSerializable("hostList");
					// Replaced with an empty list so a save always sends a non-null hostList.
					if (gnet.hostList == null) {
						gnet.hostList = new ArrayList<>();
					}

					gnet.other = rData.getString("other");

					// 仅在首次收到数据时填充界面
					if (first) {
						
					TimeSetStart.setText(gnet.permit_time_start);
					TimeSetEnd.setText(gnet.permit_time_end);
					// Minutes are shown as hours, for example 90 becomes "1.5"; onClickOk
					// multiplies by 60 to get 90 back.
					NormalTimeSetLong.setText(""+(double)gnet.workday_minute/(double)60);
					WeekendTimeSetLong.setText(""+(double)gnet.weekend_minute/(double)60);
					// Index 0 is skipped because onClickOk always writes "study" first; for
					// "study,play,qq" index 1 checks entertainment and index 2 checks QQ. Boxes
					// are only ever set, never cleared here.
					for (int i = 1; i < gnet.workday_app.split(",").length; i++) {
						if (gnet.workday_app.split(",")[i].equals("play")) {
							box_entertainment_normal.setChecked(true);
						} else if (gnet.workday_app.split(",")[i].equals("qq")) {
							box_qq_normal.setChecked(true);
						}
					}

					for (int i = 1; i<gnet.weekend_app.split(",").length; i++) {
						if (gnet.weekend_app.split(",")[i].equals("play")) {
							box_entertainment_weekend.setChecked(true);
						} else if (gnet.weekend_app.split(",")[i].equals("qq")) {
							box_qq_weekend.setChecked(true);
						}
					}

					first=false;
					}

				} else {
					rData.getInt("datalen");
				}

			}
		}

	};

	// 设置上网限制
	private Handler setGnetStatusHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationNetsetActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
			}
		}

	};

	/**
	 * The views are looked up once here; onStart and onResume then create gnet and request its
	 * data.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edu_netset);
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A Gnet is created on the first start only, and each get reply fills it. onClickOk sends this
		// whole object back, so fields this screen never edits are returned as last received:
		// enable, child_passwd, last_modify, hostList and other.
		if (gnet == null) {
			gnet = this.proto.newGnet();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getGnetStatus();
	}

	private void getViews() {
		text_title = (TextView) findViewById(R.id.text_netset_title);
		text_title.setText(getString(R.string.net_set));

		view_netset = (View) findViewById(R.id.RelativeLayout_netset);
		view_netset.setBackgroundResource(R.drawable.bk);

		TimeSetStart = (TextView) findViewById(R.id.net_set_time_set_start_normal);
		TimeSetEnd = (TextView) findViewById(R.id.net_set_time_set_end_normal);
		NormalTimeSetLong = (TextView) findViewById(R.id.net_set_how_long_time_set_normal);
		WeekendTimeSetLong = (TextView) findViewById(R.id.net_set_how_long_time_set_weekend);
		box_study_normal = (CheckBox) findViewById(R.id.net_set_content_set_study_normal);
		box_entertainment_normal = (CheckBox) findViewById(R.id.net_set_content_set_entertainment_normal);
		box_qq_normal = (CheckBox) findViewById(R.id.net_set_content_set_qq_normal);
		box_study_weekend = (CheckBox) findViewById(R.id.net_set_content_set_study_weekend);
		box_entertainment_weekend = (CheckBox) findViewById(R.id.net_set_content_set_entertainment_weekend);
		box_qq_weekend = (CheckBox) findViewById(R.id.net_set_content_set_qq_weekend);
	}

	public void onClickBk(View v) {
		finish();
	}

	public void onClickOk(View v) {
		// Only the hour before the colon is compared, so "9:30" to "9:45" is rejected, while
		// "23:00" to "24:00" passes.
		int start_time = Integer.parseInt(TimeSetStart.getText().toString()
				.split(":")[0]);
		int end_time = Integer.parseInt(TimeSetEnd.getText().toString().split(
				":")[0]);

		if (end_time <= start_time) {
			AlertToast.showAlert(this, getString(R.string.err_time_set));
		} else {
			gnet.permit_time_start = TimeSetStart.getText().toString();
			gnet.permit_time_end = TimeSetEnd.getText().toString();
			System.out.println(gnet.permit_time_end);
			
			// Both app strings always begin with "study", for example "study,qq" when only QQ is
			// checked, which is the form the get handler parses.
			gnet.workday_app = "study"
					+ (box_entertainment_normal.isChecked() ? ",play" : "")
					+ (box_qq_normal.isChecked() ? ",qq" : "");
			gnet.weekend_app = "study"
					+ (box_entertainment_weekend.isChecked() ? ",play" : "")
					+ (box_qq_weekend.isChecked() ? ",qq" : "");
			// Hours text becomes whole minutes, truncated, so "1.5" gives 90.
			gnet.workday_minute = (int) (Double.parseDouble(NormalTimeSetLong.getText().toString())*60);
			gnet.weekend_minute = (int) (Double.parseDouble(WeekendTimeSetLong.getText().toString())*60);
			setGnetStatus(gnet);
			// The saved notice appears as soon as the packet is queued; a failed reply only shows
			// up later as an error alert from setGnetStatusHandler.
			AlertToast.showAlert(this, getString(R.string.info_save));

		}

	}

	// 获取上网限制状态
	private void getGnetStatus() {
		// The handle is stored under this key on the first call and reused on later calls, so
		// every get request uses the same handle.
		if (getHandle("getgnetstatus") == null) {
			pushHandle("getgnetstatus", getHandle());
		}
		// When clone returns null, nothing is sent and no alert is shown.
		Packet pkt = Packet.clone("CmdGnet",
				getHandle("getgnetstatus").intValue(), getGnetStatusHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			// op 1 asks for the current limits; setGnetStatus uses op 0 to write them.
			sData.putInt("op", 1);// 请求上网限制状态

			// A nonzero result means the buffer could not be built; the error is shown and the
			// packet is not queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast
						.showAlert(this, getErrStr(pkt.getErrNo(),
								getString(R.string.err_unknown)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	// 设置网络限制
	private void setGnetStatus(DsProtocol.Gnet set_gnet) {
		if (getHandle("setgnetstatus") == null) {
			pushHandle("setgnetstatus", getHandle());
		}
		Packet pkt = Packet.clone("CmdGnet",
				getHandle("setgnetstatus").intValue(), setGnetStatusHandler);
		if (pkt != null) {
			// Every Gnet field is sent, including those this screen never edits, so the device
			// gets back the values from the last reply.
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("op", 0);// 设置
			sData.putBoolean("enable", set_gnet.enable);
			sData.putLong("last_modify", set_gnet.last_modify);
			sData.putString("child_passwd", set_gnet.child_passwd);
			sData.putInt("workday_minute", set_gnet.workday_minute);// 使用分钟
			sData.putString("workday_app", set_gnet.workday_app);
			sData.putInt("weekend_minute", set_gnet.weekend_minute);
			sData.putString("weekend_app", set_gnet.weekend_app);
			sData.putString("permit_time_start", set_gnet.permit_time_start);// 允许上网时间区间开始
			sData.putString("permit_time_end", set_gnet.permit_time_end);// 允许上网时间区间结束
			sData.putSerializable("hostList", set_gnet.hostList);
			sData.putString("other", set_gnet.other);

			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast
						.showAlert(this, getErrStr(pkt.getErrNo(),
								getString(R.string.err_unknown)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	public void onClickBack(View v) {
		finish();
	}

	// 开始时间设置对话框
	public void OnClickTimeSetStart(View v) {
		// The time wheels span hours 0 to 23; the duration wheels below span 0 to 8.
		ShowTimeSelectDialog(TimeSetStart, 0, 23, 1);
	}

	// 结束时间设置对话框
	public void OnClickTimeSetEnd(View v) {
		ShowTimeSelectDialog(TimeSetEnd, 0, 23, 1);
	}
	
	public void OnClickNormalTimeSetLong(View v){
		ShowTimeSelectDialog(NormalTimeSetLong, 0, 8, 2);
	}
	
	public void OnClickWeekendTimeSetLong(View v){
		ShowTimeSelectDialog(WeekendTimeSetLong, 0, 8, 2);
	}

	// 时间选择对话框，确定后把所选值写入 v
	public void ShowTimeSelectDialog(final View v, int min, int max,
			int base) {
		// All callers pass min 0, so maxItem is always max; 24 is used only for a min above 23.
		int maxItem = min > 23 ? 24 : max;
		wheel = new WheelView(this);
		wheel.setAdapter(new NumericWheelAdapter(min, maxItem, base));
		// The wheel always opens on its first item, not on the value currently shown.
		wheel.setCurrentItem(0);
		
		
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(wheel);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reads the wheel again so a selection left without any scroll or change
						// event is still captured.
						updateStatus();

						if (v.equals(TimeSetEnd)) {
							int start_time = Integer
									.parseInt(TimeSetStart.getText().toString()
											.split(":")[0]);
							int end_time = Integer.parseInt(DialogStr
									.split(":")[0]);

							// An end hour of 0 is treated as midnight at day's end, shown as
							// "24:00", so it comes after any start hour.
							if (end_time == 0) {
								end_time = 24;
								DialogStr = "24:00";
							}
							// The bad window is only warned about here and still written to the
							// view; onClickOk refuses to save it.
							if (end_time <= start_time) {
								AlertToast
										.showAlert(
												EducationNetsetActivity.this,
												getString(R.string.info_netset_timeset));
							}
						}

						((TextView) v).setText(DialogStr);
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
	 * Change events are ignored while a scroll runs, and the final value is read once when
	 * scrolling finishes.
	 */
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
			if (!wheelScrolled) {
				updateStatus();
			}
		}
	};

	// 记录滚轮当前所选值
	private void updateStatus() {
		// wheel holds the wheel of the most recently opened dialog, and DialogStr is the text the
		// OK button writes into the tapped view.
		DialogStr = wheel.getCurrentItem();
	}

}
