/*
 * Shows the log entries of one alarm, chosen by the local id, factory id and creation time passed
 * in the launching intent. Each resume sends a "CmdAlarmLog" request with action 0 through a
 * packet queued on rsThread. The reply reaches getLogListHandler, which filters the returned logs
 * into alarmLogs and rebuilds the list adapter. A confirmed long press sends action 3 for one log
 * and drops it from alarmLogs at once. The action 3 reply then rewrites the stored uuid set for
 * the master serial number, using the delete_log list the dialog left behind.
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
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class SecurityLogDetailListActivity extends MyActivity{
	private TextView title;
	private Button btn_save;
	private ListView List;
	
	private void getViews()
	{
		title = (TextView)findViewById(R.id.text_pagestyleContacts_title);
		title.setText(getString(R.string.safe_detail_log_title));
		btn_save = (Button)findViewById(R.id.btn_pagestyleContacts_save);
		btn_save.setVisibility(View.GONE);
		List = (ListView)findViewById(R.id.listview_pagestyleContacts_list);
		// Stores the first visible position only once scrolling stops, and that row's top offset
		// on every state change (0 when no child exists); setSelectionFromTop uses the pair so
		// each adapter rebuild keeps the visible place.
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (mData != null) {
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}
	
	/**
	 * Handles both list and delete replies and picks the branch from the action value read from
	 * rData, not from the request that was sent.
	 */
	private Handler getLogListHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// 发送失败，取消任务
			if (getError(msg) != 0) {
				if (myTask.isCancelled() == false) {
					myTask.setCancel(true);
				}
				AlertToast.showAlert(SecurityLogDetailListActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				if(msg.what == 142 && errNo == 42)
				{
					rsThread.remove(msg.arg1);
				}
				return ;
			}
			action = rData.getInt("action");
			// Actions 0, 6 and 7 all replace the whole list; nothing is appended to the old one.
			if(action == 0 || action == 6 || action == 7){
				if(Logs != null)
				{
					Logs.clear();
				}
				Logs = (ArrayList<DsProtocol.AlarmLog>) rData.getSerializable("Logs");
				// An empty reply returns before alarmLogs or the adapter change, so rows shown
				// earlier stay on screen.
				if (Logs == null || Logs.size() == 0){
					AlertToast.showAlert(context, getString(R.string.safe_no_log));
					return;
				}
				// All three ids must match: an entry with the same local_id and factory id but
				// another create time is dropped.
				alarmLogs = new ArrayList<DsProtocol.AlarmLog>();
				for (int i = 0; i < Logs.size(); i++) {
					if(Logs.get(i).local_id == local_id
							&& Logs.get(i).alarm_factoryid == alarm_factoryid
							&& Logs.get(i).alarm_create_time == alarm_create_time){
						alarmLogs.add(Logs.get(i));
					}
				}
				List.setDivider(null);
				List.setAdapter(new LogDetailListAdapter(SecurityLogDetailListActivity.this));
				List.setSelectionFromTop(scrollPos, scrollTop);
			}
			else if(action == 3){
				AlertToast.showAlert(SecurityLogDetailListActivity.this, getString(R.string.safe_sucess_delete_log));
				ArrayList<Integer> array_delete_uuid = new ArrayList<Integer>();
				//消息中包含的删除日志的uuid
				HashSet<Integer> set_delete_uuid = new HashSet<Integer>();
				for(int i=0;i<delete_log.size();i++){
					set_delete_uuid.add(delete_log.get(i).uuid);
				}  
				//数据库中的日志uuid
				HashSet<Integer> logSet_old = sqlite.get_uuids(context,dispatchServer.serialNumber);
				//数据库中新日志uuid
				HashSet<Integer> logSet_result = new HashSet<Integer>();  
				
				logSet_result.clear();
				logSet_result.addAll(logSet_old);  
				logSet_result.removeAll(set_delete_uuid);	
				array_delete_uuid = new ArrayList<Integer>(logSet_result);
				sqlite.update_logs(context, dispatchServer.serialNumber, array_delete_uuid);
			}
		}
	};
	
	//发送日志请求
	private void getSecurityLogInfo(int action , int start_time, int index
			, int want_num, ArrayList<DsProtocol.AlarmLog> Logs) {
		// The handle is registered under "getloglist" only the first time, so later requests reuse
		// it.
		if (getHandle("getloglist") == null) {
			pushHandle("getloglist", getHandle());
		}
		// A null packet drops the request with no message to the user.
		Packet pkt = Packet.clone("CmdAlarmLog", getHandle("getloglist"), getLogListHandler, true, 15);
		if (pkt == null){
			return;
		}
		// onResume passes zeros and a null Logs list; deletes pass action 3 with the single log to
		// remove.
		sData = new Bundle();
		sData.putLong("masterSn", dispatchServer.serialNumber);
		sData.putInt("action", action);
		sData.putInt("query_start_time", start_time);
		sData.putInt("query_start_index", index);
		sData.putInt("query_want_num", want_num);
		sData.putSerializable("Logs", Logs);
		// A non-zero build result means the packet is never queued, so no reply will arrive.
		if (pkt.makeSendBuffer(sData) != 0) {
			AlertToast.showAlert(SecurityLogDetailListActivity.this,
					getString(R.string.safe_fail_get_log));
			return;
		}
		rsThread.add(pkt);
	}
	
	/**
	 * Reads alarmLogs directly by position, so it must only be set on the list after alarmLogs has
	 * been assigned.
	 */
	public class LogDetailListAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater mInflater;
		
		public LogDetailListAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return alarmLogs.size();
		}
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Recycled rows keep their looked-up views in a Holder tag, so findViewById runs once
			// per inflated row.
			if(convertView == null)
			{
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.liststyle_safe_push, null);
				
				holder.title_img = (ImageView)convertView.findViewById(R.id.img_safepush);
				holder.name = (TextView)convertView.findViewById(R.id.text_safepush_name);
				holder.sms = (TextView)convertView.findViewById(R.id.text_safepush_sms);
				holder.start = (TextView)convertView.findViewById(R.id.text_safepush_start);
				holder.last = (TextView)convertView.findViewById(R.id.text_safepush_last);
				holder.bar = (View)convertView.findViewById(R.id.RelativeLayout_safepush);
				convertView.setTag(holder);
			}
			else
			{
				holder = (Holder)convertView.getTag();
			}
			final Holder holder2 = holder;
			// log_time is in seconds; multiplying by 1000L works in long, because above about
			// 2,147,483 seconds the int product would overflow.
			java.text.SimpleDateFormat sdf =  new java.text.SimpleDateFormat("yyyy-M-d H:mm:ss");
			holder.title_img.setBackgroundResource(getRemoteDeviceSecurityImg(alarmLogs.get(position).alarm_factoryid));
			holder.name.setText(alarmLogs.get(position).alarm_name);
			holder.sms.setText(alarmLogs.get(position).alarm_msg);
			holder.start.setText(sdf.format(new Date((alarmLogs.get(position).log_time) * 1000L)));
			// A duration of exactly 1 is written as the prefix, "1" and the seconds unit; every
			// other value goes through durationFormatSecond.
			if(alarmLogs.get(position).log_last_time == 1)
				holder.last.setText(getString(R.string.timer_desp_last)+1+getString(R.string.timeformat_second));
			else
				holder.last.setText(getString(R.string.timer_desp_last)+TimeFormat.getInstance(SecurityLogDetailListActivity.this).durationFormatSecond(alarmLogs.get(position).log_last_time));
			// Rebound on every bind, since a recycled row may now show a different position.
			addLongClickListener(holder2,position);
			return convertView;	
		}
		private void addLongClickListener(final Holder holder,final int position){
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				//长按删除日志
				public boolean onLongClick(View v) {
					// In public mode the long press is consumed with no dialog, so nothing can be
					// deleted.
					if (isPublic)
						return true;
					new AlertDialog.Builder(SecurityLogDetailListActivity.this)
						.setIcon(null)
						.setTitle(holder.name.getText().toString())
						.setMessage(getString(R.string.safe_delete_log))
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface alert, int which) {
										// The row is removed locally before any reply comes;
										// position is the one captured when the row was last
										// bound.
										delete_log = new ArrayList<DsProtocol.AlarmLog>();
										delete_log.add(alarmLogs.get(position));
										getSecurityLogInfo(3, 0,
												0, 100, delete_log);
										alarmLogs.remove(position);
										List.setDivider(null);
										List.setAdapter(new LogDetailListAdapter(SecurityLogDetailListActivity.this));
										List.setSelectionFromTop(scrollPos, scrollTop);
									}
								})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface alert, int which) {
									}
								})
						.show();
					// Reports the long click as not consumed.
					return false;
				}
			});
		}
	}
	
	/**
	 * Caches one row's views between binds.
	 */
	public class Holder
	{
		ImageView title_img;
		TextView name;
		TextView sms;
		TextView start;
		TextView last;
		View bar;
	}
	
	/**
	 * Unlisted ids return 0, and setBackgroundResource(0) leaves the icon with no background.
	 */
	protected int getRemoteDeviceSecurityImg(int devtype) {
		int ret = 0;
		if (devtype == 1)
			ret = R.drawable.device_safe_smoke;
		else if (devtype == 2)
			ret = R.drawable.device_safe_coal;
		else if (devtype == 3)
			ret = R.drawable.device_safe_infr;
		else if (devtype == 4)
			ret = R.drawable.device_safe_door;
		else if (devtype == 5)
			ret = R.drawable.device_safe_window;
		else if (devtype == 7)
			ret = R.drawable.device_safe_help;
		else if (devtype == 100)
			ret = R.drawable.device_003;
		else if (devtype == 6)
			ret = R.drawable.device_safe_lock;
		return ret;
	}
	/**
	 * Without extras the three ids stay 0, and only logs with all-zero ids will match.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_safe_contacts);
		getViews();
		Intent intent = getIntent();
		params = intent.getExtras();
		if(params != null){
			local_id = params.getInt("local_id");
			alarm_factoryid = params.getInt("alarm_factoryid");
			alarm_create_time = params.getInt("alarm_create_time");
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	/**
	 * Runs on every resume, so coming back to the screen reloads the list from the server.
	 */
	@Override
	public void onResume() {
		super.onResume();
		getSecurityLogInfo(0 , 0, 0,
				0, null);
	}
	@Override
	public void onClickBk(View v) {
		finish();
	}
	private int local_id;
	private int alarm_factoryid;
	private int alarm_create_time;
	private Bundle params;
	/**
	 * Only read by the scroll listener's null check.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private ArrayList<DsProtocol.AlarmLog> Logs = new ArrayList<DsProtocol.AlarmLog>();
	/**
	 * Stays null until the first non-empty list reply; delete confirmations index into it by row
	 * position.
	 */
	private ArrayList<DsProtocol.AlarmLog> alarmLogs;
	private ArrayList<DsProtocol.AlarmLog> delete_log;
	/**
	 * Together with scrollTop, restored after every adapter rebuild.
	 */
	private int scrollPos;
	private int scrollTop;
	private int action;
}
