/*
 * Builds a list screen of camera devices from the device list that SlaveListActivity supplies, and
 * sends taps and long presses on each row to the video, edit, record-timer or motion-detection
 * screens. onStart resets the empty-list counter and calls getSlaveDevList. Each later gotSlaveDev
 * call filters devList through getData into mData, sets a new MyListAdapter and restores the
 * scroll position. The adapter and its listeners read the outer mData field directly and look up a
 * row's map by position only when it is drawn or clicked, so they always see the latest rebuilt
 * list.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class VideoListActivity extends SlaveListActivity {
	
	private TextView text_title;
	private ListView cameraList;
	/**
	 * One map per shown camera, with keys name, sn (formatted), state (drawable id), devtype,
	 * moduleid, flag and dev (the SubDevice itself); null until the first gotSlaveDev call.
	 */
	private List<Map<String, Object>> mData;
	/**
	 * Index of the first visible row, written by the scroll listener when scrolling stops and read
	 * back in gotSlaveDev.
	 */
	private int scrollPos;
	/**
	 * Pixel offset of the first visible child's top edge, paired with scrollPos so a refresh
	 * returns to the same place.
	 */
	private int scrollTop;
	/**
	 * Number of back-to-back empty results already reported; the no-camera alert shows only while
	 * this is 0.
	 */
	private int count;
	
	/**
	 * Called with a new devList; it rebuilds the rows and sets a fresh adapter, so the list would
	 * jump to the top without the setSelectionFromTop call at the end.
	 */
	@Override
	protected void gotSlaveDev() {
		if (mData != null) {
			mData.clear();
		}
		mData = getData(devList);
		cameraList.setDivider(null);
		cameraList.setAdapter(new MyListAdapter(this));
		cameraList.setSelectionFromTop(scrollPos, scrollTop);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle3_list);
		getViews();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Resetting here lets the no-camera alert show once again after the activity is restarted.
		count = 0;
		getSlaveDevList();
		rsThread.setFreshTime(10);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	private void getViews() {
		text_title = (TextView)findViewById(R.id.text_pagestyle3list_title);
		text_title.setText(getString(R.string.function_vedio));
		cameraList = (ListView)findViewById(R.id.listview_pagestyle3list_list);
		cameraList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	        	// scrollPos is saved only when scrolling stops, while scrollTop below is updated
	        	// on every state change.
	        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	        		scrollPos = cameraList.getFirstVisiblePosition();
	            }
				if (mData != null) {
					View v = cameraList.getChildAt(0);
					// With no child rows, getChildAt(0) returns null, so the offset falls back to
					// 0.
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
		});
	}
	
	
	/**
	 * Adapter over the outer mData; getItem and getItemId return fixed values, so rows are reached
	 * only through mData by position.
	 */
	public class MyListAdapter extends BaseAdapter {
		
		private Context context;
		
		private LayoutInflater mInflater;
		
		
		public MyListAdapter(Context context) {
			
			this.context = context;
			
			mInflater = LayoutInflater.from(context);
			
		}
		
		@Override
		public int getCount() {
			
			// Returns 0 before the first device list arrives, when mData is still null.
			return (mData != null) ? mData.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			
			return 0;
		}
		
		/**
		 * Fills a row from the map at position, picking the state text from dev.status and the
		 * flag bits, then attaches the click and long-click handlers for that position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			// A recycled row already carries its ViewHolder in the tag, so the view lookups run
			// only once per inflated row.
			if (convertView == null) {
				
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(R.layout.liststyle_video, null);
				
				holder.title_img = (ImageView)convertView.findViewById(R.id.img_videolist_list_title);
				holder.title = (TextView)convertView.findViewById(R.id.text_videolist_list_title);
				holder.desp = (TextView)convertView.findViewById(R.id.text_videolist_list_desp);
				holder.bindstate = (TextView)convertView.findViewById(R.id.text_videolist_list_state);
				holder.right_arrow = (ImageView)convertView.findViewById(R.id.imageView_videolist_more);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_videolist);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			int flag = (Integer)mData.get(position).get("flag");
			
			// The arrow is always hidden, so rows respond to taps only through holder.bar.
			holder.right_arrow.setVisibility(View.GONE);
			
			holder.title_img.setImageResource((Integer)mData.get(position).get("state"));
			holder.title.setText((String)mData.get(position).get("name"));
			holder.desp.setText((String)mData.get(position).get("sn"));
			DsProtocol.SubDevice dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
			holder.bindstate.setText(getString(R.string.state) + getBindState(dev.status));
			
			// status 2: bound and online
			if (((DsProtocol.SubDevice)mData.get(position).get("dev")).status == 2) {
				
				// For modules 1 to 10 on a bound, online device, flag bit 0 clear means the video
				// is off. For example, flag 0x80 shows err_video_off, while flag 0x81 keeps the
				// getBindState text.
				int moduleid = (Integer)mData.get(position).get("moduleid");
				if (moduleid >= 1 && moduleid <= 10) {
					if ((flag & 0x01) == 0) {
						holder.bindstate.setText(getString(R.string.state) + getString(R.string.err_video_off));
					}
				}
			}
			
			// Handlers are attached again on every bind because a recycled row may have shown
			// another position before.
			addClickListener(holder, position);
			addLongClickListener(holder, position);
			
			return convertView;
		}
		
		
		private void addMoreClick(final int position, ViewHolder holder) {
			
			holder.right_arrow.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					DsProtocol.SubDevice dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
					
					if (dev.status == 2) {
						
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putLong("sn", dev.sn);
						bundle.putInt("id", (Integer)mData.get(position).get("moduleid"));
						bundle.putString("name", (String)mData.get(position).get("name"));
						intent.setClass(context, ModuleEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					} else {
						
						switch (dev.status) {
							case 0: {
								Bundle bundle_unbind = new Bundle();
								bundle_unbind.putLong("sn", dev.sn);
								bundle_unbind.putString("name", dev.name);
								bundle_unbind.putInt("devtype", dev.sub_type);
								bundle_unbind.putInt("status", dev.status);
								boolean itv_support = false;
								int flag = 0;
								for (int i = 0; i < dev.module_count; i ++) {
									if (dev.modules.get(i).id == 200) {
										itv_support = true;
										flag = dev.modules.get(i).flag;
									}
								}
								bundle_unbind.putBoolean("itv", itv_support);
								bundle_unbind.putInt("flag", flag);
								Intent intent_unbind = new Intent();
								intent_unbind.setClass(VideoListActivity.this, DeviceEditActivity.class);
								intent_unbind.putExtras(bundle_unbind);
								startActivity(intent_unbind);
								break;
							}
							case 1: {
								AlertToast.showAlert(VideoListActivity.this, getString(R.string.info_binding));
								break;
							}
							case 3: {
								AlertToast.showAlert(VideoListActivity.this, getString(R.string.info_bind_offline));
								break;
							}
						}
						
					}
				}
			});
		}
		
		
		/**
		 * The tap handler reads the device from mData at click time, then either opens the video
		 * screen or acts on the bind status.
		 */
		private void addClickListener(ViewHolder holder, final int position) {
			
			holder.bar.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Map<String, Object> data = mData.get(position);
					DsProtocol.SubDevice dev = (DsProtocol.SubDevice)data.get("dev");
					// Bit 0x80 marks a VIP-only device. With no "vip" entry in gcfg the tap is
					// silently dropped, and with false an alert is shown.
					if ((((Integer)mData.get(position).get("flag")) & 0x80) != 0) { //VIP
						if (gcfg.get("vip") == null) {
							return;
						} else if (!(Boolean)gcfg.get("vip")) {
							AlertToast.showAlert(VideoListActivity.this, getString(R.string.err_not_vip));
							return;
						}
					}
					
					// Only status 2 opens VideoActivity, passing sn, the device flag, name and
					// moduleid.
					if (dev.status == 2) {
						
						Bundle bundle = new Bundle();
						bundle.putLong("sn", dev.sn);
						bundle.putInt("flag", dev.flag);
						bundle.putString("name", (String)mData.get(position).get("name"));
						bundle.putInt("moduleid", (Integer)data.get("moduleid"));
						Intent intent = new Intent();
						intent.putExtras(bundle);
						intent.setClass(context, VideoActivity.class);
						startActivity(intent);
					} else {
						
						switch (dev.status) {
							// Unbound device: the edit screen gets itv set when any module has id
							// 200, plus that module's flag. For example, modules with ids 5 and
							// 200 give itv true and the flag of module 200. Statuses other than 0
							// to 3 do nothing.
							case 0: {
								Bundle bundle_unbind = new Bundle();
								bundle_unbind.putLong("sn", dev.sn);
								bundle_unbind.putString("name", dev.name);
								bundle_unbind.putInt("devtype", dev.sub_type);
								bundle_unbind.putInt("status", dev.status);
								boolean itv_support = false;
								int flag = 0;
								for (int i = 0; i < dev.module_count; i ++) {
									if (dev.modules.get(i).id == 200) {
										itv_support = true;
										flag = dev.modules.get(i).flag;
									}
								}
								bundle_unbind.putBoolean("itv", itv_support);
								bundle_unbind.putInt("flag", flag);
								Intent intent_unbind = new Intent();
								intent_unbind.setClass(VideoListActivity.this, DeviceEditActivity.class);
								intent_unbind.putExtras(bundle_unbind);
								startActivity(intent_unbind);
								break;
							}
							case 1: {
								AlertToast.showAlert(VideoListActivity.this, getString(R.string.info_binding));
								break;
							}
							case 3: {
								AlertToast.showAlert(VideoListActivity.this, getString(R.string.info_bind_offline));
								break;
							}
						}
						
					}
				}
			});
		}
		
		
		/**
		 * The long-press handler shows a dialog titled with the row's title text, with a menu
		 * built from the device's sub_type and flag bits.
		 */
		private void addLongClickListener(final ViewHolder holder, final int position) {
			
			holder.bar.setOnLongClickListener(new android.view.View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					
					final DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
					
					// Sub_type 3 with flag bit 0x01 gets edit and record-timer items, and bit 0x04
					// adds motion detection as item 2. Any other device gets only the edit item.
					if (ij_dev.sub_type == 3 && (ij_dev.flag & 0x01) != 0) {
						
						String[] items;
						if ((ij_dev.flag & 0x04) != 0) {
							items = new String[] {getString(R.string.edit_device), getString(R.string.rec_timer_set), getString(R.string.motion_detection_setting)};
						} else {
							items = new String[] {getString(R.string.edit_device), getString(R.string.rec_timer_set)};
						}
						 new AlertDialog.Builder(VideoListActivity.this)
							.setIcon(null)
							.setTitle(holder.title.getText().toString())
							.setItems(items,new DialogInterface.OnClickListener(){
			   					public void onClick(DialogInterface dialog,int which){
			   						if(which==0){
			   							// The device is read again from mData when the item is
			   							// picked. A module of the local device (sn equals
			   							// dispatchServer.serialNumber, module_id above 0, sub_type
			   							// not 3) opens ModuleEditActivity, and everything else
			   							// opens DeviceEditActivity.
			   							DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
			   							if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
			   								Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putLong("sn", ij_dev.sn);
											bundle.putString("name", ij_dev.name);
											bundle.putInt("moduleid", ij_dev.module_id);
											intent.putExtras(bundle);
			   								intent.setClass(VideoListActivity.this, ModuleEditActivity.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putInt("devtype", ij_dev.sub_type);
											bundle.putLong("sn", ij_dev.sn);
											bundle.putString("name", ij_dev.name);
											bundle.putInt("status", ij_dev.status);
											intent.putExtras(bundle);
											intent.setClass(VideoListActivity.this, DeviceEditActivity.class);
											startActivity(intent);
										}
					   				} else if(which==1){
			   							// The record-timer screen receives only the serial number.
			   							DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
			   							Intent intent = new Intent();
			   							Bundle bundle = new Bundle();
			   							bundle.putLong("sn", ij_dev.sn);
			   							intent.setClass(VideoListActivity.this, RecTimerListActivity.class);
			   							intent.putExtras(bundle);
			   							startActivity(intent);

					   				} else if(which==2){
			   							// The motion-detection screen receives sn, name and
			   							// module_id.
			   							DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
			   							Intent intent = new Intent();
			   							Bundle bundle = new Bundle();
			   							bundle.putLong("sn", ij_dev.sn);
			   							bundle.putString("name", ij_dev.name);
			   							bundle.putInt("moduleid", ij_dev.module_id);
			   							intent.putExtras(bundle);
			   							intent.setClass(VideoListActivity.this, VideoSensitActivity.class);
			   							startActivity(intent);

					   				}
									// The dialog is dismissed after any choice, including an index
									// that matches no branch.
									dialog.dismiss();
								}
							}).show();
						
					} else {
						
						// A one-item menu, so which is only ever 0 here.
						String[] items = {getString(R.string.edit_device)};
						 new AlertDialog.Builder(VideoListActivity.this)
							.setIcon(null)
							.setTitle(holder.title.getText().toString())
							.setItems(items,new DialogInterface.OnClickListener(){
			   					public void onClick(DialogInterface dialog,int which){
			   						if(which==0){
			   							// The same edit routing as the three-item menu, with the
			   							// device read again at pick time.
			   							DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice)mData.get(position).get("dev");
			   							if (ij_dev.sub_type != 3 && ij_dev.sn == dispatchServer.serialNumber && ij_dev.module_id > 0) {
			   								Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putLong("sn", ij_dev.sn);
											bundle.putString("name", ij_dev.name);
											bundle.putInt("moduleid", ij_dev.module_id);
											intent.putExtras(bundle);
			   								intent.setClass(VideoListActivity.this, ModuleEditActivity.class);
											startActivity(intent);
										} else {
											Intent intent = new Intent();
											Bundle bundle = new Bundle();
											bundle.putInt("devtype", ij_dev.sub_type);
											bundle.putLong("sn", ij_dev.sn);
											bundle.putString("name", ij_dev.name);
											bundle.putInt("status", ij_dev.status);
											intent.putExtras(bundle);
											intent.setClass(VideoListActivity.this, DeviceEditActivity.class);
											startActivity(intent);
										}
					   				}
									dialog.dismiss();
								}
							}).show();
						
					}
					
					// Returning true consumes the long press, so the tap handler does not also
					// fire.
					return true;
				}
			});
		}
		
	}
	
	/**
	 * Caches a row's child views so getView skips findViewById on recycled rows.
	 */
	public final class ViewHolder {
		ImageView title_img;
		TextView title;
		TextView desp;
		TextView bindstate;
		ImageView right_arrow;
		View bar;
	}
	
	/**
	 * The back control simply closes this activity.
	 */
	@Override
	public void onClickBk(View v) {
		
		finish();
		
	}
	
	
	/**
	 * Copies each qualifying device from devList into a row map, keeping the device order, and
	 * decides whether to show the no-camera alert.
	 */
	private List<Map<String, Object>> getData(ArrayList<DsProtocol.SubDevice> devList) {
		
		List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();
		
		ListIterator<DsProtocol.SubDevice> itr = devList.listIterator();
		while (itr.hasNext()) {
			DsProtocol.SubDevice dev = itr.next();
			// Only devices that isCamera accepts and that have a nonzero module_id become rows.
			if (isCamera(dev.sub_type) && dev.module_id != 0) {
			
				Map<String, Object> map=new HashMap<String, Object>();
				
				map.put("name", dev.name);
				map.put("sn", proto.formatSn(dev.sn));
				
				map.put("state", R.drawable.device_electric_camera);
				map.put("devtype", dev.sub_type);
				map.put("moduleid", dev.module_id);
				map.put("flag", dev.flag);
				map.put("dev", dev);
				list.add(map);
			}
		}
		
		// The alert shows only on the first empty result. For example, an empty result alerts and
		// sets count to 1, a second empty result stays silent, and a non-empty result resets count
		// to 0 so a later empty result alerts again.
		if (list.size() == 0 && count == 0) {
			AlertToast.showAlert(this, getString(R.string.info_no_camera_modules));
			count ++;
		} else if (list.size() > 0) {
			count = 0;
		}
		
		return list;
		
	}
	
}
