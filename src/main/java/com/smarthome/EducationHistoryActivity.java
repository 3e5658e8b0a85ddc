/*
 * Shows usage time per category (today, this week, last week) fetched with a GetStat request on
 * every resume. getHisHandler turns the returned HisStat array into row maps keyed "type",
 * "today", "week" and "lastweek", skipping categories whose three times are all zero. It then
 * rebuilds the adapter over mData and restores the saved scroll position. When exactly four
 * entries are all zero, four placeholder rows with the "none" text are appended instead. Category
 * names are mapped to English labels when language is "en".
 */
package com.smarthome;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EducationHistoryActivity extends MyActivity {

	private TextView title;
	private ListView List; 
	private View view_main;
	/**
	 * Created with the field so that clear() and the adapter's getCount can run before the first
	 * reply.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>(); 
    private int scrollPos;
    private int scrollTop; 
    /**
     * Tally of all-zero categories in the current reply, reset at the start of each reply and
     * after placeholders are added.
     */
    private int count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
	
		getViews();
		List.setDivider(null);

		List.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The row index is saved only when scrolling settles; the pixel offset of the
				// first row is refreshed on every state change.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if(mData != null){
					View v=List.getChildAt(0);
					scrollTop = (v==null)?0:v.getTop();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			
			}
	
		});
				
	}
			
	
	
	private void getViews(){
		
		view_main = findViewById(R.id.RelativeLayout_pagestyle2list_list);
		view_main.setBackgroundResource(R.drawable.login_middle_table);

		title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		title.setText(getString(R.string.history));
		
		//获得引用XML布局文件的对象
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);

	}
	
	
	
	
	@Override
	public void onStart(){
		super.onStart();
	}	
		
	@Override
	public void onResume(){
		super.onResume();
		// Every resume refetches the statistics.
		getHisInfo();
	}
	
	public void onClickBk(View v) {
		finish();
	}
	
	private Handler getHisHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			int error = this.getError(msg); 
			if(error != 0){
				AlertToast.showAlert(EducationHistoryActivity.this, getErrStr(this.errNo, getString(R.string.info_getdataerr)));
				// For the particular what/errNo pair tested here, the entry given by msg.arg1 is
				// also removed from rsThread; any other error only shows the alert.
				if(msg.what == 142){
					if(errNo == 42){
						rsThread.remove(msg.arg1);
					}
				}
				return;
			}else{

				// Old rows are dropped before the reply is turned into new ones.
				if(mData != null){
					mData.clear();
				}
				DsProtocol.HisStat[] hisStat = (DsProtocol.HisStat[]) rData.getSerializable("hisStat");

				
				if(hisStat != null) {
				    // count only the empty categories of this response
				    count = 0;
				    for (int i = 0; i < hisStat.length; i++) {
				    	// A category gets a row only if at least one of its three times is above
				    	// zero.
				    	if(hisStat[i].today_minute>0||hisStat[i].this_week_minute>0||hisStat[i].last_week_minute>0){
				    		Map<String, Object> map = new HashMap<String, Object>();
							if(language.equals("en")){
								// hisType holds the English name of this category. A
								// name matching none of the four leaves the type empty.
								String hisType = "";
								if(hisStat[i].name.equals(getString(R.string.studyZh))){
									hisType = "Study";
								}else if(hisStat[i].name.equals(getString(R.string.entertainmentZh))){
									hisType = "Game";
								}else if(hisStat[i].name.equals(getString(R.string.qqZH))){
									hisType = "IM";
								}else if(hisStat[i].name.equals(getString(R.string.otherZH))){
									hisType = "Other";
								}
								map.put("type", "" + hisType);
								
							}else if(language.equals("zh")){
								map.put("type", "" + hisStat[i].name);
							}
				    		// Each minute count is turned into display text by
				    		// TimeFormat.durationFormat.
				    		map.put("today", ""+ TimeFormat.getInstance(EducationHistoryActivity.this).durationFormat(hisStat[i].today_minute,false));
							map.put("week", ""+ TimeFormat.getInstance(EducationHistoryActivity.this).durationFormat(hisStat[i].this_week_minute,false));
							map.put("lastweek", ""+ TimeFormat.getInstance(EducationHistoryActivity.this).durationFormat(hisStat[i].last_week_minute,false));
				    		mData.add(map);
				    	
				    	}
						// Example: a reply with four entries all at zero makes count 4 and adds
						// the four placeholder rows; with three zero entries count is 3 and only
						// the non-zero category is listed.
						if(hisStat[i].today_minute ==0&&hisStat[i].this_week_minute ==0&&hisStat[i].last_week_minute ==0){
							count++;
						}					
					}
				    if(count==4){
				    	String hisType[] = {getString(R.string.study), 
				    			getString(R.string.entertainment),
				    			getString(R.string.qq), 
				    			getString(R.string.other)};
						for(int j=0;j<hisType.length;j++){
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("type", hisType[j]);
							map.put("today", getString(R.string.nonemin_latelyrecord));			
							map.put("week", getString(R.string.nonemin_latelyrecord));
							map.put("lastweek", getString(R.string.nonemin_latelyrecord));
							mData.add(map);
						}
				    	count = 0;
				    }
				   
				    // A new adapter is attached for each reply, and the scroll position saved by
				    // the listener is reapplied.
				    List.setAdapter(new MyListAdapter(EducationHistoryActivity.this)); 
				    List.setSelectionFromTop(scrollPos, scrollTop);
				    
				    
				}else{
					// A reply without a hisStat array only shows an alert; mData has already been
					// cleared at this point.
					AlertToast.showAlert(EducationHistoryActivity.this, getString(R.string.info_getdataerr));
				}
			}
		}
	};
	
	/**
	 * Registers a handle under "getstat" only once, then builds a GetStat packet bound to it and
	 * to getHisHandler, carrying only the device serial number. A null packet does nothing, and a
	 * failure to build the send buffer shows an alert instead of queuing the packet.
	 */
	private void getHisInfo() {		
		if (getHandle("getstat") == null) {
			pushHandle("getstat",getHandle());
		}
		
		Packet pkt = Packet.clone("GetStat", getHandle("getstat"), getHisHandler, true, 30);
		
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,this.getErrStr(pkt.getErrNo(), this.getString(R.string.info_getdataerr)));
			} else {
				rsThread.add(pkt);
			}
	
		}
	}
	
/**
 * Reads the activity's mData directly; getItem and getItemId return fixed values.
 */
public class MyListAdapter extends BaseAdapter{
		
		private Context context; 
		private LayoutInflater mInflater;
			
			public MyListAdapter(Context context){
			  this.context = context;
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

			/**
			 * Reuses rows through the ViewHolder in the view's tag and fills the four text views
			 * from the row map's string values.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
				
				ViewHolder holder; 

				if(convertView == null){
					holder = new ViewHolder();  
					convertView = mInflater.inflate(R.layout.edu_history, null);
					
					holder.type = (TextView) convertView.findViewById(R.id.history_type);
					holder.today = (TextView) convertView.findViewById(R.id.history_textView2);
					holder.week = (TextView) convertView.findViewById(R.id.history_textView4);
					holder.lastweek = (TextView) convertView.findViewById(R.id.history_textView6);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
		
				holder.type.setText((String) mData.get(position).get("type"));
				holder.today.setText((String) mData.get(position).get("today"));
				holder.week.setText((String) mData.get(position).get("week"));
				holder.lastweek.setText((String) mData.get(position).get("lastweek"));
		        
		        return convertView;
			}

		}
			
		/**
		 * Caches the four text views of a row so that recycled rows skip findViewById.
		 */
		public class ViewHolder{
			TextView type;
			TextView today;
			TextView week;
			TextView lastweek;
		}
		
}
