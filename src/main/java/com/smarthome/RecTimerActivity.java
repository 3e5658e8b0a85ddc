/*
 * Lets the user add or edit one recording timer for a device, then sends it as a CmdRecTimerQ
 * packet and closes when the reply arrives. onStart reads the intent extras once and fills the
 * four labels for the chosen mode: 1 adds with defaults, 2 edits with the passed values. Dialogs
 * rewrite the labels for name, start time, duration, and either repeat weekdays or a single date.
 * onClickSave calls getInfo to turn the labels into a DsProtocol.RecTimer held in the timer field,
 * then getTimerInfo queues the packet. item_type records which schedule form the week label holds
 * and decides both which dialog opens and which timer fields getInfo fills.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.wheel.NumericWheelAdapter;
import com.smarthome.wheel.OnWheelChangedListener;
import com.smarthome.wheel.OnWheelScrollListener;
import com.smarthome.wheel.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RecTimerActivity extends MyActivity
{
	/**
	 * Sentinel for item_type when no schedule form has been chosen. getInfo then decides from the
	 * label text, and onClickSelectDays offers both weekdays and a date.
	 */
	private static final int NULL_VALUE=10;
	/**
	 * 1 means repeat on weekdays (timer.wday), 0 means one specific date (timer.location_time),
	 * and NULL_VALUE means undecided.
	 */
	private int item_type;
	private Bundle params;
	private Button btn_timer_save;
	
	private TextView text_timer_name;
	private TextView text_timer_startTime;//开始时间
	private TextView text_timer_last;//时长
	private TextView text_timer_week;//运行星期
	private AlertDialog selfdialog;
	/**
	 * 1 adds a timer and 2 edits the one whose id came in the extras. With any other value,
	 * onStart leaves the labels empty and onClickSave does nothing.
	 */
	int action;
	int id;
	private String dialogTitle;
	private TextView title;
	/**
	 * Display fragments for Monday through Sunday, in the dialog's checkbox order 0 to 6.
	 * onClickSelectDays clears them each time it opens, and its OK button joins them in that order
	 * to build the week label.
	 */
	String strWeek0="";
	String strWeek1="";
	String strWeek2="";
	String strWeek3="";
	String strWeek4="";
	String strWeek5="";
	String strWeek6="";
	/**
	 * Accumulator that getWeekValue ORs a bit into for each weekday named in a custom label.
	 */
	int data = 0;
	/**
	 * Weekday bitmask with Sunday as bit 0 (1) up to Saturday as bit 6 (64). Every day is 127,
	 * workdays are 62 and weekend is 65.
	 */
	int week;
	String[] startTime;//开始时间
	String[] lastTime;//运行时长
	private int daytime;//指定日期的时间戳(距离起始时间)
	private Long devicesn;
	/**
	 * Stays null until getInfo passes validation. onClickSave sends only when it is non-null.
	 */
	DsProtocol.RecTimer timer = null;
	private boolean loaded = false;
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		// Only keeps the extras here. Reading them and filling the views waits for onStart, behind
		// the loaded guard.
		super.onCreate(savedInstanceState);       
        setContentView(R.layout.plug_timer);
        Intent intent = getIntent();
		params = intent.getExtras();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		if (loaded)
			return;
		loaded = true;
		// The serial number defaults to the dispatch server's own when no devicesn extra is
		// present.
		devicesn = params.getLong("devicesn", dispatchServer.serialNumber);
       action = params.getInt("action");
       id = params.getInt("id", 0);
       // Without an item_type extra the schedule form stays undecided, so getInfo will judge it
       // from the label text.
       item_type = params.getInt("item_type", NULL_VALUE);
		// Runs on the first start only, so returning to the screen keeps the edited fields.
		getViews();
		if(action == 2)
		{
			init();//修改
		}else if(action == 1)
		{
			setDefault();//添加 
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	private void getViews()
	{
		// The title, and most messages below, reuse the switch-timer strings with the switch word
		// replaced by the recording word.
		title = (TextView)findViewById(R.id.text_plugtimer_title);
		title.setText(getString(R.string.edit_timer_title).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
		text_timer_name = (TextView)findViewById(R.id.text_timer_desp1);
		text_timer_startTime = (TextView)findViewById(R.id.text_timer_desp2);//开始时间
		text_timer_last = (TextView)findViewById(R.id.text_timer_desp3);//时长
		text_timer_week = (TextView)findViewById(R.id.text_timer_desp4);//运行星期天数
		btn_timer_save = (Button)findViewById(R.id.btn_plugtimer_save);
	}
	
	/**
	 * 修改时初始化
	 */
	private void init()
	{
		// Fills the labels from the extras that describe the existing timer. onClickSave later
		// compares against these same extras to spot an unchanged edit.
		text_timer_name.setText(params.getString("name"));
		text_timer_startTime.setText(params.getString("startTime"));//修改时初始化
		text_timer_week.setText(params.getString("despWeek").trim());
		// Long weekday lists (more than 20 characters) drop to size 13 so they fit.
		// onClickSelectDays applies the same rule.
		if(text_timer_week.getText().length() > 20)
		{
			text_timer_week.setTextSize(13);
		}
		else
		{
			text_timer_week.setTextSize(14);
		}
		text_timer_last.setText(params.getString("last"));//修改时初始化
	}
	
	/**
	 * 添加时自动设置
	 */
	private void setDefault()
	{
		// Defaults for a new timer: a numbered name, the current hour and minute, every day, and a
		// 30-minute duration. The dialog that follows is not cancelable, so the user must press
		// OK.
		Calendar c = Calendar.getInstance();
		int curHours = c.get(Calendar.HOUR_OF_DAY);
		int curMinutes = c.get(Calendar.MINUTE);
		
		text_timer_name.setText(getString(R.string.timer_name).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name))+params.getInt("num"));//添加时自动设置
		text_timer_startTime.setText(curHours+":"+curMinutes);//添加时自动设置
		text_timer_week.setText(getString(R.string.timer_week_every_day));//添加时自动设置
		text_timer_last.setText("00:30");//添加时自动设置成30分钟

		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle(getString(R.string.prompt_latelyrecord))
		.setMessage(getString(R.string.info_008_timer_add_default).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)))//添加时自动设置
		.setPositiveButton(R.string.ok_latelyrecord, null).show();
	}
	
	@Override
	public void onClickBk(View v)
	{
		finish();
	}
	
	/**
	 * 保存按钮
	 * @param v
	 */
	public void onClickSave(View v)
	{
		// Both branches disable the save button to block repeated taps. Re-enabling comes only
		// from the unchanged-edit branch, since the reply handler closes the screen.
		if(action == 1)//添加
		{
			btn_timer_save.setClickable(false);
			/**
			 * 添加定时控制并发送保存
			 */
			getInfo();
			ArrayList<DsProtocol.RecTimer> newTimer = new ArrayList<DsProtocol.RecTimer>();
			// timer is null when getInfo rejected an empty field. In that case nothing is sent,
			// and new timers go out with ac_id 0.
			if(timer != null){
				newTimer.add(timer);
				getTimerInfo(action,newTimer,0);
			}
		}else if(action == 2){//修改
			btn_timer_save.setClickable(false);
			
			// When all four labels still equal the extras, nothing is sent. The user gets a toast
			// and the button becomes clickable again.
			if(text_timer_name.getText().toString().equals(params.getString("name"))&& 
					text_timer_startTime.getText().toString().equals(params.getString("startTime"))&&
					text_timer_last.getText().toString().equals(params.getString("last"))&&
					text_timer_week.getText().toString().equals(params.getString("despWeek")))
			{
				AlertToast.showAlert(RecTimerActivity.this, getString(R.string.info_008_same_timer).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
				btn_timer_save.setClickable(true);
			}
			else
			{						
				getInfo();//修改定时控制
						
				ArrayList<DsProtocol.RecTimer> newTimer = new ArrayList<DsProtocol.RecTimer>();
				if(timer != null){
					// The edited timer keeps the id passed in by the caller, so the packet
					// replaces that entry.
					timer.id = id;
					newTimer.add(timer);
					getTimerInfo(action,newTimer,timer.id);
					}
			 }
		}
	}
	
	/**
	 * 获取添加或修改的信息 
	 */
	public void getInfo()
	{	
		/*
		 * 名称、开始时间或时长为空时点击保存弹出提示
		 */
		if(text_timer_name.getText().toString().replace(" ", "").equals(""))//设置定时任务名字
		{
			// The checks run in order (name, start, duration), each with spaces removed. The first
			// empty one shows its toast, and getInfo returns without creating a timer.
			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_name).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
		}
		else if(text_timer_startTime.getText().toString().replace(" ", "").equals(""))//为空提示录像定时设置开始时间
		{
			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_start).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
		}
		else if(text_timer_last.getText().toString().replace(" ", "").equals(""))//为空提示录像定时设置时长
		{
			AlertToast.showAlert(this, getString(R.string.info_008_timer_no_last).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
		}
		else//开关定时共用一个界面
		{
			// A fresh RecTimer is built on every valid save, so no field carries over from an
			// earlier attempt.
			week=0;
			timer = proto.newRecTimer();
			startTime =text_timer_startTime.getText().toString().split(":");//录像定时设置开始时间
			lastTime=text_timer_last.getText().toString().split(":");//录像定时设置时长
			if(item_type == 1)//设置重复的天数
			{
				timer.wday = getWeekValue();
				timer.item_type = 1;
			}else if(item_type == 0){//设置日期
				// A date label and the start time are joined into a form that getTime parses, such
				// as year-month-day plus " 08:30:00".
				timer.location_time = getTime(text_timer_week.getText().toString()+" "+text_timer_startTime.getText().toString()+":00");
				timer.item_type = 0;
			}else{
				// With the form undecided, a label containing '-' can only have come from the date
				// picker. Every other label is treated as a weekday list.
				if(text_timer_week.getText().toString().contains("-")){//判断添加的时间是否有日期
					timer.item_type = 0;
					timer.location_time = getTime(text_timer_week.getText().toString()+" "+text_timer_startTime.getText().toString()+":00");
				} else{
					timer.item_type = 1;
					timer.wday = getWeekValue();//星期
				}
			}
			/*
			 * 获取时区
			 */
			Calendar cal = Calendar.getInstance();  
	        int zoneOffset = cal.get(Calendar.ZONE_OFFSET);  
	        int dstOffset = cal.get(Calendar.DST_OFFSET);  
	        // ZONE_OFFSET and DST_OFFSET are in milliseconds, so this gives the minutes east of
	        // UTC: an offset of +5:30 yields 330.
	        int zone = (zoneOffset+dstOffset)/1000/60 ;
			try {
				// Adding 24 keeps the sum non-negative for any zone from -12 to +14, so the range
				// tells which UTC day the start falls on. At UTC+8, a start of 03 gives 19
				// (previous UTC day, hour 19), and 10 gives 26 (same day, hour 2). At UTC-5, a
				// start of 21 gives 50 (next UTC day, hour 2).
				int minute = (Integer.parseInt(startTime[0]) + 24) * 60 + Integer.parseInt(startTime[1]) - zone;
				int hour = minute / 60;//将开始事件转换为UTC时间
				if(hour < 24){
					//如果小时小于24，表明UTC时间与当地时间跨越了一天，即当地时间的某一天才开始，而UTC才刚过一天，则UTC时间的日期应该减一
					week = plugTimerWeekRightShift(week);
				}else if(hour >= 48){
					//如果小时大于48，表明UTC时间与当地时间跨越了一天，即当地时间的某一天还未结束，UTC时间已新的一天则UTC时间的日期应该加一
					week = plugTimerWeekLeftShift(week);
				}
				//如果小时在24~48小时之间，表明当地时间的某一天还未结束时，UTC时间也未跨越当天
				hour%=24;	
				// Worked example at UTC+8 with a start of 10:15: minute = 34*60+15-480 = 1575, so
				// hour 26 becomes 2 after the modulo and minute 1575%60 = 15, giving 02:15 UTC.
				timer.hours = hour;//小时
				timer.minute = minute % 60;//分钟
				// Duration in minutes: "01:30" gives 90, and the largest the duration dialog
				// allows, "24:00", gives 1440.
				timer.duration = Integer.parseInt(lastTime[0])*60 +Integer.parseInt(lastTime[1]);//时长（分钟）
				timer.name = text_timer_name.getText().toString().replace(" ", "");
				timer.stat = 2;//固定设置成2
				}
			catch(Exception e){e.getStackTrace();}
		}
	}
	
	/**
	 * 获取星期信息
	 */
	public int getWeekValue()
	{
		// An empty label is rewritten to the no-repeat text before returning 0, so the screen
		// shows what is saved.
		if(text_timer_week.getText().toString().replace(" ", "").equals(""))//保存至列表界面
		{
			text_timer_week.setText(getString(R.string.timer_week_no_day));//改为无
			week=0;
		}
		else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day)))//每天保存至列表界面
		{
			week=1+2+4+8+16+32+64;
		}
		else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day)))//不重复保存至列表界面
		{
			week=0;
		}
		else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday)))//每周工作日保存至列表界面
		{
			week=2+4+8+16+32;
		}
		else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend)))//每周周末保存至列表界面
		{
			week=1+64;
		}
		else
		{
			// Custom lists are split on the space string. Each token that matches a short weekday
			// name ORs its bit into data, and tokens that match none are ignored.
			String[] despWeek = text_timer_week.getText().toString().split(getString(R.string.space));
				
			for(int i=0;i<despWeek.length;i++)
				{
					if(despWeek[i].trim().equals(getString(R.string.timer_week_sun1)))//周日是第一位
					{
						data|=1;
					}
	
					else if(despWeek[i].trim().equals(getString(R.string.timer_week_mon1)))
					{
						data|=2;
					}
	
					else if(despWeek[i].trim().equals(getString(R.string.timer_week_tues1)))
					{
						data|=4;
					}
	
					else if(despWeek[i].trim().equals(getString(R.string.timer_week_wed1)))
					{
						data|=8;
					}
	
					else if(despWeek[i].trim().equals(getString(R.string.timer_week_thur1)))
					{
						data|=16;
					}
	
					else if(despWeek[i].trim().equals(getString(R.string.timer_week_fri1)))
					{
						data|=32;
					}
	
					else if(despWeek[i].trim().equals(getString(R.string.timer_week_sat1)))
					{
						data|=64;
					}
				}
				week=data;
			}
			return week;
    }
	
	
	/**
	 * 星期循环右移一天（日期减一）
	 * @return
	 */
	private int plugTimerWeekRightShift(int week){
		// Rotates the 7-bit mask one day earlier, with Sunday wrapping to Saturday. For example, 1
		// gives 64 and workdays 62 give 31 (Sunday to Thursday).
		return ((week&0x7F)>>1)|((week&0x01)<<6);
	}
	
	/**
	 * 星期循环左移一天（日期加一）
	 * @return
	 */
	private int plugTimerWeekLeftShift(int week){
		// Rotates the 7-bit mask one day later, with Saturday wrapping to Sunday. For example, 64
		// gives 1 and workdays 62 give 124 (Tuesday to Saturday).
		return (((week<<1)&0x7F)|(((week>>6)&0x01)));
	}
	
	private Handler getTimerHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			// Both outcomes close the screen. Only the toast differs, chosen by whether getError
			// reports a nonzero code.
			int err = getError(msg);//添加定时控制，修改定时控制、回调信息处理

			if(err!=0)
			{
				AlertToast.showAlert(RecTimerActivity.this, getString(R.string.info_008_timer_save_fail).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
				finish();
			}
			else
			{
				AlertToast.showAlert(RecTimerActivity.this, getString(R.string.info_008_timer_save_ok).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
				finish();
			}
		}
	};
	
	/**
	 * 获取定时录制所有数据
	 * @param action：添加或修改或删除
	 * @param timerList：定时录像信息
	 * @param  ac_id：定时录像id
	 */
	private void getTimerInfo(int action,ArrayList<DsProtocol.RecTimer> timerList,int ac_id)
	{
		// Registers a handle under "gettimer" on the first use, so later saves reuse the same one.
		String name = "gettimer";
		if(getHandle(name) == null)
		{
			pushHandle(name,getHandle());
		}
		// The reply to this packet is delivered to getTimerHandler. A null packet means nothing is
		// sent, and the button stays disabled.
		Packet pkt = Packet.clone("CmdRecTimerQ",getHandle(name),getTimerHandler);
		if(pkt!=null)
		{
			sData = new Bundle();
			sData.putInt("action", action);
			sData.putLong("sn", devicesn);
			sData.putInt("ac_id", ac_id);
			// Action 0 carries no timer list. Add and edit both attach the single-element list.
			if(action != 0)
			{
				sData.putSerializable("Timer", timerList);
			}
			int err = pkt.makeSendBuffer(sData);//添加定时控制，修改定时控制、回调接收处理
			// If the send buffer cannot be built, an error toast shows and the packet is not
			// queued.
			if(err!=0)
			{
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
			}
			else
			{
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * 任务名称
	 * @param v
	 */
	public void onClickWriteDesp(View v)
	{
		// Opens a name editor filled with the current name. On OK, spaces are stripped and the
		// name label changes only when something is left, so an empty entry keeps the old name and
		// shows a toast.
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.changenick, null);
		TextView text_Name=(TextView)layout.findViewById(R.id.text_device_chgnick);
		text_Name.setText(getString(R.string.timer_input_desp));
		
		EditText editName = (EditText)layout.findViewById(R.id.edt_device_nickname);
		editName.addTextChangedListener(new TimerTextWatcher());
		// The filter is given the text the field holds at this point, before the current name is
		// put into it by setText below.
		editName.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(),editName.getText().toString()) });//输入过滤
		editName.setHint(getString(R.string.timer_input_hint));
		editName.setText(text_timer_name.getText());
		editName.setSingleLine();//输入框只显示单行
		editName.setSelection(editName.getText().length());
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(RecTimerActivity.this);//弹出输入框

		dbuilder.setView(layout);//布局
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()//确定按钮
		{
			public void onClick(DialogInterface dialog, int which)
			{
				String timerName = editName.getText().toString().replace(" ", "");
				if(timerName.length()!=0)
				{
					text_timer_name.setText(timerName);//显示修改后的名称
					text_timer_name.setTextSize(14);
				}
				else
				{
					AlertToast.showAlert(RecTimerActivity.this, getString(R.string.info_008_timer_no_name).replace(getString(R.string.rec_timer_switch), getString(R.string.rec_timer_name)));
				}
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()//取消按钮
		{
			public void onClick(DialogInterface dialog, int which)
			{
				
			}
		});
		dbuilder.show();
	}
	
	
	/**
	 * 设置开始时间
	 * @param v
	 */
	public void onClickStart(View v)
	{
		// Opens an hour and minute wheel picker for the start time, preset from the label, or from
		// the clock when the label is empty.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        View view = inflater.inflate(R.layout.time_layout, null); 
        WheelView desp  = (WheelView)view.findViewById(R.id.desp);
        desp.setLabel(getString(R.string.timer_desp_start));//设置开始时间
        
        final WheelView hours = (WheelView)view.findViewById(R.id.hour);//选择小时
        // Hours run from 0 to 23 and minutes from 0 to 59. Both wheels wrap around, so scrolling
        // past 23 returns to 0.
        hours.setAdapter(new NumericWheelAdapter(0,23));
        hours.setLabel(getString(R.string.timer_desp_start_hour));
        hours.setCyclic(true);//选择小时
        
        final WheelView mins = (WheelView)view.findViewById(R.id.mins);//选择分钟
        mins.setAdapter(new NumericWheelAdapter(0,59,"%02d"));
        mins.setLabel(getString(R.string.timer_desp_start_minute));
        mins.setCyclic(true);//选择分钟
            
        if(text_timer_startTime.getText().toString().equals(""))
        {
        	Calendar c = Calendar.getInstance();
        	int curHours = c.get(Calendar.HOUR_OF_DAY);
			int curMinutes = c.get(Calendar.MINUTE);
			hours.setCurrentItem(curHours);
			mins.setCurrentItem(curMinutes);
        }
        else
        {
        	String strStartTime[] = text_timer_startTime.getText().toString().split(":");
        	// If the label cannot be split into two numbers, the exception is caught and the
        	// wheels keep their initial positions.
        	try{
        		hours.setCurrentItem(Integer.parseInt(strStartTime[0]));
        		mins.setCurrentItem(Integer.parseInt(strStartTime[1]));
        	}catch(Exception e){e.getStackTrace();}
        }
        
        addChangingListener(mins, getString(R.string.timer_desp_start_minute));
        addChangingListener(hours, getString(R.string.timer_desp_start_hour));
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(view);
        selfdialog = ad.create();
        selfdialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				String sStartHours;
				// Values under 10 get a leading zero, so the label always reads HH:mm. For
				// example, 7 and 5 become "07:05".
				if(hours.getCurrentItems() <10)
					sStartHours = "0"+hours.getCurrentItems();
				else
					sStartHours = ""+hours.getCurrentItems();
				String sStartMinutes;
				if(mins.getCurrentItems() <10)
					sStartMinutes = "0"+mins.getCurrentItems();
				else
					sStartMinutes = ""+mins.getCurrentItems();
				dialogTitle = sStartHours+":"+sStartMinutes;//开始时间
				text_timer_startTime.setText(dialogTitle);
			}//时间选择（下拉式滑轮)
		});
        selfdialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				selfdialog.cancel();
			}
		});  
        selfdialog.show();
	}
	
	/**
	 * 设置时长
	 * @param v
	 */
	public void onClickLast(View v)
	{
		// Same wheel picker as onClickStart, used for the duration, with the hour wheel extended
		// to 24.
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
        View view = inflater.inflate(R.layout.time_layout, null); 
        WheelView desp  = (WheelView)view.findViewById(R.id.desp);
        desp.setLabel(getString(R.string.timer_desp_wheel_last));
        final WheelView hours = (WheelView)view.findViewById(R.id.hour);
        hours.setAdapter(new NumericWheelAdapter(0,24));//限制选择小时的范围
        hours.setLabel(getString(R.string.timer_desp_start_hour));
        hours.setCyclic(true);
            
        final WheelView mins = (WheelView)view.findViewById(R.id.mins);
        mins.setAdapter(new NumericWheelAdapter(0,59,"%02d"));//限制选择分钟的范围
        mins.setLabel(getString(R.string.timer_desp_start_minute));
        mins.setCyclic(true);//循环
        
        if(text_timer_last.getText().toString().equals(""))
        {
        	hours.setCurrentItem(0);//未设置时长时显示默认值
			mins.setCurrentItem(0);	
        }
        else
        {
        	String strLast[] = text_timer_last.getText().toString().split(":");
        	try{
        		hours.setCurrentItem(Integer.parseInt(strLast[0]));//时长
        		mins.setCurrentItem(Integer.parseInt(strLast[1]));
        	}catch(Exception e){e.getStackTrace();}
        }
        
        addChangingListener(mins, getString(R.string.timer_desp_start_minute));
        addChangingListener(hours, getString(R.string.timer_desp_start_hour));
        
        OnWheelScrollListener scrollListener = new OnWheelScrollListener()
        {
			public void onScrollingStarted(WheelView wheel) 
			{
				
			}

			// Runs whenever either wheel stops. It keeps the duration between 00:01 and 24:00 by
			// forcing the minutes to 0 at hour 24 and to 1 at 0:00, each with a toast. The limits
			// hold only when a scroll finishes.
			public void onScrollingFinished(WheelView wheel)//时长限制在1分钟到24小时之间
			{
				if(hours.getCurrentItems() == 24)
				{
					mins.setCurrentItem(0);
					AlertToast.showAlert(RecTimerActivity.this, getString(R.string.timer_desp_most_24hours));
				}
				if(hours.getCurrentItems() == 0&&mins.getCurrentItems() == 0)
				{
					mins.setCurrentItem(1);
					AlertToast.showAlert(RecTimerActivity.this, getString(R.string.timer_desp_least_1min));
				}
			}
		};	
		hours.addScrollingListener(scrollListener);
		mins.addScrollingListener(scrollListener);
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setView(view);
        selfdialog = ad.create();
        selfdialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				String sHours;
				if(hours.getCurrentItems() <10)
					sHours = "0"+hours.getCurrentItems();
				else
					sHours = ""+hours.getCurrentItems();
				String sMinutes;
				if(mins.getCurrentItems() <10)
					sMinutes = "0"+mins.getCurrentItems();
				else
					sMinutes = ""+mins.getCurrentItems();
				dialogTitle = sHours+":"+sMinutes;
				text_timer_last.setText(dialogTitle);
			}
		});
        selfdialog.setButton2(getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				selfdialog.cancel();
			}
		});  
        selfdialog.show();
	}

	private void addChangingListener(final WheelView wheel, final String label) {
        	wheel.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
			}
		});
	}
	
	/**
	 * 选择执行的日期，选择星期还是自定义日期
	 * @param v
	 */
	public void onClickSelectDays(View v)
	{
		// The fragments are cleared on each opening, so picks from an earlier dialog never leak
		// into this one.
		strWeek0 = strWeek1 = strWeek2 = strWeek3 = strWeek4 = strWeek5 = strWeek6 = "";
		// Undecided form: only the every-day label gets its boxes pre-checked. With any other
		// label, isChecked stays null and every box starts unchecked.
		if(item_type == NULL_VALUE){
		boolean[] isChecked = null;
		if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day)))//设置星期或日期选择
		{
			isChecked = new boolean[]{true,true,true,true,true,true,true};
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		}
		// Checkbox order is Monday (0) to Sunday (6), while the bitmask in getWeekValue puts
		// Sunday at bit 0. Only the label text links the two.
		new AlertDialog.Builder(this)
		.setIcon(null)
		.setTitle(getString(R.string.timer_desp_repeat))
		.setMultiChoiceItems(new String[]{getString(R.string.timer_week_mon2),
			getString(R.string.timer_week_tues2),
			getString(R.string.timer_week_wed2),
			getString(R.string.timer_week_thur2),
			getString(R.string.timer_week_fri2),
			getString(R.string.timer_week_sat2),
			getString(R.string.timer_week_sun2)}, isChecked, new DialogInterface.OnMultiChoiceClickListener()//星期选择
		{
			public void onClick(DialogInterface dialog, int which, boolean isChecked)
			{
				switch (which)
				{
					case 0:
						if(isChecked)
						{
							strWeek0 = getString(R.string.timer_week_mon);//设置星期或日期选择
						}
						else
						{
							strWeek0 = "";
						}
						break;
					case 1:
						if(isChecked)
						{
							strWeek1 = getString(R.string.timer_week_tues);//设置星期或日期选择
						}
						else
						{
							strWeek1 = "";
						}
						break;
					case 2:
						if(isChecked)
						{
							strWeek2 = getString(R.string.timer_week_wed);//设置星期或日期选择
						}
						else
						{
							strWeek2 = "";
						}
						break;
					case 3:
						if(isChecked)
						{
							strWeek3 = getString(R.string.timer_week_thur);//设置星期或日期选择
						}
						else
						{
							strWeek3 = "";
						}
						break;
					case 4:
						if(isChecked)
						{
							strWeek4 = getString(R.string.timer_week_fri);//设置星期或日期选择
						}
						else
						{
							strWeek4 = "";
						}
						break;
					case 5:
						if(isChecked)
						{
							strWeek5 = getString(R.string.timer_week_sat);//设置星期或日期选择
						}
						else
						{
							strWeek5 = "";
						}
						break;
					case 6:
						if(isChecked)
						{
							strWeek6 = getString(R.string.timer_week_sun);//设置星期或日期选择
						}
						else
						{
							strWeek6 = "";
						}
						break;
					default:
						break;
				}
			}
		}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)//返回星期
			{
				// Joins the fragments in Monday-to-Sunday order and trims them. A result that
				// matches the full, workday or weekend combination is replaced by its short label,
				// and an empty result becomes the no-repeat label.
				String despWeeks = strWeek0+strWeek1+strWeek2+strWeek3+strWeek4+strWeek5+strWeek6;
				String despWeek = despWeeks.trim();	
				if(despWeek.equals(getString(R.string.timer_week_every_day1)))
				{
					despWeek = getString(R.string.timer_week_every_day);
				}
				else if(despWeek.equals(getString(R.string.timer_week_workday1)))
				{
					despWeek = getString(R.string.timer_week_workday);
				}
				else if(despWeek.equals(getString(R.string.timer_week_weekend1)))
				{
					despWeek = getString(R.string.timer_week_weekend);
				}
				else if(despWeek.equals(""))
				{
					despWeek = getString(R.string.timer_week_no_day);
				}
				text_timer_week.setText(despWeek);
				if(despWeek.length() > 20){
			
					text_timer_week.setTextSize(13);
				} else
				text_timer_week.setTextSize(14);
				
				// Confirming weekdays fixes the form as repeating, so later openings skip the date
				// option.
				item_type = 1;
			}
		}).setNeutralButton(getString(R.string.rec_timer_choose_day), new DialogInterface.OnClickListener(){

					public void onClick(DialogInterface dialog, int which) {
						// Fixes the form as a single date before the picker opens, so the next
						// opening goes straight to the date picker.
						item_type = 0;
						SelectDate();//具体日期选择
					}
					}).setNegativeButton(getString(R.string.cancel), null).show();
	}else if(item_type == 1){
		// Pre-checks the boxes from the current label and seeds the strWeek fields to match. These
		// fields are cleared on each opening, and their concatenation is what gets displayed.
		boolean[] isChecked = null;
		if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_every_day)))//每天定时
		{
			isChecked = new boolean[]{true,true,true,true,true,true,true};
			strWeek0 = getString(R.string.timer_week_mon);
			strWeek1 = getString(R.string.timer_week_tues);
			strWeek2 = getString(R.string.timer_week_wed);
			strWeek3 = getString(R.string.timer_week_thur);
			strWeek4 = getString(R.string.timer_week_fri);
			strWeek5 = getString(R.string.timer_week_sat);
			strWeek6 = getString(R.string.timer_week_sun);
		} 
		else
		{
			if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_workday)))//每周工作日定时
			{
				isChecked = new boolean[]{true,true,true,true,true,false,false};
				strWeek0 = getString(R.string.timer_week_mon);
				strWeek1 = getString(R.string.timer_week_tues);
				strWeek2 = getString(R.string.timer_week_wed);
				strWeek3 = getString(R.string.timer_week_thur);
				strWeek4 = getString(R.string.timer_week_fri);
			}
			else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_weekend)))//每周周末定时
			{
				isChecked = new boolean[]{false,false,false,false,false,true,true};
				strWeek5 = getString(R.string.timer_week_sat);
				strWeek6 = getString(R.string.timer_week_sun);
			}
			else if(text_timer_week.getText().toString().equals(getString(R.string.timer_week_no_day)))//不重复定时
			{
				isChecked = new boolean[]{false,false,false,false,false,false,false};
			}
			else
			{
				// Custom labels are split on the space string, and each token that matches a short
				// weekday name checks its box and restores its fragment. This way pressing OK
				// without changes rebuilds the same label.
				String[] text_week = text_timer_week.getText().toString().split(getString(R.string.space));
				isChecked = new boolean[]{false,false,false,false,false,false,false};
				for(int i=0;i<text_week.length;i++)
				{
					if(text_week[i].trim().equals(getString(R.string.timer_week_mon1)))
					{
						strWeek0 = getString(R.string.timer_week_mon);
						isChecked[0]=true;
					}
					if(text_week[i].trim().equals(getString(R.string.timer_week_tues1)))
					{
						strWeek1 = getString(R.string.timer_week_tues);
						isChecked[1]=true;
					}
					if(text_week[i].trim().equals(getString(R.string.timer_week_wed1)))
					{
						strWeek2 = getString(R.string.timer_week_wed);
						isChecked[2]=true;
					}
					if(text_week[i].trim().equals(getString(R.string.timer_week_thur1)))
					{
						strWeek3 = getString(R.string.timer_week_thur);
						isChecked[3]=true;
					}
					if(text_week[i].trim().equals(getString(R.string.timer_week_fri1)))
					{
						strWeek4 = getString(R.string.timer_week_fri);
						isChecked[4]=true;
					}
					if(text_week[i].trim().equals(getString(R.string.timer_week_sat1)))
					{
						strWeek5 = getString(R.string.timer_week_sat);
						isChecked[5]=true;
					}
					if(text_week[i].trim().equals(getString(R.string.timer_week_sun1)))
					{
						strWeek6 = getString(R.string.timer_week_sun);
						isChecked[6]=true;
					}
				}
			}
		}
		// This dialog has no date button, so once weekdays are chosen the form cannot switch back
		// to a date on this screen.
		new AlertDialog.Builder(this)
		.setIcon(null)
		.setTitle(getString(R.string.timer_desp_repeat))
		.setMultiChoiceItems(new String[]{getString(R.string.timer_week_mon2),//设置重复的星期
			getString(R.string.timer_week_tues2),
			getString(R.string.timer_week_wed2),
			getString(R.string.timer_week_thur2),
			getString(R.string.timer_week_fri2),
			getString(R.string.timer_week_sat2),
			getString(R.string.timer_week_sun2)}, isChecked, new DialogInterface.OnMultiChoiceClickListener()
		{
			public void onClick(DialogInterface dialog, int which, boolean isChecked)//记录选中的星期
			{
				switch (which)
				{
					case 0:
						if(isChecked)
						{
							strWeek0 = getString(R.string.timer_week_mon);//显示某一天
						}
						else
						{
							strWeek0 = "";
						}
						break;
					case 1:
						if(isChecked)
						{
							strWeek1 = getString(R.string.timer_week_tues);
						}
						else
						{
							strWeek1 = "";
						}
						break;
					case 2:
						if(isChecked)
						{
							strWeek2 = getString(R.string.timer_week_wed);
						}
						else
						{
							strWeek2 = "";
						}
						break;
					case 3:
						if(isChecked)
						{
							strWeek3 = getString(R.string.timer_week_thur);
						}
						else
						{
							strWeek3 = "";
						}
						break;
					case 4:
						if(isChecked)
						{
							strWeek4 = getString(R.string.timer_week_fri);
						}
						else
						{
							strWeek4 = "";
						}
						break;
					case 5:
						if(isChecked)
						{
							strWeek5 = getString(R.string.timer_week_sat);
						}
						else
						{
							strWeek5 = "";
						}
						break;
					case 6:
						if(isChecked)
						{
							strWeek6 = getString(R.string.timer_week_sun);
						}
						else
						{
							strWeek6 = "";
						}
						break;
					default:
						break;
				}
			}
		}).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)//点击确定显示重复的星期天数
			{
				String despWeeks = strWeek0+strWeek1+strWeek2+strWeek3+strWeek4+strWeek5+strWeek6;
				String despWeek = despWeeks.trim();	
				if(despWeek.equals(getString(R.string.timer_week_every_day1)))
				{
					despWeek = getString(R.string.timer_week_every_day);
				}
				else if(despWeek.equals(getString(R.string.timer_week_workday1)))
				{
					despWeek = getString(R.string.timer_week_workday);
				}
				else if(despWeek.equals(getString(R.string.timer_week_weekend1)))
				{
					despWeek = getString(R.string.timer_week_weekend);
				}
				else if(despWeek.equals(""))
				{
					despWeek = getString(R.string.timer_week_no_day);
				}
				text_timer_week.setText(despWeek);
				if(despWeek.length() > 20){
					text_timer_week.setTextSize(13);
				} else
				text_timer_week.setTextSize(14);
				item_type = 1;
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	else if (item_type == 0){
		// Once a date is chosen, the selector opens the date picker straight away.
		SelectDate();
	}
}
	
	/**
	 * 将日期转换为Unix时间戳（秒）
	 * @param user_time 具体日期加时间
	 * @return 返回时间戳
	 */
	private int getTime(String user_time) 
	{
		// Parses "yyyy-M-d HH:mm:ss" in the device's default time zone and returns whole seconds
		// since the epoch as an int. Text that does not parse, such as a weekday label, returns 0.
		int time = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");//设置日期格式 
		try {
			Date d = sdf.parse(user_time);
			time =(int) (d.getTime()/1000);//毫秒转换为秒
		} catch (ParseException e) {
				e.printStackTrace();
		}
		return time;
	}
	
	
	/**
	 * 监听是否对具体日期进行选择
	 * @param view
	 * @param year
	 * @param month
	 * @param day
	 */
	public DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			// Builds today's date string from Calendar, whose MONTH field counts from 0. It then
			// compares the stored label's timestamp with today's, both at the current start time.
			// A label that does not parse counts as 0, which passes the check.
			Calendar c = Calendar.getInstance();
			int sysYear = c.get(Calendar.YEAR);
			int sysMoth = c.get(Calendar.MONTH);
			int sysDate = c.get(Calendar.DATE);  
			String curTime = sysYear+"-"+sysMoth+"-"+sysDate;                   
			if((getTime(text_timer_week.getText().toString()+" "+text_timer_startTime.getText().toString()+":00"))<(getTime(curTime+" "+text_timer_startTime.getText().toString()+":00")))
			{
		        // The picker's month counts from 0, so it is increased by 1. The result contains
		        // '-', which is how getInfo recognises a date label.
		        text_timer_week.setText(year+"-"+ (monthOfYear+1) + "-"+dayOfMonth);
			} else
			AlertToast.showAlert(context,getString(R.string.rec_timer_more_now));
		}  
	  };
	
	/**
	 * 具体日期选择
	 */
	public void SelectDate()
	{
		// Opens the date picker preset to today. The chosen date is handled by dateListener.
		new DatePickerDialog(this, dateListener, Calendar.getInstance().get(Calendar.YEAR), 
				  Calendar.getInstance().get(Calendar.MONTH), 
				  Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).show();
	}
}
