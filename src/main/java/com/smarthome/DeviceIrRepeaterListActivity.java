/*
 * Lists the infrared repeaters available to the home controller and lets the user pick one, either
 * to start adding an infrared device through it or, in change mode, to rebind an existing remote
 * to the chosen repeater. onCreate reads the launch extras, onStart takes areas and sub-devices
 * from the shared gcfg cache or requests them, and gotSlaveDev turns the device list into the
 * mData rows shown by MyListAdapter. A row tap either sends a CmdRemoteConfig modify request,
 * whose reply handler closes the screen, or opens the next add-device screen and finishes this
 * one. Area data arrives asynchronously through getAreaHandler and is written back into gcfg for
 * later visits.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds on SlaveListActivity, which supplies devList, gcfg, proto, rsThread, sData and the handle
 * and packet helpers used here.
 */
public class DeviceIrRepeaterListActivity extends SlaveListActivity{

	private					ArrayList<DsProtocol.Areas>    Areas = new ArrayList<DsProtocol.Areas>();	  // 本地区域信息列表
	/**
	 * One map per visible row, built in gotSlaveDev; keys used are img, title, status, sn (the
	 * serial as a decimal string), dev, area_name and area_id.
	 */
	private List<Map<String, Object>> mData;
	private	Bundle						   params;	
	private TextView                       text_title;
	private ListView                       List;
	/**
	 * Passed through unchanged to the next screen under the key max.
	 */
	private int                            max;
	/**
	 * Binding type from the extras key type; the tap handler maps values 10 to 13 to a factory id
	 * and picks the next screen from it.
	 */
	private int                            bind_type;
	/**
	 * True when the screen was opened to move an existing remote to another repeater; it switches
	 * both the list contents and the tap behaviour.
	 */
	private boolean                        ChangeIrRepeater;
	
	/**
	 * This block of remote attributes is filled only when ChangeIrRepeater is true and is sent
	 * back unchanged in the modify request, except that bind_sn is taken from the tapped row.
	 */
	private	int								local_id;                                  //本地ID
	private int                             dev_type;                                  //设备类型
	private	int                             area_id;                                   //区域ID
	private String                          area_name;								   //区域名称
	private	int                             ability;                                   //能力
	private	int                             ir_id;                                     //码库ID
	private	int                             factory_id;                                //厂商ID
	private	int                             time_stamp_id;                             //时间戳
	private String                          name;                                      //名称
	private	int                             ir_addr;                                   //红外地址
	private String                          model_name;                                //型号名称
	private long                            bind_sn;                                   //绑定序列号
	private	int                             alarm_flag;                                //告警标记
	private	int                             image_id;                                  //图片ID
	private ArrayList<DsProtocol.RemoteState> State;			                       //ir码的状态

	private int                             scence_id;
	private String                          scence_name;
	private	int                             event_num;				
	private int                             key_id_array[];
	private String                          key_id_name[];
	
	/**
	 * Saved list position and pixel offset of the first visible row, restored when gotSlaveDev
	 * rebuilds the adapter so a refresh does not jump to the top.
	 */
	private int                             scrollPos;
	private int                             scrollTop;
	/**
	 * View cache stored as the row view's tag so a recycled row skips the findViewById lookups.
	 */
	public class Holder
	{
		ImageView img_deviceState;              //状态图片
		View device_bar;
		View imgup;
		ImageView img_device;
		TextView text_deviceName;               //文字描述
		TextView text_deviceDesp;               //设备描述
		TextView text_deviceState;              //状态描述
        ImageView arrow;                        //更多图片
        CheckBox checkbox;
        /**
         * Visibilities and text colours as inflated from the layout, kept so getView can reset a
         * recycled row before applying status-specific changes.
         */
        int stateImgVisibility, despVisibility, stateVisibility;
        ColorStateList despColors;
	}
	/**
	 * Reads the launch extras; missing keys fall back to 0, false or null, and with no extras at
	 * all every field keeps its default.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pagestyle2_list);
        Intent intent = getIntent();
        params = intent.getExtras();
        if(params != null)
        {
        	bind_type = params.getInt("type", 0);
         	max = params.getInt("max", 0);
         	area_id = params.getInt("area_id", 0);
         	area_name = params.getString("area_name");
        	ChangeIrRepeater = params.getBoolean("ChangeIrRepeater", false);
        	if(ChangeIrRepeater == true){
        	local_id = params.getInt("local_id", 0);        
        	dev_type = params.getInt("dev_type", 0);        
        	ability = params.getInt("ability", 0);        
        	ir_id = params.getInt("ir_id", 0);        
        	factory_id = params.getInt("factory_id", 0);  
        	time_stamp_id = params.getInt("time_stamp_id", 0);
        	name = params.getString("name");
        	model_name = params.getString("model_name");
        	ir_addr = params.getInt("ir_addr", 0);        
        	bind_sn = params.getLong("bind_sn", 0);        
        	alarm_flag = params.getInt("alarm_flag", 0);
        	// Unchecked cast of the serialized state list; it is stored as is and later put into
        	// the modify request.
        	State = (ArrayList<DsProtocol.RemoteState>) params.getSerializable("State");
        	}
        }
        getViews();
    }

	/**
	 * Runs on every start so the list reflects the current gcfg cache each time the screen becomes
	 * visible.
	 */
	@Override
	public void onStart()
	{
    	super.onStart();
		Areas                   = (ArrayList<DsProtocol.Areas>)gcfg.get("Areas");			              	
		devList                 = (ArrayList<DsProtocol.SubDevice>)gcfg.get("devList");

		// Areas are requested only when none are cached and gcfg marks area support with the exact
		// string "true"; the reply fills Areas through getAreaHandler.
		if((Areas == null)||(Areas.size() == 0))
		{
			String isSupportArea = (String)gcfg.get("isSupportArea");
			if((isSupportArea != null)&&(isSupportArea.equals("true")))
			{
				getAreaInfo(0, 0, 0, null);
			}
		}
		// With cached devices the list is built at once, otherwise the device list is requested.
		if((devList != null)&&(devList.size() != 0))
		{
			gotSlaveDev();
		}
		else
		{
			getSlaveDevList();	
			// Together with the device list request, a remote configuration query with action 0 is
			// queued and the refresh interval of rsThread is changed.
			RemoteConfig(0, proto.newRemoteAttri());	
			rsThread.setFreshTime(0x0a);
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

    /**
     * Binds the title and list views; must run before gotSlaveDev, which uses List.
     */
    private void getViews()
    {
        text_title = ( TextView )findViewById(R.id.text_pagestyle2list_title);
        text_title.setText(getString(R.string.irrepeaterlist_title));
        List = (ListView)findViewById(R.id.listview_pagestyle2list_list);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {				
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only an idle list updates the saved first position, so positions passed while
				// flinging are not stored.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
					}
				// The top offset is stored only once rows exist; an empty list gives an offset of
				// 0.
				if(mData != null)
				{
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();	    		
				}
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
        
    }
	/**
	 * Handles the CmdAreaConfig reply; on error it shows a toast and leaves Areas as it was.
	 */
	private	Handler	getAreaHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if(getError(msg)!= 0)
			{
				AlertToast.showAlert(DeviceIrRepeaterListActivity.this, 
				getErrStr(errNo, getString(R.string.info_getdataerr)));
			}
			else
			{
				int ac_action = rData.getInt("action");
				// Only an action 0 reply, the query sent by getAreaInfo, replaces the area list.
				if(ac_action == 0)						
				{
                    if(DeviceIrRepeaterListActivity.this.Areas != null)
                    	DeviceIrRepeaterListActivity.this.Areas.clear();
                    // The received list replaces the local one and is also stored in gcfg so the
                    // next onStart can skip the request.
                    DeviceIrRepeaterListActivity.this.Areas = (ArrayList<DsProtocol.Areas>)rData.getSerializable("Areas");		
                    if(gcfg.get("Areas") != null)
                    	gcfg.remove("Areas");
                    gcfg.put("Areas", Areas);              
				}
			}
		}
	};
	
	/**
	 * Queues a CmdAreaConfig request; the scence argument is not put into the request.
	 */
	private void getAreaInfo(int action, int area_id, int item_num, DsProtocol.Scence scence)
	{
		// Makes sure a handle is registered under this name before it is read for the packet
		// below.
		if(getHandle("getAreaInfo") == null)
			pushHandle("getAreaInfo", getHandle());
		Packet pkt = Packet.clone("CmdAreaConfig", 
		getHandle("getAreaInfo").intValue(), getAreaHandler, true, 10);
		if (pkt != null)
		{
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putInt("area_id", area_id);
			sData.putInt("item_num", item_num);
			// A non-zero result means the request could not be encoded; the error is shown and
			// nothing is queued.
			if (pkt.makeSendBuffer(sData)!=0)
			{
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			} else {
					rsThread.add(pkt);
			}
		}
	}

	/**
	 * Rebuilds mData from devList and installs a fresh adapter; called from onStart when devices
	 * are cached and presumably by the base class once a device list arrives.
	 */
	@Override
	protected void gotSlaveDev()
	{
		// Reusing and clearing the list keeps one mData instance across rebuilds.
		if(mData == null)
		{
			mData = new ArrayList<Map<String, Object>>();
			
		}
		else
		{
			mData.clear();
		}
		Map<String, Object> map;
		for(int i = 0;devList != null && i < devList.size();i++)
		{
			DsProtocol.SubDevice dev = devList.get(i);
    		// A device is listed only when isPublic is false, its sub_type is 0x01 and its status
    		// is 2 or 3; every other device is skipped, so the list can end up empty.
    		if((isPublic == false)&&
    		((dev.status==2)||(dev.status==3))&&(dev.sub_type == 0x01))
    		{
    			map = new HashMap<String, Object>();
    			map.put("img", getDeviceImg(dev.sub_type));
    			map.put("title", dev.name);
               	map.put("status", dev.status);
               	map.put("sn", ""+dev.sn);
               	map.put("type", 1);
        		map.put("dev", dev);
        		if(Areas != null)
        		{
        			// The match is against this screen's area_id, not a field of the device, so
        			// every listed repeater gets the same area name; with no match the row has no
        			// area_name key.
        			for(int j=0;j < Areas.size();j++)
        			{
        				if(area_id == Areas.get(j).area_id)
        				{
        					map.put("area_name", Areas.get(j).name);
        					map.put("area_id", Areas.get(j).area_id);
        					break;
        				}
        			}
        		}
        		mData.add(map);    			
    		}
		}
		// 非更换中继时，末尾追加“其他红外”入口
		if(ChangeIrRepeater == false)
		{
			// The extra entry is always last, which is what the tap handler relies on when it
			// treats the final position as other infrared.
			map = new HashMap<String, Object>();
			map.put("img", R.drawable.ir_other);
			map.put("title", getString(R.string.irrepeaterlist_otherir));
 		    map.put("type", "");
 		    mData.add(map);
		    
		}
		// A new adapter is set on every rebuild, and the saved position and offset are applied
		// afterwards so they refer to the new rows.
		List.setDivider(null);
		List.setAdapter(new MyListAdapter(this));
		List.setSelectionFromTop(scrollPos, scrollTop);
	}
	
	
	/**
	 * Reads rows straight from the activity's mData by position; the count follows mData, so the
	 * list must be rebuilt through gotSlaveDev after mData changes.
	 */
	public class MyListAdapter extends BaseAdapter{

        private LayoutInflater mInflater;
        private Context context;
        public MyListAdapter(Context context)
        {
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
         * Fills one row: reuses the cached Holder, resets it, then sets the status text, icon and
         * title from the row map.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            Holder holder = null;
        	if (convertView == null){
                holder = new Holder();
                convertView = mInflater.inflate(R.layout.liststyle_deviceoperate, null);
                holder.img_device           = (ImageView)convertView.findViewById(R.id.img_deviceOperate_list_title);	
                holder.img_deviceState      = (ImageView)convertView.findViewById(R.id.img_deviceOperate_list_state);
                holder.text_deviceName      = (TextView)convertView.findViewById(R.id.text_deviceOperate_list_title);
                holder.text_deviceDesp      = (TextView)convertView.findViewById(R.id.text_deviceOperate_list_desp);
                holder.text_deviceState     = (TextView)convertView.findViewById(R.id.text_deviceOperate_list_state);
                holder.device_bar           = convertView.findViewById(R.id.RelativeLayout_list_deviceOperate);		
                holder.arrow                = (ImageView)convertView.findViewById(R.id.imageView_deviceOperate_more);
                holder.checkbox             = (CheckBox)convertView.findViewById(R.id.checkbox_deviceOperate_checkbox);
                // Captured once per inflated view, before any row data changes them, so they hold
                // the layout's own values.
                holder.stateImgVisibility   = holder.img_deviceState.getVisibility();
                holder.despVisibility       = holder.text_deviceDesp.getVisibility();
                holder.stateVisibility      = holder.text_deviceState.getVisibility();
                holder.despColors           = holder.text_deviceDesp.getTextColors();
                convertView.setTag(holder);   
        	}else{
                holder = (Holder) convertView.getTag();    	
        	}
        	// Resets every field a previous row may have changed; without this an offline row's
        	// yellow text or visible state icon would show on a recycled row for another device.
        	holder.img_deviceState.setVisibility(holder.stateImgVisibility);
        	holder.text_deviceDesp.setVisibility(holder.despVisibility);
        	holder.text_deviceState.setVisibility(holder.stateVisibility);
        	holder.text_deviceDesp.setTextColor(holder.despColors);
        	holder.text_deviceDesp.setText("");
        	holder.text_deviceState.setText("");
        	DsProtocol.SubDevice device = (DsProtocol.SubDevice) mData.get(position).get("dev");
    		if(mData.get(position).get("status") != null) 
    		{
    			int status = (Integer)mData.get(position).get("status");
    			// Status 2 shows the formatted serial and an area line; for example a serial
    			// stored as "123" is parsed back to 123 and passed to proto.formatSn.
    			if(status == 2)
    			{
                   String o = (String)mData.get(position).get("sn");
                   long mData_sn = Long.parseLong(o);
                   holder.text_deviceState.setVisibility(View.VISIBLE);
                   holder.text_deviceDesp.setVisibility(View.VISIBLE);
                   holder.text_deviceDesp.setText("sn:"+proto.formatSn(mData_sn));
                   // The area name from the launch extras wins; otherwise the row's matched area
                   // is used, and a row without one shows the other label.
                   if(area_name != null)
                   {
                   	   holder.text_deviceState.setText(getString( R.string.areaedit_name_desp1) +area_name);		
                   }
                   else if((String)mData.get(position).get("area_name")== null)
                   {
                   	   holder.text_deviceState.setText(getString( R.string.areaedit_name_desp1) +getString(R.string.other));		
                   }
                   else
                   {
                   	   holder.text_deviceState.setText(getString( R.string.areaedit_name_desp1) +(String)mData.get(position).get("area_name"));		
                   }
    			}	
    			else if(status == 3)
    			{
    				// Status 3 shows the state icon and an offline line in yellow instead of the
    				// serial; rows without a status, such as the other infrared entry, keep the
    				// reset empty texts.
    				holder.img_deviceState.setVisibility(View.VISIBLE);
    				holder.text_deviceDesp.setVisibility(View.VISIBLE);
    				holder.text_deviceDesp.setText(getString(R.string.info_irlist_offline));
    				holder.text_deviceDesp.setTextColor(Color.YELLOW);
    			}
    		}
    		// Every row map carries img and title, including the appended other infrared entry, so
    		// these casts have values to read.
    		holder.img_device.setImageResource((Integer) mData.get(position).get("img"));
    		holder.text_deviceName.setText((String)mData.get(position).get("title"));		
            // A new click listener is set on every bind, replacing the one from the row's previous
            // position.
            addClickListener(holder, position);	
            return convertView;
        }
        /**
         * The listener captures the position, and each branch reads the row at that position from
         * mData when tapped.
         */
        private void addClickListener(Holder holder, final int position)
        {
        	holder.device_bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    // In change mode no other infrared entry exists, so every row has an sn string
                    // that parses as a long.
                    if(ChangeIrRepeater == true)
                    {
                       String o = (String)mData.get(position).get("sn");
                       long mData_sn = Long.parseLong(o);
                       DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();
                       ctrldev.area_id         = area_id;
    		           ctrldev.local_id        = local_id;                                   
    	               ctrldev.dev_type        = dev_type;                                           
    	               ctrldev.ability         = ability;        
    	               ctrldev.ir_id           = ir_id;        
    	               ctrldev.factory_id      = factory_id;          
    	               ctrldev.time_stamp_id   = time_stamp_id;   
    	               ctrldev.name            = name;  
    	               ctrldev.ir_addr         = ir_addr;       
    	               ctrldev.module_name     = model_name;       
    	               ctrldev.ir_addr         = ir_addr;       
    	               ctrldev.alarm_flag      = alarm_flag;    
    	               ctrldev.States          = State;  
                       // The tapped repeater's serial becomes the new binding, replacing the value
                       // read from the extras.
                       ctrldev.bind_sn         = mData_sn;         
                       // Action 0x02 sends the modify request; the screen stays open until
                       // RemoteConfigHandlerMod gets the reply.
                       RemoteConfigMod(0x02, ctrldev);		                    	
                    }
                    else if(position == (mData.size()-1))
                    {
                    	// The last row outside change mode is the other infrared entry, so it has
                    	// no serial and opens the add screen directly.
                    	int type = 0;
                    	int factory_id = 0;
 					   // Each bind type from 10 to 13 maps to type 254 and a factory id one to
 					   // four; for example bind_type 11 gives type 254 and factory id 2, while any
 					   // other value leaves both at 0.
 					   switch(bind_type)
 					   {
 					   case 10:
                           type = 254;                    		   
                           factory_id = 1;                                     		   
                           break;                                             
 					   case 11:
                           type = 254;                    		   
                           factory_id = 2;                                     		   
                           break;  
 					   case 12:
                           type = 254;                    		   
                           factory_id = 3;                                     		   
                           break; 
 					   case 13:
                           type = 254;                    		   
                           factory_id = 4;                                     		   
                           break;	
 					   default:
 						   break;
 					   }               
 					   // The factory id is sent under the key alarm_type, with serial 0 and an
 					   // empty code list since no repeater was chosen.
 					   Intent intent = new Intent();	
 					   Bundle bundle = new Bundle();
 					   bundle.putInt("type", type);
 					   bundle.putInt("alarm_type", factory_id);
 					   bundle.putString("factory_name", "");
 					   bundle.putLong("sn", 0);
 					   bundle.putBoolean("isSkip", true);
 					   bundle.putSerializable("code", new ArrayList<>());
 					   bundle.putInt("max", max);
 					   bundle.putString("model_name", "");
 					   bundle.putInt("area_id", area_id);
 					   bundle.putString("area_name", area_name); 
 					   intent.setClass(DeviceIrRepeaterListActivity.this, AddDeviceActivity.class);
 					   intent.putExtras(bundle);
 					   startActivity(intent);
                       // Finishing removes this picker from the back stack, so Back from the next
                       // screen does not return here; the other tap branch does the same.
                       finish();
                    }
                    else
                    {
                        // A repeater row passes the binding type and the chosen serial on to the
                        // next screen.
                        String o = (String)mData.get(position).get("sn");
                        long mData_sn = Long.parseLong(o);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt("type", bind_type);
                        bundle.putLong("sn", mData_sn);
                        bundle.putBoolean("001E", true);
                        bundle.putInt("max", max);
                        bundle.putInt("area_id", area_id);
                        bundle.putString("area_name", area_name);
                        // Bind type 13 skips the manufacturer choice and goes straight to the add
                        // screen; every other type selects a manufacturer first.
                        if(bind_type == 13)
                    	   intent.setClass(DeviceIrRepeaterListActivity.this, AddDeviceActivity.class);
                        else
                    	   intent.setClass(DeviceIrRepeaterListActivity.this, SelectManufacturerActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        finish();
                    }
				}
        	});
        }
	}
	@Override
    public void onClickBk(View v)
    {
     	finish();
    }
	/**
	 * Packs the remote's attributes and the controller serial into a CmdRemoteConfig request and
	 * queues it; the reply goes to RemoteConfigHandlerMod.
	 */
	protected void RemoteConfigMod(int action, DsProtocol.RemoteAttri ctrldev)
	{
    	if(getHandle("RemoteModConfig") == null)
    		pushHandle("RemoteModConfig", getHandle());
		Packet pkt = Packet.clone("CmdRemoteConfig", 
    	getHandle("RemoteModConfig").intValue(), RemoteConfigHandlerMod);
    	if (pkt != null)
		{
    		sData = new Bundle();
    		sData.putLong("mastersn", dispatchServer.serialNumber);
    		sData.putInt("action", action);  
    		sData.putInt("area_id", ctrldev.area_id);
    		sData.putInt("local_id", ctrldev.local_id);                                    
            sData.putInt("dev_type", ctrldev.dev_type);    
            sData.putInt("area_id", ctrldev.area_id);              
            sData.putInt("ability", ctrldev.ability);        
            sData.putInt("ir_id", ctrldev.ir_id);        
            sData.putInt("factory_id", ctrldev.factory_id);         
            sData.putInt("time_stamp_id", ctrldev.time_stamp_id);    
            sData.putString("name", ctrldev.name); 
            sData.putInt("ir_addr", ctrldev.ir_addr);
            sData.putInt("version", 1);     
            // A null model name is sent as an empty string.
            if(ctrldev.module_name == null)
                sData.putString("model_name", "");
            else            
                sData.putString("model_name", ctrldev.module_name);       
            sData.putLong("bind_sn", ctrldev.bind_sn);          
            sData.putInt("alarm_flag", ctrldev.alarm_flag);        
            sData.putSerializable("State", ctrldev.States);  
    		// As in getAreaInfo, an encoding failure only shows a toast and nothing is queued, so
    		// no reply arrives and the screen stays open.
    		if (pkt.makeSendBuffer(sData) != 0)
    		{
    			AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
    		} else {
    			rsThread.add(pkt);
    		}
	    }
	}
	/**
	 * Both outcomes close the screen: an error shows the message and cancels myTask if it is still
	 * running, and success shows the modified message.
	 */
	private	Handler	RemoteConfigHandlerMod = new MyHandler() {
        public void handleMessage(Message msg) {
            if(getError(msg)!= 0)
            {
                AlertToast.showAlert(DeviceIrRepeaterListActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
            	// Cancelling only when not yet cancelled avoids setting the cancel flag a second
            	// time.
            	if(!myTask.isCancelled())
            		myTask.setCancel(true);
                finish(); 
            }
            else
            {
            	AlertToast.showAlert(DeviceIrRepeaterListActivity.this.context, 
				getString(R.string.deviceir_mod_success));
				finish();
            }
         }
     };

}
