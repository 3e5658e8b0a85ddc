/*
 * Shows the family members stored on one device as a list and lets the user open, edit, add or
 * delete them. The extras read in onCreate set the device serial and whether the device supports
 * members, and getViews depends on those flags. Each onStart queues a member-list query on
 * rsThread, and getMemberListHandler rebuilds the adapter from the reply with the current member
 * moved first. Taps and long presses send member changes through modifyMember and open other
 * screens, and the saved scroll position is restored each time the adapter is rebuilt.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

//健康
public class HealthListActivity extends MyActivity{
	/**
	 * Keeps the add-member hint to one showing while the list stays empty; the delete path sets it
	 * back to 0 so the hint can appear again.
	 */
	private int addcount;
	private Bundle params;
	/**
	 * Device serial from the "sn" extra, 0 when it is absent, and passed on to every screen opened
	 * from here.
	 */
	private long devicesn;
	/**
	 * When false, onStart sends no query and getViews hides the add button.
	 */
	private boolean isHave;
	private boolean firstpageIn;
	private ListView List;
	private List<Map<String, Object>> mData =  new ArrayList<Map<String, Object>>();
	private View view_pagestyle3list;
	private TextView text_title;
	private Button btn_add;
	/**
	 * Backing list for MyListAdapter, replaced by each successful query reply; until the first
	 * reply it is null, which getCount treats as an empty list.
	 */
	private ArrayList<DsProtocol.BelterFamilyMember> belterFamilyMember;
	//滚动参数定义
	private int scrollPos;
	/**
	 * Pixel offset of the first visible row, used with scrollPos in setSelectionFromTop after each
	 * adapter rebuild.
	 */
	private int scrollTop;
	/**
	 * Limits the no-current-member warning to one showing; onStart and any reply that holds a
	 * current member reset it to 0.
	 */
	private int fm_no_next_count;
	private int position;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagestyle3_list);   
        addcount = 0;
        Intent intent = getIntent();
        params = intent.getExtras();
        // Without extras, devicesn stays 0 and both flags stay false, so no query is sent and the
        // add button is hidden.
        if ( params != null ) {
        	devicesn = params.getLong("sn", 0L);
        	isHave = params.getBoolean("isHaveBelter", false);
        	firstpageIn = params.getBoolean("firstpageIn", false);
        }
        // Runs after the extras are read because getViews chooses the background and the
        // add-button visibility from firstpageIn and isHave.
        getViews();
    }  
    
    public void onStart() {
    	super.onStart();
    	if ( isHave ) {
    		// Reset on every start so the warning can show once again after the user returns to
    		// this screen.
    		fm_no_next_count = 0; /* 还回到首页面的成员列表，才激活该标记，显示提示信息*/
    		getMemberListInfo();
    		rsThread.setFreshTime(5);
    	}
    	else {
    		AlertToast.showAlert(this, getString(R.string.not_support_belter));
    	}
    }
    public void onResume() {
    	super.onResume();
    }    
    /* 获取成员列表信息 */
    private void getMemberListInfo() {
    	Packet pkt = null;
    	// The handle is stored under this key the first time, so later queries reuse it.
    	if ( getHandle("belterfamilymember") == null )
    		pushHandle("belterfamilymember", getHandle());
    	// Replies go to getMemberListHandler; if clone returns null, nothing is sent and no error
    	// is shown.
    	pkt = Packet.clone("CmdFmQ", getHandle("belterfamilymember"), getMemberListHandler, true, 5);
    	if ( pkt != null ) {
    		sData = new Bundle();
    		// A nonzero result means the request buffer could not be built, so the packet is
    		// dropped with a toast instead of being queued.
    		if (pkt.makeSendBuffer(sData) != 0) {
        		AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));           		
        	}
        	else
        		rsThread.add(pkt);
    	}
    }
    
    /* 发送修改某一个成员信息 */
    private void modifyMember(DsProtocol.BelterFamilyMember FamilyMember) {
    	Packet pkt = null;
    	if ( getHandle("modify_member") == null )
    		pushHandle("modify_member", getHandle());
    	// Unlike the list query, this clone passes no extra arguments, and its replies go to
    	// getMemberInfoHandler, which only reports errors.
    	pkt = Packet.clone("CmdFmConfigQ", getHandle("modify_member"), getMemberInfoHandler);
    	if ( pkt != null ) {
    		// Every member field, action included, is copied into the request, so callers set
    		// action before calling; weight is sent in the same raw units the list holds.
    		sData = new Bundle();
    		sData.putInt("bd_year", FamilyMember.bd_year);
    		sData.putFloat("weight", FamilyMember.weight);
			sData.putInt("bd_month", FamilyMember.bd_month);
			sData.putInt("height", FamilyMember.height);
			sData.putInt("sex", FamilyMember.sex);
			sData.putInt("career", FamilyMember.career);
			sData.putInt("step", FamilyMember.step);
			sData.putInt("id", FamilyMember.id);
			sData.putInt("action", FamilyMember.action);
			sData.putBoolean("is_current", FamilyMember.is_current);
			sData.putString("name", FamilyMember.name);
    		if (pkt.makeSendBuffer(sData) != 0) {
        		AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));          		
        	}
        	else
        		rsThread.add(pkt);
    	}
    }
    
	private void getViews() {
		text_title = (TextView)findViewById(R.id.text_pagestyle3list_title);
		text_title.setText(getString(R.string.function_health));
		btn_add = (Button)findViewById(R.id.btn_pagestyle3list_save);
		
		{		
							
			if ( firstpageIn )
			{
				view_pagestyle3list = (View)findViewById(R.id.RelativeLayout_pagestyle3list);
				view_pagestyle3list.setBackgroundResource(R.drawable.bk);
			}
			
			if ( isHave ) {
		        btn_add.setVisibility(View.VISIBLE);
		        btn_add.setBackgroundResource(R.drawable.add);
			}
			else {
				btn_add.setVisibility(View.GONE);
			}
	       
			List = (ListView)findViewById(R.id.listview_pagestyle3list_list);
	        //监听滚动事件
	        List.setOnScrollListener(new AbsListView.OnScrollListener() {
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// The first visible row is saved only when scrolling stops.
					if ( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ) { //滚动停止
							scrollPos = List.getFirstVisiblePosition();
					} 
					// The top offset is saved on every state change and is 0 when the list has no
					// child views.
					if ( mData != null ){
						View v = List.getChildAt(0);
						scrollTop = ( v == null ) ? 0 : v.getTop();   						
					}
				}
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
	    }
	}
    
	/** 监听返回事件 */
    public void onClickBk(View v) {
        finish();
    }
    
    /** 监听添加事件 */
    public void onClickSave(View v) {
    	// On a shared device the add screen is not opened; a toast is shown instead.
    	if ( isPublic )
    		AlertToast.showAlert(this, getString(R.string.info_share_belter_control));
    	else {
    		Intent intent = new Intent();
    		Bundle bundle = new Bundle();
    		bundle.putLong("devicesn", devicesn);
    		intent.setClass(getBaseContext(), BelterMemberAddActivity.class);
    		intent.putExtras(bundle);
    		startActivity(intent);
    	}
    }
    
    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    public final class ViewHolder{
    	public View add_bar;
    	public View bar;
		Button add;
		TextView name;
		public TextView desp;
		TextView next;
		public ImageView right_arrow;
	}
    
    public class MyListAdapter extends BaseAdapter{  

        private LayoutInflater mInflater;
        private Context context;
        
        public MyListAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }
        
		public int getCount() {      
			// A null list counts as zero rows, so the adapter can be set before any reply arrives.
			return belterFamilyMember != null ? belterFamilyMember.size() : 0;
		}

		public Object getItem(int position) {    
			return null;   
		}

		public long getItemId(int position) {       
			return 0;    
		}
		
		public View getView(final int position, View convertView, ViewGroup parent){
			ViewHolder holder = null;
			// A new row is inflated only when the list offers no recycled view; otherwise the
			// holder stored in its tag is reused.
			if (convertView == null) {
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.liststyle_belter_memberlist, null);
				holder.name = (TextView)convertView.findViewById(R.id.fmlist_style_title); 
				holder.desp = (TextView)convertView.findViewById(R.id.fmlist_style_desp); 
				holder.next = (TextView)convertView.findViewById(R.id.fmlist_style_next); 
				holder.right_arrow = (ImageView)convertView.findViewById(R.id.fmlist_right_arrow);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_fmlist_style);	
				convertView.setTag(holder);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			// Listeners are set again on every call because a recycled row may now show a
			// different position than when its listeners were first attached.
			addMoreClick(position, holder);
			// The extra label is shown only on the row of the current member.
			if ( !belterFamilyMember.get(position).is_current ) {
				holder.next.setVisibility(View.GONE);
			}
			else {
				holder.next.setVisibility(View.VISIBLE);
			}
			holder.name.setText(belterFamilyMember.get(position).name);			
			String sex;
			if ( belterFamilyMember.get(position).sex == 0 )
				sex = getString(R.string.belter_member_sx_man);
			else 
				sex = getString(R.string.belter_member_sx_woman);
			// For a member born eight years before the current year, old starts at 8.
			int old = Calendar.getInstance().get(Calendar.YEAR) - belterFamilyMember.get(position).bd_year;
			// 如果当前月份小于生日月份则应该少一岁
			if ( belterFamilyMember.get(position).bd_year < Calendar.getInstance().get(Calendar.YEAR))
				if ( Calendar.getInstance().get(Calendar.MONTH) + 1 < belterFamilyMember.get(position).bd_month )
					old--;
			// Ages of 1 or less use one age-unit string and older ages use another; the rest of
			// the text is the same.
			if ( old <= 1 )	{
				// Height is shown as stored and weight divided by 10, so a stored weight of 655
				// prints as 65.5.
				holder.desp.setText(new StringBuilder().append(sex)
						.append(getString(R.string.belter_member_comma))
						.append(old).append(getString(R.string.belter_member_old_iu))
						.append(belterFamilyMember.get(position).height).append(getString(R.string.belter_member_height_iu))
						.append(belterFamilyMember.get(position).weight / 10.0f).append(getString(R.string.belter_member_weight_iu)).toString());
			}
			else {
				holder.desp.setText(new StringBuilder().append(sex)
						.append(getString(R.string.belter_member_comma))
						.append(old).append(getString(R.string.belter_member_old_ius))
						.append(belterFamilyMember.get(position).height).append(getString(R.string.belter_member_height_iu))
						.append(belterFamilyMember.get(position).weight / 10.0f).append(getString(R.string.belter_member_weight_iu)).toString());
			}
			addClickListener(holder, position);
			addLongClickListener(holder, position);
			return convertView;
		}		
		
		/**
		 * The arrow opens the edit screen with the member's raw stored weight, not divided by 10.
		 */
		private void addMoreClick(final int position, final ViewHolder holder) {
			holder.right_arrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
	        		Bundle bundle = new Bundle();
	        		bundle.putString("name", belterFamilyMember.get(position).name);
	        		bundle.putInt("sex", belterFamilyMember.get(position).sex );
	        		bundle.putInt("bd_year", belterFamilyMember.get(position).bd_year );
	        		bundle.putInt("bd_month", belterFamilyMember.get(position).bd_month);
	        		bundle.putInt("height", belterFamilyMember.get(position).height);
	        		bundle.putFloat("weight", belterFamilyMember.get(position).weight);	
	        		bundle.putInt("id", belterFamilyMember.get(position).id);
	        		bundle.putBoolean("is_current", belterFamilyMember.get(position).is_current);
	        		bundle.putLong("devicesn", devicesn);
	        		intent.setClass(context, BelterMemberEditActivity.class);
	        		intent.putExtras(bundle);
	        		startActivity(intent);
				}
			});
		}
		
		/**
		 * A tap on the row makes that member current, sends the change, and opens the
		 * recent-measurement screen.
		 */
		private void addClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(
				new View.OnClickListener() {					
					public void onClick(View v) {
						// The local list is changed before sending, so the new current flag shows
						// only after the next list reply redraws the rows.
						belterFamilyMember.get(position).is_current = true;
						belterFamilyMember.get(position).action = 2;
						modifyMember(belterFamilyMember.get(position));	
						Bundle bundle = new Bundle();
		        		bundle.putString("name", belterFamilyMember.get(position).name);
		        		bundle.putInt("fm_id", belterFamilyMember.get(position).id);
		        		bundle.putLong("devicesn", devicesn);
		        		bundle.putInt("height", belterFamilyMember.get(position).height);
		        		// The measurement screen gets weight already divided by 10, unlike the
		        		// edit screens.
		        		bundle.putFloat("weight", belterFamilyMember.get(position).weight / 10.0f);
		        		Intent intent = new Intent();
		        		intent.setClass(HealthListActivity.this, BelterMeasureLatelyActivity.class);
		        		intent.putExtras(bundle);
		        		startActivity(intent);
					}
				}
			);
		}
		
		/**
		 * A long press offers delete and modify for the member in a dialog titled with the row's
		 * name.
		 */
		private void addLongClickListener(final ViewHolder holder, final int position) {
			holder.bar.setOnLongClickListener(
				new View.OnLongClickListener() {				
					public boolean onLongClick(View v) {
						// On a shared device the press is not consumed and no dialog opens.
						if ( isPublic )
				    		return false;
						new AlertDialog.Builder(HealthListActivity.this)
							.setIcon(null)  
				            .setTitle(holder.name.getText().toString())
				            .setItems(new String[]{getString(R.string.belter_info_del_fm), getString(R.string.belter_info_modify_fm)}, new DialogInterface.OnClickListener() {
				            	public void onClick(DialogInterface dialog, int which) {
				            		// Item 0 is delete and item 1 is modify, in the order of the
				            		// array passed to setItems.
				            		if ( which == 0 ) {
				            			addcount = 0;
				            			DsProtocol.BelterFamilyMember ConfigInfo = belterFamilyMember.get(position);
				            			ConfigInfo.action = 3;
				            			// The delete request is built from the member before it is
				            			// removed locally, and the list is updated without waiting
				            			// for the reply.
				            			modifyMember(ConfigInfo);					            			
				            			belterFamilyMember.remove(position);					            			
				            			// A new adapter is set and the saved scroll position is
				            			// restored so the view stays where the user was.
				            			List.setAdapter(new MyListAdapter(HealthListActivity.this));
				            			List.setSelectionFromTop(scrollPos, scrollTop); 								            			
				            		}
				            		else if ( which == 1 ) {					    		
								    	Intent intent = new Intent();
								    	Bundle bundle = new Bundle();
								    	bundle.putString("name", belterFamilyMember.get(position).name);
								    	bundle.putInt("sex", belterFamilyMember.get(position).sex );
								    	bundle.putInt("bd_year", belterFamilyMember.get(position).bd_year );
								    	bundle.putInt("bd_month", belterFamilyMember.get(position).bd_month);
								    	bundle.putInt("height", belterFamilyMember.get(position).height);
								    	bundle.putFloat("weight", belterFamilyMember.get(position).weight);	
								    	bundle.putInt("id", belterFamilyMember.get(position).id);
								    	bundle.putBoolean("is_current", belterFamilyMember.get(position).is_current);
								    	bundle.putLong("devicesn", devicesn);
								    	intent.setClass(context, BelterMemberEditActivity.class);
								    	intent.putExtras(bundle);
								    	startActivity(intent);
				            		}
				            		dialog.dismiss();
				            	}					            	
				            }).show();
						// Returning true consumes the long press, so the row's click listener does
						// not also fire.
						return true;
					}
				}
			);			
		}		
    }
    
    /**
     * Handles member-list query replies: errors show a toast, and a success replaces
     * belterFamilyMember and redraws the list.
     */
    private Handler getMemberListHandler = new MyHandler() {
    	public void handleMessage(Message msg) {
    		if ( getError(msg) != 0 ) {
    			AlertToast.showAlert(HealthListActivity.this, 
    					getErrStr(errNo, getString(R.string.info_getdataerr)));
    			// For this one message and error pair, entry arg1 is also removed from rsThread.
    			if (msg.what == 142
    					&& errNo == 42) {
    				rsThread.remove(msg.arg1);
    			}
    		}
    		else {
    			if (belterFamilyMember != null) {
    				// The old list is cleared before its reference is replaced with the list read
    				// from rData under "belterMember".
    				belterFamilyMember.clear();
    			}
    			belterFamilyMember = (ArrayList<DsProtocol.BelterFamilyMember>) rData
						.getSerializable("belterMember");
    			if ( belterFamilyMember != null ) {
    				// An empty reply still sets an adapter so old rows disappear, and shows the
    				// add-member hint once.
    				if ( belterFamilyMember.size() == 0 ) {
    					List.setAdapter(new MyListAdapter(HealthListActivity.this));
    					if ( addcount == 0 ){
    						addcount++;
    						AlertToast.showAlert(HealthListActivity.this,getString(R.string.belter_info_addmember));
    					}
    				}
    				else {
    					int i = 0;
    					// Moves the first current member to index 0; for [A, B*, C] the list
    					// becomes [B*, A, C] and the loop stops with i = 1.
    					for ( ; i < belterFamilyMember.size(); i++ ) {
    						if ( belterFamilyMember.get(i).is_current )	{
    							DsProtocol.BelterFamilyMember tmp = 
    								belterFamilyMember.get(i);
    							belterFamilyMember.remove(i);
    							belterFamilyMember.add(0, tmp);  // 放Index 0
    		    				break;
    						}
    					}
    					// i equal to the size means no member is current, so the warning shows,
    					// but only while fm_no_next_count is 0.
    					if (i == belterFamilyMember.size()
    							&& fm_no_next_count == 0) {
    						AlertToast.showAlert(HealthListActivity.this,
									getString(R.string.belter_fm_no_next));
    						fm_no_next_count++;
    					} else if (i < belterFamilyMember.size()) {
    						fm_no_next_count = 0;
    					}
    					// Removes the row divider before the new adapter is set, and the saved
    					// scroll position is restored after it.
    					List.setDivider(null);
    					List.setAdapter(new MyListAdapter(HealthListActivity.this));
						List.setSelectionFromTop(scrollPos, scrollTop);	    
					}
    	    	}
    		}
    	}
    };
    
    /**
     * Handles replies to modifyMember; only errors are reported and a success changes nothing on
     * screen.
     */
    private Handler getMemberInfoHandler = new MyHandler() {
    	public void handleMessage(Message msg) {
    		if ( getError(msg) != 0 ) {
    			AlertToast.showAlert(HealthListActivity.this,
    					getErrStr(errNo, getString(R.string.info_getdataerr)));
    		}    		
    	}
    };
    
    @Override
	protected void getData()
	{
    	// Sends the member at index position through modifyMember with whatever action that member
    	// currently holds.
    	modifyMember(belterFamilyMember.get(position));
	}
}
