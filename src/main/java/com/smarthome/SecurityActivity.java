/*
 * Shows a grid of four security tiles (recording timer, motion detection, security contacts and
 * security log) and sends each tap to the matching screen. The gotSlaveDev override sorts devList
 * into recording-capable and motion-capable device lists and sets hasAlarm. initSecurityData then
 * rebuilds the tile maps that SecurityAdapter renders. The recording and motion tiles pick their
 * target device from those lists, and the contacts and log tiles open only when hasAlarm is set.
 * onStart pushes a stored unread security-log count to a Handler, and the same count drives the
 * badge on the log tile.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityActivity extends SlaveListActivity {
	private Button btn_bk;
	private TextView text_title;
	private List<Map<String, Object>> mDataSecurity;
	private GridView GridViewSecurity;
	private SecurityAdapter SecurityAdapter;
	/**
	 * Unread security-log count read in onStart; getView shows it as a badge on any tile whose map
	 * holds a "num" key.
	 */
	private int unRead_count;
	
	/**
	 * Set by gotSlaveDev when any device has sub_type 282. The contacts and log tiles check it on
	 * click, and it is also published to gcfg under "hasAlarm".
	 */
	protected boolean hasAlarm = false;
	
	//录像定时器设置-录像设备列表
	protected ArrayList<DsProtocol.SubDevice> RecDev = new ArrayList<DsProtocol.SubDevice>();
	
	//运动检测设置-支持运动检测设备列表
	protected ArrayList<DsProtocol.SubDevice> MdDev = new ArrayList<DsProtocol.SubDevice>();
	
	/**
	 * Inflates the shared page layout and wires the grid before any device data arrives, so the
	 * grid starts empty.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		getViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		rsThread.setFreshTime(3600);
		getSlaveDevList();
		// Runs only when a "SecurityLogRemind" value is stored: it is unboxed as an Integer into
		// unRead_count and sent as arg1 of a what=0 message. This assumes gcfg holds a Handler
		// under "SecurityLog" whenever the count is stored.
		if(ObjectMap.getInstance().get("SecurityLogRemind")!=null){
			unRead_count = (Integer) ObjectMap.getInstance().get("SecurityLogRemind");
			Message LogMsg = new Message();
			LogMsg.what = 0;
			LogMsg.arg1 = unRead_count;
	        Handler LogHandler = (Handler)gcfg.get("SecurityLog");
	        LogHandler.sendMessage(LogMsg);
		}
	}
	
	// Frontground
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// Background
	@Override
	public void onStop() {
		super.onStop();
	}
	
	// Searching the views
	public void getViews() {
		btn_bk = (Button) findViewById(R.id.button_pagestyle_back);
		// The back button is hidden here, though onClickBk still finishes the activity if it is
		// invoked.
		btn_bk.setVisibility(View.GONE);
		GridViewSecurity = (GridView) findViewById(R.id.GridView_pagestyle_list);
		// The list must exist before the adapter is attached, because getCount reads its size; it
		// stays empty until initSecurityData fills it.
		mDataSecurity = new ArrayList<Map<String, Object>>();
		SecurityAdapter = new SecurityAdapter(this);
		GridViewSecurity.setAdapter(SecurityAdapter);
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_security));
	}
	
	@Override
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Adapter over mDataSecurity. Each map supplies a drawable id under "img", a title under
	 * "title", a click listener under "barclick" and, optionally, a "num" badge marker.
	 */
	private class SecurityAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		@SuppressWarnings("unused")
		private Context context;

		public SecurityAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDataSecurity.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataSecurity.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates the child views and caches them on first use; recycled views reuse the
			// ViewHolder stored as their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				holder.num = convertView
						.findViewById(R.id.RelativeLayout_menustyle_title_img);
				holder.txt_num = (TextView) convertView
						.findViewById(R.id.text_menustyle_num);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// The badge appears only when there are unread entries and the tile's map has a "num"
			// key, which only the log tile sets. Counts below 100 are shown as-is and larger ones
			// as "99", so 7 shows "7" and 150 shows "99".
			if (unRead_count>0 && mDataSecurity.get(position).get("num") != null) {
				holder.num.setVisibility(View.VISIBLE);
				if (unRead_count < 100)
					holder.txt_num.setText(new StringBuilder().append(unRead_count).toString());
				else
					holder.txt_num.setText("99");

			} else {
				holder.num.setVisibility(View.GONE);
			}
			
			// A map without "img" hides both image and title and leaves whatever click listener
			// the recycled bar already had; otherwise the image, title and listener all come from
			// the map.
			if (mDataSecurity.get(position).get("img") == null) {
				holder.img.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.img.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.img.setImageResource((Integer) mDataSecurity.get(position)
						.get("img"));
				holder.title.setText((String) mDataSecurity.get(position).get(
						"title"));
				holder.bar.setOnClickListener((View.OnClickListener) mDataSecurity
						.get(position).get("barclick"));
			}
			return convertView;
		}

	}

	/**
	 * Cached child views of one grid tile, stored as the tile view's tag.
	 */
	public final class ViewHolder {
		ImageView img;
		View bar;
		TextView title;
		ImageView status;
		TextView txt_num;
		View num;
	}

	/**
	 * Rebuilds the four tiles in a fixed order. The click listeners read RecDev, MdDev and
	 * hasAlarm when tapped, so they see whatever gotSlaveDev last stored. It ends with
	 * notifyDataSetChanged so the grid redraws.
	 */
	private void initSecurityData() {
		mDataSecurity.clear();
		Map<String, Object> map;
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.time_recording);
		map.put("title", getString(R.string.rec_timer));
		map.put("barclick", new View.OnClickListener() {
			public void onClick(View v) {
				// With several recording devices, a chooser dialog lists their names, and the
				// tapped index maps back to the same position in RecDev. One device opens the
				// timer list directly; none shows a toast.
				if(RecDev.size()>1){
					final String[] items = new String[RecDev.size()];
					for(int i=0;i<RecDev.size();i++){
						items[i] = RecDev.get(i).name;
					}
					new AlertDialog.Builder(SecurityActivity.this)
					.setTitle(getString(R.string.which_device_set))
					.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putLong("sn", RecDev.get(which).sn);
									bundle.putString("name", RecDev.get(which).name);
									bundle.putInt("moduleid", RecDev.get(which).module_id);
									intent.putExtras(bundle);
									intent.setClass(SecurityActivity.this,RecTimerListActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							}).show();
				}else if(RecDev.size()==1){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putLong("sn", RecDev.get(0).sn);
					bundle.putString("name", RecDev.get(0).name);
					bundle.putInt("moduleid", RecDev.get(0).module_id);
					intent.putExtras(bundle);
					intent.setClass(SecurityActivity.this,RecTimerListActivity.class);
					startActivity(intent);
				}else{
					AlertToast.showAlert(SecurityActivity.this,
							getString(R.string.no_device_support_rec));
				}
			}
		});
		mDataSecurity.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.motion_detection);
		map.put("title", getString(R.string.motion_detection));
		map.put("barclick", new View.OnClickListener() {
			public void onClick(View v) {
				// Same three-way choice as the recording tile, but over MdDev and opening
				// VideoSensitActivity.
				if(MdDev.size()>1){
					final String[] items = new String[MdDev.size()];
					for(int i=0;i<MdDev.size();i++){
						items[i] = MdDev.get(i).name;
					}
					new AlertDialog.Builder(SecurityActivity.this)
					.setTitle(getString(R.string.which_device_set))
					.setItems(items,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putLong("sn", MdDev.get(which).sn);
									bundle.putString("name", MdDev.get(which).name);
									bundle.putInt("moduleid", MdDev.get(which).module_id);
									intent.putExtras(bundle);
									intent.setClass(SecurityActivity.this,VideoSensitActivity.class);
									startActivity(intent);
									dialog.dismiss();
								}
							}).show();
				}else if(MdDev.size()==1){
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putLong("sn", MdDev.get(0).sn);
					bundle.putString("name", MdDev.get(0).name);
					bundle.putInt("moduleid", MdDev.get(0).module_id);
					intent.putExtras(bundle);
					intent.setClass(SecurityActivity.this,VideoSensitActivity.class);
					startActivity(intent);
				}else{
					AlertToast.showAlert(SecurityActivity.this,
							getString(R.string.no_device_support_motion_detection));
				}
			}
		});
		mDataSecurity.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.more_contacts);
		map.put("title", getString(R.string.more_contact_set));
		map.put("barclick", new View.OnClickListener() {
			public void onClick(View v) {
				// The contacts and log tiles both open only when gotSlaveDev found a sub_type 282
				// device; otherwise a toast with the matching string resource is shown.
				if (hasAlarm) {
					Intent intent = new Intent();
					intent.setClass(SecurityActivity.this, 
							DeviceSecurityContactsActivity.class);
					startActivity(intent);
				} else {
					AlertToast.showAlert(SecurityActivity.this, getString(R.string.not_support_phone_manage));
				}
			}
		});
		mDataSecurity.add(map);
		map = new HashMap<String, Object>();
		map.put("img", R.drawable.more_log);
		map.put("title", getString(R.string.safe_log));
		// An empty string is enough, because getView only tests that the "num" key is non-null;
		// this makes the log tile the one that carries the unread badge.
		map.put("num", "");
		map.put("barclick", new View.OnClickListener() {
			public void onClick(View v) {
				if (hasAlarm) {
					Intent intent = new Intent();
					intent.setClass(SecurityActivity.this, 
							SecurityLogActivity.class);
					startActivity(intent);
				} else {
					AlertToast.showAlert(SecurityActivity.this, getString(R.string.not_support_alarm_log));
				}
			}
		});
		mDataSecurity.add(map);
		SecurityAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void gotSlaveDev() {
		// Resets hasAlarm and both lists before scanning, so each call reflects only the current
		// devList. One device can land in both lists: flag 5 (bits 1 and 4) adds it to MdDev and
		// RecDev, flag 4 only to MdDev, and any sub_type other than 3 to neither.
		hasAlarm = false;
		RecDev.clear();
		MdDev.clear();
		for (int i = 0; i < devList.size(); i++) {
			DsProtocol.SubDevice dev = devList.get(i);
			if(dev.sub_type == 282){
				hasAlarm = true;
			}
			// sub_type 3 with flag bit 4: supports motion detection
			if(dev.sub_type==3 && (dev.flag&4)!=0){
				MdDev.add(dev);
			}
			// sub_type 3 with flag bit 1: supports recording
			if(dev.sub_type==3 && (dev.flag&1)!=0){
				RecDev.add(dev);
			}
		}
		// Publishes the result to gcfg before the tiles are rebuilt.
		gcfg.put("hasAlarm",hasAlarm);
		initSecurityData();
	}
}
