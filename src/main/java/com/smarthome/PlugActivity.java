/*
 * Shows and controls one smart plug. On resume it sends up to three requests: the plug's readings
 * and on/off state, the next timer and, when flag bit 2 is set, the power totals. Each request is
 * a Packet queued on rsThread, and the Handler passed with it updates the views when the reply
 * comes back. Tapping the switch updates the status text at once, disables the box and sends a
 * set-on or set-off request, and the reply handler flips the box back on failure. While that
 * switch request is pending, isRefresh is false, so the first timer reply that arrives is dropped.
 * The device sn and the feature flags come from the Intent that launched the activity.
 */
package com.smarthome;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on MyActivity for proto, sData, rsThread and the named-handle helpers that each request
 * method below uses.
 */
public class PlugActivity extends MyActivity {
   

    /** 插座总开关 */
    private CheckBox check_switch ;

    /** 开关状态 */
    private TextView  switch_sn ;

    /** 总电量 */
    private TextView  total_elec_number ;

    /** 阶段电量 */
    private TextView  period_elec_number ;

    /** 上次清零时间 */
    private TextView  period_elec_time_inf ;


    /** 下次定时器备注 */
    private TextView text_next_timer_desp ;
    /**
     * Title line of the next-timer panel; the timer handler sets it to the open, close or invalid
     * wording.
     */
    private TextView text_next_timer_title ;
    /**
     * The next-timer panel; onStart makes it unclickable and a successful timer reply makes it
     * clickable again.
     */
    private View view_next_timer;
    /**
     * Last description built by the timer handler; it keeps its old value between replies.
     */
    private String timerDesp;

    /** 下一次定时动作 */
    private int next_action;
    
    /** 定时有效标记 */
    private boolean effect;
    
    /** 插座是否开启*/
    private boolean isOn;
   
	/** 以上几个都是控制插座正常使用的*/
    
    /** 插座总开关标题*/
    private TextView switch_title ;

    /** 清零按钮*/
    private Button period_clean ;
    /**
     * Container of the power-total section; it is hidden when flag bit 2 is clear.
     */
    private View RelativeLayout_electric ;
    /** 列表中的显示的， 电流 电压 温度 */
    private LinearLayout List;
    /**
     * One map per reading (title, desp, type, value, unit, title_img), rebuilt on each plug-info
     * reply alongside the rows added to List.
     */
    private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
 
    // 传过来的设备sn
    private Long devicesn;
    
    /**
     * Feature bits from the Intent: bit 1 enables the current, voltage and temperature rows, and
     * bit 2 enables the power section and its clear button.
     */
    private int flag;
    
    /**
     * Limits the timer error toast to the first of a run of failed replies; a successful reply
     * sets it back to true.
     */
    private boolean isAlert =true;
    
    private int scrollPos;
    private int scrollTop;
    
    /** 点击开关 */
    private int clickSwitch ;
    
    /**
     * Set to false while a switch request is in flight, so the timer handler skips one reply; both
     * the timer and switch handlers set it back to true.
     */
    private boolean isRefresh = true;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plug);
        
        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        this.getString(R.string.plug);
        if (b != null) {
            b.getString("name");
        		// Bundle.getLong gives 0 when the "sn" key is absent.
        		devicesn = b.getLong("sn");
            flag = b.getInt("flag");
        }
        getViews();
        switch_title.setText(this.getString(R.string.plug));
                
    }
    
    
    //刷新操作
    @Override
    public void onStart() {
        super.onStart();
        // Until a timer reply succeeds, the next-timer panel cannot be tapped.
        view_next_timer.setClickable(false);
        switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_plug_off)+"</font>")));
        // Clears the reading rows so stale values are not shown before the new reply adds fresh
        // ones.
        List.removeAllViews();
    }

    //启动查询
    @Override
    public void onResume() {
        super.onResume();
        getPlugseatInfo();
        getTimerInfo(0, null);
        // Bit 2 of flag decides whether power data is requested at all; the listener is set again
        // on each resume.
        if ((flag & 2) != 0) {
        		period_clean.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // The clear button sends action 0, while the query on resume sends action
	                    // 1.
	                    getPowerInfo(0,0);
	                }
	            });	
            getPowerInfo(1,0);
        } else {
        		// Without bit 2 the whole power section is removed from the layout.
        		RelativeLayout_electric.setVisibility(View.GONE);
        }
    }

   
    //清除操作
    public void onDistory(){
    		// Removes every reading row from the list container.
    		List.removeAllViews();
    }

    //初始化各个view
    private void getViews() {
        check_switch = (CheckBox) findViewById(R.id.main_plug_slipswitch);

        switch_title = (TextView) findViewById(R.id.text_plug_switch);

        switch_sn = (TextView) findViewById(R.id.text_plug_switchDesp);

        view_next_timer = (View) findViewById(R.id.relativeLayout_plug_next);
        text_next_timer_title = (TextView) findViewById(R.id.text_next_timer);
        text_next_timer_desp = (TextView) findViewById(R.id.text_next_timer_desp);


        total_elec_number = (TextView) findViewById(R.id.total_elec_number);
        period_elec_number = (TextView) findViewById(R.id.period_elec_number);
        period_elec_time_inf = (TextView) findViewById(R.id.period_elec_time_inf);
        RelativeLayout_electric = (View) findViewById(R.id.RelativeLayout_electric);
        period_clean = (Button) findViewById(R.id.period_clean_button);
        List = (LinearLayout)findViewById(R.id.LinearLayout_plug);
        
    }
    //插座属性
    private void getPlugseatInfo() {
        // Stores the current handle under this key only the first time, so later calls reuse the
        // stored handle.
        if(this.getHandle("getplugseat") == null)
            this.pushHandle("getplugseat", this.getHandle());

        // When clone returns null, nothing is sent and no message is shown.
        Packet pkt = Packet.clone("GetMisc", getHandle("getplugseat"),
                getPlugseatHandler, true, 10);
        if(pkt != null) {
            // Asks for current, voltage, temperature and on/off state in one request, and the
            // reply maps each of these codes to its value string.
            int[] types = new int[]{
                    this.proto.MT_PLUG_AC,
                    this.proto.MT_PLUG_V,
                    this.proto.MT_PLUG_T,
                    this.proto.MT_PLUG_ON
            };
            this.sData = new Bundle();
            this.sData.putIntArray("types", types);
            this.sData.putLong("devicesn", devicesn);
            // A nonzero result means the request could not be encoded, so the error is shown and
            // the packet is never queued, which also means the handler will not run for it.
            if(pkt.makeSendBuffer(this.sData) != 0) {
                AlertToast.showAlert(this, this.getErrStr(pkt.getErrNo(),
                        this.getString(R.string.info_getdataerr)));
            }
            else {
                this.rsThread.add(pkt);
            }
        }
    }

    //插座属性的返回，显示电流 电压 温度和开关状态
    private Handler getPlugseatHandler = new MyActivity.MyHandler() {
        @Override
        public void handleMessage(Message msg) {
            // Only the what 142 with errNo 42 case removes the packet, by the id in arg1; any
            // other error leaves it on rsThread.
            if(this.getError(msg) != 0)  {
                AlertToast.showAlert(PlugActivity.this, PlugActivity.this.getErrStr(errNo, PlugActivity.this.getString(R.string.info_getdataerr)));
                // 如果是因为离线的错误，则将这个packet移除掉
                if(msg.what == 142 && this.errNo == 42)
                    rsThread.remove(msg.arg1);
            }
            else{
                HashMap<Integer, String> miscMap =
                        (HashMap<Integer, String>) rData.getSerializable("miscmap");
                // The data list and the rows are both cleared before rebuilding, so repeated
                // replies do not pile up entries.
                if(mData != null)
                    mData.clear();
                if(miscMap != null){
                    List.removeAllViews();
                    // Readings are shown only when flag bit 1 is set; the on/off state below is
                    // handled whatever the flag.
                    if((flag & 1) != 0){
                        if(miscMap.get(proto.MT_PLUG_AC) != null){
                            // The device reports tenths of an amp, and dividing by 10.0 keeps the
                            // fraction, so "15" becomes 1.5 A; a value that is not an integer
                            // string makes parseInt throw.
                            float value = (float)(Integer.parseInt(miscMap.get(proto.MT_PLUG_AC)) / 10.0);
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", getString(R.string.current));
                            map.put("desp", getString(R.string.desp_current));
                            map.put("type", proto.MT_PLUG_AC);
                            map.put("value", value);
                            map.put("unit", getString(R.string.plug_A));
                            map.put("title_img", R.drawable.bar_current);
                            mData.add(map);
                            addElectric(getString(R.string.current), getString(R.string.desp_current), value, getString(R.string.plug_A));
                        }
                        if(miscMap.get(proto.MT_PLUG_V) != null){
                            // Voltage is taken as whole volts; the map keeps the raw string while
                            // the row gets the parsed float.
                            float value = Integer.parseInt(miscMap.get(proto.MT_PLUG_V));
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", getString(R.string.voltage));
                            map.put("desp", getString(R.string.desp_voltage));
                            map.put("type", proto.MT_PLUG_V);
                            map.put("value", "" + miscMap.get(proto.MT_PLUG_V));
                            map.put("unit", getString(R.string.plug_V));
                            map.put("title_img", R.drawable.bar_voltage);
                            mData.add(map);
                            addElectric(getString(R.string.voltage), getString(R.string.desp_voltage), value, getString(R.string.plug_V));
                        }
                        if(miscMap.get(proto.MT_PLUG_T) != null){
                            // Temperature is handled like voltage, as whole degrees from the raw
                            // string.
                            float value = Integer.parseInt(miscMap.get(proto.MT_PLUG_T));
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("title", getString(R.string.temperature));
                            map.put("desp", getString(R.string.desp_temperature));
                            map.put("type", proto.MT_PLUG_T);
                            map.put("value", "" + miscMap.get(proto.MT_PLUG_T));
                            map.put("unit", getString(R.string.plug_C));
                            map.put("title_img", R.drawable.bar_temperature);
                            mData.add(map);
                            addElectric(getString(R.string.temperature), getString(R.string.desp_temperature), value, getString(R.string.plug_C));
                        }
                    }
                    if(miscMap.get(proto.MT_PLUG_ON) != null){
                        // Only the exact string "0" counts as off, and any other value shows the
                        // plug as on.
                        if(miscMap.get(proto.MT_PLUG_ON).equals("0")){
                            check_switch.setChecked(false);
                            switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_plug_off)+"</font>")));
                        }else{
                            check_switch.setChecked(true);
                            switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_plug_on)+"</font>")));
                        }
                    }
                }
            }
        }
    };
   

    //显示当前电流等
    protected void addElectric(String type,String desp_type,float value,String unite)
    {
	     // Each row is wrapped to its content and appended below earlier rows in List.
	     LinearLayout.LayoutParams params=new LinearLayout.LayoutParams
	     (LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    		View globalView = getLayoutInflater().inflate(R.layout.liststyle_plug, null);
        ImageView title_img = (ImageView) globalView.findViewById(R.id.list_plug_title_img);
        TextView name = (TextView)globalView.findViewById(R.id.list_plug_title);
        TextView plugDesp = (TextView)globalView.findViewById(R.id.list_plug_desp);
        TextView valueS = (TextView)globalView.findViewById(R.id.list_plug_progress_text);
        TextView unit = (TextView)globalView.findViewById(R.id.list_plug_progress_text_unit);
        ProgressBar bar =  (ProgressBar)globalView.findViewById(R.id.listplug_progress_bar);
        name.setText(type);
        plugDesp.setText(desp_type);
        valueS.setText(value+"");
        unit.setText(unite);
        List.addView(globalView, params);     
        // The icon and progress scale are chosen by matching the unit text against the resource
        // strings; a unit that matches none keeps the layout's default icon and progress.
        if(unite.equals(getString(R.string.plug_A))){
        		title_img.setImageResource(R.drawable.bar_current);
        		// Scales to tenths of an amp before the cast: 1.5 A gives progress 15.
        		bar.setProgress((int)(value*10));
        }else if(unite.equals(getString(R.string.plug_V))){
        		title_img.setImageResource(R.drawable.bar_voltage);
        		// Maps 196 to 231 V onto 0 to 100: 220 V gives (24/35)*100 = 68.57, cast to 68.
        		bar.setProgress((int)(((value-196)/35)*100));
        }else if(unite.equals(getString(R.string.plug_C))){
        		title_img.setImageResource(R.drawable.bar_temperature);
        		// Shifts the temperature by 35, so 25 C gives progress 60.
        		bar.setProgress((int)(( value+35)));
        } 
    }
    
    //电量显示
    private Handler getPowerInfoHandler = new MyActivity.MyHandler() {
			@SuppressLint("SimpleDateFormat")
			@Override
        public void handleMessage(Message msg) {
            if(this.getError(msg) != 0)
                AlertToast.showAlert(PlugActivity.this, PlugActivity.this.getString(R.string.belter_info_config_wrong));
            else   {
            	
                 // Formats in the device's default time zone.
                 SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                 float total_pw = rData.getFloat("total_pw");
                 float period_pw = rData.getFloat("period_pw");
                 int time = rData.getInt("period_time");
                 // The reported figures are divided by 1000 before the unit string is appended, so
                 // 12345 shows as "12.345" followed by that unit.
                 String total_pw_s = total_pw/1000+getString(R.string.plug_W);
                 String period_pw_s = period_pw/1000+getString(R.string.plug_W);
                 total_elec_number.setText(total_pw_s);
                 period_elec_number.setText(period_pw_s);
                
                 // A period time of 0 shows the tip texts instead of a date, and the clear button
                 // gets its alternate label.
                 if(time == 0){
                	 	period_elec_time_inf.setText(R.string.plug_tip);
                	 	period_clean.setText(R.string.plug_button_tip);
                 }else{
                	 	// Multiplying by 1000L widens to long before scaling from seconds to
                	 	// milliseconds, so large second counts do not overflow an int.
                	 	period_elec_time_inf.setText(sdf.format(new Date(rData.getInt("period_time")*1000L)));
                		period_clean.setText(R.string.period_electric_clean);
                 }
                 
            }
        }
     };
     
    //显示下次定时
    private Handler getTimerHandler = new MyActivity.MyHandler() {
       @Override
       public void handleMessage(Message msg) {
           if(this.getError(msg) != 0)  {
               text_next_timer_title.setText(PlugActivity.this.getString(R.string.next_timer_title_invalid));
               text_next_timer_desp.setText(PlugActivity.this.getString(R.string.next_timer_desp_invalid));
               text_next_timer_desp.setTextColor(Color.rgb(255, 0,0));
               // Every failed reply sets the panel texts, but only the first in a run shows a
               // toast.
               if(isAlert){
            	   AlertToast.showAlert(PlugActivity.this, PlugActivity.this.getErrStr(errNo, PlugActivity.this.getString(R.string.info_getdataerr)));
               }
                   
               isAlert =false;
               // 如果是因为离线的错误，则将这个packet移除掉
               if(msg.what == 142 && this.errNo == 42)
                   rsThread.remove(msg.arg1);
           }
           else{
        	   // When a switch request has set isRefresh to false, this reply is ignored and only
        	   // the flag is reset.
        	   if(isRefresh){
		        	    ArrayList<DsProtocol.PlugTimer> timer = null;
		        	   view_next_timer.setClickable(true);
		        	   // This local shadows the field of the same name, so the field sent by
		        	   // getTimerInfo is not updated here. A missing key gives 0, read as not
		        	   // effective, next action close and 0 minutes; 0xC01E gives effective, open
		        	   // and 30 minutes.
		        	   int next_action = rData.getInt("next_action",0);
		  		    timer = (ArrayList<DsProtocol.PlugTimer>) rData.getSerializable("Timer");
		  		   // 最高位用于标记定时是否有效
		  		   if((next_action & 0x8000)!= 0){
		  			    // effect is stored but the description built below does not use it.
		  			    effect = true;
		  		   }else{
		  			   effect = false;
		  		   }
		  		   // 次高位用于标记下次为开启还是关闭
		  		   if((next_action & 0x4000) != 0){
		  			   isOn = true;
		  			   text_next_timer_title.setText(PlugActivity.this.getString(R.string.next_timer_title_open));
		  		   }else{
		  			   isOn = false;
		  			   text_next_timer_title.setText(PlugActivity.this.getString(R.string.next_timer_title_close));
		  		   }
		  		   // 14位用于记录下次定时剩余分钟数
		        	   int nextTime = (next_action & 0x3FFF);
		        	   if( timer == null || timer.size() == 0)
		        		   timerDesp = getString(R.string.next_no_timer);
		        	   else{
		        		   // Counts disabled timers so the code can tell when every timer is off.
		        		   int count = 0;
			        	   for( int i = 0; i < timer.size(); i++){
			        		   if(!timer.get(i).enable)
			        			   count++;
			        	   }
			        	   if(count == timer.size()){	//如果定时器下所有定时都关闭
			        		   timerDesp = getString(R.string.next_timer_desp_total)+timer.size()+getString(R.string.next_timer_desp_item)
			        			            			+getString(R.string.next_timer_desp_no_open);
			        	   }else if(isOn){
			        		   // The text is built from the timer count, the open wording and the
			        		   // remaining minutes formatted by TimeFormat.
			        		   timerDesp = getString(R.string.next_timer_desp_total)+timer.size()+getString(R.string.next_timer_desp_item)
			        			   					+getString(R.string.next_timer_desp_next_open)
			        			   					+TimeFormat.getInstance(PlugActivity.this).durationFormat(nextTime, true)
			        			   					+getString(R.string.next_timer_desp_later);
			        	   }else if(!isOn){
			        		   // Built like the open case but with the close wording.
			        		   timerDesp = getString(R.string.next_timer_desp_total)+timer.size()+getString(R.string.next_timer_desp_item)
			   					+getString(R.string.next_timer_desp_this_close)
			   					+TimeFormat.getInstance(PlugActivity.this).durationFormat(nextTime, true)
			   					+getString(R.string.next_timer_desp_later);
			        	   }
		        	   }
		  		   // White text replaces the red used for the invalid state.
		  		   text_next_timer_desp.setText(timerDesp);
		  		   text_next_timer_desp.setTextColor(Color.rgb(255, 255, 255));
		  		   // A success re-arms the error toast for the next failure.
		  		   isAlert = true;
        	   }else
        		   isRefresh = true;
         
           }
       }
    };
    
    //点击开关的返回
    private Handler clickSwitchHandler = new MyActivity.MyHandler() {
    	 @Override
         public void handleMessage(Message msg) {
             // A transport error means the command did not take effect, so the box and its text
             // are flipped back.
             if(this.getError(msg) != 0)  {
               restoreSwitchState();
               AlertToast.showAlert(PlugActivity.this, PlugActivity.this.getErrStr(errNo, PlugActivity.this.getString(R.string.info_getdataerr)));
             }else{
            	 	// The reply is keyed by the set code that was sent; when the map is null, the
            	 	// check is skipped and the new state is kept.
            	 	HashMap<Integer, String> miscMap =
                     (HashMap<Integer, String>) rData.getSerializable("miscmap");
            	 	// 返回值不为"0"时操作失败，恢复开关状态
            	 	if(miscMap != null && !miscMap.get(clickSwitch).equals("0")){
            	 				restoreSwitchState();
            	 				// A value other than "0" under that key also rolls the switch back
            	 				// and shows an error.
            	 				AlertToast.showAlert(PlugActivity.this, PlugActivity.this.getErrStr(errNo, PlugActivity.this.getString(R.string.info_getdataerr)));
            	 	}
             }
             // Runs on every reply, so the switch that onClickSwitch disabled always becomes
             // tappable again.
             check_switch.setClickable(true);
             isRefresh = true;
         }
    };
    
    //电量查询
    private void getPowerInfo(int action,int version) {
    	    // Uses its own handle key, separate from the plug-info and timer requests.
    	    if(this.getHandle("get_power_info") == null)
            this.pushHandle("get_power_info", this.getHandle());

        Packet pkt = Packet.clone("GetPowerInfo", getHandle("get_power_info"),
                getPowerInfoHandler, true, 10);
        if(pkt != null) {
        	 // Current Unix time in seconds, truncated to int for the request.
        	 long mow_utc = System.currentTimeMillis() / 1000;
        	 int time  = (int)mow_utc;
            this.sData = new Bundle();
            this.sData.putInt("action", action);
            this.sData.putInt("version", version);
            this.sData.putInt("time", time);
            this.sData.putLong("sn", devicesn);
            if(pkt.makeSendBuffer(this.sData) != 0) {
                AlertToast.showAlert(this, this.getErrStr(pkt.getErrNo(),
                        this.getString(R.string.info_getdataerr)));
            }
            else {
                this.rsThread.add(pkt);
            }
        }
    }
    
    //查询定时器
    private void getTimerInfo(int action, ArrayList<DsProtocol.PlugTimer> timerList) {
    	 
    	// Same handle registration pattern as the other requests, under its own key.
    	if(this.getHandle("gettimerInfo") == null)
            this.pushHandle("gettimerInfo", this.getHandle());

    	 Packet pkt = Packet.clone("CmdPlugTimerQ", getHandle("gettimerInfo"),
    			 getTimerHandler, true, 10);
    	 if(pkt != null) {
    		 this.sData = new Bundle();
    		 this.sData.putInt("action", action);
    		 this.sData.putLong("sn", devicesn);
    		 // Sends the field next_action, which the reply handler's local of the same name does
    		 // not change.
    		 this.sData.putInt("next_action", next_action);
    		 // The timer list goes into the request only for a nonzero action; onResume passes 0
    		 // and null.
    		 if(action != 0)
    			 this.sData.putSerializable("Timer", timerList);
    		 if(pkt.makeSendBuffer(this.sData) != 0) {
    			 AlertToast.showAlert(this, this.getErrStr(pkt.getErrNo(),
                         this.getString(R.string.info_getdataerr)));
    		 }else{
    			 this.rsThread.add(pkt);
    		 }
         
    	 }
    }
    
    
    
    //点击开关
    private void clickSwitch(int onff){
    	if(this.getHandle("clickswitch") == null)
            this.pushHandle("clickswitch", this.getHandle());

        // Sends the command through the same GetMisc request type used for reading, with the set
        // code as its only type.
        Packet pkt = Packet.clone("GetMisc", getHandle("clickswitch"),
        		clickSwitchHandler);
        if(pkt != null) {
            // The single type is the set-on or set-off code chosen in onClickSwitch.
            int[] types = new int[]{
                    onff,
            };
            this.sData = new Bundle();
            this.sData.putIntArray("types", types);
            this.sData.putLong("devicesn", devicesn);
            if(pkt.makeSendBuffer(this.sData) != 0) {
                AlertToast.showAlert(this, this.getErrStr(pkt.getErrNo(),
                        this.getString(R.string.info_getdataerr)));
            }
            else {
                this.rsThread.add(pkt);
            }
        }
    }
    
    
    public final class ViewHolder{  
    		 public ImageView title_img;
        public TextView title;  
        public TextView desp;  
        public TextView value;
        public TextView unit;
        public ProgressBar progress;  
        public TextView device_bindstate;  
   }
    
    /** 返回键 */
	@Override
	public void onClickBk(View v) {
		PlugActivity.this.finish();		
	}
	
	/** 点击开关 */
    public void onClickSwitch(View v)
    {
    		// The CheckBox has already toggled when this runs, so its checked state is the state
    		// the user asked for.
    		if (check_switch.isChecked()){
        		clickSwitch = proto.MT_PLUG_SET_ON;
        		// The status text changes before the device confirms, and restoreSwitchState
        		// undoes it if the reply reports a failure.
        		switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_plug_on)+"</font>")));
        }else{
            clickSwitch = proto.MT_PLUG_SET_OFF;
            switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_plug_off)+"</font>")));
        }
    		// Blocks further taps until clickSwitchHandler re-enables the box, so only one switch
    		// request is in flight at a time.
    		check_switch.setClickable(false);
		clickSwitch(clickSwitch);
		// Set after sending, so the first timer reply that arrives before the switch reply is
		// skipped.
		isRefresh = false;
    }

    /** 恢复开关和状态文字 */
    private void restoreSwitchState() {
        // Flips the box back to its state before the tap, then redraws the text to match the box.
        check_switch.setChecked(!check_switch.isChecked());
        if (check_switch.isChecked())
            switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='#7CFC00'>"+getString(R.string.switch_plug_on)+"</font>")));
        else
            switch_sn.setText((Html.fromHtml(getString(R.string.switch_status)+"<font color='red'>"+getString(R.string.switch_plug_off)+"</font>")));
    }
    
    /** 点击计时器 */
    public void onClickTimer(View v)
    {
    		Intent intent = new Intent();
    		
		Bundle bundle = new Bundle();

		// PlugTimerListActivity receives the device sn under the "devicesn" key.
		bundle.putLong("devicesn", devicesn);
		
		intent.setClass(this, PlugTimerListActivity.class);
		intent.putExtras(bundle);
		
		this.startActivity(intent);
    }
    
}
