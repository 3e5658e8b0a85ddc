/*
 * Shows the host computers the device reports for child-PC control and lets the user toggle each
 * host's limite flag or delete a host. On every resume a CmdGnet request with op 1 is queued, and
 * getGnetStatusHandler copies the reply into the shared gnet object. When hosts exist and enable
 * is true, it points mData at gnet.hostList and rebuilds the adapter. Toggling or deleting a row
 * edits gnet.hostList and sends the whole gnet back with op 0 through setGnetStatus. The scroll
 * listener keeps scrollPos and scrollTop so that each adapter rebuild restores the previous scroll
 * position.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;

public class EducationChildrenPCActivity extends MyActivity {

	private TextView text_title;
	private ListView List; 
	private View view_main; 
	/**
	 * Backing list for the adapter; after a successful fetch it is the same object as
	 * gnet.hostList, so an edit through either reference is seen by both.
	 */
	private ArrayList<DsProtocol.Host> mData;
	/**
	 * Index of the first visible row, restored together with scrollTop by setSelectionFromTop
	 * after each adapter swap.
	 */
	private int scrollPos;
	private TextView title;
	/**
	 * Pixel offset of the first visible row's top edge, 0 when the list has no rows.
	 */
	private int scrollTop;
	/**
	 * Incremented only after the "no children computer" alert and never reset, so that alert shows
	 * at most once per activity instance.
	 */
	private int count;
	private DsProtocol.Gnet gnet;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		getViews();
		// mData must be non-null before the adapter is attached, because getCount calls
		// mData.size(); the empty list shows zero rows until a reply arrives.
		mData = new ArrayList<DsProtocol.Host>();
		List.setDivider(null);
		List.setAdapter(new MyListAdapter(this));
		List.setSelectionFromTop(scrollPos, scrollTop);
	}
			
	@Override
	public void onStart(){
		super.onStart();
		// A Gnet is created on the first start; the fields stay unset until getGnetStatusHandler copies a
		// response into it.
		if (gnet == null) {
			gnet = proto.newGnet();
		}
	}	
		
	@Override
	public void onResume(){
		super.onResume();
		// Each return to the screen triggers a fresh fetch of the host list.
		getGnetStatus();
		rsThread.setFreshTime(5);
	}
	
	
	private void getViews(){
		
		text_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
    	text_title.setText(getString(R.string.children_computer));

		view_main = findViewById(R.id.RelativeLayout_pagestyle2list_list);
		view_main.setBackgroundResource(R.drawable.login_middle_table);

		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		
		List.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The row index is saved only once scrolling settles, while the pixel offset is
				// refreshed on every state change.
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


	private Handler getGnetStatusHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			int error = this.getError(msg); 
			if(error != 0){
				AlertToast.showAlert(EducationChildrenPCActivity.this, getErrStr(this.errNo, getString(R.string.info_getdataerr)));
				return;
			} else{
				
				// A positive datalen fills the list, zero hides it, and any other value leaves the
				// list as it was.
				if(rData.getInt("datalen") > 0){
					List.setVisibility(View.VISIBLE);
					if(mData != null){
						// The old rows are cleared first, so when hostList is null or enable is
						// false the list stays empty instead of showing stale hosts.
						mData.clear();
						((BaseAdapter) List.getAdapter()).notifyDataSetChanged();
					}
					// last_modify falls back to -1 when the reply lacks it.
					gnet.last_modify = rData.getLong("last_modify",-1);
					gnet.child_passwd = rData.getString("child_passwd");
					gnet.enable = rData.getBoolean("enable");
					gnet.workday_minute = rData.getInt("workday_minute");
					gnet.workday_app = rData.getString("workday_app");
					gnet.weekend_minute = rData.getInt("weekend_minute");
					gnet.weekend_app = rData.getString("weekend_app");
					gnet.permit_time_start = rData.getString("permit_time_start");
					gnet.permit_time_end = rData.getString("permit_time_end");
					gnet.hostList = (ArrayList<DsProtocol.Host>) rData.getSerializable("hostList");
					gnet.other = rData.getString("other");
					if(gnet.hostList == null) {
						 if (count == 0) {
						    AlertToast.showAlert(EducationChildrenPCActivity.this, getString(R.string.info_no_children_computer));
						    count++;
						 }
					}else {
						
						// With enable false the handler stops here, leaving the cleared list on
						// screen and mData not yet pointed at the new hosts.
						if(!gnet.enable) {
						    return;
						}
						mData = gnet.hostList;			
						// A new adapter is attached rather than notifying the old one, and the
						// saved scroll position is reapplied right after.
						List.setAdapter(new MyListAdapter(EducationChildrenPCActivity.this));
						List.setSelectionFromTop(scrollPos, scrollTop);
					}
				}else if(rData.getInt("datalen") == 0){
					List.setVisibility(View.GONE);
                }
			}
		}
	};
	
	private Handler setGnetStatusHandler = new MyActivity.MyHandler() {
		public void handleMessage(Message msg) {
			int error = this.getError(msg); 
			if(error != 0){
				AlertToast.showAlert(EducationChildrenPCActivity.this, getErrStr(this.errNo, getString(R.string.info_getdataerr)));
				return;
			}
		}
	};
	
	/**
	 * Registers a handle under "getgnetstatus" only once, then builds a CmdGnet packet bound to
	 * that handle and to getGnetStatusHandler; op 1 asks for the current state. If clone returns
	 * null nothing happens, and if the send buffer cannot be built an alert shows and nothing is
	 * queued.
	 */
	private void getGnetStatus() {		

		if (getHandle("getgnetstatus") == null) {
			pushHandle("getgnetstatus", getHandle());
		}
		
		Packet pkt = Packet.clone("CmdGnet", getHandle("getgnetstatus"), getGnetStatusHandler);
		
		if(pkt != null) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("op", 1);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, this.getErrStr(pkt.getErrNo(), this.getString(R.string.err_unknown)));
			} else {
				rsThread.add(pkt);
			}		
		}	
	}
	
	/**
	 * Same path as getGnetStatus but with op 0 and every gnet field, including the full hostList,
	 * so each toggle or delete sends the complete state. The reply goes to setGnetStatusHandler,
	 * which only reports errors, and the screen keeps the local change either way.
	 */
	private void setGnetStatus(DsProtocol.Gnet set_gnet) {
	
		if (getHandle("setgnetstatus") == null) {
			pushHandle("setgnetstatus", getHandle());
		}
		
		Packet pkt = Packet.clone("CmdGnet", getHandle("setgnetstatus"), setGnetStatusHandler);
		
		if(pkt != null) {		
			sData = new Bundle();		
			sData.putLong("devicesn", dispatchServer.serialNumber);
			sData.putInt("op", 0);
			sData.putBoolean("enable", set_gnet.enable);
			sData.putLong("last_modify", set_gnet.last_modify);
			sData.putString("child_passwd", set_gnet.child_passwd);		
			sData.putInt("workday_minute", set_gnet.workday_minute);
			sData.putString("workday_app", set_gnet.workday_app);		
			sData.putInt("weekend_minute", set_gnet.weekend_minute);
			sData.putString("weekend_app", set_gnet.weekend_app);	
			sData.putString("permit_time_start", set_gnet.permit_time_start);
			sData.putString("permit_time_end", set_gnet.permit_time_end);			
			sData.putSerializable("hostList", set_gnet.hostList);
			sData.putString("other", set_gnet.other);
			
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, this.getErrStr(pkt.getErrNo(), this.getString(R.string.err_unknown)));
			} else {
				rsThread.add(pkt);
			}		
		}
		
	}
	
	public void onClickBk(View v) {
		finish();
	}
	
	/**
	 * Only shows a toast; no data is sent from here.
	 */
	public void onClickSave(View v) { 
		Toast.makeText(this, "save!", Toast.LENGTH_SHORT).show();
	}
		

	/**
	 * Reads the activity's mData on every call, so replacing mData only shows once a new adapter
	 * is attached; getItem and getItemId return fixed values.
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
			 * Rows are reused through the ViewHolder stored in the view's tag. An empty hostname
			 * shows the anonymous label, and the checkbox image mirrors the host's limite flag.
			 */
			public View getView(final int position, View convertView, ViewGroup parent) {
				
				ViewHolder holder; 
		        
				if(convertView == null){
					holder = new ViewHolder();  
					convertView = mInflater.inflate(R.layout.liststyle_childpc, null);
					
					holder.title_img = (ImageView) convertView.findViewById(R.id.list_style2_title_img);
					holder.title = (TextView) convertView.findViewById(R.id.list_style2_title);
					holder.desp = (TextView) convertView.findViewById(R.id.list_style2_desp);
					holder.right_arrow = (ImageView) convertView.findViewById(R.id.list_style2_right_arrow);
					holder.bar = convertView.findViewById(R.id.RelativeLayout_list_style2);
					
					convertView.setTag(holder);
				} else{
					holder = (ViewHolder) convertView.getTag();
				}
				
				holder.title_img.setImageResource(R.drawable.pclist_icon);
				
				if(mData.get(position).hostname.length() > 0){
					holder.title.setText(mData.get(position).hostname);
				}else{
					holder.title.setText(getString(R.string.anonymous_computer));
				}
				
				holder.desp.setText(getString(R.string.mac) + mData.get(position).mac_addr);
				
				if(mData.get(position).limite) {
					holder.right_arrow.setImageResource(R.drawable.netpage_checkbox_checked);
				} else {
					holder.right_arrow.setImageResource(R.drawable.netpage_checkbox_check);
				}
				
				// Listeners are bound again on every getView, so a recycled row acts on the
				// position it now shows.
				addClickListener(holder, position);
				addLongClickListener(holder, position);
		        
		        return convertView;
			}
			
			private void addClickListener(final ViewHolder holder, final int position) {
				holder.right_arrow.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						
						// The direction of the toggle is taken from the image now shown, compared
						// by constant state with the unchecked drawable, not from the limite
						// field. The change is written into gnet.hostList at the same position as
						// the row in mData.
						if(holder.right_arrow.getDrawable().getCurrent().getConstantState() == getResources().getDrawable(R.drawable.netpage_checkbox_check).getConstantState()) {
							holder.right_arrow.setImageResource(R.drawable.netpage_checkbox_checked);
							gnet.hostList.get(position).limite = true;
							setGnetStatus(gnet);

						} else {
							holder.right_arrow.setImageResource(R.drawable.netpage_checkbox_check);
							gnet.hostList.get(position).limite = false;
							setGnetStatus(gnet);
						}
					}
				});
			}
			
			private void addLongClickListener(final ViewHolder holder, final int position) {		
				
				holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {

					// Long press opens a dialog with a single delete entry. Removing from
					// gnet.hostList also removes the host from mData because they are the same
					// list; the new state is then sent and the adapter rebuilt at the saved scroll
					// position.
					new AlertDialog.Builder(EducationChildrenPCActivity.this)
					.setIcon(null)
					.setTitle(holder.title.getText().toString())
					.setItems(new String[]{getString(R.string.del_computer)}, new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								gnet.hostList.remove(position);
								mData = gnet.hostList;
								setGnetStatus(gnet);
								List.setAdapter(new MyListAdapter(EducationChildrenPCActivity.this));
								List.setSelectionFromTop(scrollPos, scrollTop);
								dialog.dismiss();						
							}
					}).show();			

					// Returning false reports the long click as not consumed.
					return false;
					}			
			});

			}
			
		}
			
		/**
		 * Caches the row's subviews so getView skips findViewById on recycled rows.
		 */
		public final class ViewHolder{
			ImageView title_img;
			TextView title;
			TextView desp;
			ImageView right_arrow;
			View bar;
		}
	
}
