/*
 * Shows a list of measurement records and lets the user open one entry or delete it. onStart reads
 * a cached list of per-metric point series from gcfg under "measure_data". init_data assigns each
 * series to a metric field by its map key, reversing the series once, and picks mData by type (1
 * weight, 2 body composition, 3 blood pressure). MyListAdapter builds each row from the parallel
 * series of the current type. A click opens BelterMeasureActivity with that row's time; a long
 * click, when not public, queues a delete packet and removes the row from every series of that
 * type. The back button and key rebuild the extras and return to BelterMeasureDataActivity.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class BelterMeasureDataListActivity extends MyActivity
{
	private TextView	title;
	/**
	 * Extras of the launching intent; onClickBk, onKeyDown and the row click read "name" from it,
	 * so they need it to be non-null.
	 */
	private Bundle params;
	private SimpleDateFormat sdf;
	private ListView List;
	/**
	 * Selects the metric group shown: 1 weight, 2 fat/water/muscle/visceral fat, 3 high/low
	 * pressure and pulse. Any other value matches no case in init_data, getView or the listeners.
	 */
	private int type;
	private int fm_id;
	
	private float weight;
	private int height;
	private long devicesn;
	
	private ArrayList<DsProtocol.BelterMeasureData> MeasureDataList;
	private ArrayList<Coordinates.pointData> weigth_point;			//体重
	private ArrayList<Coordinates.pointData> pressure_h_point;		//高压
	private ArrayList<Coordinates.pointData> pressure_l_point;		//低压
	private ArrayList<Coordinates.pointData> plus_point;			//脉搏
	
	private ArrayList<Coordinates.pointData> fat_point;				//脂肪
	private ArrayList<Coordinates.pointData> water_point;			//水分
	private ArrayList<Coordinates.pointData> muscle_point;			//肌肉
	private ArrayList<Coordinates.pointData> visceral_fat_point;	//内脏脂肪
	
	/**
	 * Points at the same list object as the first series of the current type, or at an empty list,
	 * so removals from that series also shrink mData and the row count.
	 */
	private ArrayList<Coordinates.pointData> mData;
	
	/**
	 * True until the first init_data finishes; flashback reverses series only while it is set.
	 */
	private boolean		first;
	/**
	 * Scroll position saved by the scroll listener and reapplied each time the adapter is rebuilt,
	 * so the list does not jump back to the top.
	 */
	private int			scrollPos;
	private int			scrollTop;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		getViews();
		
		Intent in = getIntent();
		params = in.getExtras();
		if(params != null)
		{
			if(params.getString("name") != null)
				title.setText(params.getString("name"));
			devicesn = params.getLong("devicesn", 0l);
			height = params.getInt("height", 0);
			// Weight falls back to 1 and the other numbers fall back to 0 when the extra is
			// absent; all of them are only forwarded to the next activity.
			weight = params.getFloat("weight", 1);
			type = params.getInt("type", 0);
			fm_id = params.getInt("fm_id", 0);
		}
		List.setDivider(null);
		first = true;
		// No zero padding for month, day or hour, so one-digit values print as a single digit.
		sdf = new SimpleDateFormat("yyyy-M-d H:mm");
	}
	
	/**
	 * Each map in Data is expected to hold one metric series under a fixed key. Because of the
	 * else-if chain, a map fills at most one group: a map holding both key 28 and key 20 only sets
	 * weigth_point. Blood pressure needs keys 29 and 30 in the same map; a map with only 29 falls
	 * through to the later checks.
	 */
	private void init_data(ArrayList<Map<Integer, ArrayList<Coordinates.pointData>>> Data)
	{
		if(Data != null)
		{
			// Empty fallback so mData is non-null for types 1 to 3 even when that series never
			// appeared.
			ArrayList<Coordinates.pointData> list = new ArrayList<Coordinates.pointData>();
			for(int i = 0; i < Data.size(); i++)
			{
				if(Data.get(i).get(28) != null)
					weigth_point = flashback(Data.get(i).get(28));
				else if(Data.get(i).get(29) != null && Data.get(i).get(30) != null)
				{
					pressure_h_point = flashback(Data.get(i).get(29));
					pressure_l_point = flashback(Data.get(i).get(30));
				}
				else if(Data.get(i).get(31) != null)
					plus_point = flashback(Data.get(i).get(31));
				else if(Data.get(i).get(20) != null)
					fat_point = flashback(Data.get(i).get(20));
				else if(Data.get(i).get(21) != null)
					water_point = flashback(Data.get(i).get(21));
				else if(Data.get(i).get(22) != null)
					muscle_point = flashback(Data.get(i).get(22));
				else if(Data.get(i).get(27) != null)
					visceral_fat_point = flashback(Data.get(i).get(27));
			}
			// Cleared after the loop, not before it, so every series from this first pass is
			// reversed, and no later onStart reverses them again.
			first = false;
			
			switch(type)
			{
			// mData is the first series of the group. getView indexes the other series of the
			// group by the same position, so they must be at least as long and in the same order.
			case 1:
				mData = weigth_point != null ? weigth_point : list;
				break;
			case 2:
				mData = fat_point != null ? fat_point : list;
				break;
			case 3:
				mData = pressure_h_point != null ? pressure_h_point : list;
				break;
			}
		}
		else
			System.out.println("--------------------------------------------------------------");
	}
	
	/**
	 * 首次调用时将数据倒序排列
	 * @param dest
	 * @return 原列表
	 */
	private ArrayList<Coordinates.pointData> flashback(ArrayList<Coordinates.pointData> dest)
	{
		// Only the calls of the first init_data after onCreate reverse; later calls return dest
		// unchanged, since init_data then sets first to false until a new instance runs onCreate.
		if(first)
		{
			// Reverses in place by swapping mirrored pairs, so the lists stored in gcfg are
			// reversed too. Both branches run the same swaps: for odd sizes (size-1)/2 equals
			// size/2. With size 5, positions (0,4) and (1,3) are swapped and the middle stays put.
			// With size 4, positions (0,3) and (1,2) are swapped.
			Coordinates.pointData temp;
			if(dest.size()%2 == 0)
			{
				for(int i = 0; i < dest.size()/2; i++)
				{
					temp = dest.get(i);
					dest.set(i, dest.get(dest.size()-1-i));
					dest.set(dest.size()-1-i, temp);
				}
			}
			else
			{
				for(int i = 0; i < (dest.size()-1)/2; i++)
				{
					temp = dest.get(i);
					dest.set(i, dest.get(dest.size()-1-i));
					dest.set(dest.size()-1-i, temp);
				}
			}
		}
		return dest;
	}
		
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so the adapter is rebuilt from the cached series each time the
		// activity becomes visible.
		if(gcfg.get("measure_data") != null)
		{
			init_data((ArrayList<Map<Integer, ArrayList<Coordinates.pointData>>>)gcfg.get("measure_data"));
			List.setAdapter(new MyListAdapter(this));
			// Restores the position saved by the scroll listener after the new adapter resets the
			// list.
			List.setSelectionFromTop(scrollPos, scrollTop);
			// No records for this type means nothing to show, so the cache is dropped and the
			// activity closes.
			if(mData.size() <= 0)
			{
				gcfg.remove("measure_data");
				finish();
			}
		}
		
		// Only stored here; nothing else in this class reads MeasureDataList.
		if(gcfg.get("measure_list") != null)
			MeasureDataList = (ArrayList<DsProtocol.BelterMeasureData>)gcfg.get("measure_list");
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	private void getViews()
	{
		title = (TextView)findViewById(R.id.text_pagestyle2list_title);
		List = (ListView)findViewById(R.id.listview_pagestyle2list_list);
		List.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				int top = 0;
				// State 0 is the idle state, so the first visible row is saved only once scrolling
				// stops. The pixel offset below is saved on every state change.
				if(scrollState == 0)
					scrollPos = List.getFirstVisiblePosition();
				if(mData != null)
				{
					View v = List.getChildAt(0);
					// The offset of the first child keeps a partly scrolled row at the same place;
					// with no children it is 0.
					top = (v == null) ? 0 : v.getTop();
					scrollTop = top;
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){}
		});
	}
	
	@Override
	public void onClickBk(View v)
	{
		Bundle bundle = new Bundle();
		// Passes the same identity extras back so the previous screen can reload this device's
		// data.
		bundle.putString("name", params.getString("name"));
		bundle.putInt("fm_id", fm_id);
		bundle.putLong("devicesn", devicesn);
		bundle.putInt("height", height);
		bundle.putFloat("weight", weight);
		Intent it = new Intent();
		it.setClass(this, BelterMeasureDataActivity.class);
		it.putExtras(bundle);
		startActivity(it);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A repeat count of 0 limits the navigation to the first event of a held key.
			// super.onKeyDown still runs afterwards.
			if(event.getRepeatCount() == 0)
			{
				Bundle bundle = new Bundle();
				bundle.putString("name", params.getString("name"));
				bundle.putInt("fm_id", fm_id);
				bundle.putLong("devicesn", devicesn);
				bundle.putInt("height", height);
				bundle.putFloat("weight", weight);
				Intent it = new Intent();
				it.setClass(this, BelterMeasureDataActivity.class);
				it.putExtras(bundle);
				startActivity(it);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void delMeasureData(int time, ArrayList<DsProtocol.BelterMeasureParameter> parameter)
	{
		// The handle is registered once under "delmeasuredata" and reused by later deletes.
		if(getHandle("delmeasuredata") == null)
			pushHandle("delmeasuredata", getHandle() );
		// Replies to this packet go to delMeasureDataHandler. A null clone means nothing is sent.
		Packet pkt = Packet.clone("CmdMeasureDel", getHandle("delmeasuredata"), delMeasureDataHandler );
		if(pkt != null)
		{
			// sData is a field of the base activity and is replaced on every call. md_id carries
			// the current type.
			sData = new Bundle();
			sData.putInt("time", time);
			sData.putInt("fm_id", fm_id);
			sData.putInt("md_id", type);
			sData.putSerializable("Parameter", parameter);
			// A nonzero result means the buffer could not be built; the error is shown and the
			// packet is not queued. Otherwise rsThread sends it.
			if(pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(BelterMeasureDataListActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}
	
	private Handler delMeasureDataHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(getError(msg) != 0)
				AlertToast.showAlert(BelterMeasureDataListActivity.this, getErrStr(errNo, getString( R.string.info_getdataerr ) ) );
			else
			{
				AlertToast.showAlert(BelterMeasureDataListActivity.this, getString(R.string.belter_del_measure_succeed));
				// The long click removes the row before this reply arrives, so mData already has
				// the count after the delete. Only an empty list clears the cache and closes the
				// screen.
				if(mData.size() > 0)
					return;
				gcfg.remove("measure_data");
				finish();
			}
		}
	};
	
	/**
	 * 自定义适配器
	 */
	public class MyListAdapter extends BaseAdapter
	{
		/**
		 * context is kept but not read here; only the inflater is used.
		 */
		public MyListAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// The row count comes from mData, the first series of the current type.
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Inflated rows cache their child views in a ViewHolder tag, so recycled rows skip the
			// findViewById lookups.
			if(convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_belter_datalist, null);
				holder.title1 = (TextView)convertView.findViewById(R.id.list_style8_title1);
				holder.title2 = (TextView)convertView.findViewById(R.id.list_style8_title2);
				holder.title3 = (TextView)convertView.findViewById(R.id.list_style8_title3);
				holder.title4 = (TextView)convertView.findViewById(R.id.list_style8_title4);
				
				holder.data1 = (TextView)convertView.findViewById(R.id.list_style8_data1);
				holder.data2 = (TextView)convertView.findViewById(R.id.list_style8_data2);
				holder.data3 = (TextView)convertView.findViewById(R.id.list_style8_data3);
				holder.data4 = (TextView)convertView.findViewById(R.id.list_style8_data4);
				holder.date = (TextView)convertView.findViewById(R.id.list_style8_data);
				
				holder.row1 = convertView.findViewById(R.id.RelativeLayout_list_style8_row1);
				holder.row2 = convertView.findViewById(R.id.RelativeLayout_list_style8_row2);
				holder.row3 = convertView.findViewById(R.id.RelativeLayout_list_style8_row3);
				holder.row4 = convertView.findViewById(R.id.RelativeLayout_list_style8_row4);
				holder.right_arrow = (ImageView)convertView.findViewById(R.id.list_style8_right_arrow);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_list_style8);
				
				convertView.setTag(holder);
			}
			else
				holder = (ViewHolder)convertView.getTag();
			holder.right_arrow.setClickable(false);
			
			switch(type)
			{
			case 1:
				// Rows 2 to 4 are hidden for weight. All rows in one list share the same type, so
				// a recycled view never needs them shown again.
				holder.row2.setVisibility(View.GONE);
				holder.row3.setVisibility(View.GONE);
				holder.row4.setVisibility(View.GONE);
				holder.title1.setText(R.string.belter_measure_weight);
				holder.data1.setText(weigth_point.get(position).Data + "kg");
				// time is in seconds. The long multiply avoids int overflow: 3,000,000 s times
				// 1000 is 3,000,000,000 ms, which is above the int maximum of 2,147,483,647.
				holder.date.setText(sdf.format(new Date(weigth_point.get(position).time * 1000L)));
				break;
			case 2:
				holder.title1.setText(R.string.belter_measure_fat);
				holder.title2.setText(R.string.belter_measure_water);
				holder.title3.setText(R.string.belter_measure_muscle);
				holder.title4.setText(R.string.belter_measure_visceral_fat);
				
				holder.data1.setText(fat_point.get(position).Data + "%");
				holder.data2.setText(water_point.get(position).Data + "%");
				holder.data3.setText(muscle_point.get(position).Data + "kg");
				// The cast truncates the value, so 9.8 prints as 9.
				holder.data4.setText((int)visceral_fat_point.get(position).Data  + "");
				holder.date.setText(sdf.format(new Date(fat_point.get(position).time * 1000L)));
				
				break;
			case 3:
				holder.row4.setVisibility(View.GONE);
				holder.title1.setText(R.string.belter_measure_pressure_h);
				holder.title2.setText(R.string.belter_measure_pressure_l);
				holder.title3.setText(R.string.belter_measure_plus);
				
				// Pressure and pulse are truncated to whole numbers, for example 120.7 prints as
				// 120mmHg.
				holder.data1.setText((int)pressure_h_point.get(position).Data + "mmHg");
				holder.data2.setText((int)pressure_l_point.get(position).Data + "mmHg");
				holder.data3.setText((int)plus_point.get(position).Data + 
						getString(R.string.belter_measure_unit_plus));
				
				holder.date.setText(sdf.format(new Date(pressure_h_point.get(position).time * 1000L)));
				break;
			}
			
			// Listeners are set again on each bind, so a recycled row acts on its current position
			// rather than the one it was first built for.
			addClickListener(holder, position);
			addLongClickListener(holder,position);
			return convertView;
		}
		
		private void addLongClickListener(ViewHolder holder, final int position)
		{
			View.OnLongClickListener longclickListener = new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View v)
				{
					// Public data cannot be deleted. Returning !isPublic leaves the long press
					// unconsumed in that case.
					if(!isPublic)
					{
						new AlertDialog.Builder(BelterMeasureDataListActivity.this)
						.setIcon(null)
						.setTitle(R.string.belter_del_measure)
						.setItems(new String[]{getString(R.string.belter_del_measure)}, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// The dialog has a single item, so index 0 is the only choice.
								switch(which)
								{
								case 0:
									//删除数据
									DsProtocol.BelterMeasureParameter Weight_Parameter;
									DsProtocol.BelterMeasureParameter water_l_Parameter;
									DsProtocol.BelterMeasureParameter fat_Parameter;
									DsProtocol.BelterMeasureParameter muscle_Parameter;
									DsProtocol.BelterMeasureParameter visceral_fat_Parameter;
									DsProtocol.BelterMeasureParameter pressure_h_Parameter;
									DsProtocol.BelterMeasureParameter pressure_l_Parameter;
									DsProtocol.BelterMeasureParameter plus_Parameter;
									
									ArrayList<DsProtocol.BelterMeasureParameter> parameter = new ArrayList<DsProtocol.BelterMeasureParameter>();
									switch(type)
									{
									case 1:
										Weight_Parameter = proto.newBelterMeasureParameter();
										Weight_Parameter.MeasureData = weigth_point.get(position).MeasureData;
										Weight_Parameter.type = weigth_point.get(position).type;
										parameter.add(Weight_Parameter);
										
										// The request carries the row's time plus the MeasureData
										// and type of each series. The local row is removed right
										// after the packet is queued, before any reply.
										delMeasureData(weigth_point.get(position).time, parameter);
										weigth_point.remove(position);
										break;
									case 2:
										fat_Parameter = proto.newBelterMeasureParameter();
										water_l_Parameter = proto.newBelterMeasureParameter();
										muscle_Parameter = proto.newBelterMeasureParameter();
										visceral_fat_Parameter = proto.newBelterMeasureParameter();
										
										fat_Parameter.MeasureData  = fat_point.get(position).MeasureData;
										fat_Parameter.type = fat_point.get(position).type;
										
										water_l_Parameter.MeasureData  = water_point.get(position).MeasureData;
										water_l_Parameter.type = water_point.get(position).type;
										
										muscle_Parameter.MeasureData  = muscle_point.get(position).MeasureData;
										muscle_Parameter.type = muscle_point.get(position).type;
										
										visceral_fat_Parameter.MeasureData  = visceral_fat_point.get(position).MeasureData;
										visceral_fat_Parameter.type = visceral_fat_point.get(position).type;
										
										parameter.add(fat_Parameter);
										parameter.add(water_l_Parameter);
										parameter.add(muscle_Parameter);
										parameter.add(visceral_fat_Parameter);
										
										// All four composition series are removed at the same
										// position to keep them aligned with fat_point, which
										// drives mData.
										delMeasureData(fat_point.get(position).time, parameter);
										fat_point.remove(position);
										water_point.remove(position);
										muscle_point.remove(position);
										visceral_fat_point.remove(position);
										
										break;
									case 3:
										pressure_h_Parameter = proto.newBelterMeasureParameter();
										pressure_l_Parameter = proto.newBelterMeasureParameter();
										plus_Parameter = proto.newBelterMeasureParameter();
										
										pressure_h_Parameter.MeasureData = pressure_h_point.get(position).MeasureData;
										pressure_h_Parameter.type = pressure_h_point.get(position).type;
										
										pressure_l_Parameter.MeasureData = pressure_l_point.get(position).MeasureData;
										pressure_l_Parameter.type = pressure_l_point.get(position).type;
										
										plus_Parameter.MeasureData = plus_point.get(position).MeasureData;
										plus_Parameter.type = plus_point.get(position).type;
										
										parameter.add(pressure_h_Parameter);
										parameter.add(pressure_l_Parameter);
										parameter.add(plus_Parameter);
										
										delMeasureData(pressure_h_point.get(position).time, parameter);
										pressure_h_point.remove(position);
										pressure_l_point.remove(position);
										plus_point.remove(position);
										break;
									}
									
									break;
								}
								dialog.dismiss();
								// A new adapter re-binds every row after the removal, and the
								// saved scroll position is applied again.
								List.setAdapter(new MyListAdapter(BelterMeasureDataListActivity.this));
								List.setSelectionFromTop(scrollPos, scrollTop);
							}
						}).show();
					}
					
					return !isPublic;
				}
			};
			holder.bar.setOnLongClickListener(longclickListener);
		}
		
		/**
		 * Opens the detail screen for the tapped record, identified by its time in seconds, and
		 * closes this list. The next onStart of a new instance rebuilds it from the cache.
		 */
		private void addClickListener(ViewHolder holder, final int position)
		{
			View.OnClickListener clickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					intent.setClass(BelterMeasureDataListActivity.this, BelterMeasureActivity.class);
					bundle.putLong("devicesn", devicesn);
					bundle.putInt("fm_id", fm_id);
					bundle.putInt("type", type);
					bundle.putInt("height", height);
					bundle.putFloat("weight", weight);
					bundle.putString("name", params.getString("name"));
					switch(type)
					{
					case 1:
						bundle.putInt("time", weigth_point.get(position).time);
						break;
					case 2:
						bundle.putInt("time", fat_point.get(position).time);
						break;
					case 3:
						bundle.putInt("time", pressure_h_point.get(position).time);
						break;
					}
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}
			};
			holder.bar.setOnClickListener(clickListener);
		}
		
		private Context context;
		private LayoutInflater mInflater;
	}
	
	/**
	 * Holds the child views of one inflated row. getView stores it as the view tag and reads it
	 * back when the row is recycled.
	 */
	public final class ViewHolder
	{
		TextView title1;
		TextView title2;
		TextView title3;
		TextView title4;
		
		TextView data1;
		TextView data2;
		TextView data3;
		TextView data4;
		
		TextView date;
		View row1;
		View row2;
		View row3;
		View row4;
		
		ImageView right_arrow;
		View bar;
	}
}
