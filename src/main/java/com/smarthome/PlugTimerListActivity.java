/*
 * Shows and edits the schedule timers of one plug, identified by the devicesn extra. Every request
 * goes through getTimerInfo as a CmdPlugTimerQ packet whose action selects fetch (0), enable
 * toggle (2) or delete (3), and all replies arrive in getTimerListHandler. The shared timer list
 * backs MyListAdapter, which rebuilds on each reply. The allowDelete flag tells the handler
 * whether a reply answers a pending delete. The add button, a row tap or the Modify choice opens
 * PlugTimerActivity with a bundle describing the timer.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.ArrayList;
import java.util.Calendar;

public class PlugTimerListActivity extends MyActivity {
	private TextView title;
	private View view_main;
	private Button btn_add;
	private ListView List;
	/**
	 * Pixel offset of the first visible row, saved by the scroll listener and restored with
	 * scrollPos after every adapter rebind.
	 */
	private int scrollTop; 
	private int scrollPos; 
	private Bundle params;
	private Long devicesn;
	boolean isFirst = true;
	private int index;
	int week;
	String hours, minutes, startTime,despWeek;
	/**
	 * Concatenated numeric suffixes of default-named timers, each appended once, used by
	 * onClickSave to choose an unused number for a new timer.
	 */
	private String indexs = "";
	private ArrayList<DsProtocol.PlugTimer> newTimer = new ArrayList<DsProtocol.PlugTimer>();
	int action;
	/**
	 * False while a delete request is outstanding, so the handler treats the next reply as the
	 * delete result rather than as list data.
	 */
	private boolean allowDelete = true;
	private ArrayList<DsProtocol.PlugTimer> modTimer;
	private ArrayList<DsProtocol.PlugTimer> timer;

	private Handler getTimerListHandler = new MyHandler() {

		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(PlugTimerListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));

				// For this message code and error code the request identified by arg1 is removed
				// from rsThread.
				if (msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
				// A failed delete leaves the locally removed row missing, so the flag is reset and
				// the full list is fetched again.
				if (!allowDelete) {
					allowDelete = true;
					getTimerInfo(0, null);
				}
			} else {
				System.out.println("allowDelete: " + allowDelete);
				action = rData.getInt("action");
				if (allowDelete) {
					if (action == 0) {
						if (timer != null) {
							timer.clear();
						}
						timer = (ArrayList<DsProtocol.PlugTimer>) rData.getSerializable("Timer");
						if (timer != null) {
							// The empty-list toast appears once per activity instance. Every reply
							// rebinds the adapter, so an empty one clears the list.
							if (timer.size() == 0 && isFirst) {
								AlertToast.showAlert(PlugTimerListActivity.this, getString(R.string.info_008_no_timer));
								isFirst = false;
							}
						}
						List.setDivider(null);
						List.setAdapter(new MyListAdapter(PlugTimerListActivity.this));
						List.setSelectionFromTop(scrollPos, scrollTop);
					}else if (action == 2) {
						// An action 2 reply copies the enable flag of its first timer into the row
						// saved in index by the checkbox listener.
						modTimer = (ArrayList<DsProtocol.PlugTimer>) rData.getSerializable("Timer");
						timer.get(index).enable = modTimer.get(0).enable;
						List.setDivider(null);
						List.setAdapter(new MyListAdapter(PlugTimerListActivity.this));
						List.setSelectionFromTop(scrollPos, scrollTop);
					}
				}else {
					// Reply to a pending delete: the row was already removed locally, so only the
					// result toast is shown.
					if (action == 3) {
						AlertToast.showAlert(PlugTimerListActivity.this, getString(R.string.timer_info_ok));
						if (timer.size() == 0) {
							AlertToast.showAlert(PlugTimerListActivity.this, getString(R.string.info_008_no_timer));
						}
					}
					allowDelete = true;
				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pagestyle2_list);
		Intent intent = getIntent();

		params = intent.getExtras();

		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Read in onStart, which runs before onResume, so devicesn is set before the first fetch
		// puts it in the request.
		devicesn = params.getLong("devicesn");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refetches on every resume, so changes saved in PlugTimerActivity appear on return.
		getTimerInfo(0, null);
	}

	private void getViews() {
		title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		title.setText(getString(R.string.timer_list_title));
		view_main = (View) findViewById(R.id.RelativeLayout_pagestyle2list_list);
		view_main.setBackgroundResource(R.drawable.login_middle_table);
		btn_add = (Button) findViewById(R.id.btn_pagestyle2list_save);
		btn_add.setBackgroundResource(R.drawable.add);
		btn_add.setVisibility(View.VISIBLE);
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setOnScrollListener(new AbsListView.OnScrollListener() { 

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			    if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			        // scrollPos changes only when scrolling stops, while scrollTop is taken on
			        // every state change once data exists.
			        scrollPos = List.getFirstVisiblePosition(); 

			    }
			    if (timer != null) {
					View v = List.getChildAt(0); 
				    scrollTop = (v == null) ? 0 : v.getTop(); 
				}
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

		});

	}

	public void onClickBk(View v) {
		this.finish();
	}

	/**
	 * Handler for the add button. It picks the lowest number from the list size upward that indexs
	 * does not contain: with Timer1, Timer2 and Timer4 saved, indexs is "124", num starts at 4 and
	 * moves on to 5.
	 */
	public void onClickSave(View v) {
		if (timer != null) {
			// PlugTimerActivity sends default names without spaces.
			String prefix = getString(R.string.timer_name).replace(" ", "");
			for (DsProtocol.PlugTimer t : timer) {
				if (t.name.contains(prefix)) {
					String defaultName = t.name.replace(prefix, "");
					if (!indexs.contains(defaultName))
						indexs = indexs + defaultName;
				}
			}
			// Adding is allowed only while fewer than 31 timers exist; otherwise the limit toast
			// is shown.
			if (timer.size() < 31) {
				int num = timer.size() + 1;
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putInt("action", 1);
				bundle.putLong("devicesn", devicesn);
				if (indexs.contains(num + "")) {
					while (indexs.contains(num + "")) {
						num++;
					}
					if (!indexs.contains(num + "")) {
						bundle.putInt("num", num);
					}
				}else {
					bundle.putInt("num", num);
				}
				intent.setClass(PlugTimerListActivity.this, PlugTimerActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}else {
				AlertToast.showAlert(context, getString(R.string.err_plug_timer_limit));
			}
		}
	}

	/**
	 * Registers the "gettimerlist" handle once and reuses it for every request. Action 0 sends
	 * only the device serial, and other actions also send timerList. If the send buffer cannot be
	 * built, the request is not queued, and a delete in progress clears its pending flag here.
	 */
	private void getTimerInfo(int action, ArrayList<DsProtocol.PlugTimer> timerList){
		if(getHandle("gettimerlist") == null)
			pushHandle("gettimerlist", getHandle());
		Packet pkt = Packet.clone("CmdPlugTimerQ", getHandle("gettimerlist").intValue(),
				getTimerListHandler, true, 30);
		if(pkt != null){
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putLong("sn", devicesn);
			if (action != 0) {
				sData.putSerializable("Timer", timerList);
			}
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
				if (action == 3) {
					AlertToast.showAlert(this, getString(R.string.timer_info_fail));
					allowDelete = true;
				}
			}else{
				rsThread.add(pkt);
			}
		}
		
	}



	public class MyListAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			super();
			this.context =context;
			mInflater = LayoutInflater.from(this.context);
		}

		public int getCount() {
			// With no reply received yet, timer is null and the list shows no rows.
			return timer != null ?timer.size() :0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.plugtimer_liststyle, null);
				holder.bar = (View)convertView.findViewById(R.id.RelativeLayout_list_plugtimer);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.check_days);
				holder.startTime = (TextView)convertView.findViewById(R.id.text_time_timerlist);
				holder.duringTime = (TextView)convertView.findViewById(R.id.text_duration_time);
				holder.days = (TextView)convertView.findViewById(R.id.text_timer_list_days);
				holder.desp = (TextView)convertView.findViewById(R.id.text_timer_list_desp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (timer.get(position).enable) {
				holder.checkbox.setChecked(true);
			} else {
				holder.checkbox.setChecked(false);
			}

			Calendar cal = Calendar.getInstance();
			// Offsets are in milliseconds. The zone is taken in minutes, so +5:30 becomes 330.
			int zoneOffset = cal.get(Calendar.ZONE_OFFSET); // 获取时区偏移  
			int dstOffset = cal.get(Calendar.DST_OFFSET); // 获取夏令时时差  
			int zone = (zoneOffset + dstOffset) / 1000 / 60;
			// Adding 24 keeps the sum non-negative. Below 24, local time is on the previous day;
			// 48 or more, on the next day. For example, stored 2 at UTC-5 gives 21, one day
			// earlier. Stored 22 at UTC+8 gives 54, one day later, shown as 06.
			int minute = (timer.get(position).hours + 24) * 60 + timer.get(position).minute + zone;
			int hour = minute / 60;
			if (hour < 24) {
				// Local time before the stored day shifts every day bit back by one, and local
				// time after it shifts every bit forward, so the listed days follow the local
				// clock.
				week = plugTimerWeekRightShift(timer.get(position).week);
			} else if (hour >= 48) {
				week = plugTimerWeekLeftShift(timer.get(position).week);
			} else {
				week = timer.get(position).week;
			}
			// Only the hour within the day is shown, since the day change is already carried by
			// week.
			hour %= 24;

			if (hour < 10) {
				hours = "0" + hour;
			} else {
				hours = hour + "";
			}

			// The minute is taken from the same adjusted total as the hour, so a half-hour zone
			// can carry into the hour.
			if (minute % 60 < 10) {
				minutes =  "0" + minute % 60;
			}else {
				minutes = minute % 60 + "";
			}
			startTime = hours + ":" + minutes;

			holder.startTime.setText(startTime);
			holder.duringTime.setText(getString(R.string.timer_desp_last) + TimeFormat.getInstance(PlugTimerListActivity.this).durationFormat(timer.get(position).last, false));

			// Bit 0 is Sunday and bit 6 is Saturday (see weekToArray's cases): 127 is all seven
			// days, 62 is bits 1 to 5 (Monday to Friday), and 65 is bits 0 and 6 (Sunday and
			// Saturday).
			if (week == 0) {
				despWeek = getString(R.string.timer_week_no_day);
			} else if (week == 127) {
				despWeek = getString(R.string.timer_week_every_day);
			} else if (week == 62) {
				despWeek = getString(R.string.timer_week_workday);
			} else if (week == 65) {
				despWeek = getString(R.string.timer_week_weekend);
			} else {
				String strWeek0 = "", strWeek1 = "", strWeek2 = "", strWeek3 = "", strWeek4 = "", strWeek5 = "", strWeek6 = "";
				int[] days = weekToArray(week);
				for( int i = 0; i < days.length; i++)
					switch(days[i]){
					case 0:strWeek0 = getString(R.string.timer_week_sun);
					continue;
					case 1:strWeek1 = getString(R.string.timer_week_mon);
					continue;
					case 2:strWeek2 = getString(R.string.timer_week_tues);
					continue;
					case 3:strWeek3 = getString(R.string.timer_week_wed);
					continue;
					case 4:strWeek4 = getString(R.string.timer_week_thur);
					continue;
					case 5:strWeek5 = getString(R.string.timer_week_fri);
					continue;
					case 6:strWeek6 = getString(R.string.timer_week_sat);
					continue;
					}
				// Days are listed Monday first and Sunday last, whatever order the bits come in.
				despWeek = strWeek1
						+ strWeek2
						+ strWeek3
						+ strWeek4
						+ strWeek5
						+ strWeek6
						+ strWeek0;
			}
			holder.days.setText(despWeek);		
			holder.desp.setText(timer.get(position).name);
			// Unlike onClickSave, this matches the resource name with its spaces kept, and also
			// records the suffix into indexs.
			if (timer.get(position).name.contains(getString(R.string.timer_name))) {
				String defaultName = timer.get(position).name.replace(getString(R.string.timer_name), "");
				if (!indexs.contains(defaultName)) {
					indexs = indexs + defaultName;
				}

			}
			addClickListener(holder, position); 
			addLongClickListener(holder, position);
			return convertView;
		}

		private int plugTimerWeekLeftShift(int week){
			// Rotates the 7-bit day mask one day later, and Saturday wraps to Sunday: 64 becomes
			// 1, and 2 (Monday) becomes 4 (Tuesday).
			return ((week << 1) & 0x7f) | (week >> 6 & 0x01);
		}

		private int plugTimerWeekRightShift(int week){
			// Rotates the mask one day earlier, and Sunday wraps to Saturday: 1 becomes 64, and 2
			// (Monday) becomes 1 (Sunday).
			return ((week & 0x7f) >> 1) | (((week & 0x01) << 6) & 0xff);
		}

		/**
		 * Returns the set bit indices in ascending order, for example 5 gives {0, 2}.
		 */
		private int[] weekToArray(int week){
			int tmp[] = new int[7];
			int count = 0;
			for( int i = 0; i < 7; i++)
				if((week & (1 << i)) != 0){
					tmp[count] = i;
					count++;
				}
			int ret[] = new int[count];
			for( int i = 0; i < ret.length; i++)
				ret[i] = tmp[i];
			return ret;
		}
		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The duration is stored in minutes and split into zero-padded HH:MM, for
					// example 90 becomes "01:30".
					int lastHours = timer.get(position).last / 60;
					int lastMinutes = timer.get(position).last % 60;
					String sLastHours, sLastMinutes;
					if (lastHours < 10) {
						sLastHours = "0" + lastHours;
					} else {
						sLastHours = "" + lastHours;
					}
					if (lastMinutes < 10) {
						sLastMinutes = "0" + lastMinutes;
					} else {
						sLastMinutes = "" + lastMinutes;
					}
					Bundle bundle = new Bundle();
					bundle.putInt("action", 2);
					bundle.putInt("num", timer.size());
					bundle.putInt("id", timer.get(position).id);
					bundle.putString("name", timer.get(position).name);
					// The editor receives the displayed local start time and day text, not the
					// stored values.
					bundle.putString("startTime", holder.startTime.getText().toString());
					bundle.putString("last", sLastHours + ":" + sLastMinutes);
					bundle.putString("despWeek", holder.days.getText().toString());
					bundle.putLong("devicesn", devicesn);

					Intent intent = new Intent();
					intent.setClass(PlugTimerListActivity.this, PlugTimerActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}

			});

			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The local flag flips first, so the checkbox state persists across rebinds;
					// then a one-element action 2 request is sent and the reply overwrites the
					// flag.
					if (!timer.get(position).enable) {
						timer.get(position).enable = true;
					} else {
						timer.get(position).enable = false;
					}
					index = position;
					ArrayList<DsProtocol.PlugTimer> newTimer = new ArrayList<DsProtocol.PlugTimer>();
					newTimer.add(timer.get(position));
					getTimerInfo(2, newTimer);

				}

			});
		}

		private void addLongClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(final View v) {
					new AlertDialog.Builder(PlugTimerListActivity.this)
					.setIcon(null)
					.setTitle(holder.desp.getText().toString())
					.setItems(new String [] {getString(R.string.timer_info_del),getString(R.string.timer_info_modify)}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								// The flag is cleared before sending. If the send buffer fails,
								// getTimerInfo sets it back to true, so the check below skips
								// removing the row.
								allowDelete = false;
								ArrayList<DsProtocol.PlugTimer> newTimer = new ArrayList<DsProtocol.PlugTimer>();
								newTimer.add(timer.get(position));
								getTimerInfo(3, newTimer);
								if (!allowDelete) {
									timer.remove(position);
									List.setDivider(null);
									List.setAdapter(new MyListAdapter(PlugTimerListActivity.this));
									List.setSelectionFromTop(scrollPos, scrollTop);
								}
							}else if (which == 1) {
								// Modify builds the same bundle as a plain row tap.
								int lastHours = timer.get(position).last / 60;
								int lastMinutes = timer.get(position).last % 60;
								String sLastHours, sLastMinutes;
								if (lastHours < 10) {
									sLastHours = "0" + lastHours;
								} else {
									sLastHours = "" + lastHours;
								}
								if (lastMinutes < 10) {
									sLastMinutes = "0" + lastMinutes;
								} else {
									sLastMinutes = "" + lastMinutes;
								}
								Bundle bundle = new Bundle();
								bundle.putInt("action", 2);
								bundle.putInt("num", timer.size());
								bundle.putInt("id", timer.get(position).id);
								bundle.putString("name", timer.get(position).name);
								bundle.putString("startTime", holder.startTime.getText().toString());
								bundle.putString("last", sLastHours + ":" + sLastMinutes);
								bundle.putString("despWeek", holder.days.getText().toString());
								bundle.putLong("devicesn", devicesn);

								Intent intent = new Intent();
								intent.setClass(PlugTimerListActivity.this, PlugTimerActivity.class);
								intent.putExtras(bundle);
								startActivity(intent);
							}
							dialog.dismiss();
						}
					}).show();
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
		}
	}

	/**
	 * Caches the child views of one inflated row so recycled rows skip the findViewById lookups.
	 */
	public final class ViewHolder {
		View bar;
		TextView startTime;
		TextView duringTime;
		TextView days;
		TextView desp;
		CheckBox checkbox;
	}

	@Override
	protected void getData() {
		getTimerInfo(3, newTimer);
	}

	@Override
	protected void doTaskError(int ErrNo) {
		AlertToast.showAlert(this, getErrStr(ErrNo, getString(R.string.err_operate)));
		this.finish();
	}

}
