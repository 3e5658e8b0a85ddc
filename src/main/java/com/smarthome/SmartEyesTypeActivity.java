/*
 * Shows a list of either one province's towns or the categories, each row with its online device
 * count, and opens the device screen for a tapped row. onStart picks the mode from whether extras
 * were passed. With extras it requests towns for the given province id, and without them it
 * requests categories. A reply handler replaces mdata and refreshes the adapter. The row click
 * handler reads mdata by position to build the device screen's bundle.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SmartEyesTypeActivity extends MyActivity {
	private MyListAdapter mySimpleAdapter;
	private ListView class_list;
	public TextView head_title;
	private Bundle params;
	/**
	 * Holds "city" or "classify"; set in onStart and read by row clicks to decide whether the
	 * tapped id travels as tid or cid.
	 */
	private String TYPE = "";

	private List<Map<String, Object>> mdata = new ArrayList<Map<String, Object>>();
	protected Handler getCityListHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(SmartEyesTypeActivity.this, errMsgInner);
			} else {
				// Replaces the list object rather than filling it, so the adapter reads the field
				// afresh through getCount and getView.
				mdata = (ArrayList) rData.getSerializable("TownList");
				mySimpleAdapter.notifyDataSetChanged();
			}
		}
	};
	protected Handler getTypeListHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(SmartEyesTypeActivity.this, errMsgInner);
			} else {
				// On error an alert is shown and the previous list stays.
				mdata = (ArrayList) rData.getSerializable("CategoryList");
				mySimpleAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify);
		getViews();
		Intent intent = this.getIntent();
		params = intent.getExtras();
		
	}

	@Override
	public void onStart() {
		super.onStart();
		if (params != null) {
			// Runs on every start, so each return to this screen reissues the request and builds a
			// new adapter.
			TYPE = "city";
			head_title.setText(params.getString("procince") + "");
			getCityList(params.getInt("pid"));
		} else {
			TYPE = "classify";
			getTypeList(0);
		}
		// The adapter is created after the request is sent, and the handlers call
		// notifyDataSetChanged on it, so replies must be handled after this method returns.
		mySimpleAdapter = new MyListAdapter(this);
		class_list.setAdapter(mySimpleAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void getViews() {
		class_list = (ListView) findViewById(R.id.listview_classify);
		head_title = (TextView) findViewById(R.id.text_pagestyle3_title);
		class_list.setDivider(null);
	}

	public void getCityList(int pid) {
		HttpPacket pkt = HttpPacket.clone(this, "GetTown", getCityListHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("pid", pid);
			pkt.makeSendBuffer(sData); 
			pkt.SendRequest("GET");
		}
	}

	private void getTypeList(int scid) {	
		HttpPacket pkt = HttpPacket.clone(this, "GetCategory",getTypeListHandler);
		if (pkt != null) {
			sData=new Bundle();
			sData.putInt("scid", scid);
			pkt.makeSendBuffer(sData); 
			pkt.SendRequest("GET");
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {

			// mdata is null when the reply bundle carried no list, and the list then shows empty.
			return mdata != null ? mdata.size() : 0;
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(R.layout.liststyle_lassify,
						null);
				holder.title = (TextView) convertView
						.findViewById(R.id.list_style8_title1);
				holder.sub_title = (TextView) convertView
						.findViewById(R.id.list_style8_sub_title);
				holder.bar = (View) convertView
						.findViewById(R.id.RelativeLayout_list_style8);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mdata.get(position).get("name"));
			// Shows the "number" entry; a row without it reads "null" through string
			// concatenation.
			holder.sub_title.setText("在线设备数："
					+ (mdata.get(position).get("number")));

			// The listener is reattached on every bind because a recycled row shows a different
			// position each time.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(ViewHolder holder,final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					bundle.putString("type", TYPE);
					// Example: tapping row 2 in city mode sends type "city", the tid from mdata
					// entry 2, and that entry's name.
					if (TYPE.equals("city")) {
						bundle.putInt("tid", (Integer) mdata.get(position).get("id"));

					} else {
						bundle.putInt("cid", (Integer) mdata.get(position).get("id"));
					}
					bundle.putString("name", (String) mdata.get(position).get("name"));
					Intent intent = new Intent();
					intent.setClass(SmartEyesTypeActivity.this,
							SmartEyesDeviceActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});

		}
	}

	public final class ViewHolder {

		TextView title;
		public TextView sub_title;
		View bar;

	}
}
