/*
 * Shows a grid of six function tiles, and each tile opens FunctionOperateActivity with its own
 * category index. onCreate first builds the views and then fills mDataSort with one map per tile
 * holding an image, a title and a click listener. SortAdapter draws those maps and attaches each
 * map's listener to its tile. onStart requests the inherited slave device list and forwards any
 * stored security-log count. The tile listeners read the inherited devList only when a tile is
 * clicked, so the flags they send reflect the list as it stands at that moment.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.proto.ActivityManagement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryActivity extends SlaveListActivity {

	private GridView GridViewSort;
	private SortAdapter SortAdapter;
	private TextView text_title;

	/**
	 * Backing list for SortAdapter; each entry maps "img" to a drawable id, "title" to a String
	 * and "click" to the View.OnClickListener bound to that tile.
	 */
	private List<Map<String, Object>> mDataSort;

	/**
	 * Does nothing when the device list arrives, because the tile listeners consult devList only
	 * at click time.
	 */
	@Override
	protected void gotSlaveDev() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		// getViews must run before initSortData: it creates mDataSort and SortAdapter, and
		// initSortData adds to the one and notifies the other, so swapping the calls would throw
		// NullPointerException.
		getViews();
		initSortData();
	}

	@Override
	public void onStart() {
		super.onStart();
		getSlaveDevList();
		rsThread.setFreshTime(10);
		// If a count was stored under "SecurityLogRemind" in the shared ObjectMap, it is sent as
		// arg1 of a what=0 message to the Handler registered as "SecurityLog" in gcfg, each time
		// the screen starts.
		if (ObjectMap.getInstance().get("SecurityLogRemind") != null) {
			int unRead_count = (Integer) ObjectMap.getInstance().get(
					"SecurityLogRemind");
			Message LogMsg = new Message();
			LogMsg.what = 0;
			LogMsg.arg1 = unRead_count;
			((Handler) gcfg.get("SecurityLog")).sendMessage(LogMsg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a back press (repeat count 0) sets myStop and exits through
		// ActivityManagement; the event is still handed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			myStop = true;
			ActivityManagement.getInstance().exit(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	public void getViews() {
		GridViewSort = (GridView) findViewById(R.id.GridView_pagestyle_list);
		mDataSort = new ArrayList<Map<String, Object>>();
		SortAdapter = new SortAdapter(this);
		GridViewSort.setAdapter(SortAdapter);
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(this.getString(R.string.menustyle_name_function));
	}

	private void initSortData() {
		// All six tiles are built the same way; only the drawable, the title string and the
		// "index" extra (0 to 5, equal to the tile's position in mDataSort) differ.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.function_vedio);
		map.put("title", getString(R.string.function_vedio));
		map.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The else-if chain lets each device set at most one flag, tested in the order
				// sub_type 203, sub_type 204, module_id 281, sub_type 282; a device with sub_type
				// 204 and module_id 281 therefore sets only isHaveBelter. Flags are only ever set
				// true, so a flag no device matched is simply absent from the bundle.
				for (int i = 0; i < devList.size(); i++) {
					if (devList.get(i).sub_type == 203) {
						bundle.putBoolean("isHaveGnet", true);
					} else if (devList.get(i).sub_type == 204) {
						bundle.putBoolean("isHaveBelter", true);
					} else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					} else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}					
				}
				// FunctionOperateActivity receives which tile was tapped through this index
				// together with the device flags gathered above.
				bundle.putInt("index", 0);
				intent.setClass(CategoryActivity.this, FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map);
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("img", R.drawable.function_education);
		map1.put("title", getString(R.string.function_education));
		map1.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for (int i = 0; i < devList.size(); i++) {
					if (devList.get(i).sub_type == 203) {
						bundle.putBoolean("isHaveGnet", true);
					} else if (devList.get(i).sub_type == 204) {
						bundle.putBoolean("isHaveBelter", true);
					} else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					} else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}	
				}
				bundle.putInt("index", 1);
				intent.setClass(CategoryActivity.this,
						FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map1);
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("img", R.drawable.function_plug);
		map2.put("title", getString(R.string.function_plug));
		map2.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for (int i = 0; i < devList.size(); i++) {
					if (devList.get(i).sub_type == 203) {
						bundle.putBoolean("isHaveGnet", true);
					} else if (devList.get(i).sub_type == 204) {
						bundle.putBoolean("isHaveBelter", true);
					} else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					} else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}	
				}
				bundle.putInt("index", 2);
				intent.setClass(CategoryActivity.this,
						FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map2);
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("img", R.drawable.function_health);
		map3.put("title", getString(R.string.function_health));
		map3.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for (int i = 0; i < devList.size(); i++) {
					if (devList.get(i).sub_type == 203) {
						bundle.putBoolean("isHaveGnet", true);
					} else if (devList.get(i).sub_type == 204) {
						bundle.putBoolean("isHaveBelter", true);
					} else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					} else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}	
				}
				bundle.putInt("index", 3);
				intent.setClass(CategoryActivity.this,
						FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map3);
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("img", R.drawable.function_appliance);
		map4.put("title", getString(R.string.function_appliance));
		map4.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for (int i = 0; i < devList.size(); i++) {
					if (devList.get(i).sub_type == 203) {
						bundle.putBoolean("isHaveGnet", true);
					} else if (devList.get(i).sub_type == 204) {
						bundle.putBoolean("isHaveBelter", true);
					} else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					} else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}	
				}
				bundle.putInt("index", 4);
				intent.setClass(CategoryActivity.this,
						FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map4);
		Map<String, Object> map5 = new HashMap<String, Object>();
		map5.put("img", R.drawable.function_safety);
		map5.put("title", getString(R.string.function_safety));
		map5.put("click", new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				for (int i = 0; i < devList.size(); i++) {
					if (devList.get(i).sub_type == 203) {
						bundle.putBoolean("isHaveGnet", true);
					} else if (devList.get(i).sub_type == 204) {
						bundle.putBoolean("isHaveBelter", true);
					} else if(devList.get(i).module_id == 281){
						bundle.putBoolean("isSupportRemote", true);
					} else if(devList.get(i).sub_type == 282){
						bundle.putBoolean("isSupportAlarm", true);
					}	
				}
				bundle.putInt("index", 5);
				intent.setClass(CategoryActivity.this,
						FunctionOperateActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
		mDataSort.add(map5);
		// Notified once after all six entries are in place, so the grid redraws with the full set.
		SortAdapter.notifyDataSetChanged();
	}

	/**
	 * Adapter over the outer mDataSort list; item ids are the positions themselves.
	 */
	public class SortAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public SortAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mDataSort.size();
		}

		public Object getItem(int position) {
			return mDataSort.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row layout is inflated only when there is no recycled view; its child views
			// are cached in a ViewHolder stored as the view's tag and reused on later binds.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// An entry without "img" hides both the image and the title; every entry built in
			// initSortData has one, so the visible branch is the one taken here.
			if (mDataSort.get(position).get("img") == null) {
				holder.img.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
			} else {
				holder.img.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				holder.img.setImageResource((Integer) mDataSort.get(position)
						.get("img"));
				holder.title.setText((String) mDataSort.get(position).get(
						"title"));
			}
			// The listener is set on every bind, not only at inflation, so a recycled tile always
			// gets the listener of the position it now shows.
			holder.bar.setOnClickListener((View.OnClickListener) mDataSort.get(
					position).get("click"));
			return convertView;
		}

	}

	/**
	 * Cached child views of one grid tile, kept in the tile's tag by SortAdapter.getView.
	 */
	public final class ViewHolder {
		View bar;
		ImageView img;
		ImageView status;
		TextView title;
	}
}
