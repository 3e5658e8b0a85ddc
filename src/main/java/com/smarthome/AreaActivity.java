/*
 * Shows the gateway's areas as a grid of tiles followed by one trailing "add" tile, and lets the
 * user open, edit, delete or add an area. On each start, if the cached config allows areas,
 * getAreaInfo queues a CmdAreaConfig list request (action 0) on rsThread. getAreaHandler takes the
 * reply, replaces Areas, caches it in gcfg and appends a blank placeholder. Areas and newAreas
 * then point to the same list, so the adapter's count and its index lookups into Areas stay
 * aligned. A delete sends action 2, and the handler drops the tile and its stored image once the
 * reply arrives.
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

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;

import java.util.ArrayList;

/**
 * 区域列表界面
 */
public class AreaActivity extends SlaveListActivity {
	private AreaAdapter areaAdapter;

	protected boolean hasAlarm = false;
	private Button btn_bk;
	private TextView text_title;
	private GridView GridViewArea;
	/**
	 * Areas received from the gateway; after the first list reply it is the same list object as
	 * newAreas, with the placeholder as its last element.
	 */
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	/**
	 * Backs the adapter count; it starts empty, so the grid shows no tiles, not even the add tile,
	 * until the first list reply arrives.
	 */
	private ArrayList<DsProtocol.Areas> newAreas = new ArrayList<DsProtocol.Areas>();
	/**
	 * create_time of the area whose delete is pending; it is set when delete is chosen in the
	 * long-press dialog and read by the handler to find the image record to drop.
	 */
	private int del_create_time;
	
	/**
	 * Folder prefix joined with an image file name before the name is passed to
	 * FileHelper.deleteSDFile.
	 */
	public static final String PATH_IMG_AREA = "ihome/area_imgs/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The flag is stored as a string, so only the exact text "true" sends the request; a
		// missing key or any other value shows the not-supported message and leaves the grid
		// empty.
		String isSupportArea = (String) gcfg.get("isSupportArea");
		if (isSupportArea != null && isSupportArea.equals("true")) {
			getAreaInfo(0, 0, 0, null);
		} else {
			AlertToast.showAlert(context, getString(R.string.area_no_support));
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

	public void getViews() {
		btn_bk = (Button) findViewById(R.id.button_pagestyle_back);
		btn_bk.setVisibility(View.GONE);
		GridViewArea = (GridView) findViewById(R.id.GridView_pagestyle_list);
		areaAdapter = new AreaAdapter(this);
		GridViewArea.setAdapter(areaAdapter);
		GridViewArea.setScrollingCacheEnabled(true);
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_area));

	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	/**
	 * Builds and queues one CmdAreaConfig request: action 0 lists areas, action 2 deletes area_id.
	 * The handle is registered under "getAreaInfo" only once and then reused, and every request
	 * built here replies to getAreaHandler.
	 */
	private void getAreaInfo(int action, int area_id, int item_num,
			DsProtocol.Scence scence) {
		Packet pkt;
		if (getHandle("getAreaInfo") == null)
			pushHandle("getAreaInfo", getHandle());
		pkt = Packet.clone("CmdAreaConfig",
				getHandle("getAreaInfo").intValue(), getAreaHandler, true, 10);
		if (pkt != null) {
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("area_id", area_id);
			sData.putInt("item_num", item_num);
			// A nonzero result means the bundle could not be turned into a send buffer, so the
			// request is dropped with an error toast instead of being queued.
			if (0 != pkt.makeSendBuffer(sData)) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler getAreaHandler = new MyActivity.MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// getError sets errNo on failure; on success the handler branches on the action in
			// rData, 0 for a list reply and 2 for a delete reply.
			if (getError(msg) != 0) {
				AlertToast.showAlert(
						AreaActivity.this,
						getErrStr(errNo,
								getString(R.string.info_getdataerr)));
			} else {
				int action = rData.getInt("action", 0);
				if(0 == action){//get list
					if (Areas != null) {
						Areas.clear();
					}
					// The reply list replaces Areas rather than being copied into it.
					Areas = (ArrayList<DsProtocol.Areas>) rData
							.getSerializable("Areas");
					// 保存到Cache中
					gcfg.put("Areas", Areas);
					// The blank entry from proto.newAreas() only gives the adapter a last position
					// for the add tile; since newAreas is assigned the same list, the entry lands
					// in Areas too.
					DsProtocol.Areas addArea = proto.newAreas();
					
					newAreas = Areas;
					newAreas.add(addArea);
					areaAdapter.notifyDataSetChanged();
				}
				else if(2 == action){//delete
					// The image record is looked up by the create_time remembered when delete was
					// chosen plus the gateway serial number; a null file name means there is no
					// file to remove.
					String filename = sqlite.remove_scence_img(context, del_create_time, dispatchServer.serialNumber);
					//delete image
					if(filename != null)
					{
						FileHelper filehelper = new FileHelper(context);
						filehelper.deleteSDFile(PATH_IMG_AREA+filename);
						Log.d("Delete a scence image, file name = " + filename);
					}
					// The tile is removed only once the gateway confirms the delete, and the redraw
					// binds the listeners to the new positions.
					int del_area_id = rData.getInt("area_id", 0);
					// The loop stops before the last element, so the placeholder is never matched:
					// with [A(id 3), B(id 5), placeholder] and del_area_id 5, i runs 0..1, B is
					// removed and the list becomes [A, placeholder].
					for (int i = 0; i < Areas.size() - 1; i++) {
						if (Areas.get(i).area_id == del_area_id) {
							Areas.remove(i);
							break;
						}
					}
					areaAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	private class AreaAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public AreaAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The count includes the placeholder, so it is one more than the number of real areas.
			return newAreas.size();
		}

		@Override
		public Object getItem(int position) {
			return newAreas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row inflates menustyle and keeps its child views in a
			// ViewHolder tag, while a recycled row reuses that tag, so visibility set in one
			// branch below carries over unless the other branch sets it again.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.img_bk = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_bk);
				// 暂时隐藏最近情景执行状态
				holder.img_last_exe = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_status);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = (View) convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 最后一个放“添加”
			if (position == newAreas.size() - 1) {
				holder.img.setVisibility(View.GONE);
				holder.img_bk.setVisibility(View.GONE);
				holder.img_last_exe.setVisibility(View.GONE);
				holder.title.setText(getString(R.string.add));
				addClickAddListener(holder, position);
			} else {
				holder.img_last_exe.setVisibility(View.GONE);
				holder.img.setVisibility(View.VISIBLE);
				holder.img_bk.setVisibility(View.VISIBLE);
				holder.title.setVisibility(View.VISIBLE);
				
				holder.img.setImageBitmap(AreaImg(Areas.get(position).image_id,Areas.get(position).create_time));
				holder.title.setText(Areas.get(position).name);
				addClickListener(holder, position);
			}
			return convertView;
		}

		/**
		 * 编辑或删除
		 * 
		 * @param holder
		 * @param position
		 */
		private void addClickListener(final ViewHolder holder,
				final int position) {
			// A tap opens the area's device list, passing its id and name; both listeners read
			// Areas at the position captured when the row was bound.
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("area_id", Areas.get(position).area_id);
					bundle.putString("area_name", Areas.get(position).name);

					intent.setClass(AreaActivity.this,
							AreaDeviceListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					
					String name = Areas.get(position).name;
					String[] items = {
							getString(R.string.ac_modify) + "“" + name + "”",
							getString(R.string.ac_delete) + "“" + name + "”" };
					
					AlertDialog.Builder builder = new AlertDialog.Builder(
							AreaActivity.this)
							.setIcon(null)
							.setTitle(holder.title.getText().toString())
							.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Item 0 opens AreaEditActivity with the area's current
									// fields; item 1 stores create_time in del_create_time before
									// sending the delete, since the handler needs it to find the
									// image after the reply.
									if (which == 0) {
										//修改区域
										Intent intent = new Intent();
										Bundle bundle = new Bundle();
										bundle.putInt("area_id", Areas.get(position).area_id);
										bundle.putInt("image_id", Areas.get(position).image_id);
										bundle.putInt("action", 1);
										bundle.putInt("create_time", Areas.get(position).create_time);
										bundle.putString("area_name", Areas.get(position).name);
										intent.setClass(AreaActivity.this, AreaEditActivity.class);
										intent.putExtras(bundle);
										startActivity(intent);
									} else if (which == 1) {
										del_create_time = Areas.get(position).create_time;
										getAreaInfo(2, Areas.get(position).area_id, 0, null);
									}
									dialog.dismiss();
								}
							});
					builder.show();
					
					// Returning true consumes the long press, so the click listener does not
					// fire on release.
					return true;
				}
			});
		}

		/**
		 * 添加区域
		 * 
		 * @param holder
		 * @param position
		 */
		private void addClickAddListener(final ViewHolder holder,
				final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Areas.size() - 1 leaves out the placeholder, so at most 32 real areas are
					// allowed: with 32 areas the size is 33, 32 >= 32 holds, and the limit toast
					// shows instead of the editor.
					if(Areas.size() - 1 >= 32)
					{
						AlertToast.showAlert(context, getString(R.string.area_max));
					}
					else
					{
						//点击跳转到区域配置界面
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// The same action 1 as an edit, but with create_time 0 and no area_id or
						// name extras.
						bundle.putInt("action", 1);
						bundle.putInt("create_time", 0);
						intent.setClass(AreaActivity.this, AreaEditActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}
			});
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					//长按同样跳转到区域配置界面
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putInt("action", 1);
					bundle.putInt("create_time", 0);
					intent.setClass(AreaActivity.this, AreaEditActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					
					return true;
				}
			});

		}
	}

	/**
	 * Holds the child views of one inflated menustyle row so getView can skip findViewById when a
	 * row is recycled; bar is the clickable container that receives the listeners.
	 */
	public final class ViewHolder {
		View bar;
		ImageView img;
		ImageView img_bk;
		ImageView img_last_exe;
		TextView title;
	}

}
