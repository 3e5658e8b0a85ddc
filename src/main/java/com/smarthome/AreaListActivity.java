/*
 * Shows the list of areas, asks what to do when one is picked, and then closes. Each time the
 * screen starts, getAreaInfo sends a get request (action 0) through the send thread.
 * getAreaHandler then replaces the shared Areas list and refreshes MyListAdapter, which draws rows
 * straight from that field. Tapping a row does one of two things: it sends a modify request
 * (action 4) that puts the object named by obj_type, sn and local_id into that area, or it passes
 * the area on to toDifferOper, which picks the next screen from main_type and gateway config
 * flags.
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
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;

public class AreaListActivity extends SlaveListActivity {
	
	/**
	 * The response handler swaps in a new list object each time, and the adapter reads rows from
	 * this field by position.
	 */
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	
	private TextView text_title;
	private ListView List;
	private MyListAdapter listAdapter;
	private PopupWindow mPopupWindow;
	
	private int type;
	private int ways;
	private String name;
	private boolean MultiMode;
	private int max;
	private int alarm_type;
	private int main_type;
	private int factory_id;
	/**
	 * scrollPos and scrollTop are updated by the scroll listener set in getViews.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * A value of 4 makes a row tap send an area-change request; any other value forwards the
	 * chosen area to toDifferOper.
	 */
	private int action;
	private long sn;
	private int obj_type;
	private int local_id;
	private int area_id;
	private int which;
	private EditText edt_name;
	private DsProtocol.RemoteAttri ctrldev;
	
	private Bundle params;
	private boolean isSave=false;
	/************************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		
		Intent intent = this.getIntent();
		// When there are no extras, every field keeps its Java default, so max is 0 here rather
		// than the fallback of 1 used in the getInt call below.
		params= intent.getExtras();
		if(params!=null)
		{
			type = params.getInt("type", 0);
			ways = params.getInt("ways", 0);
			name = params.getString("name");
			MultiMode = params.getBoolean("MultiMode", false);
			max = params.getInt("max", 1);
			alarm_type = params.getInt("alarm_type", 0);
			main_type = params.getInt("main_type", 0);
			factory_id = params.getInt("factory_id", 0);
	        action = params.getInt("action", 0);
	        obj_type = params.getInt("obj_type",0);
	        sn = params.getLong("sn",0);
	        local_id = params.getInt("local_id",0);
			area_id = params.getInt("area_id", 0);
		}  
        
		getViews();
	}
	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, so the list is fetched again when the user comes back from
		// another screen; the zeros and null make it a plain get with no events.
		getAreaInfo(0,0,0,null);			//获取区域列表
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	/************************************************************************************/
	/** 获得所有页面控件 */
	private void getViews(){
		text_title = (TextView)findViewById(R.id.text_pagestyle2list_title);
		text_title.setText(getString(R.string.arealist_device));
		
		List = (ListView)findViewById(R.id.listview_pagestyle2list_list);
		
		listAdapter=new MyListAdapter(this);
		List.setAdapter(listAdapter);
		List.setDivider(null);
		
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState){
		    	// The first visible position is stored only when scrolling stops. The top offset
		    	// is stored on every state change, and it is 0 when the list has no child views.
		    	if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
		    		scrollPos=List.getFirstVisiblePosition();
		    	}
		    	if(Areas!=null){
		        	View v = List.getChildAt(0);
		        	scrollTop = (v == null) ? 0 : v.getTop();
		    	}
			}
		    //滑动过程中的监听
		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
		    }
		});
	}
	/** 命令包-区域配置(获取/修改) */
	
	private void getAreaInfo(int action,int area_id,int item_num,ArrayList<DsProtocol.AreaEvent> AreaEvent){
		// The callback handle is stored once under this key and reused for later requests.
		if(getHandle("getAreaInfo")==null)				//绑定命令包回调
			pushHandle("getAreaInfo", getHandle());
		Packet pkt = Packet.clone("CmdAreaConfig",				//区域配置命令包
				getHandle("getAreaInfo"), getAreaHandler, true, 10);
		if(pkt!=null){
			// For a get request the event list is null; for a modify it holds exactly one
			// AreaEvent.
			sData = new Bundle();
			sData.putInt("action",action);
			sData.putInt("area_id",area_id);
			sData.putInt("item_num",item_num);
			sData.putSerializable("AreaEvents",AreaEvent);
			// A non-zero result means the buffer could not be built, so the user sees an error and
			// the packet is never queued.
			if(pkt.makeSendBuffer(sData)!=0){						//创建数据缓存
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
			}else{
				rsThread.add(pkt);									//命令包加入发送线程
			}
		}
	}
	private Handler getAreaHandler = new MyActivity.MyHandler() {				//命令包-区域配置回调
		@Override
		public void handleMessage(Message msg) {
			// On failure only a toast is shown, and the current list stays as it is.
			if(getError(msg)!=0){	
				AlertToast.showAlert(AreaListActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			}else{
				int action = rData.getInt("action", 0);
				if(action == 0){
					if(Areas!=null)Areas.clear();
					// The reference is replaced by the list from the response, not filled in
					// place.
					Areas = (ArrayList<DsProtocol.Areas>) rData.getSerializable("Areas");
					listAdapter.notifyDataSetChanged();
					// With no areas there is nothing to choose, so the flow jumps ahead with area
					// 0 and an empty name; toDifferOper also closes this screen.
					if(Areas.size()==0)
					{
						toDifferOper(0,"");
					}
				}	
				else if(action == 4){
					AlertToast.showAlert(context, getString(R.string.arealist_mod_success));
			    	finish();
				}
			}
		}
	};
	
	
	
		/** 不同类型处理 */
	protected void toDifferOper(int area_id,String area_name) {
	
		// The new bundle passes on the parameters this screen received and adds the chosen area id
		// and name.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		bundle.putInt("ways", ways);
		bundle.putBoolean("MultiMode", MultiMode);
		bundle.putInt("max", max);
		bundle.putInt("alarm_type", alarm_type);
		bundle.putInt("factory_id", factory_id);
		bundle.putInt("area_id", area_id);
		bundle.putString("area_name", area_name);

		// Both the has001E and spport_001E config strings must equal "true" for the
		// infrared-repeater path to be used. In that case isIndependent decides between
		// SelectManufacturerActivity and DeviceIrRepeaterListActivity; if the check fails,
		// AddDeviceActivity is opened.
		if(main_type==1){
			boolean has001E=false,spport_001E=false,isIndependent=false;
			if(gcfg.get("has001E")!=null && gcfg.getString("has001E").equals("true")){		//主机是否支持红外转发模块
				has001E = true;
			}
			if(gcfg.get("spport_001E")!=null && gcfg.getString("spport_001E").equals("true")){	//主机是否支持红外转发模块
				spport_001E = true;
			}
			if(spport_001E && has001E){
				if(gcfg.get("isIndependent")!=null && gcfg.getString("isIndependent").equals("true")){
					isIndependent = true;
				}
				if(isIndependent){
					bundle.putLong("sn", dispatchServer.serialNumber);
					bundle.putBoolean("001E", true);
					intent.setClass(this,SelectManufacturerActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					// The ChangeIrRepeater flag is added only when dev_hasRemote is false and
					// hasRemote is true.
					if(!dev_hasRemote && hasRemote){
						bundle.putBoolean("ChangeIrRepeater", true);
					}
					intent.setClass(this,DeviceIrRepeaterListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
					
			}else{
				intent.setClass(this,AddDeviceActivity.class);	//添加设备
		        intent.putExtras(bundle);
				startActivity(intent);
			}

		}else if(main_type==2){
			intent.setClass(this,AddDeviceActivity.class);	//添加设备
			intent.putExtras(bundle);
			startActivity(intent);
		}else if(main_type==3){
			intent.setClass(this,AddDeviceActivity.class);	//添加设备
			intent.putExtras(bundle);
			startActivity(intent);
		}
		// The screen closes in every case, even when main_type is not 1, 2 or 3 and no activity is
		// started.
		finish();
	}
	 @Override
	public void onClickBk(View v) {
		finish();
	}
	 /** 区域列表适配器 */
	 public class MyListAdapter extends BaseAdapter{
			private LayoutInflater mInflater;
			private Context context;

			public MyListAdapter(Context context) {
				this.context = context;
				this.mInflater = LayoutInflater.from(context);
			}
			@Override
			public int getCount() {
				// The row count comes straight from Areas; getItem and getItemId return
				// placeholders, and the click handlers read Areas by position instead.
				return Areas.size();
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
			public View getView(final int position, View convertView, ViewGroup parent) {
				Holder holder = null;
				// A new row view is inflated only when there is none to recycle, and its child
				// views are cached in a Holder stored as the view's tag.
				if(convertView == null){
					holder = new Holder();
					convertView = mInflater.inflate(R.layout.liststyle_deviceoperate, null);
					holder.img_device = (ImageView)convertView.findViewById(R.id.img_deviceOperate_list_title);
					holder.text_deviceName = (TextView)convertView.findViewById(R.id.text_deviceOperate_list_title);
					holder.arrow=(ImageView)convertView.findViewById(R.id.imageView_deviceOperate_more);
					holder.checkbox =(CheckBox)convertView.findViewById(R.id.checkbox_deviceOperate_checkbox);
					holder.device_bar = convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);
					convertView.setTag(holder);
				}else{
					holder = (Holder)convertView.getTag();
				}

				
				// A non-zero area_id means an area is already selected. The arrow is hidden (8 is
				// View.GONE), the checkbox is shown (0 is View.VISIBLE), and only the row with the
				// matching area_id is checked.
				if(area_id!=0)
				{
					holder.arrow.setVisibility(8);
					holder.checkbox.setVisibility(0);
					if(area_id==Areas.get(position).area_id)
					{
						holder.checkbox.setChecked(true);
					}
					else
						holder.checkbox.setChecked(false);
				}
				holder.img_device.setImageBitmap(AreaImg(Areas.get(position).image_id,Areas.get(position).create_time));
				holder.text_deviceName.setText(Areas.get(position).name);
				// Listeners are set again on every bind, so a recycled row acts on its current
				// position and not on the one it was first made for.
				addClickListener(holder, position);
				return convertView;
			}
			private void addClickListener(final Holder holder, final int position) {

				holder.device_bar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The request carries one event with the object's identity, and item_num
						// is 1 to match that single entry.
						if(action==4)
						{
						ArrayList<DsProtocol.AreaEvent> modAreaEvents= new ArrayList<DsProtocol.AreaEvent>();
						DsProtocol.AreaEvent modEvent=proto.newAreaEvent();
						modEvent.obj_type=obj_type;
						modEvent.sn=sn;
						modEvent.local_id=local_id;
						modAreaEvents.add(modEvent);
						getAreaInfo(4,Areas.get(position).area_id,1,modAreaEvents);
						}else
							toDifferOper(Areas.get(position).area_id,Areas.get(position).name);
					}
				});
				
				holder.checkbox.setOnClickListener(new View.OnClickListener() {  
					 @Override  
					 public void onClick(View v) {  
						 	// By the time onClick runs, the checkbox has already toggled itself,
						 	// so this reverses it and the shown state does not change. The modify
						 	// request below is sent whatever the value of action.
						 	if(holder.checkbox.isChecked()){
						 		holder.checkbox.setChecked(false);
						 	}else{
						 		holder.checkbox.setChecked(true);
						 	}
						ArrayList<DsProtocol.AreaEvent> modAreaEvents= new ArrayList<DsProtocol.AreaEvent>();
						DsProtocol.AreaEvent modEvent=proto.newAreaEvent();
						modEvent.obj_type=obj_type;
						modEvent.sn=sn;
						modEvent.local_id=local_id;
						modAreaEvents.add(modEvent);
						getAreaInfo(4,Areas.get(position).area_id,1,modAreaEvents);
					}
				});
			}
			
		}

	 
		/**
		 * Holds the row views so getView does not have to look them up again when a row is
		 * recycled.
		 */
		public class Holder{			//控件类
			ImageView img_device;
			TextView text_deviceName;
			ImageView arrow;	
			CheckBox checkbox;
			View device_bar;
			View imgup;
		}
}
