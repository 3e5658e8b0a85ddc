/*
 * Shows security alarm logs as one list row per alarm, fetched from the master device in pages of
 * 100 through CmdAlarmLog packets. getSecurityLogInfo queues a request on rsThread, and
 * getLogListHandler receives its replies. A list reply rebuilds alarms from Logs and resets the
 * adapter, while a delete reply prunes the read-state uuids kept in sqlite. Read state lives in
 * the gcfg entry read_logs_set and in sqlite keyed by the master serial number, and putReadLogs
 * writes both when a row is opened. The page counter, old_Logs and the saved scroll position are
 * shared by the handler, the adapter's more button and onStart, which restarts paging on each
 * start.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

public class SecurityLogActivity extends SlaveListActivity {
	private ListView List;
	private Button btn_save;
	private TextView title;
	/**
	 * First visible list position, captured when scrolling goes idle; scrollTop holds the pixel
	 * offset of the first child, and both are reapplied after each adapter rebuild so the list
	 * keeps its place.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * Action code of the last successful reply: 0, 6 and 7 carry a log list, 3 confirms a delete,
	 * and any other code is ignored by the handler.
	 */
	private int action;
	/**
	 * Number of extra 100-log pages requested, reset to 0 in onStart; the next request starts at
	 * index page*100, so page 2 asks for logs from index 200.
	 */
	private int page;
	/**
	 * Set once a row is opened; after that a full first page no longer seeds old_Logs, and only
	 * page above 0 triggers merging.
	 */
	private boolean isNewRead;
	/**
	 * Uuids of logs marked read, reloaded from gcfg while a list reply is processed; putReadLogs
	 * clears and refills this same set, so a list reply with logs must have loaded it first.
	 */
	private HashSet<Integer> readLogsSet;
	private HashSet<Integer> ResultSet;
	private HashSet<Integer> newReadLogsSet;
	private HashSet<Integer> LogsSet;
	/**
	 * Delete request sent with action 3; when its reply arrives, its uuids are also removed from
	 * the read list stored in sqlite.
	 */
	private ArrayList<DsProtocol.AlarmLog> delete_log; 
	/**
	 * All logs received so far across pages; each paged reply is merged with it and copied back,
	 * so it grows by up to 100 per page.
	 */
	private ArrayList<DsProtocol.AlarmLog> old_Logs = new ArrayList<DsProtocol.AlarmLog>();
	/**
	 * Logs of the latest reply, merged with old_Logs when paging; a size of 100 or more is what
	 * shows the more button.
	 */
	private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
	/**
	 * One entry per distinct alarm, matched by local_id, alarm_factoryid and alarm_create_time,
	 * each holding its own logs; the adapter renders this list.
	 */
	private ArrayList<DsProtocol.Alarm> alarms = new ArrayList<DsProtocol.Alarm>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_safe_contacts);
		
		getViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paging restarts from the first 100 logs each time the activity becomes visible,
		// including on return from the detail screen, so read counts are rebuilt from fresh data.
		page = 0;
		old_Logs.clear();
		getSecurityLogInfo(0, 0, 0, 100, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	ArrayList<DsProtocol.AlarmLog> alarmLogs = new ArrayList<DsProtocol.AlarmLog>();
	/**
	 * Runs for each CmdAlarmLog reply: an error cancels myTask and shows a toast, a delete reply
	 * updates sqlite, and a list reply regroups the logs into rows.
	 */
	private Handler getLogListHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg)!=0) {
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(SecurityLogActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
				// Only for reply what 142 with error code 42 is the rsThread entry for arg1
				// removed.
				if ((msg.what == 142) && (errNo == 42)) {
					rsThread.remove(msg.arg1);	
				}
			} else {
				action = rData.getInt("action");
				if (!(action == 0 || action == 6 || action == 7)) {
					if (action == 3) {
						AlertToast.showAlert(SecurityLogActivity.this,getString(R.string.safe_sucess_delete_log));
							
						ArrayList<Integer> array_delete_uuid = new ArrayList<Integer>();
						
						HashSet<Integer> logSet_result = new HashSet<Integer>();
						HashSet<Integer> logSet_old = new HashSet<Integer>();
						//DB update
						logSet_old = sqlite.get_uuids(context, dispatchServer.serialNumber);
						
						// Stored read uuids minus the deleted ones are written back, e.g. stored
						// {5, 8, 9} with deleted {8} leaves {5, 9}; the row was already removed
						// locally by the long-click handler, so the list is not rebuilt here.
						HashSet<Integer> set_delete_uuid = new HashSet<Integer>();
						for (int i = 0; i < delete_log.size(); i++){
							set_delete_uuid.add(delete_log.get(i).uuid);
						}
						logSet_result.clear();
						logSet_result.addAll(logSet_old);
						logSet_result.removeAll(set_delete_uuid);
						//DB update
						array_delete_uuid = new ArrayList<Integer>(logSet_result);
						sqlite.update_logs(context,dispatchServer.serialNumber,array_delete_uuid);
						return;
					}
					return;
				}

				if (alarms != null) {
					alarms.clear();
				}
				if (Logs != null) {
					Logs.clear();
				}
				Logs = (ArrayList<DsProtocol.AlarmLog>) rData
						.getSerializable("Logs");
				
				// Merging example: with 100 logs in old_Logs and a second page of 100, Logs
				// becomes 200 and old_Logs is replaced by those 200. A first page under 100, or
				// any first page after a row was opened, is shown alone.
				if( (Logs.size() >= 100 && !isNewRead) || page>0){
					for (int i = 0; i < old_Logs.size(); i++) {
						Logs.add(old_Logs.get(i));
					}
					old_Logs.clear();
					for (int i = 0; i < Logs.size(); i++) {
						old_Logs.add(Logs.get(i));
					}
				}

				if (Logs == null || Logs.size() == 0) {
					AlertToast.showAlert(context,
							getString(R.string.safe_no_log));
				} else {
					// alarms was cleared above, so the first log always seeds the first group;
					// that log then matches this group in the loop below and is added to its
					// alarmLogs like any other.
					LogsSet = new HashSet<Integer>();
					if (alarms.size() <= 0) {
				        DsProtocol.Alarm newAlarm = proto.newAlarm();
				        newAlarm.local_id = Logs.get(0).local_id;
				        newAlarm.alarm_factoryid = Logs.get(0).alarm_factoryid;
				        newAlarm.alarm_name = Logs.get(0).alarm_name;
				        newAlarm.alarm_create_time = Logs.get(0).alarm_create_time;
				        newAlarm.alarm_lately_name = Logs.get(0).alarm_name;
				        newAlarm.alarm_lately_msg = Logs.get(0).alarm_msg;
				        newAlarm.alarm_lately_start = Logs.get(0).log_time;
				        newAlarm.alarm_lately_last = Logs.get(0).log_last_time;
				        
				        alarms.add(newAlarm);
				        
					}
					for (int i = 0; i < Logs.size(); i++) {
						boolean isFound = false;
						
						//read logs
						readLogsSet = (HashSet<Integer>) gcfg.get("read_logs_set");
						// A log is marked read when its uuid appears in read_logs_set; the set is
						// read from gcfg again for every log.
						ArrayList<Integer> readLogs_array = new ArrayList<Integer>(readLogsSet); 
						for ( int k = 0; k < readLogs_array.size(); k ++){
							if( Logs.get(i).uuid  == readLogs_array.get(k).intValue())
							{
								Logs.get(i).isRead = true;
							}							
						}

						// A log joins the first alarm with equal local_id, factory id and create
						// time; the group's latest name, message, start and duration follow
						// whichever of its logs has the greatest log_time.
						for (int j = 0; j < alarms.size(); j++) {
							if (Logs.get(i).local_id == alarms.get(j).local_id
									&& Logs.get(i).alarm_factoryid == alarms.get(j).alarm_factoryid
									&& Logs.get(i).alarm_create_time == alarms.get(j).alarm_create_time) {
								LogsSet.add(Logs.get(i).uuid);
								alarms.get(j).alarmLogs.add(Logs.get(i));
							
								if (alarms.get(j).alarm_lately_start < Logs.get(i).log_time) {
									alarms.get(j).alarm_lately_name = Logs.get(i).alarm_name;
									alarms.get(j).alarm_lately_start = Logs.get(i).log_time;
									alarms.get(j).alarm_lately_last = Logs.get(i).log_last_time;
									alarms.get(j).alarm_lately_msg = Logs.get(i).alarm_msg;
								}
								isFound = true;
								break;
							}
						}
						
						// Unmatched logs start a new group; the unRead_count set here is later
						// recomputed in getView from the isRead flags.
						if (!isFound) {
						    DsProtocol.Alarm newAlarm = proto.newAlarm();
				            newAlarm.local_id = Logs.get(i).local_id;
				            newAlarm.alarm_factoryid = Logs.get(i).alarm_factoryid;
						    newAlarm.alarm_name = Logs.get(i).alarm_name;
							newAlarm.unRead_count = 1;

							newAlarm.alarm_create_time = Logs.get(i).alarm_create_time;
						    newAlarm.alarm_lately_name = Logs.get(i).alarm_name;
						    newAlarm.alarm_lately_msg = Logs.get(i).alarm_msg;
						    newAlarm.alarm_lately_start = Logs.get(i).log_time;
						    newAlarm.alarm_lately_last = Logs.get(i).log_last_time;
						    newAlarm.alarmLogs.add(Logs.get(i));
						    
                            alarms.add(newAlarm);
						}
					}

					List.setDivider(null);
					List.setAdapter(new LogListAdapter(
							SecurityLogActivity.this));
					// Restores the position saved by the scroll listener, because the new adapter
					// starts the list at the top.
					List.setSelectionFromTop(scrollPos, scrollTop);
				}
			}
		}
	};

	/**
	 * Merges the uuids already in sqlite with the newly opened ones into readLogsSet and publishes
	 * it to gcfg as read_logs_set. The union is then inserted when sqlite holds no uuids for this
	 * master, and updated otherwise.
	 */
	public void putReadLogs(HashSet<Integer> newReadLogsSet){
		readLogsSet.clear();
		ResultSet = sqlite.get_uuids(context,dispatchServer.serialNumber);
		
		readLogsSet.addAll(ResultSet);
		readLogsSet.addAll(newReadLogsSet);
		gcfg.put("read_logs_set", readLogsSet);
		
		/* save read logs to SQLITE */
		if (sqlite.get_uuids(context,dispatchServer.serialNumber).size() == 0){
			sqlite.insert_logs(context,dispatchServer.serialNumber,new ArrayList<Integer>(readLogsSet));
		}else{
			sqlite.update_logs(context,dispatchServer.serialNumber,new ArrayList<Integer>(readLogsSet));
		}
	}
	
	/**
	 * Queues one CmdAlarmLog request whose reply goes to getLogListHandler; action 0 with index
	 * and want_num pages the list, while action 3 with Logs asks for a delete. A null packet sends
	 * nothing, and a failed buffer build only shows a toast.
	 */
	private void getSecurityLogInfo(int action, int start_time, int index,
			int want_num, ArrayList<DsProtocol.AlarmLog> Logs) {
		// The handle is registered once under getloglist and reused by later requests.
		if (getHandle("getloglist") == null) {
			pushHandle("getloglist", getHandle());
		}

		Packet pkt = Packet.clone("CmdAlarmLog",getHandle("getloglist"), getLogListHandler, false, 0);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("masterSn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("query_start_time", start_time);
			sData.putInt("query_start_index", index);
			sData.putInt("query_want_num", want_num);
			sData.putSerializable("Logs", Logs);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getString(R.string.safe_fail_get_log));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	@Override
	public void onClickBk(View view) {
		finish();
	}

	private void getViews() {
		title = (TextView) findViewById(R.id.text_pagestyleContacts_title);
		title.setText(getString(R.string.safe_log_title));

		btn_save = (Button) findViewById(R.id.btn_pagestyleContacts_save);
		btn_save.setVisibility(View.GONE);

		List = (ListView) findViewById(R.id.listview_pagestyleContacts_list);

		// first_link_selector1:位于首位置时，first_link_selector2:位于中间，
		// first_link_selector3:位于尾部
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is saved only when scrolling is idle, but the first child's offset
				// is updated on every state change.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos	= List.getFirstVisiblePosition();
				}
				
				if (alarms != null) {
					View v = List.getChildAt(0);
					scrollTop	= (v == null) ? 0 : v.getTop();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}

	/**
	 * Caches a row's subviews in the row's tag so recycled rows skip findViewById.
	 */
	public class Holder {
		View bar;
		View more;
		View title_img;
		View num_bk;
		TextView text_num;
		TextView title;
		TextView start;
		TextView last;
		ImageView right_arrow;
	}

	/**
	 * Builds one row per alarms entry; rows read alarms by position directly, while getItem
	 * returns null and getItemId returns 0.
	 */
	public class LogListAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public LogListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return alarms.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.liststyle_safelog, null);
				holder.title_img = (RelativeLayout) convertView
						.findViewById(R.id.RelativeLayout_safelog_img);
				holder.num_bk = (RelativeLayout) convertView
						.findViewById(R.id.RelativeLayout_safelog_title_img);
				holder.text_num = (TextView) convertView
						.findViewById(R.id.text_safelog_num);
				holder.title = (TextView) convertView
						.findViewById(R.id.list_safelog_title);
				holder.start = (TextView) convertView
						.findViewById(R.id.list_safelog_desp);
				holder.last = (TextView) convertView
						.findViewById(R.id.list_safelog_bindstate);
				holder.right_arrow = (ImageView) convertView
						.findViewById(R.id.list_safelog_right_arrow);
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_list_safelog);
				holder.more = convertView
						.findViewById(R.id.RelativeLayout_safelog_more);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The more button appears only on the last row. A single group shows it when Logs has
			// 100 or more entries, and with several groups the first row gets the top background
			// and middle rows the middle one.
			if (alarms.size() == 1) {
				if (Logs.size() >= 100) {
					holder.more.setVisibility(View.VISIBLE);
					holder.more
							.setBackgroundResource(R.drawable.first_link_selector3);
					holder.more.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							page++;
							// Requests the next 100 logs; the handler appends them to old_Logs
							// because page is now above 0.
							getSecurityLogInfo(0, 0, page*100, 100, null);
						}
					});
				} else {
					holder.more.setVisibility(View.GONE);
				}
			} else if (alarms.size() > 1) {
				if (position == 0) {
					holder.bar
							.setBackgroundResource(R.drawable.first_link_selector1);
					holder.more.setVisibility(View.GONE);
				} else if (position == alarms.size() - 1) {
					if (Logs.size() >= 100) {
						holder.more.setVisibility(View.VISIBLE);
						holder.more
								.setBackgroundResource(R.drawable.first_link_selector3);
						holder.more.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if(Logs.size() < 100){
									AlertToast.showAlert(context, getString(R.string.safe_no_more_log));
								}else{
									page++;
									getSecurityLogInfo(0, 0, page*100, 100, null);
								}
							}
						});
					} else {
						holder.more.setVisibility(View.GONE);
					}
				} else {
					holder.bar
							.setBackgroundResource(R.drawable.first_link_selector2);
					holder.more.setVisibility(View.GONE);
				}
			}
			// Unread count is recomputed from isRead flags on each bind: 150 logs with 20 read
			// gives 130, which is shown as 99 because the badge is capped there.
			int read_count = 0;
		
			for (int i = 0; i < alarms.get(position).alarmLogs.size(); i++) {
				if (alarms.get(position).alarmLogs.get(i).isRead) 
				{
					read_count ++;
				}
			}
			
			alarms.get(position).unRead_count = (alarms.get(position).alarmLogs.size() - read_count);
			
			int unRead_show = alarms.get(position).unRead_count;
			if (unRead_show > 99) {
				unRead_show = 99;
			}
			if (alarms.get(position).unRead_count == 0) {
				holder.num_bk.setVisibility(View.GONE);
			} else {
				holder.num_bk.setVisibility(View.VISIBLE);
			}

			// alarm_lately_start is in seconds, so it is scaled to milliseconds for Date.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d H:mm:ss");
			holder.title_img.setBackgroundResource(getRemoteDeviceSecurityImg(alarms.get(position).alarm_factoryid));
			holder.text_num.setText(unRead_show + "");
			holder.title.setText(alarms.get(position).alarm_name);
			holder.start.setText(sdf.format(new Date(alarms.get(position).alarm_lately_start * 1000L)));	
			// A duration of exactly 1 second is written out directly; other values go through
			// TimeFormat.
			if (alarms.get(position).alarm_lately_last == 1) {
				holder.last.setText(getString(R.string.timer_desp_last)
						+ "1" 
						+ getString(R.string.timeformat_second));
			} else {
				holder.last.setText(getString(R.string.timer_desp_last)
						+ TimeFormat.getInstance(SecurityLogActivity.this).durationFormatSecond(alarms.get(position).alarm_lately_last));
			}
			addClickListener(holder, position);
			addLongClickListener(holder, position);
			return convertView;
		}

		/**
		 * Opening a row marks all its logs read and lowers the SecurityLogRemind total by this
		 * row's unread count. It then opens the detail list for the alarm identified by the three
		 * keys.
		 */
		private void addClickListener(final Holder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isNewRead = true;
					newReadLogsSet = new HashSet<Integer>();
					for (int i = 0; i < alarms.get(position).alarmLogs.size(); i++){
						newReadLogsSet.add(alarms.get(position).alarmLogs.get(i).uuid);
					}
					putReadLogs(newReadLogsSet);

					// When paged beyond the first 100, this activity finishes, yet the detail
					// screen is still started below.
					if (page>0) {
						finish();
					}
					Intent intent = new Intent();
					Bundle bundle = new Bundle();

					if (ObjectMap.getInstance().get("SecurityLogRemind") != null) {
						int unRead_count = (Integer) (ObjectMap.getInstance()
								.get("SecurityLogRemind"));
						ObjectMap.getInstance().put("SecurityLogRemind",(unRead_count - alarms.get(position).unRead_count));
					}
					
					bundle.putInt("local_id", alarms.get(position).local_id);
					bundle.putInt("alarm_factoryid", alarms.get(position).alarm_factoryid);
					bundle.putInt("alarm_create_time", alarms.get(position).alarm_create_time);

					intent.setClass(SecurityLogActivity.this,
							SecurityLogDetailListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}

		/**
		 * After confirmation, sends a delete for the whole alarm, identified by local_id, factory
		 * id and create time with uuid 0. It then drops the row locally without waiting for the
		 * reply.
		 */
		private void addLongClickListener(final Holder holder,
				final int position) {
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(SecurityLogActivity.this)
							.setIcon(null)
							.setTitle(holder.title.getText().toString())
							.setMessage(
									getString(R.string.safe_delete_alarm_log))
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
											
											delete_log = new ArrayList<DsProtocol.AlarmLog>();
											
            	                            DsProtocol.AlarmLog delete_alarm = proto.newAlarmLog();
            	                            	delete_alarm.local_id = alarms.get(position).local_id;
            	                            	delete_alarm.alarm_factoryid = alarms.get(position).alarm_factoryid;
            	                            	delete_alarm.alarm_create_time = alarms.get(position).alarm_create_time;
            	                            	delete_alarm.uuid = 0;

            	                            	delete_log.add(delete_alarm);
											getSecurityLogInfo(3, 0, 0, 0, delete_log);
											
											// position is the one captured when the row was bound;
											// the adapter is recreated so row positions match the
											// shortened list.
											alarms.remove(position);
											List.setDivider(null);
											List.setAdapter(new LogListAdapter(SecurityLogActivity.this));
											List.setSelectionFromTop(scrollPos, scrollTop);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialoginterface,
												int i) {
										}
									}).show();
					return true;
				}
			});
		}
	}
}
