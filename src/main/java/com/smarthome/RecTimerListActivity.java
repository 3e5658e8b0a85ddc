/*
 * Shows one device's timers with a master switch, and lets the user toggle, add, edit or delete
 * them. Each device request goes through getTimerInfo. It fills a packet with an action code (0
 * fetch, 2 modify, 3 delete, 4 switch) and queues it, and the reply arrives in
 * getTimerListHandler. The handler updates the switch, its status text and the shared timer list,
 * then rebuilds MyListAdapter, which reads that list directly. The allowDelete flag separates a
 * pending delete reply from ordinary refreshes, and scrollPos and scrollTop keep the scroll place
 * across adapter rebuilds.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RecTimerListActivity extends MyActivity {
	private View RelativeLayout_electric;
	private ListView List;
	private TextView title;
	private TextView text_swicth;
	private TextView text_swicth_desp;
	private CheckBox check_switch;
	private View next_timer;
	private Button btn_add;
	// 传递的参数
	private Bundle params;
	private String name;
	/**
	 * Device serial sent with every request and passed to RecTimerActivity; it falls back to
	 * dispatchServer.serialNumber when the extras carry no "sn".
	 */
	private Long devicesn;
	/**
	 * Timers from the latest fetch reply; the adapter reads it live, and the checkbox and delete
	 * handlers change it in place before the device answers.
	 */
	private ArrayList<DsProtocol.RecTimer> timer;
	/**
	 * List from the latest modify (action 2) reply; it is stored, but rows keep drawing from
	 * timer.
	 */
	private ArrayList<DsProtocol.RecTimer> modTimer;

	int action;
	/**
	 * Limits the no-timer alert to the first empty fetch.
	 */
	boolean isFirst = true;
	/**
	 * Bit 7 of the reply's switch_val: 0 means off and 128 means on.
	 */
	private int switch_state;
	/**
	 * The remaining bits of switch_val, which pick the status text shown for values 0 to 4.
	 */
	private int switch_desp_state;
	/**
	 * scrollPos and scrollTop hold the first visible row and its top offset; they are reapplied
	 * with setSelectionFromTop after each adapter rebuild.
	 */
	private int scrollPos;
	private int scrollTop;
	private int clickSwitch;
	private int index;//点击具体定时器 在 list 中的下标 判断选中
	/**
	 * Passed as the switch argument for actions other than 4; getTimerInfo sends that argument
	 * only for action 4.
	 */
	public static final short NULL_VALUE = 10;
	/**
	 * Concatenated numeric suffixes of default-named timers, which onClickAdd uses to pick an
	 * unused number; it only grows while the screen lives.
	 */
	private String indexs = "";
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private ArrayList<DsProtocol.RecTimer> newTimer = new ArrayList<DsProtocol.RecTimer>();
	/**
	 * False from a long-click delete until its reply or a send failure; while false, the handler
	 * treats the reply as the delete result instead of refreshing.
	 */
	private boolean allowDelete = true;
	private boolean isRefresh = true;

	/**
	 * Scratch values that getView overwrites for the row it is drawing.
	 */
	int week;
	String despWeek;
	String hours;
	String minutes;
	String startTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plug);
		Intent intent = getIntent();
		this.params = intent.getExtras();
		if (params != null) {
			this.name = params.getString("name");
			// The stored serial is used as the default when the extras lack "sn".
			this.devicesn = params.getLong("sn", dispatchServer.serialNumber);
		}
		getViews();
		RelativeLayout_electric.setVisibility(View.GONE);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the return from RecTimerActivity, so added or edited
		// timers are fetched again.
		getTimerInfo(0, null, 0, NULL_VALUE);
	}

	private void getViews() {
		title = (TextView) findViewById(R.id.text_plug_title);
		title.setText(this.name);
		RelativeLayout_electric = findViewById(R.id.RelativeLayout_electric);
		btn_add = (Button) findViewById(R.id.btn_plug_add);
		btn_add.setVisibility(View.VISIBLE);
		text_swicth = (TextView) findViewById(R.id.text_plug_switch);
		text_swicth.setText(getString(R.string.rec_timer_switch_name));
		text_swicth_desp = (TextView) findViewById(R.id.text_plug_switchDesp);
		text_swicth_desp.setText("");
		check_switch = (CheckBox) findViewById(R.id.main_plug_slipswitch);
		next_timer = findViewById(R.id.relativeLayout_plug_next);
		next_timer.setVisibility(View.GONE);
		List = (ListView) findViewById(R.id.listview_plug);
		List.setVisibility(View.GONE);

		// 监听滚动listview
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 0 is SCROLL_STATE_IDLE, so the position is saved only when scrolling stops.
				if (scrollState == 0) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (timer != null) {
					// The offset comes from the first child view, or 0 when no row is laid out.
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	// 操作开关
	public void onClickSwitch(View v) {
		// The new state is sent as 1 or 0 with action 4; the handler redraws nothing for action 4,
		// since it refreshes only on actions 0 and 2.
		if (check_switch.isChecked()) {
			clickSwitch = 1;
		} else {
			clickSwitch = 0;
		}
		getTimerInfo(4, null, 0, clickSwitch);
		isRefresh = false;
	}

	public void onClickAdd(View v) {
		if (timer != null) {
			// RecTimerActivity names a new timer rec_timer_name plus the number and sends it
			// without spaces.
			String prefix = getString(R.string.timer_name).replace(getString(R.string.rec_timer_switch),
					getString(R.string.rec_timer_name)).replace(" ", "");
			// A name made of prefix plus "3" adds "3" to indexs.
			for (DsProtocol.RecTimer t : timer) {
				if (t.name.contains(prefix)) {
					String defaultName = t.name.replace(prefix, "");
					if (!indexs.contains(defaultName))
						indexs = indexs + defaultName;
				}
			}
			// The add screen opens only while fewer than 31 timers exist; otherwise the limit
			// alert shows.
			if (timer.size() < 31) {
				// With timers named prefix1, prefix2 and prefix4, indexs is "124" and size 3 gives
				// num 4, which is taken, so the loop stops at 5. Matching is by substring, so with
				// indexs "12" the values 1, 2 and 12 all count as taken.
				int num = timer.size() + 1;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("action", 1);
				bundle.putLong("devicesn", this.devicesn);
				if (indexs.contains(String.valueOf(num))) {
					while (indexs.contains(String.valueOf(num))) {
						num++;
					}
					if (!indexs.contains(String.valueOf(num))) {
						bundle.putInt("num", num);
					}
				} else {
					bundle.putInt("num", num);
				}
				intent.setClass(this, RecTimerActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			} else {
				AlertToast.showAlert(context,getString(R.string.err_plug_timer_limit)
						.replace(getString(R.string.rec_timer_switch),getString(R.string.rec_timer_name)));
			}
		}
	}

	/**
	 * 
	 * @param action
	 *            0: 获取定时器 1： add 2: modify 3: delete 4: switch
	 * @param timerList
	 */
	private void getTimerInfo(int action, ArrayList<DsProtocol.RecTimer> timerList, int ac_id, int clickSwitch) {
		// One handle is stored under "gettimerlist", so every request from this screen reuses it.
		if (getHandle("gettimerlist") == null)
			pushHandle("gettimerlist", getHandle());
		// The clone is bound to getTimerListHandler, which receives the reply.
		Packet pkt = Packet.clone("CmdRecTimerQ",
				getHandle("gettimerlist").intValue(), getTimerListHandler, true,
				3);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putLong("sn", this.devicesn);
			if (action == 4)
				sData.putInt("switch_val", clickSwitch);
			sData.putInt("ac_id", ac_id);
			// A fetch sends no list; other actions send the given timers, a single-item list from
			// the row handlers.
			if (action != 0) {
				sData.putSerializable("Timer", timerList);
			}

			// A nonzero return means nothing is queued and no reply will come. For a delete,
			// allowDelete is restored here, and the long-click handler checks it right after this
			// call.
			int ret = pkt.makeSendBuffer(sData);
			if (ret != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
						getString(R.string.info_getdataerr)));
				if (action == 3) {
					AlertToast.showAlert(this,
							getString(R.string.timer_info_fail));
					allowDelete = true;
				}
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Receives every reply to getTimerInfo; what it does depends on the reply's action and on
	 * allowDelete.
	 */
	private Handler getTimerListHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			// On error the running task is cancelled and allowDelete reset. A message with what
			// 142 and errNo 42 also removes the packet keyed by arg1 from the send thread.
			if (getError(msg) != 0) {
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(RecTimerListActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
				allowDelete = true;
				if ((msg.what == 142) && (errNo == 42)) {
					rsThread.remove(msg.arg1);
				}
			} else {
				action = rData.getInt("action");
				int switch_val = rData.getInt("switch_val");
				// For example 0x83 gives switch_state 128 (on, list shown) and switch_desp_state 3
				// (ready text in green).
				switch_state = switch_val & 0x80;
				switch_desp_state = switch_val & ~0x80;
				// Replies to other actions, such as 4, match neither inner branch and leave the
				// view unchanged.
				if (allowDelete) {

					if (action == 0) {
						switch (switch_state) {
						case 0:
							check_switch.setClickable(true);
							check_switch.setChecked(false);
							List.setVisibility(View.GONE);
							// switch断开隐藏list,明显的标志
							break;
						case 128:
							check_switch.setClickable(true);
							check_switch.setChecked(true);
							List.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}

						switch (switch_desp_state) {
						case 0:
							text_swicth_desp
									.setText(Html
											.fromHtml(getString(R.string.switch_status)
													+ "<font color='red'>"
													+ getString(R.string.rec_timer_desp_init)
													+ "</font>"));
							break;
						case 1:
							text_swicth_desp
									.setText(Html
											.fromHtml("<font color='red'>"
													+ getString(R.string.rec_timer_desp_notf)
													+ "</font>"));
							break;
						case 2:
							text_swicth_desp
									.setText(Html
											.fromHtml("<font color='red'>"
													+ getString(R.string.rec_timer_desp_err)
													+ "</font>"));
							break;
						case 3:
							text_swicth_desp
									.setText(Html
											.fromHtml(getString(R.string.switch_status)
													+ "<font color='#7CFC00'>"
													+ getString(R.string.rec_timer_desp_ready)
													+ "</font>"));
							break;
						case 4:
							text_swicth_desp
									.setText(Html
											.fromHtml(getString(R.string.switch_status)
													+ "<font color='#7CFC00'>"
													+ getString(R.string.rec_timer_desp_run)
													+ "</font>"));
							break;
						default:
							break;
						}

						if (timer != null) {
							timer.clear();
						}
						// The reply's list replaces the old one; a new adapter is then set,
						// because it reads timer by position.
						timer = (ArrayList<DsProtocol.RecTimer>) rData.getSerializable("Timer");
						if (timer != null) {
							if (timer.size() == 0 && isFirst) {
								AlertToast.showAlert(
										RecTimerListActivity.this,
										getString(
												R.string.info_008_no_timer)
												.replace(getString(R.string.rec_timer_switch),
														getString(R.string.rec_timer_name)));
								isFirst = false;
							}
						}
						List.setDivider(null);
						List.setAdapter(new MyListAdapter(
								RecTimerListActivity.this));
						// Restores the place saved by the scroll listener, so a refresh does not
						// jump to the top.
						List.setSelectionFromTop(scrollPos, scrollTop);
					} else if (action == 2) {
						// The rebuilt adapter still draws from timer, whose stat the checkbox
						// handler already flipped.
						modTimer = (ArrayList<DsProtocol.RecTimer>) rData.getSerializable("Timer");
						List.setDivider(null);
						List.setAdapter(new MyListAdapter(
								RecTimerListActivity.this));
						List.setSelectionFromTop(scrollPos, scrollTop);
					}
				} else {

					// The long-click handler already removed the row, so timer.size() reflects the
					// deletion and only the toasts remain.
					if (action == 3) {
						AlertToast.showAlert(RecTimerListActivity.this,
								getString(R.string.timer_info_ok));
						if (timer.size() == 0)
							AlertToast.showAlert(
									RecTimerListActivity.this,
									getString(
											R.string.info_008_no_timer)
											.replace(
													getString(R.string.rec_timer_switch),
													getString(R.string.rec_timer_name)));
					}
					// Any reply that arrives while a delete is pending ends the pending state,
					// even one that is not action 3.
					allowDelete = true;
				}
			}
		}
	};

	/**
	 * Draws one row per entry of timer. getItem and getItemId are not used for lookup; listeners
	 * address timers by position.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (timer != null) ? timer.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their views cached in a ViewHolder tag, and reused rows
			// get their texts set again below.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.plugtimer_liststyle, null);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_plugtimer);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_days);
				holder.startTime = (TextView) convertView
						.findViewById(R.id.text_time_timerlist);
				holder.duringTime = (TextView) convertView.findViewById(R.id.text_duration_time);
				holder.days = (TextView) convertView
						.findViewById(R.id.text_timer_list_days);
				holder.desp = (TextView) convertView
						.findViewById(R.id.text_timer_list_desp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Stat 2 shows as checked; any other value shows as unchecked.
			if (timer.get(position).stat == 2) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}
			holder.duringTime.setText(getString(R.string.timer_desp_last)
					+ TimeFormat
							.getInstance(RecTimerListActivity.this)
							.durationFormat(timer.get(position).duration,false));
			
			// Type 1 is a repeating time made of hours, minute and a wday mask, converted below to
			// local time.
			if(timer.get(position).item_type == 1){	
				Calendar cal = Calendar.getInstance();
				int zone_offset = cal.get(Calendar.ZONE_OFFSET);
				int dls_offset = cal.get(Calendar.DST_OFFSET);
				// The local offset in minutes, including daylight saving, so +5:30 gives 330.
				int data_diff = (zone_offset + dls_offset)/1000/60;

				// With hours 20, minute 0 and an offset of 330: (20+24)*60+330 = 2970, so hour is
				// 49, the mask moves one day later and the row shows 01:30. The +24 keeps the sum
				// positive for negative offsets.
				int minute = (timer.get(position).hours + 24) * 60 + timer.get(position).minute + data_diff;
				int hour = minute / 60;
				if(hour < 24){//+24 <24 右移一位
					week = plugTimerWeekRightShift(timer.get(position).wday);
				}else if(hour >=48){//+24 >=48 左移一位
					week = plugTimerWeekLeftShift(timer.get(position).wday);
				}else{//+24>=24 && +24 <48  保持不变
					week = timer.get(position).wday;
				}
				hour = hour%24;
				if (hour < 10)
					hours = "0" + hour;
				else
					hours = "" + hour;
				if (minute % 60 < 10)
					minutes = "0" + minute % 60;
				else
					minutes = "" + minute % 60;
				
				startTime = "" + hours + ":" + minutes;
				holder.startTime.setText(startTime);
				// Bit i of week is day i with Sunday as bit 0, so 127 is every day, 62 is Monday
				// to Friday and 65 is Saturday and Sunday.
				if (week == 0)
					despWeek = getString(R.string.timer_week_no_day);
				else if (week == 127)
					despWeek = getString(R.string.timer_week_every_day);
				else if (week == 62)
					despWeek = getString(R.string.timer_week_workday);
				else if (week == 65)
					despWeek = getString(R.string.timer_week_weekend);
				else {
					String strWeek0 = "";
					String strWeek1 = "";
					String strWeek2 = "";
					String strWeek3 = "";
					String strWeek4 = "";
					String strWeek5 = "";
					String strWeek6 = "";
					int weekDay[]= weekToArray(week);
					for(int i =0; i<weekDay.length; i++){
						switch (weekDay[i]) {
						case 0:
							strWeek0 = getString(R.string.timer_week_sun);
							break;
						case 1:
							strWeek1 = getString(R.string.timer_week_mon);
							break;
						case 2:
							strWeek2 = getString(R.string.timer_week_tues);
							break;
						case 3:
							strWeek3 = getString(R.string.timer_week_wed);
							break;
						case 4:
							strWeek4 = getString(R.string.timer_week_thur);
							break;
						case 5:
							strWeek5 = getString(R.string.timer_week_fri);
							break;
						case 6:
							strWeek6 = getString(R.string.timer_week_sat);
							break;
						default:
							break;
						}
					}
					// Days are listed Monday first and Sunday last.
					despWeek = strWeek1 + strWeek2 + strWeek3 + strWeek4 + strWeek5 + strWeek6 +strWeek0;
				}
				holder.days.setText(despWeek);

			}else if(timer.get(position).item_type == 0){

				// Type 0 is a single time. location_time in seconds becomes milliseconds and is
				// formatted in the default zone, and the split at the one space yields the date
				// and the time.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm");
				String[] local_time = sdf.format(new Date(timer.get(position).location_time * 1000L)).split(" ");
				holder.startTime.setText(local_time[1]);
				holder.days.setText(local_time[0]);
			}
			holder.desp.setText(timer.get(position).name);
			// Names containing timer_name add their suffix to indexs, the same bookkeeping
			// onClickAdd does.
			if (timer.get(position).name.contains(getString(R.string.timer_name))) {
				String defaultName = timer.get(position).name.replace(
						getString(R.string.timer_name), "");
				if (!indexs.contains(defaultName))
					indexs = indexs + defaultName;
			}
			// Listeners are attached on every bind, so each captures the row's current position.
			addClickListener(holder, position);
			addLongClickListener(holder, position);
			return convertView;
		}
		
		//周 左移一位
		private int plugTimerWeekLeftShift(int week){
			// Moves the mask one day later: Sunday (bit 0) becomes Monday and Saturday (bit 6)
			// wraps to Sunday, so 65 becomes 3.
			return ((week << 1) & 0x7F) | ((week >> 6)& 1);
		}
		//周 右移一位
		private int plugTimerWeekRightShift(int week){
			// Moves the mask one day earlier: Monday becomes Sunday and Sunday wraps to Saturday,
			// so 65 becomes 96, which is Friday and Saturday.
			return ((week & 0x7F) >> 1) | ((week & 1) << 6); 
		}
		/**
		 * Returns the set bit indexes in ascending order, so 21 (binary 10101) gives [0, 2, 4];
		 * only the low seven bits are read.
		 */
		private int[] weekToArray(int week){
			int[] tmp = new int[7];
			int count = 0;
			for (int i = 0; i < 7; i++) {
				if((1 << i&week)!= 0){
					tmp[count] = i;
					count++;
				}
			}
			int[] ret = new int[count];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = tmp[i];
			}
			return ret;
		}
		private void addClickListener(final ViewHolder holder,
				final int position) {
			holder.bar
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Duration is split as minutes into HH:MM, so 95 gives "01:35".
							int lastHours = timer.get(position).duration / 60;
							int lastMinutes = timer.get(position).duration % 60;
							String sLastHours = "";
							String sLastMinutes = "";
							if (lastHours < 10)
								sLastHours = "0" + lastHours;
							else
								sLastHours = "" + lastHours;
							if (lastMinutes < 10)
								sLastMinutes = "0" + lastMinutes;
							else
								sLastMinutes = "" + lastMinutes;

							Bundle bundle = new Bundle();
							bundle.putInt("action", 2);
							// num here is the current count, not a free number as in onClickAdd.
							bundle.putInt("num", timer.size());
							bundle.putInt("id", timer.get(position).id);
							bundle.putInt("item_type", timer.get(position).item_type);
							bundle.putString("name",timer.get(position).name);
							// Start time and days go as the displayed text, already shifted to
							// local time.
							bundle.putString("startTime",holder.startTime.getText().toString());
							bundle.putString("last",sLastHours + ":"+ sLastMinutes);
							bundle.putString("despWeek",holder.days.getText().toString());
							bundle.putLong("devicesn", devicesn);
							Intent intent = new Intent();
							intent.setClass(RecTimerListActivity.this,
									RecTimerActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});

			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stat 1 becomes 2, and any other value becomes 1. The change is made locally
					// before sending, so the adapter rebuilt on the reply shows it.
					if (timer.get(position).stat == 1) {
						timer.get(position).stat = 2;
					} else {
						timer.get(position).stat = 1;
					}
					index = position;
					ArrayList<DsProtocol.RecTimer> newTimer = new ArrayList<DsProtocol.RecTimer>();
					newTimer.add(timer.get(position));
					getTimerInfo(2, newTimer, timer.get(position).id, NULL_VALUE);
				}
			});
		}

		private void addLongClickListener(final ViewHolder holder, final int position) {
			holder.bar
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							// The dialog's first item deletes and its second opens the editor with
							// the same extras as a row click.
							new AlertDialog.Builder(RecTimerListActivity.this)
									.setIcon(null)
									.setTitle(holder.desp.getText().toString())
									.setItems(
											new String[] {
													getString(
															R.string.timer_info_del)
															.replace(
																	getString(R.string.rec_timer_switch),
																	getString(R.string.rec_timer_name)),
													getString(
															R.string.timer_info_modify)
															.replace(
																	getString(R.string.rec_timer_switch),
																	getString(R.string.rec_timer_name)) },
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (which == 0) {
														// Set before sending so the reply takes the delete
														// branch; getTimerInfo resets it at once if the
														// packet cannot be built.
														allowDelete = false;
														ArrayList<DsProtocol.RecTimer> newTimer = new ArrayList<DsProtocol.RecTimer>();
														newTimer.add(timer
																.get(position));
														getTimerInfo(3,
																newTimer, timer
																		.get(position).id,
																NULL_VALUE);
														// Still false only when the request was queued; the
														// row is then removed locally without waiting for
														// the reply.
														if (!allowDelete) {
															timer.remove(position);
															List.setDivider(null);
															List.setAdapter(new MyListAdapter(
																	RecTimerListActivity.this));
															List.setSelectionFromTop(scrollPos, scrollTop);
														}
													} else if (which == 1) {
														int lastHours = timer
																.get(position).duration / 60;
														int lastMinutes = timer
																.get(position).duration % 60;
														String sLastHours = "";
														String sLastMinutes = "";
														if (lastHours < 10)
															sLastHours = "0"
																	+ lastHours;
														else
															sLastHours = ""
																	+ lastHours;
														if (lastMinutes < 10)
															sLastMinutes = "0"
																	+ lastMinutes;
														else
															sLastMinutes = ""
																	+ lastMinutes;
														Bundle bundle = new Bundle();
														bundle.putInt(
																"action", 2);
														bundle.putInt("num",
																timer.size());
														bundle.putInt(
																"id",
																timer.get(
																				position).id);
														bundle.putInt(
																"item_type",
																timer.get(position).item_type);
														bundle.putString(
																"name",
																timer.get(
																				position).name);
														bundle.putString(
																"startTime",
																holder.startTime.getText().toString());
														bundle.putString(
																"last",
																sLastHours
																		+ ":"
																		+ sLastMinutes);
														bundle.putString(
																"despWeek",
																holder.days.getText().toString());
														bundle.putLong(
																"devicesn",
																devicesn);
														Intent intent = new Intent();
														intent.setClass(
																RecTimerListActivity.this,
																RecTimerActivity.class);
														intent.putExtras(bundle);
														startActivity(intent);
													}
													dialog.dismiss();
												}
											}).show();
							// Returning true marks the long click as consumed, so the row's click does not also run.
							return true;
						}
					});
		}
	}

	/**
	 * Cached views of one row, kept as the row's tag.
	 */
	public final class ViewHolder {
		View bar;
		TextView startTime;
		CheckBox checkbox;
		TextView days;
		TextView desp;
		TextView duringTime;
	}

	/**
	 * Any task error shows its message and closes the screen.
	 */
	@Override
	protected void doTaskError(int ErrNo) {
		AlertToast.showAlert(RecTimerListActivity.this,
				getErrStr(ErrNo, getString(R.string.err_operate)));
		RecTimerListActivity.this.finish();
	}
}
