/*
 * Shows a list of recent records fetched from the device, one row per entry with a title and a
 * formatted duration. onResume calls getCurInfo, which queues a "GetStat" packet carrying the
 * device serial number on rsThread. The reply arrives in getCurHandler, which rebuilds mData from
 * the returned CurStat array, installs a new MyListAdapter and restores the saved scroll position.
 * A row whose name splits on "@" also gets a click listener that opens the left part as an http
 * address in a viewer activity. onStart empties the list so old rows are cleared before the next
 * reply.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EducationLatelyRecordActivity extends MyActivity {

	private View view_main;
	private TextView title;
	private ListView List;
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

	/**
	 * Index of the first visible row and its pixel offset, reapplied by setSelectionFromTop after
	 * each reload so a refetch on resume keeps the user's place.
	 */
	private int scrollPos = 0; // 滑动窗口的位置
	private int scrollTop = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);

		getViews();
		List.setDivider(null);

		/* 监听ListView滚动改变事件 */
		List.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
					// The row index is captured only once scrolling stops, but the offset is
					// captured on every state change.
					scrollPos = List.getFirstVisiblePosition();
				}
				if (null != mData) {
					View firstView = List.getChildAt(0);
					// getChildAt(0) is null when no rows are laid out, so the offset falls back to
					// 0.
					scrollTop = (firstView == null ? 0 : firstView.getTop());
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

	}

	@Override
	public void onStart(){
		super.onStart();
		mData.clear();
		// On the first start no adapter is set yet, so getAdapter returns null and the instanceof
		// test skips the refresh.
		if (List.getAdapter() instanceof BaseAdapter) {
			((BaseAdapter) List.getAdapter()).notifyDataSetChanged();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning from another screen always refetches.
		getCurInfo();
	}

	private void getViews() {
		view_main = (View) findViewById(R.id.RelativeLayout_pagestyle2list_list);
		view_main.setBackgroundResource(R.drawable.login_middle_table);

		title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		title.setText(getString(R.string.latelyrecord));
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setPadding(15, 12, 15, 12);
	}

	public void onClickBk(View v) {
		finish();
	}

	private Handler getCurHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(EducationLatelyRecordActivity.this,
						getErrStr(errNo, getString(R.string.info_getdataerr)));
				// Only for this message and error pair is the queued packet identified by arg1
				// removed from rsThread; other errors leave it queued.
				if (msg.what == 142
						&& errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			} else {
				DsProtocol.CurStat[] curStat = (DsProtocol.CurStat[]) rData
						.getSerializable("curStat");
				mData.clear();
				// An empty reply shows a dialog that cannot be dismissed by back; its only button
				// closes the activity. The empty list is still installed below.
				if (curStat.length == 0) {
					new AlertDialog.Builder(EducationLatelyRecordActivity.this)
							.setCancelable(false)
							.setTitle(getString(R.string.prompt_latelyrecord))
							.setMessage(
									getString(R.string.info_no_latelyrecord))
							.setPositiveButton(
									R.string.ok_latelyrecord,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											finish();
										}
									}).show();
				}
				for (int i = 0; i < curStat.length; i++) {
					if (curStat[i] == null)
						continue;
					// 名称格式为 "地址@标题"
					final String[] names = new String(curStat[i].name)
							.split("@");

					Map<String, Object> map = new HashMap<String, Object>();
					// A name with no "@" yields a single element; the whole name is trimmed and
					// used as the title. No "barclick" key is stored, so getView sets a null
					// listener on that row.
					if (names.length < 2) {
						map.put("title",String.valueOf(curStat[i].name).trim());
						
						map.put("time", "" + TimeFormat
								.getInstance(EducationLatelyRecordActivity.this)
								.durationFormat(curStat[i].minute, true));
						mData.add(map);
						
					} else {
						final String url = "http://" + new String(names[0]);
						map.put("title", String.valueOf(names[1]).trim());
						map.put("time", "" + TimeFormat
								.getInstance(EducationLatelyRecordActivity.this)
								.durationFormat(curStat[i].minute, true));
						View.OnClickListener barclick=new View.OnClickListener(){
							public void onClick(View v){
								Uri uri = Uri.parse(url);
								Intent intent = new Intent(Intent.ACTION_VIEW,uri);
								startActivity(intent);
							}
						};
						map.put("barclick",barclick);
						mData.add(map);
					}
				}
				// setAdapter resets the scroll position, so setSelectionFromTop must come after
				// it.
				List.setAdapter(new MyListAdapter(
						EducationLatelyRecordActivity.this));
				List.setSelectionFromTop(scrollPos, scrollTop);
			}
		}
	};

	private void getCurInfo() {
		// The handle is registered under "getstat" once and reused on later calls.
		if (getHandle("getstat") == null) {
			pushHandle("getstat", getHandle());
		}

		Packet pkt = Packet.clone("GetStat", getHandle("getstat"),
				getCurHandler, true, 10);

		// Packet.clone may return null, in which case nothing is sent and no error is shown.
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);

			// A nonzero result means the send buffer could not be built; the packet is not queued
			// and the error is shown as a toast.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(EducationLatelyRecordActivity.this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Reads mData of the enclosing activity directly, so each change to mData needs a new adapter
	 * or a notifyDataSetChanged call.
	 */
	public class MyListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context c;

		public MyListAdapter(Context context) {
			c = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}


		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their child views cached in a ViewHolder tag. Recycled
			// rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater
						.inflate(R.layout.edu_latelyrecord, null);
				
				holder.title = (TextView) convertView
						.findViewById(R.id.list_latelyrecord_title);
				holder.time = (TextView) convertView
						.findViewById(R.id.list_latelyrecord_time);
				holder.link = (View) convertView
				.findViewById(R.id.RelativeLayout_list_latelyrecord);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mData.get(position).get("title"));
			holder.time.setText((String) mData.get(position).get("time"));
			holder.link.setOnClickListener((View.OnClickListener) mData.get(position).get("barclick"));
			return convertView;
		}
	}

	/**
	 * Holds the child views of one row, found once when the row is inflated.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView time;
		
		public ImageView nolatelyrecord;
		
		public View link;
	}
}
