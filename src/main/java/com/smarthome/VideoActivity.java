/*
 * Plays a live camera stream and lets the user act on it from one screen. Frames arrive as JPEG
 * bytes through `handler`, are decoded into `cameraView`, and update the bitrate, quality and
 * viewer labels. A five-item toolbar leads to quality selection, pan/tilt control, a two-level
 * popup for plugs and remote-controlled appliances, capture or settings, and push-to-talk audio.
 * Commands are sent by cloning a named Packet template with a per-command handle and reply
 * Handler, filling the shared `sData` Bundle, and queuing the packet on `rsThread`. onStart resets
 * `tryCount` to 1 and calls runCamera, which tries a direct connection and then one through an
 * agent; onStop tears the session down through stopCamera.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galaxywind.ds007.utils.H264Decode;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.CameraProtocol;
import com.smarthome.proto.DsProtocol.RemoteKeyAttri;
import com.smarthome.proto.DsProtocol.RemoteState;
import com.smarthome.proto.Log;
import com.smarthome.utils.AudioRecorder;
import com.smarthome.utils.MyUtils;
import com.smarthome.wheel.NumericWheelAdapter;
import com.smarthome.wheel.OnWheelChangedListener;
import com.smarthome.wheel.OnWheelScrollListener;
import com.smarthome.wheel.WheelView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoActivity extends SlaveListActivity 
{
	/**
	 * Direction bytes passed to VideoRoll. LEFT and TOP share the value 1, and RIGHT and BOTTOM
	 * share -1, so a value's meaning depends on whether it is passed as the left_right or the
	 * up_down argument. CENTER (0) in a slot means no movement on that axis.
	 */
	public static final byte CENTER	= 0;
	public static final byte LEFT	= 1;
	public static final byte RIGHT	= -1;
	public static final byte TOP	= 1;
	public static final byte BOTTOM	= -1;
	/**
	 * Created anew on each capture. writeToFile reads this field, so it must be assigned before
	 * writeToFile runs.
	 */
	private FileHelper fileHelper;
	/**
	 * Refreshed in onStart from the external storage state; capture is refused while it is false.
	 */
	private boolean hasSD;
	
	private CameraProtocol camera;
	private ImageView cameraView;
	private Bitmap bitmap;
	/**
	 * Bytes of the newest frame. Each frame message replaces it and a disconnect sets it to null.
	 * Null means "no video yet" and blocks capture, pan/tilt, appliance control, settings and
	 * talk.
	 */
	private byte[] jpgdata;
	
	private TextView errLabel;
	private TextView speed;
	private int frame;
	/**
	 * Formats a bitrate below the Mbps threshold with one decimal, e.g. 200 becomes "200.0".
	 */
	private DecimalFormat nf = new DecimalFormat("0.0");
	private Bundle params;
	private View rel_title;
	private TextView title;
	private Button btn_share;
	private TextView text_record_bar;
	private Button btn_mute;
	
	private RelativeLayout camera_content;
	private PopupWindow mPop;
	private PopupWindow imgPop;
	private PopupWindow mPopupRecord;

	private GestureDetector gestureDetector;
	private GestureUtils.Screen screen;
	/**
	 * Holds the bitmap currently shown, so the frame handler can recycle it before decoding the
	 * next frame. It usually refers to the same object as `bitmap`, which is why onDestroy checks
	 * isRecycled before recycling each one.
	 */
	private Bitmap bitmap_backup;
	private GridView toolbar;
	private ImageButton imgbtn_controll_arrow_right;
	private ImageButton imgbtn_controll_arrow_left;
	private RelativeLayout pop_content;
	private RelativeLayout view_record;
	private View camera_page;
	/**
	 * Serial of the camera device, read from the intent's "sn" extra with the dispatch server's
	 * serial as the default. When the two differ, commands add a "devicesn" entry for this device.
	 */
	private long devicesn;
	private int position;
	
	private PopupWindow pop_frame_rate;
	private WheelView wheel;
	private TextView quality;
	private TextView text_frame;
	private View view_frame;
	/**
	 * Resolution picked in the manual frame-rate popup. setFrameRate starts it at 320x240, and the
	 * radio buttons change it before onClickSave sends it.
	 */
	private int width;
	private int height;
	private TextView text_client_num_title;
	private TextView text_client_num;

	/**
	 * Saves the latest frame as "ihome/<yyyyMMdd>/cap<milliseconds>.jpg" on external storage. It
	 * needs a mounted SD card and at least one received frame; otherwise it only shows a toast.
	 */
	public void onClickCapture()
	{
		if(!hasSD)
		{
			AlertToast.showAlert(this, getString(R.string.SD_no));
			return;
		}
		if(jpgdata == null)
		{
			AlertToast.showAlert(this, getString(R.string.cap_no));
			return;
		}

		fileHelper = new FileHelper(this);
		fName = "cap" + System.currentTimeMillis() + ".jpg";

		//保存图片
		String filePath = "ihome" + "/" + getCalendar();
		// The date directory is created first so createSDFile can place the file inside it. The
		// raw JPEG bytes are written as received, without re-encoding the bitmap.
		fileHelper.createSDDir(filePath);
		filePath += "/" + fName;
		
		// A failure here is only printed. writeToFile calls createSDFile again and handles its own
		// IOException, and the success toast is shown in either case.
		try {
			fileHelper.createSDFile(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeToFile(jpgdata, filePath);
		// Broadcasting ACTION_MEDIA_MOUNTED for the SD root asks the system to rescan it, so the
		// new picture can show up in media apps.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + fileHelper.getSDPATH())));
		AlertToast.showAlert(this, getString(R.string.cap_complete));
		// In landscape the title and toolbar are hidden again and click_count is reset to 1, so
		// the next tap on the video shows them (see OnClickImage).
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbar.setVisibility(View.GONE);
			rel_title.setVisibility(View.GONE);
			click_count = 1;
		}

	}
	
	private String fMonth;
	private String fDay;
	private String fDate;
	private String fName;
    private int cYear;
	private int cMonth;
	private int cDay;
	private int controler_count = 1;
	private long last_spinner_time = 0L;
	private boolean controler = false;//是否控制云台的标志

	AlertDialog dialog = null;
	/**
	 * Builds a yyyyMMdd string from the current local date and also stores its parts in the
	 * cYear/cMonth/cDay and fMonth/fDay/fDate fields. Calendar.MONTH counts from 0, hence the +1.
	 * Month 3 and day 7 are padded to "03" and "07", so every part is two digits wide.
	 */
	public String getCalendar()
	{
		Calendar c = Calendar.getInstance();
		cYear = c.get(Calendar.YEAR);
		cMonth = c.get(Calendar.MONTH) + 1;
		cDay = c.get(Calendar.DAY_OF_MONTH);
		
		if(cMonth < 10)
			fMonth = "0" + cMonth;
		else
			fMonth = Integer.toString(cMonth);
		if(cDay < 10)
			fDay = "0" + cDay;
		else
			fDay = Integer.toString(cDay);
		fDate = "" + cYear + fMonth + fDay;
		Log.i("current date："+fDate);
		return fDate;
	}
	
	/**
	 * Writes the bytes to the given path only when an SD card is present. The stream is closed in
	 * finally even if write or flush throws. Any IOException is logged and not passed on, so
	 * callers cannot tell whether the write succeeded.
	 */
	private void writeToFile(byte[] jpgdata, String fname)
	{
		 try
		 {
			 if (fileHelper.hasSD())
			 {
				File file = fileHelper.createSDFile(fname);
	            FileOutputStream outStream = new FileOutputStream(file);
	            try {
	            	outStream.write(jpgdata);
	            	outStream.flush();
	            } finally {
	            	outStream.close();
	            }
	         }
		 }
		 catch (IOException e)
		 {
			 Log.v(e.getMessage()
					 );
		 }
	}

	/**
	 * Rows of the first-level appliance popup (imgPop), rebuilt by showMainPop. A row's "type" is
	 * 8 for a plug, which carries "sn", or a remote device type, which carries "local_id",
	 * "factory_id" and "time_stamp_id".
	 */
	private List<Map<String, Object>> mDataMain = new ArrayList<Map<String, Object>>();
	private HorizontialListView MainHorizontialList;
	private HorizontalMainAdapter MainAdapter;
	
	/**
	 * Rows of the second-level key popup (mPopSecond). showSecondPop and the RemoteKeyHandler
	 * reply clear and refill it; HorizontalSecondAdapter and the second list's click listener read
	 * it. After any change the adapter must be told through notifyDataSetChanged.
	 */
	private List<Map<String, Object>> mDataSecond = new ArrayList<Map<String, Object>>();
	private HorizontialListView SecondHorizontialList;
	private HorizontalSecondAdapter SecondAdapter;
	/**
	 * Set by showSecondPop to the state list of the chosen remote device.
	 */
	private ArrayList<RemoteState> State;
	/**
	 * Set to true by the frame handler when the stream's code is outside the six listed values. It
	 * selects the H.264 quality labels and the manual frame-rate item. Nothing in this class sets
	 * it back to false.
	 */
	private Boolean is264 = false;

	
	
	/**
	 * Builds the screen, reads capability flags from the intent extras, and builds and wires the
	 * toolbar. The camera itself is started later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		//设置屏幕不自动息屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// getViews also calls initPopwindow, so all popups and list adapters exist once it
		// returns; later code relies on them being non-null.
		getViews();//初始化界面控件
		
		
		 Intent intent = getIntent();
		 params = intent.getExtras();
		 String name = getString(R.string.camera);
		 if(params != null)
		 {
			 name = params.getString("name");
			 devicesn = params.getLong("sn", dispatchServer.serialNumber);
			 // The "flag" extra is a bit set: 2 enables image flip and the settings item, 4 motion
			 // detection, 8 manual frame rate. For example, flag 10 (8|2) turns on flip and frame
			 // rate but not detection. A missing extra reads as 0 and leaves all three off.
			 int flag = params.getInt("flag", 0);
			 if( (flag & 2) != 0 )
				support_flip = true;
			 else  support_flip = false;
			 
			 if( (flag & 4) != 0 )
				support_detect = true;
			 else  support_detect = false;
			 if( (flag & 8) != 0 )
 				support_frame = true;
 			 else  support_frame = false;
			 //controler 默认赋值false
			  if(params.getInt("moduleid") >= 101 && params.getInt("moduleid") <= 120
				  || (params.getInt("moduleid") >= 121)  && (params.getInt("moduleid") <= 140)
				  )
			 {
				// The two module-id ranges join into 101..140 inclusive. A missing "moduleid"
				// reads as 0 and leaves pan/tilt control off.
				controler = true;
			 }
		  }
		 title.setText(name);

		Recorder = AudioRecorder.getInstance();//初始化录音类
		int[] menu_toolbar_image_array ;
		String[] menu_toolbar_name_array;
		// Both branches use the same five icons and differ only in the fourth label: settings when
		// flip is supported, capture otherwise. This matches the position-3 dispatch below.
		if(support_flip)
		{
			menu_toolbar_image_array = new int[] { R.drawable.tool_camera_quality,R.drawable.tool_camera_cloud,R.drawable.tool_camera_application,R.drawable.tool_camera_capture,R.drawable.tool_camera_voice };
			menu_toolbar_name_array = new String[] {getString(R.string.camera_vision),getString(R.string.camera_controler), getString(R.string.remoter_control_title),getString(R.string.camera_setting),"语音对讲"  };
		}else{
			menu_toolbar_image_array = new int[] { R.drawable.tool_camera_quality,R.drawable.tool_camera_cloud,R.drawable.tool_camera_application,R.drawable.tool_camera_capture,R.drawable.tool_camera_voice };
			menu_toolbar_name_array = new String[] {getString(R.string.camera_vision),getString(R.string.camera_controler),getString(R.string.remoter_control_title),getString(R.string.camera_capture), "语音对讲"  };
		}
		
		toolbar.setSelector(R.drawable.tool_bar_btn2);
		toolbar.setBackgroundResource(R.drawable.tool_bar_btn);
		// One column per item, so the five entries sit in a single row.
		toolbar.setNumColumns(menu_toolbar_image_array.length);
		toolbar.setGravity(Gravity.CENTER);
		toolbar.setHorizontalSpacing(10);
		toolbar.setVerticalSpacing(10);
		toolbar.setAdapter(getMenuAdapter(menu_toolbar_name_array, menu_toolbar_image_array));
		toolbar.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3)
			{
				// arg2 is the item position: 0 quality, 1 pan/tilt, 2 appliances, 3 settings or
				// capture, 4 talk. The order must stay in step with the two arrays above.
				switch (arg2)
				{
				case 0:
					showQualityDialog();
					break;
				case 1:
					onClickControler();
					break;
				case 2:
					onClickControlAppliance();
					break;
				case 3:
					if(support_flip)
						onClicksetting();
					else onClickCapture();
					break;
				case 4:
					onClickVoice();
					break;
				default:
					break;
				}
			}
			
		});
		// Takes the shared remote-device list. showMainPop, showSecondPop and RemoteKeyHandler
		// look devices up in it by local_id.
		RemoteList = GRemoteList;

	}
	
	/**
	 * Turns a fling on the video into a one-second pan or tilt. The gesture is ignored without
	 * pan/tilt support, before the first frame, or when isPublic is set.
	 */
	GestureDetector.OnGestureListener onGestureListener =new GestureDetector.SimpleOnGestureListener() {

        // The axis with the larger movement wins, and the move must exceed that axis's limit. A
        // drag to the right calls RollCamera(2), which sends LEFT. For example, a drag from x 100
        // to x 300 with 20 px of vertical change gives x = 200; horizontal wins, and RollCamera(2)
        // runs if 200 exceeds the limit. The method returns true even when the move is too short
        // to act on.
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
        	if(!controler || jpgdata==null || isPublic)
        		return false;
          float x = e2.getX() - e1.getX();
          float y = e2.getY() - e1.getY();
          
          // Both limits are MyUtils.px2dip applied to 60.
          float x_limit = MyUtils.px2dip(VideoActivity.this.context, 60);
          float y_limit = MyUtils.px2dip(VideoActivity.this.context, 60);
          float x_abs = Math.abs(x);
          float y_abs = Math.abs(y);
          if(x_abs >= y_abs ){ 

              if(x > x_limit || x < -x_limit) { 
              //向右 
              if(x>0){ 
              RollCamera(2);
             }else {//向左 
            	 RollCamera(1);
              } 
          } 
          }else{ 
              //swipe vertically 
              if(y>y_limit || y<-y_limit) { 
              //swipe up/down
              if(y>0){ 
            	  RollCamera(4);
              }else{ 
            	  RollCamera(3);
              } 
          } 
          } //end else
          
          return true;
      } 
  };
  
  /**
   * Starts a move for direction 1 (RIGHT), 2 (LEFT), 3 (BOTTOM) or 4 (TOP) and stops it one second
   * later. Any other value, or a null camera, returns without moving or scheduling a stop.
   */
  private void RollCamera(int direction)
  {
  	if(camera != null)
  	{
  		switch(direction)
  		{
  			case 1:
  				// For the six listed encrypt codes the move is queued as a CmdVideoRoll packet;
  				// for any other code it goes through CameraProtocol.setVideoRoll. Here horizontal
  				// moves pass true as the second argument and vertical moves pass false.
  				if(camera.encrypt==-126||camera.encrypt==-127 || camera.encrypt==-128
  					|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
					VideoRoll(RIGHT,CENTER);
				}else{
					camera.setVideoRoll(CameraProtocol.RIGHT, true);
				}
  				break;
  			case 2:
				if(camera.encrypt==-126||camera.encrypt==-127 || camera.encrypt==-128
					|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
					VideoRoll(LEFT,CENTER);
				}else{
					camera.setVideoRoll(CameraProtocol.LEFT, true);
				}
				break;
  			case 3:
				if(camera.encrypt==-126||camera.encrypt==-127 || camera.encrypt==-128
					|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
					VideoRoll(CENTER,BOTTOM);
				}else{
					camera.setVideoRoll(CameraProtocol.BOTTOM, false);
				}
  				break;
  			case 4:
					if(camera.encrypt==-126||camera.encrypt==-127 || camera.encrypt==-128
  						|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
  						VideoRoll(CENTER,TOP);
  					}else{
  						camera.setVideoRoll(CameraProtocol.TOP, false);
  					}
  				break;
  			default:
  				return;
  		}
  		//一秒后停止转动
  		new Handler().postDelayed(new Runnable(){
        	public void run() {
        		if(camera != null)
		  		{
	        		if(camera.encrypt==-126||camera.encrypt==-127 || camera.encrypt==-128
						|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
		  				VideoRoll(CENTER, CENTER);
			        }else{
			        	camera.setVideoRoll(CameraProtocol.CENTER, false);
			        }
	  			}
            }        
		},1000);
        
  	}
  }
	
  /**
   * Wraps parallel name and icon arrays into a SimpleAdapter for the toolbar grid, binding
   * "itemImage" to item_image and "itemText" to item_text. The loop runs over the names, so the
   * icon array must be at least as long.
   */
  private BaseAdapter getMenuAdapter(String[] menuNameArray,int[] imageResourceArray)
  {
	  ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	  for (int i = 0; i < menuNameArray.length; i++)
	  {
	    HashMap<String, Object> map = new HashMap<String, Object>();
	    map.put("itemImage", imageResourceArray[i]);
	    map.put("itemText", menuNameArray[i]);
	    data.add(map);
	  }
	  SimpleAdapter simperAdapter = new SimpleAdapter(this, data,
	      R.layout.video_item_menu, new String[] { "itemImage", "itemText" },
	      new int[] { R.id.item_image, R.id.item_text });
	  return simperAdapter;
  }
  
  /**
   * Views inside mPopupRecord. speekQHandler switches them to a red icon and busy text when the
   * talk request fails.
   */
  private ImageView img_record;
  private TextView text_record;
  /**
   * The one AudioRecorder instance used for starting, stopping and isStartThread checks by the
   * talk touch handler, stopCamera and changeOrientation.
   */
  private AudioRecorder Recorder;
  /**
   * Creates the three popups used over the video: mPopupRecord, a full-screen talk indicator;
   * imgPop, the appliance list; and mPopSecond, the key list for one appliance. Both lists are
   * inflated from the same layout, so each one's buttons and arrows are looked up in its own root.
   * It runs once, from getViews, before any code shows these popups.
   */
  private void initPopwindow()
	{
  
  	View layout = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading,null);  
	text_record = (TextView)layout.findViewById(R.id.textview_loading);
	img_record = (ImageView)layout.findViewById(R.id.Imageview_loading);
	mPopupRecord = new PopupWindow(layout,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);  
	mPopupRecord.setOutsideTouchable(true);
	mPopupRecord.update();
		
	View main_root_imges = getLayoutInflater().inflate(R.layout.pop_horizontalimage, null);
	MainHorizontialList = (HorizontialListView)main_root_imges.findViewById(R.id.HorizontialListView_pop_horizontalimage);
	Button btn_Main_back = (Button)main_root_imges.findViewById(R.id.Button_pop_horizontalimage_back);
	Button btn_Main_close = (Button)main_root_imges.findViewById(R.id.Button_pop_horizontalimage_close);
	
	imgbtn_controll_arrow_right = (ImageButton)main_root_imges.findViewById(R.id.imgbtn_controll_arrow_right);
	imgbtn_controll_arrow_left = (ImageButton)main_root_imges.findViewById(R.id.imgbtn_controll_arrow_left);
	// The list reports scroll-edge changes to this Handler, which shows or hides the main arrows
	// (what 0..3).
	MainHorizontialList.setHandle(clickHandler);
	
	pop_content = (RelativeLayout)main_root_imges.findViewById(R.id.RelativeLayout_pop_horizontalimage);
	
	View second_root_imges = getLayoutInflater().inflate(R.layout.pop_horizontalimage, null);
	SecondHorizontialList = (HorizontialListView)second_root_imges.findViewById(R.id.HorizontialListView_pop_horizontalimage);
	Button btn_Second_back = (Button)second_root_imges.findViewById(R.id.Button_pop_horizontalimage_back);
	Button btn_Second_close = (Button)second_root_imges.findViewById(R.id.Button_pop_horizontalimage_close);
	
	imgbtn_Second_arrow_right = (ImageButton)second_root_imges.findViewById(R.id.imgbtn_controll_arrow_right);
	imgbtn_Second_arrow_left = (ImageButton)second_root_imges.findViewById(R.id.imgbtn_controll_arrow_left);
	SecondHorizontialList.setHandle(clickSecondHandler);

	// The fourth argument makes the list popups focusable. Their height wraps the content, and
	// they are shown at the bottom of camera_content.
	imgPop = new PopupWindow(main_root_imges, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,true);
	mPopSecond = new PopupWindow(second_root_imges, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,true);
	
	imgPop.setOutsideTouchable(true);
	mPopSecond.setOutsideTouchable(true);
	
	// The first level has nothing to go back to, so only close is offered.
	btn_Main_back.setVisibility(View.GONE);
	// Closing restores the toolbar in portrait. In landscape the overlays stay hidden and
	// click_count returns to 1, so the next tap on the video brings them back.
	btn_Main_close.setOnClickListener(new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(VideoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				toolbar.setVisibility(View.VISIBLE);
			}else{
				click_count = 1;
			}
			if(imgPop.isShowing())
				imgPop.dismiss();
		}
	});
	
	// Back from the key list reopens the appliance list from the rows already in mDataMain,
	// without rebuilding them.
	btn_Second_back.setOnClickListener(new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(mPopSecond.isShowing())
				mPopSecond.dismiss();
			MainAdapter.notifyDataSetChanged();
			imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
		}
	});
	
	btn_Second_close.setOnClickListener(new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(VideoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				toolbar.setVisibility(View.VISIBLE);
			}else{
				click_count = 1;
			}
			if(mPopSecond.isShowing())
				mPopSecond.dismiss();
		}
	});
	
	MainAdapter = new HorizontalMainAdapter(this);
	SecondAdapter = new HorizontalSecondAdapter(this);
	MainHorizontialList.setAdapter(MainAdapter);
	SecondHorizontialList.setAdapter(SecondAdapter);
	
	// Plug rows (type 8) carry "sn" and reach showSecondPop with zero ids; remote rows carry
	// "local_id" and "time_stamp_id" instead. The int casts unbox Integer values, so a row missing
	// one of these keys would throw.
	MainHorizontialList.setOnItemClickListener(new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		{
			if(arg2 < mDataMain.size())
			{
				int type = (int) mDataMain.get(arg2).get("type");
				if(type==8){
					showSecondPop(type, 0,(long)mDataMain.get(arg2).get("sn"),0);
				}else{
					showSecondPop(type, (int)mDataMain.get(arg2).get("local_id"),0,(int)mDataMain.get(arg2).get("time_stamp_id"));
				}	
			}
		}
	});

	// Handles a tap on a key. Plug rows send the stored on/off code. Remote rows first update the
	// state list to match the key, then send the key with the whole state list through RemoteCtrl.
	SecondHorizontialList.setOnItemClickListener(new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
		{
			if(arg2 < mDataSecond.size())
			{
				if((int)mDataSecond.get(arg2).get("type") == 8){
					clickSwitch((int)mDataSecond.get(arg2).get("switch"), (long)mDataSecond.get(arg2).get("sn"));
				}else{
					// This list is the same object held by the RemoteList entry, so the edits
					// below also change that device's remembered state.
					@SuppressWarnings("unchecked")
					ArrayList<RemoteState> States = (ArrayList<RemoteState>) mDataSecond.get(arg2).get("states");
					int key_id = (int)mDataSecond.get(arg2).get("key_id");
					// Keys 24 and 25 step the value of state 16 by one within 16..30; at a limit a
					// toast is shown and the value stays. The key is then replaced by -2147483632
					// + (value - 16): a value of 22 raised to 23 sends -2147483625, and a value of
					// 30 sends -2147483618. If no state has id 16, the key is sent unchanged.
					if(key_id == 24){
						for(int i=0;i<States.size();i++){
							if(States.get(i).state_id == 16){
								if(States.get(i).state_value>=30){
									AlertToast.showAlert(VideoActivity.this , getString(R.string.remoter_temper_outside));
								}else{
									States.get(i).state_value += 1;
								}
								key_id = -2147483632+(States.get(i).state_value-16);
								break;
							}
						}
					}else if(key_id == 25){
						for(int i=0;i<States.size();i++){
							if(States.get(i).state_id == 16){
								if(States.get(i).state_value<=16){
									AlertToast.showAlert(VideoActivity.this , getString(R.string.remoter_temper_inside));
								}else{
									States.get(i).state_value -= 1;
								}
								key_id = -2147483632+(States.get(i).state_value-16);
								break;
							}
						}
					}
					else if(key_id == 33||key_id == 32){
						// Keys 32 and 33 are stored in state 15, 34 and 35 in state 13, and 36 to
						// 39 in state 14. The state takes the key number itself, and only the
						// first state with the matching id changes.
						for(int i=0;i<States.size();i++){
							if(States.get(i).state_id == 15){
								States.get(i).state_value = key_id;
								break;
							}
						}
					}
					else if(key_id == 34 ||key_id == 35){
						for(int i=0;i<States.size();i++){
							if(States.get(i).state_id == 13){
								States.get(i).state_value = key_id;
								break;
							}
						}
					}
					else if(key_id == 39||key_id == 36||key_id == 38||key_id == 37){
						for(int i=0;i<States.size();i++){
							if(States.get(i).state_id == 14){
								States.get(i).state_value = key_id;
								break;
							}
						}
					}
					RemoteCtrl(key_id, (int)mDataSecond.get(arg2).get("local_id"),States);
				}
			}
		}
	});
}

  /**
   * Reply to RemoteKey with action 0. On success it rebuilds mDataSecond from the returned key
   * attributes, caches them in GKeyList and gcfg, and refreshes the list. On error it shows a
   * toast and leaves the rows already in view.
   */
  private Handler RemoteKeyHandler = new RemoteKeyHandler();
  class RemoteKeyHandler extends MyHandler
  {
  	public void handleMessage(android.os.Message msg){
  	    
  		if( getError(msg) != 0 ){
  			AlertToast.showAlert(VideoActivity.this , getErrStr(errNo, getString(R.string.info_getusrerr)));
  		}else{
  			// The reply carries an ArrayList of RemoteKeyAttri under "KeyAttri" and the request's
  			// action under "action".
  			Serializable Key = rData.getSerializable("KeyAttri");
  			@SuppressWarnings("unchecked")
			ArrayList<RemoteKeyAttri> Key_Attri = (ArrayList<RemoteKeyAttri>)Key;
  			if(rData.getInt("action") ==  0){
  				if(mDataSecond!=null){
  					mDataSecond.clear();
  				}
  				// type, local_id and States keep the values of the last key that matched a device.
  				// They are used after the loop for the cache key and for the temperature rows.
  				int type = 0;
  				int local_id = 0;
  				ArrayList<RemoteState> States = null;
				// For each valid key, the device with the same local_id is found in RemoteList and
				// a row is built from both. A name containing a tab is split: part 1 is used for
				// "zh" and part 0 for "en". With any other language no "name" is stored.
				for(int i=0;i<Key_Attri.size();i++){
					
					if(Key_Attri.get(i).valid){
						for(int j=0;j<RemoteList.size();j++){
							if(RemoteList.get(j).local_id == Key_Attri.get(i).local_id){
								type = RemoteList.get(j).dev_type;
								local_id = Key_Attri.get(i).local_id;
								States = RemoteList.get(j).States;
								switch(type){
				 					case 1:
				 							Map<String, Object> map0 = new HashMap<String,Object>();
										 	if(Key_Attri.get(i).name.contains("\t")){
										 		if(language.equals("zh")){
										 			map0.put("name", Key_Attri.get(i).name.split("\t")[1]);
										 		}else if(language.equals("en")){
										 			map0.put("name", Key_Attri.get(i).name.split("\t")[0]);
										 		}
										 	}else{
										 		map0.put("name", Key_Attri.get(i).name);
										 	}
										 	map0.put("local_id", Key_Attri.get(i).local_id);
										 	map0.put("factory_id", RemoteList.get(j).factory_id);
										 	map0.put("key_id", Key_Attri.get(i).key_id);
										 	map0.put("type", type);
										 	map0.put("states", States);
											mDataSecond.add(map0);
				 						break;
				 					case 2:
										 	Map<String, Object> map1 = new HashMap<String,Object>();
										 	if(Key_Attri.get(i).name.contains("\t")){
										 		if(language.equals("zh")){
										 			map1.put("name", Key_Attri.get(i).name.split("\t")[1]);
										 		}else if(language.equals("en")){
										 			map1.put("name", Key_Attri.get(i).name.split("\t")[0]);
										 		}
										 	}else{
										 		map1.put("name", Key_Attri.get(i).name);
										 	}
										 	map1.put("local_id", Key_Attri.get(i).local_id);
										 	map1.put("factory_id", RemoteList.get(j).factory_id);
										 	map1.put("key_id", Key_Attri.get(i).key_id);
										 	map1.put("type", type);
										 	map1.put("states", States);
											mDataSecond.add(map1);
				 						break;						
 									// For types 3 and 12, the `continue` below acts on the inner
 									// RemoteList loop, so the key gets no row and the search goes
 									// on among the remaining devices. Its range of 15 values is
 									// exactly what the click handler produces for temperatures
 									// 16..30. Keys 34 and 35 are put at the front of the list.
 									case 3:
 										//自定义温度键不显示，继续查找
 										if(Key_Attri.get(i).key_id >= -2147483632 && Key_Attri.get(i).key_id <= -2147483618){
 											continue;
 										}
							 			Map<String,Object> map2 = new HashMap<String,Object>();
					 					if(Key_Attri.get(i).name.contains("\t")){
									 		if(language.equals("zh")){
									 			map2.put("name", Key_Attri.get(i).name.split("\t")[1]);
									 		}else if(language.equals("en")){
									 			map2.put("name", Key_Attri.get(i).name.split("\t")[0]);
									 		}
									 	}else{
									 		map2.put("name", Key_Attri.get(i).name);
									 	}
									 	map2.put("local_id", Key_Attri.get(i).local_id);
									 	map2.put("factory_id", RemoteList.get(j).factory_id);
									 	map2.put("key_id", Key_Attri.get(i).key_id);
									 	map2.put("type", type);
									 	map2.put("states", States);
						 				if(Key_Attri.get(i).key_id == 35 || Key_Attri.get(i).key_id == 34){
							 				mDataSecond.add(0, map2);
							 			}else{
							 				mDataSecond.add(map2);
							 			}
 										break;

 									case 10:
						 					Map<String,Object> map3 = new HashMap<String,Object>();
						 					if(Key_Attri.get(i).name.contains("\t")){
										 		if(language.equals("zh")){
										 			map3.put("name", Key_Attri.get(i).name.split("\t")[1]);
										 		}else if(language.equals("en")){
										 			map3.put("name", Key_Attri.get(i).name.split("\t")[0]);
										 		}
										 	}else{
										 		map3.put("name", Key_Attri.get(i).name);
										 	}
										 	map3.put("local_id", Key_Attri.get(i).local_id);
										 	map3.put("factory_id", RemoteList.get(j).factory_id);
										 	map3.put("key_id", Key_Attri.get(i).key_id);
										 	map3.put("type", type);
										 	map3.put("states", States);
						 					mDataSecond.add(map3);
				 						break;	

 									case 11:
						 					Map<String,Object> map4 = new HashMap<String,Object>();
						 					if(Key_Attri.get(i).name.contains("\t")){
										 		if(language.equals("zh")){
										 			map4.put("name", Key_Attri.get(i).name.split("\t")[1]);
										 		}else if(language.equals("en")){
										 			map4.put("name", Key_Attri.get(i).name.split("\t")[0]);
										 		}
										 	}else{
										 		map4.put("name", Key_Attri.get(i).name);
										 	}
										 	map4.put("local_id", Key_Attri.get(i).local_id);
										 	map4.put("factory_id", RemoteList.get(j).factory_id);
										 	map4.put("key_id", Key_Attri.get(i).key_id);
										 	map4.put("type", type);
										 	map4.put("states", States);
						 					mDataSecond.add(map4);
				 						break;	
 										
 									case 12:
 										//自定义温度键不显示，继续查找
 										if(Key_Attri.get(i).key_id >= -2147483632 && Key_Attri.get(i).key_id <= -2147483618){
 											continue;
 										}
						 				Map<String,Object> map5 = new HashMap<String,Object>();
						 				if(Key_Attri.get(i).name.contains("\t")){
									 		if(language.equals("zh")){
									 			map5.put("name", Key_Attri.get(i).name.split("\t")[1]);
									 		}else if(language.equals("en")){
									 			map5.put("name", Key_Attri.get(i).name.split("\t")[0]);
									 		}
									 	}else{
									 		map5.put("name", Key_Attri.get(i).name);
									 	}
									 	map5.put("local_id", Key_Attri.get(i).local_id);
									 	map5.put("factory_id", RemoteList.get(j).factory_id);
									 	map5.put("key_id", Key_Attri.get(i).key_id);
									 	map5.put("type", type);
									 	map5.put("states", States);
										if(Key_Attri.get(i).key_id == 35 || Key_Attri.get(i).key_id == 34){
					 						mDataSecond.add(0, map5);
					 					}else{
					 						mDataSecond.add(map5);
					 					}
				 						break;
 									default:
	 							 		Map<String,Object> map7 = new HashMap<String,Object>();
	 							 		if(Key_Attri.get(i).name.contains("\t")){
									 		if(language.equals("zh")){
									 			map7.put("name", Key_Attri.get(i).name.split("\t")[1]);
									 		}else if(language.equals("en")){
									 			map7.put("name", Key_Attri.get(i).name.split("\t")[0]);
									 		}
									 	}else{
									 		map7.put("name", Key_Attri.get(i).name);
									 	}
									 	map7.put("local_id", Key_Attri.get(i).local_id);
									 	map7.put("factory_id", RemoteList.get(j).factory_id);
									 	map7.put("key_id", Key_Attri.get(i).key_id);
									 	map7.put("type", type);
									 	map7.put("states", States);
							 			mDataSecond.add(map7);
 										break;
								}
								// Leaves the RemoteList search once a device has matched and a row
								// was built, so each key yields at most one row.
								break;
							}
						}
					}
				}
				// The cache key is local_id and the time_stamp_id field joined as text; for
				// example, 5 and 12 give "512". showSecondPop stores time_stamp_id before the
				// request, so the lookup there uses the same key. The whole reply list is cached,
				// invalid keys included.
				GKeyList.put("" + local_id + time_stamp_id, Key_Attri);
				gcfg.put("KeyList",GKeyList);
				//空调自定义
				if(type == 3 ){
					// Down and then up are inserted at index 0, so temperature up ends first and
					// down second, ahead of the on/off keys.
					Map<String, Object> map = new HashMap<String,Object>();
					map.put("name", getString(R.string.control_temper_down));
					map.put("local_id", local_id);
					map.put("key_id", 25);
					map.put("type", type);
				 	map.put("states", States);
					mDataSecond.add(0,map);
					Map<String, Object> map1 = new HashMap<String,Object>();
					map1.put("name", getString(R.string.control_temper_up));
					map1.put("local_id", local_id);
					map1.put("key_id", 24);
					map1.put("type", type);
				 	map1.put("states", States);
					mDataSecond.add(0,map1);
				}
				SecondAdapter.notifyDataSetChanged();
			}
  		}
  	};
  };
  /**
   * Reply to RemoteCtrl; only failures are reported, with a toast.
   */
  protected Handler RemoteCtrlHandler = new RemoteCtrlHandler();
  class RemoteCtrlHandler extends MyHandler
  {
  	public void handleMessage(android.os.Message msg){
  	    
  		if( getError(msg) != 0 ){
  			AlertToast.showAlert(VideoActivity.this , getErrStr(errNo, getString(R.string.info_getusrerr)));
  		}
  	};
  };
  
  /**
   * Opens the key list for one appliance and hides the appliance list. Plugs get two fixed rows
   * with the on and off codes. Remote devices first show cached keys from GKeyList or a built-in
   * default set; then RemoteKey(0) requests the current key list, and its reply replaces these
   * rows.
   */
  private void showSecondPop(int type,int local_id,long sn,int time_stamp_id)
  {
	  mPopSecond.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
	  
	  if(imgPop.isShowing())
	  {
		  imgPop.dismiss();
	  }
	  
	  if(mDataSecond!=null){
			mDataSecond.clear();
		}
	  
	  if (type == 8)
	  {
		  Map<String, Object> map = new HashMap<String,Object>();
		  map.put("type", 8);
		  map.put("name", getString(R.string.switch_plug_on));
		  map.put("sn", sn);
		  map.put("switch", proto.MT_PLUG_SET_ON);
		  mDataSecond.add(map);
		  Map<String, Object> map1 = new HashMap<String,Object>();
		  map1.put("type", 8);
		  map1.put("name", getString(R.string.switch_plug_off));
		  map1.put("sn", sn);
		  map1.put("switch", proto.MT_PLUG_SET_OFF);
		  mDataSecond.add(map1);
		  SecondAdapter.notifyDataSetChanged();
	  }
	  else
	  {
			// The passed type is replaced by the dev_type of the RemoteList entry with this
			// local_id when one exists.
			for(int i=0;i<RemoteList.size();i++){
				if(RemoteList.get(i).local_id == local_id){
					State = RemoteList.get(i).States;
					break;
				}
			}
			if(mDataSecond!=null){
				mDataSecond.clear();
			}
			ArrayList<RemoteKeyAttri> KeyList = GKeyList.get(""+local_id+time_stamp_id);
			ArrayList<RemoteState> States = null;
			for(int i=0;i<RemoteList.size();i++){
				if(RemoteList.get(i).local_id == local_id){
					type = RemoteList.get(i).dev_type;
					States = RemoteList.get(i).States;
					break;
				}
			}
						
			// For these device types only cached keys can be shown, with their raw names. With no
			// cache the list stays empty until the reply arrives.
			if(type == 129 ||type == 133||type == 132
					||type == 254){
				if(KeyList != null){
					for(int i=0;i<KeyList.size();i++){
						if(KeyList.get(i).valid){
	 						Map<String, Object> map = new HashMap<String,Object>();
		 					 
						 	map.put("name", KeyList.get(i).name);
						 	map.put("local_id", KeyList.get(i).local_id);
						 	map.put("key_id", KeyList.get(i).key_id);
						 	map.put("type", type);
						 	map.put("states", States);
	 						
	 						mDataSecond.add(map);
	 					}
	 				}
				}
			}
			else if(type == 1){
				// Types 1, 2 and 3 have fixed default keys that are shown even without a cache;
				// other types start empty.
				addTVCacheKey(local_id, States);
			}
			else if(type == 2){
				addTVBoxCacheKey(local_id, States);
			}
			else if(type == 3){
				addAirConditionCacheKey(local_id,States);
			}
		SecondAdapter.notifyDataSetChanged();
		// Must be set before RemoteKey, so the reply is cached under the same local_id plus
		// time_stamp_id key.
		this.time_stamp_id = time_stamp_id;
		RemoteKey(0,local_id,null);
	  }
	  showArrow(SecondHorizontialList);
}
  
  /**
   * Default TV keys 32 to 38, in display order. When tapped, 32/33 go to state 15, 34/35 to state
   * 13, and 36 to 38 to state 14.
   */
  private void addTVCacheKey(int local_id,ArrayList<RemoteState> States){
	  Map<String, Object> map = new HashMap<String,Object>();
	  map.put("name", getString(R.string.key_channel_up));
	  map.put("local_id", local_id);
	  map.put("key_id", 32);
	  map.put("type", 1);
	  map.put("states", States);
	  mDataSecond.add(map);
	  Map<String, Object> map1 = new HashMap<String,Object>();
	  map1.put("name", getString(R.string.key_channel_down));
	  map1.put("local_id", local_id);
	  map1.put("key_id", 33);
	  map1.put("type", 1);
	  map1.put("states", States);
	  mDataSecond.add(map1);
	  Map<String, Object> map2 = new HashMap<String,Object>();
	  map2.put("name", getString(R.string.key_voice_up));
	  map2.put("local_id", local_id);
	  map2.put("key_id", 34);
	  map2.put("type", 1);
	  map2.put("states", States);
	  mDataSecond.add(map2);
	  Map<String, Object> map3 = new HashMap<String,Object>();
	  map3.put("name", getString(R.string.key_voice_down));
	  map3.put("local_id", local_id);
	  map3.put("key_id", 35);
	  map3.put("type", 1);
	  map3.put("states", States);
	  mDataSecond.add(map3);
	  Map<String, Object> map4 = new HashMap<String,Object>();
	  map4.put("name", getString(R.string.key_mute));
	  map4.put("local_id", local_id);
	  map4.put("key_id", 36);
	  map4.put("type", 1);
	  map4.put("states", States);
	  mDataSecond.add(map4);
	  Map<String, Object> map5 = new HashMap<String,Object>();
	  map5.put("name", getString(R.string.key_tv_av));
	  map5.put("local_id", local_id);
	  map5.put("key_id", 37);
	  map5.put("type", 1);
	  map5.put("states", States);
	  mDataSecond.add(map5);
	  Map<String, Object> map6 = new HashMap<String,Object>();
	  map6.put("name", getString(R.string.key_power));
	  map6.put("local_id", local_id);
	  map6.put("key_id", 38);
	  map6.put("type", 1);
	  map6.put("states", States);
	  mDataSecond.add(map6);
  }
  
  /**
   * The set-top box default uses the TV keys plus key 39.
   */
  private void addTVBoxCacheKey(int local_id,ArrayList<RemoteState> States){
	  Map<String, Object> map = new HashMap<String,Object>();
	  map.put("name", getString(R.string.key_channel_up));
	  map.put("local_id", local_id);
	  map.put("key_id", 32);
	  map.put("type", 2);
	  map.put("states", States);
	  mDataSecond.add(map);
	  Map<String, Object> map1 = new HashMap<String,Object>();
	  map1.put("name", getString(R.string.key_channel_down));
	  map1.put("local_id", local_id);
	  map1.put("key_id", 33);
	  map1.put("type", 2);
	  map1.put("states", States);
	  mDataSecond.add(map1);
	  Map<String, Object> map2 = new HashMap<String,Object>();
	  map2.put("name", getString(R.string.key_voice_up));
	  map2.put("local_id", local_id);
	  map2.put("key_id", 34);
	  map2.put("type", 2);
	  map2.put("states", States);
	  mDataSecond.add(map2);
	  Map<String, Object> map3 = new HashMap<String,Object>();
	  map3.put("name", getString(R.string.key_voice_down));
	  map3.put("local_id", local_id);
	  map3.put("key_id", 35);
	  map3.put("type", 2);
	  map3.put("states", States);
	  mDataSecond.add(map3);
	  Map<String, Object> map4 = new HashMap<String,Object>();
	  map4.put("name", getString(R.string.key_mute));
	  map4.put("local_id", local_id);
	  map4.put("key_id", 36);
	  map4.put("type", 2);
	  map4.put("states", States);
	  mDataSecond.add(map4);
	  Map<String, Object> map5 = new HashMap<String,Object>();
	  map5.put("name", getString(R.string.key_tv_av));
	  map5.put("local_id", local_id);
	  map5.put("key_id", 37);
	  map5.put("type", 2);
	  map5.put("states", States);
	  mDataSecond.add(map5);
	  Map<String, Object> map6 = new HashMap<String,Object>();
	  map6.put("name", getString(R.string.key_power));
	  map6.put("local_id", local_id);
	  map6.put("key_id", 38);
	  map6.put("type", 2);
	  map6.put("states", States);
	  mDataSecond.add(map6);
	  Map<String, Object> map7 = new HashMap<String,Object>(); 
	  map7.put("name", getString(R.string.key_exit));
	  map7.put("local_id", local_id);
	  map7.put("key_id", 39);
	  map7.put("type", 2);
	  map7.put("states", States);
	  mDataSecond.add(map7);
  }
  
  /**
   * Air conditioner defaults: 24 and 25 step the temperature, followed by 35, 34, 32, 33 and 36 to
   * 39. Like the RemoteKeyHandler result, the temperature keys come first.
   */
  private void addAirConditionCacheKey(int local_id,ArrayList<RemoteState> States){
	  Map<String, Object> map = new HashMap<String,Object>();
	  map.put("name", getString(R.string.control_temper_up));
	  map.put("local_id", local_id);
	  map.put("key_id", 24);
	  map.put("type", 3);
	  map.put("states", States);
	  mDataSecond.add(map);
	  Map<String, Object> map1 = new HashMap<String,Object>();
	  map1.put("name", getString(R.string.control_temper_down));
	  map1.put("local_id", local_id);
	  map1.put("key_id", 25);
	  map1.put("type", 3);
	  map1.put("states", States);
	  mDataSecond.add(map1);
	  Map<String, Object> map2 = new HashMap<String,Object>();
	  map2.put("name", getString(R.string.key_on));
	  map2.put("local_id", local_id);
	  map2.put("key_id", 35);
	  map2.put("type", 3);
	  map2.put("states", States);
	  mDataSecond.add(map2);
	  Map<String, Object> map3 = new HashMap<String,Object>();
	  map3.put("name", getString(R.string.key_off));
	  map3.put("local_id", local_id);
	  map3.put("key_id", 34);
	  map3.put("type", 3);
	  map3.put("states", States);
	  mDataSecond.add(map3);
	  Map<String, Object> map4 = new HashMap<String,Object>();
	  map4.put("name", getString(R.string.key_heat));
	  map4.put("local_id", local_id);
	  map4.put("key_id", 32);
	  map4.put("type", 3);
	  map4.put("states", States);
	  mDataSecond.add(map4);
	  Map<String, Object> map5 = new HashMap<String,Object>();
	  map5.put("name", getString(R.string.key_cool));
	  map5.put("local_id", local_id);
	  map5.put("key_id", 33);
	  map5.put("type", 3);
	  map5.put("states", States);
	  mDataSecond.add(map5);
	  Map<String, Object> map6 = new HashMap<String,Object>();
	  map6.put("name", getString(R.string.key_hifan));
	  map6.put("local_id", local_id);
	  map6.put("key_id", 36);
	  map6.put("type", 3);
	  map6.put("states", States);
	  mDataSecond.add(map6);
	  Map<String, Object> map7 = new HashMap<String,Object>();
	  map7.put("name", getString(R.string.key_medfan));
	  map7.put("local_id", local_id);
	  map7.put("key_id", 37);
	  map7.put("type", 3);
	  map7.put("states", States);
	  mDataSecond.add(map7);
	  Map<String, Object> map8 = new HashMap<String,Object>();
	  map8.put("name", getString(R.string.key_lowfan));
	  map8.put("local_id", local_id);
	  map8.put("key_id", 38);
	  map8.put("type", 3);
	  map8.put("states", States);
	  mDataSecond.add(map8);
	  Map<String, Object> map9 = new HashMap<String,Object>();
	  map9.put("name", getString(R.string.key_atuofan));
	  map9.put("local_id", local_id);
	  map9.put("key_id", 39);
	  map9.put("type", 3);
	  map9.put("states", States);
	  mDataSecond.add(map9);
  }
  
  /**
   * Rebuilds the appliance list from two sources. First come plugs in devList with sub_type 8,
   * status 2 and a positive module_id; then RemoteList entries whose ability has bit 2 set,
   * excluding dev_type 134. The popup opens only when at least one row was found; otherwise a
   * toast is shown.
   */
  private void showMainPop()
  {
	  if(mDataMain!= null)
	  {
		  mDataMain.clear();
	  }
	  for(int i=0;i<devList.size();i++){
			if(devList.get(i).sub_type == 8 && devList.get(i).status == 2 && devList.get(i).module_id > 0 )
			{
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("type", 8);
				map.put("name", devList.get(i).name);
				map.put("sn", devList.get(i).sn);
				mDataMain.add(map);
			}
		}
	for(int i=0;i<RemoteList.size();i++){
		if((RemoteList.get(i).ability & 2) != 0)
		{
			if(RemoteList.get(i).dev_type != 134){
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("type", RemoteList.get(i).dev_type);
				map.put("factory_id", RemoteList.get(i).factory_id);
				map.put("name", RemoteList.get(i).name);
				map.put("local_id", RemoteList.get(i).local_id);
				map.put("time_stamp_id", RemoteList.get(i).time_stamp_id);
				mDataMain.add(map);
			}
		}
	}
	if(mDataMain.size()>0)
	{
		MainAdapter.notifyDataSetChanged();
		imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
	}
	else 
	{
		AlertToast.showAlert(this, getString(R.string.info_no_application));
	}
	showArrow(MainHorizontialList);
  }

 /**
  * Shows each arrow only when the list reports more content on that side. SecondHorizontialList
  * uses its own arrows, and any other list uses the main ones.
  */
 public void showArrow(HorizontialListView horizontialList)
  {
	  ImageButton arrow_left = horizontialList == SecondHorizontialList ? imgbtn_Second_arrow_left : imgbtn_controll_arrow_left;
	  ImageButton arrow_right = horizontialList == SecondHorizontialList ? imgbtn_Second_arrow_right : imgbtn_controll_arrow_right;
	  if(horizontialList.showLeftArrow())
	  {
		  arrow_left.setVisibility(View.VISIBLE);
	  }
	  else 
	  {
		  arrow_left.setVisibility(View.GONE);
	  }
	  if(horizontialList.showRightArrow())
	  {
		  arrow_right.setVisibility(View.VISIBLE);
	  }
	  else 
	  {
		  arrow_right.setVisibility(View.GONE);
	  }
  }
  
  /**
   * The key-list popup, created in initPopwindow.
   */
  private PopupWindow mPopSecond;
  /**
   * Time stamp id of the device whose keys are shown; it is the second half of the GKeyList cache
   * key.
   */
  private int time_stamp_id;

	/**
	 * Caches one list cell's views in the cell's tag, so recycled cells skip findViewById.
	 */
	public final class ViewHolder
	{
		View bar;
		TextView title;
		ImageView image;
	}

	/**
	 * Adapter over mDataMain for the appliance list. It reads the shared list directly, so callers
	 * change mDataMain and then call notifyDataSetChanged. Every item id is 0.
	 */
	public class HorizontalMainAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context context;
		public HorizontalMainAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			return mDataMain.size();
		}

		@Override
		public Map<String, Object> getItem(int position) 
		{
			return mDataMain.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		/**
		 * Shows the row name and an icon chosen by type. Type 254 chooses by factory_id, reusing
		 * the icons of types 1, 2 and 3 for factory 1, 2 and 3 and the diy icon otherwise. Types
		 * not listed keep whatever icon the recycled cell had.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pop_horizontalimage2, null);
				holder.title = (TextView) convertView.findViewById(R.id.movie_text);
				holder.image = (ImageView) convertView.findViewById(R.id.movie_image);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_pop_horizontalimage2);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mDataMain.get(position).get("name"));
			int type = (int) mDataMain.get(position).get("type");
			switch (type) 
			{
			case 1:
				holder.image.setImageResource(R.drawable.device_electric_tv);
				break;
			case 2:
				holder.image.setImageResource(R.drawable.device_electric_settopbox);
				break;
			case 3:
				holder.image.setImageResource(R.drawable.device_electric_air);
				break;
			case 8:
				holder.image.setImageResource(R.drawable.device_electric_plug);
				break;
			case 10:
				holder.image.setImageResource(R.drawable.device_electric_tv);
				break;
			case 11:
				holder.image.setImageResource(R.drawable.device_electric_settopbox);
				break;
			case 12:
				holder.image.setImageResource(R.drawable.device_electric_air);
				break;
			case 13:
				holder.image.setImageResource(R.drawable.device_electric_diy);
				break;
			case 129:
				holder.image.setImageResource(R.drawable.device_electric_windowmid);
				break;
			case 132:
				holder.image.setImageResource(R.drawable.device_electric_plug1);
				break;
			case 133:
				holder.image.setImageResource(R.drawable.device_electric_light);
				break;
			case 254:
				int factory_id = (int)mDataMain.get(position).get("factory_id");
				if(factory_id == 1){
					holder.image.setImageResource(R.drawable.device_electric_tv);
				}else if(factory_id == 2){
					holder.image.setImageResource(R.drawable.device_electric_settopbox);
				}else if(factory_id == 3){
					holder.image.setImageResource(R.drawable.device_electric_air);
				}
				else{
					holder.image.setImageResource(R.drawable.device_electric_diy);
				}
				break; 
			default:
				break;
			}
			return convertView;
		}
	}
	
	/**
	 * Adapter over mDataSecond for the key list, built like the main adapter.
	 */
	public class HorizontalSecondAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context context;
		public HorizontalSecondAdapter(Context context)
		{
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() 
		{
			return mDataSecond.size();
		}

		@Override
		public Map<String, Object> getItem(int position) 
		{
			return mDataSecond.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pop_horizontalimage2, null);
				holder.title = (TextView) convertView.findViewById(R.id.movie_text);
				holder.image = (ImageView) convertView.findViewById(R.id.movie_image);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_pop_horizontalimage2);
				convertView.setTag(holder);
			}
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Plug rows and built-in default rows have no "factory_id", and plug rows have no
			// "key_id", so both fall back to 0.
			int type = (int)mDataSecond.get(position).get("type");
			int key_id = 0;
			if(mDataSecond.get(position).containsKey("key_id")){
				key_id = (int)mDataSecond.get(position).get("key_id");
			}
			int factory_id = 0;
			if((Integer)mDataSecond.get(position).get("factory_id") != null ){
				factory_id = (int)mDataSecond.get(position).get("factory_id");
			}
			String key_name =(String)mDataSecond.get(position).get("name");
			// For factory_id 10000, key names "51" to "58" on types 133 and 132 become fixed
			// per-channel labels, and "1" to "3" on type 129 become single-character labels. Any
			// other name is shown as it is.
			if(type == 133 && factory_id==10000){
				if(key_name.equals("51")){
					holder.title.setText("1路开");
				}else if(key_name.equals("52")){
					holder.title.setText("1路关");
				}else if(key_name.equals("53")){
					holder.title.setText("2路开");
				}else if(key_name.equals("54")){
					holder.title.setText("2路关");
				}else if(key_name.equals("55")){
					holder.title.setText("3路开");
				}else if(key_name.equals("56")){
					holder.title.setText("3路关");
				}else if(key_name.equals("57")){
					holder.title.setText("4路开");
				}else if(key_name.equals("58")){
					holder.title.setText("4路关");
				}else{
					holder.title.setText(key_name);
				}
			}else if(type == 132 && factory_id==10000){
				if(key_name.equals("51")){
					holder.title.setText("1路通电");
				}else if(key_name.equals("52")){
					holder.title.setText("1路断电");
				}else if(key_name.equals("53")){
					holder.title.setText("2路通电");
				}else if(key_name.equals("54")){
					holder.title.setText("2路断电");
				}else if(key_name.equals("55")){
					holder.title.setText("3路通电");
				}else if(key_name.equals("56")){
					holder.title.setText("3路断电");
				}else if(key_name.equals("57")){
					holder.title.setText("4路通电");
				}else if(key_name.equals("58")){
					holder.title.setText("4路断电");
				}else{
					holder.title.setText(key_name);
				}
			}else if(type == 129 && factory_id==10000){
				if(key_name.equals("1")){
					holder.title.setText("开");
				}else if(key_name.equals("2")){
					holder.title.setText("关");
				}else if(key_name.equals("3")){
					holder.title.setText("停");
				}else{
					holder.title.setText(key_name);
				}
			}else{
				holder.title.setText(key_name);
			}
			// Remote types 1, 2, 3, 10, 11 and 12 get a key-specific icon from getRemoteImg with
			// factory 0. Type 254 passes its own factory_id, so all four of its branches make the
			// same call.
			switch (type) 
			{
			case 1:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 2:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 3:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 8:
				holder.image.setImageResource(R.drawable.device_electric_plug);
				break;
			case 10:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 11:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 12:
				holder.image.setImageResource(getRemoteImg(type, key_id, 0));
				break;
			case 13:
				holder.image.setImageResource(R.drawable.device_electric_diy);
				break;
			case 129:
				holder.image.setImageResource(R.drawable.device_electric_windowmid);
				break;
			case 132:
				holder.image.setImageResource(R.drawable.device_electric_plug1);
				break;
			case 133:
				holder.image.setImageResource(R.drawable.device_electric_light);
				break;
			case 254:
				if(factory_id == 1){
					holder.image.setImageResource(getRemoteImg(type, key_id, factory_id));
				}else if(factory_id == 2){
					holder.image.setImageResource(getRemoteImg(type, key_id, factory_id));
				}else if(factory_id == 3){
					holder.image.setImageResource(getRemoteImg(type, key_id, factory_id));
				}else{
					holder.image.setImageResource(getRemoteImg(type, key_id, factory_id));
				}
				break; 
			default:
				break;
			}
			return convertView;
		}
	}
  
  /**
   * Only finishes; onStop then shuts the camera down as part of the normal teardown.
   */
  @Override
  public void onClickBk(View v)
  {
	  //返回界面 
	  finish();
  }
  
  public void onClickShare(View v)
  {

	  
  }
  
  /**
   * True while the frame-rate wheel is being dragged. changedListener then skips updates, and
   * scrolledListener recomputes once scrolling ends.
   */
  private boolean wheelScrolled = false;
  /**
   * Opens the pan/tilt overlay. Pressing one of four edge zones starts a move, releasing sends
   * CENTER to stop it, and tapping the overlay background closes it. The layout is kept in `root`,
   * and changeOrientation rebuilds mPop from that field on rotation.
   */
  private void setCameraController()
  {
  	root = getLayoutInflater().inflate(R.layout.pop_vedio_cloud,null);
  	root.findViewById(R.id.RelativeLayout_popcloud_left).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(camera != null)
				{
					// Start and stop take the same route as RollCamera: a CmdVideoRoll packet for
					// the six listed codes, otherwise CameraProtocol directly. No timer stops the
					// move here; it runs until ACTION_UP arrives.
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						if(camera.encrypt==-126 || camera.encrypt==-127|| camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(LEFT,CENTER);
						}else{
							camera.setVideoRoll(CameraProtocol.LEFT, true);
						}
						
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						if(camera.encrypt==-126||camera.encrypt==-127 || camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(CENTER, CENTER);
						}else{
							camera.setVideoRoll(CameraProtocol.CENTER, true);
						}
						
					}
				}
				return false;
			}
		});
  	
  	root.findViewById(R.id.RelativeLayout_popcloud_right).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(camera != null)
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						if(camera.encrypt==-126|| camera.encrypt==-127|| camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(RIGHT,CENTER);
						}else{
							camera.setVideoRoll(CameraProtocol.RIGHT, true);
						}
						
					}else if(event.getAction()==MotionEvent.ACTION_UP)
					{
						if(camera.encrypt==-126|| camera.encrypt==-127|| camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(CENTER,CENTER);
						}else{
							camera.setVideoRoll(CameraProtocol.CENTER, true);
						}
						
					}
				}
				return false;
				
			}
		});
  	
  	root.findViewById(R.id.RelativeLayout_popcloud_top).setOnTouchListener(new OnTouchListener()
		{
			@Override			
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(camera != null)
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN)
					{
						if(camera.encrypt==-126|| camera.encrypt==-127|| camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(CENTER, TOP);
						}else{
							camera.setVideoRoll(CameraProtocol.TOP, true);
						}
						
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						if(camera.encrypt==-126 ||  camera.encrypt==-127 || camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(CENTER, CENTER);
						}else{
							camera.setVideoRoll(CameraProtocol.CENTER, true);
						}
					}
				}
				return false;
			}
		});
  	
  	root.findViewById(R.id.RelativeLayout_popcloud_bottom).setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(camera != null)
				{
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						if(camera.encrypt==-126 || camera.encrypt==-127|| camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(CENTER,BOTTOM);
						}else{
							camera.setVideoRoll(CameraProtocol.BOTTOM, true);
						}
						
					}else if(event.getAction()==MotionEvent.ACTION_UP){
						if(camera.encrypt==-126|| camera.encrypt==-127|| camera.encrypt==-128
							|| camera.encrypt == 2 ||camera.encrypt == 1 ||camera.encrypt == 0){
							VideoRoll(CENTER,CENTER);
						}else{
							camera.setVideoRoll(CameraProtocol.CENTER, true);
						}
					}
				}
				return false;
			}
		});


  	root.findViewById(R.id.RelativeLayout_pop_video_cloud).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				if(mPop.isShowing())
				{
				  mPop.dismiss();
				  if(VideoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
					  toolbar.setVisibility(View.VISIBLE);
				  }else if(VideoActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					  click_count = 1;
				  }
				}		
			}
		});

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int widthPixels = metric.widthPixels;
		int height = metric.heightPixels;
		// In landscape the overlay covers the whole window. In portrait it takes the screen height
		// less 68 dp and is offset 33 dp down from the centre.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mPop = new PopupWindow(root, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			mPop.setOutsideTouchable(true);
			mPop.showAtLocation(rel_title, Gravity.CENTER, 0, 0);
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			mPop = new PopupWindow(root, LayoutParams.FILL_PARENT , height - MyUtils.dip2px(getBaseContext(), 68));
			mPop.setOutsideTouchable(true);
			mPop.showAtLocation(rel_title, Gravity.CENTER, 0, MyUtils.dip2px(getBaseContext(), 33));
		}	
		toolbar.setVisibility(View.GONE);
  }
  
	/**
	 * Touches that no child view consumed go to the same fling detector as the video.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
        return gestureDetector.onTouchEvent(event);
	} 
	
	private View root;//云台悬浮窗背景控件
	/**
	 * 开启摄像头
	 */
	private void startCamera(int agent)
	{
		// Opens the stream. agent 0 is the direct attempt and agent 1 the agent attempt, each
		// under its own handle name. As in every command method below, the handle is stored under
		// its name the first time and looked up by that name afterwards.
		if(getHandle("startcamera" + agent) == null)
			pushHandle("startcamera" + agent, getHandle());
		// The reply goes to cameraHandler. Nothing is sent when the template or the camera object
		// is missing, so runCamera creates the camera first.
		Packet pkt = Packet.clone("GetCamera", getHandle("startcamera" + agent), cameraHandler);
		if((pkt != null) && (camera != null))
  		{
			sData = new Bundle();
			String localip = rsThread.getLocalIp();
			sData.putString("localip", localip);
			sData.putInt("global_ip", gcfg.getInt("global_ip"));
			sData.putInt("agent", agent);
			if(devicesn != dispatchServer.serialNumber)
				sData.putLong("devicesn", devicesn);
			try
			{
				// init gets the device serial, the stored password and `handler`, the target of
				// the frame, bitrate and disconnect messages. If init throws, the error is shown
				// and nothing is queued.
				camera.init(params.getLong("sn"), gcfg.getString("pwd"), handler);
			}
			catch (Exception e)
			{
				errLabel.setText(getErrStr(pkt.getErrNo(), getString(R.string.info_openfail)));
				errLabel.setVisibility(View.VISIBLE);
				return;
			}
				
			// The camera object travels with the packet.
			pkt.setObject("cameraObject", camera);
			
			if(pkt.makeSendBuffer(sData) != 0)
			{
				errLabel.setText(getErrStr(pkt.getErrNo(), getString(R.string.info_openfail)));
				errLabel.setVisibility(View.VISIBLE);
			}
	        else
	        	rsThread.add(pkt);
  		}
  	}
 
	/**
	 * 停止摄像头
	 */
	private void stopCameraCmd()
	{
		// Tells the other end to close this client's session. Without a camera nothing is sent,
		// and no reply handler is given.
		if(camera != null)
		{
			if(getHandle("stopcamera") == null)
				pushHandle("stopcamera", getHandle());
			Packet pkt = Packet.clone("StopCamera", getHandle("stopcamera"), null);
			if(pkt != null)
			{
				sData = new Bundle();
				sData.putInt("clientid", camera.clientId);
				if(devicesn != dispatchServer.serialNumber)
					sData.putLong("devicesn", devicesn);
				if(pkt.makeSendBuffer(sData) == 0)
					rsThread.add(pkt);
			}
		}
	}
	
	private ImageButton imgbtn_Second_arrow_right;

	private ImageButton imgbtn_Second_arrow_left;

    /**
     * Landscape overlay toggle for OnClickImage. 1 means hidden, so the next tap shows the title
     * and toolbar; 2 means shown. Code that hides the overlays resets it to 1.
     */
    private int click_count = 1;

	/**
	 * Loads the slave device list, requests detection settings when flip is supported, sets the
	 * refresh time, checks for an SD card, applies the layout for the current orientation, and
	 * starts the first connection attempt with tryCount reset to 1.
	 */
	@Override
	public void onStart()
	{
		super.onStart(); 
		getSlaveDevList();
		if (support_flip) {
			// Sends action 1 with type 2. VideoSonixHandler stores the returned detection
			// settings, which onClicksetting later shows and sends back.
			VideoSonix(1, 2);
		}
		rsThread.setFreshTime(10);
		
		hasSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		changeOrientation();
		speed.setText("0.0 Kbps");
		tryCount = 1;
		runCamera();
	}
	
	/**
	 * Connection attempt counter. 1 means the next runCamera tries directly, 2 means through the
	 * agent, and 3 or more means no more retries. The first decoded frame and error code 3 both
	 * force it to 3.
	 */
	private int tryCount;

	/**
	 * Sends CmdVideoSonix for this device. Action 0 with type 1 requests a flip. Action 0 with
	 * type 2 sends the current detection fields, with "sms" fixed to false. Any other action sends
	 * only action and type.
	 */
	private void VideoSonix(int action, int type) {

			if(getHandle("VideoSonix") == null)
				pushHandle("VideoSonix", getHandle());
			Packet pkt = Packet.clone("CmdVideoSonix", getHandle("VideoSonix"), VideoSonixHandler);
			if( pkt != null ){
				sData = new Bundle();
				sData.putLong("devSn", devicesn);
				sData.putInt("action", action);
				sData.putInt("type", type);
				if(action == 0 && type == 1){
					sData.putBoolean("flip", true);
				}else if(action == 0 && type == 2){
					sData.putInt("sensit", sensit);
					sData.putBoolean("sensit_enable", sensit_enable);
					sData.putBoolean("vcr", vcr);
					sData.putBoolean("message", message);
					sData.putBoolean("sms", false);//sms
					sData.putBoolean("warning", warning);
				}
				if( pkt.makeSendBuffer(sData) != 0 ){
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
				}else{
					rsThread.add(pkt);
				}
			}
	}

	@Override
	public void onResume()
	{
		super.onResume(); 

	}
	
	@Override
	public void onStop()
	{
		// stopCamera runs before super.onStop, so the session, talk channel and decoder are
		// released whenever the activity stops, and onStart opens a fresh session.
		stopCamera();
		
		super.onStop(); 
	}

	/**
	 * Both fields can refer to the same bitmap; the isRecycled checks keep the second recycle from
	 * running on an already recycled object.
	 */
	@Override
	public void onDestroy()
	{
		if(bitmap != null && !bitmap.isRecycled())
		{
			bitmap.recycle();
			bitmap = null;
		}
		if(bitmap_backup != null && !bitmap_backup.isRecycled())
		{
			bitmap_backup.recycle();
			bitmap_backup = null;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Re-applies the language saved in preferences to the base context's resources; "en" is used
	 * as English and anything else as "zh". It then re-lays out the screen for the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		String lang = ihomePref.getString("language", language);
		if (lang.equals("en"))
		{
			Locale locale = new Locale("en");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
				null);

		}
		else
		{
			Locale locale = new Locale("zh");
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config,
				null);
		}
		changeOrientation();
	}
	
	/**
	 * Looks up the layout views and adds the video ImageView to camera_content in code. Its
	 * touches go to the fling detector and its clicks to OnClickImage. It also builds the popups
	 * and wires the push-to-talk area.
	 */
	private void getViews()
	{
		camera_content = (RelativeLayout) findViewById(R.id.camera_content);
		rel_title = findViewById(R.id.relativeLayout_camera_title);
		
		errLabel = (TextView)findViewById(R.id.err_label);
		speed = (TextView)findViewById(R.id.camra_speed);
		quality=(TextView)findViewById(R.id.camra_quality);
		text_client_num_title = (TextView)findViewById(R.id.text_client_num_title);
		text_client_num = (TextView)findViewById(R.id.text_client_num);
		title = (TextView)findViewById(R.id.text_title_camera);
		toolbar = (GridView)findViewById(R.id.toolbar);
		camera_page = findViewById(R.id.RelativeLayout_camera_page);
		btn_share = (Button)findViewById(R.id.btn_share_camera);
		btn_share.setVisibility(View.GONE);
		
		view_record = (RelativeLayout)findViewById(R.id.RelativeLayout_record);
		text_record_bar = (TextView)findViewById(R.id.TextView_voice);
		btn_mute = (Button)findViewById(R.id.Button_mute);
		
		gestureDetector = new GestureDetector(this, onGestureListener);
		screen = GestureUtils.getScreenPix(this);
		
		// This local layout object hides the Bundle field of the same name inside this method.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		cameraView = new ImageView(this);
		OnTouchListener myOnTouchListener = new OnTouchListener() 

        { 

            public boolean onTouch(View arg0, MotionEvent arg1) 

            { 
                      return gestureDetector.onTouchEvent(arg1);
            } 
		}; 
  
		cameraView.setOnTouchListener(myOnTouchListener);
		cameraView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				OnClickImage(v);
			}
		});

		camera_content.addView(cameraView, params);
		initPopwindow();
		
		camera_content.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (pop_frame_rate != null && pop_frame_rate.isShowing()) {
					pop_frame_rate.dismiss();
				}
				
			} 
		});
		
		// Push-to-talk. Pressing requires a frame and a camera whose code is -123 or higher; if
		// the recorder is idle, it asks for the talk channel with speekQ(1), shows the talk popup
		// and starts recording through the camera. Releasing, under the same conditions, gives the
		// channel back with speekQ(0), stops recording and hides the popup.
		view_record.setOnTouchListener(new OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				if(event.getAction() == MotionEvent.ACTION_DOWN)
				{
					if(jpgdata == null){
						AlertToast.showAlert(context,getString(R.string.cap_no));
					}else{
						if(camera != null)
						{					
							// Codes below -123 get a "not supported" toast instead of talk.
							if(camera.encrypt< -123){
								AlertToast.showAlert(context,getString(R.string.video_nosupport_vol));
							}
							else 
							{
								System.out.println("isStartThread: " + Recorder.isStartThread());
								if(!Recorder.isStartThread())
								{
									speekQ(1);
									img_record.setImageResource(R.drawable.voice_rcd_blue);
									text_record.setText(getString(R.string.video_to_mic));
									text_record_bar.setText(getString(R.string.video_stop_mic));
									mPopupRecord.showAtLocation(camera_page, Gravity.CENTER, 0, 0);
								
									Recorder.setCamera(camera);
									Recorder.startRecording();
								}
							}
						}
					}
				}
				else if(event.getAction() == MotionEvent.ACTION_UP)
				{
					
					if(jpgdata != null && camera != null && camera.encrypt >= -123){
						System.out.println("ACTION_UP");
						if(Recorder.isStartThread())
						{
							speekQ(0);
							Recorder.stopRecording();
						}
						if(mPopupRecord.isShowing())
						{
							mPopupRecord.dismiss();
						}
						text_record_bar.setText(getString(R.string.video_down_say));
					}
				}
				return false;
			} 
		});
	}

	/**
	 * Sends CmdRemoteKeyConfig with mastersn set to the dispatch server's serial. This class calls
	 * it only with action 0 and no attributes, and RemoteKeyHandler treats an action-0 reply as a
	 * full key list.
	 */
	private void RemoteKey(int action,int local_id,RemoteKeyAttri Attri)
	{
		if(getHandle("RemoteKey") == null)
			pushHandle("RemoteKey", getHandle());
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);
		if( pkt != null ){
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if(Attri != null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			
			if( pkt.makeSendBuffer(sData) != 0 ){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	/**
	 * Sends one key press with repeat 0, together with the device's whole state list, which the
	 * click listener has already updated for this key.
	 */
	protected void RemoteCtrl(int key_id,int local_id,ArrayList<RemoteState> RemoteState)
	{
		if(getHandle("RemoteCtrl") == null)
			pushHandle("RemoteCtrl", getHandle());
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl"), RemoteCtrlHandler);
		if( pkt != null ){
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState",RemoteState);
			if( pkt.makeSendBuffer(sData) != 0 ){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Sends the plug's on or off code as the only entry of "types" in a GetMisc packet addressed
	 * to the plug's serial.
	 */
	private void clickSwitch(int onff,long sn)
	{
		if(getHandle("clickswitch") == null)
			pushHandle("clickswitch", getHandle());
		Packet pkt = Packet.clone("GetMisc", getHandle("clickswitch"), clickSwitchHandler);
		if( pkt != null )
		{
			int[] types = {onff};
			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("devicesn", sn);
			if( pkt.makeSendBuffer(sData) != 0 ){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	/**
	 * Reply to clickSwitch; only failures are reported.
	 */
	private Handler clickSwitchHandler = new MyHandler()
	{
		public void handleMessage(android.os.Message msg)
		{
			if( getError(msg) != 0 ){
				AlertToast.showAlert(VideoActivity.this , getErrStr(errNo, getString(R.string.info_getdataerr)));
			}
		};
	};
	/**
	 * Motion-detection settings. The type 2 reply of VideoSonixHandler fills them and
	 * VideoSonix(0, 2) sends them back; the settings dialog also flips sensit_enable locally
	 * before sending.
	 */
	private int sensit = 10;
	private boolean vcr = false;
	private boolean message = false;
	private boolean sms = false;
	private boolean warning = false;
	private boolean sensit_enable = false;
	/**
	 * Only type 2 replies change the fields; missing values default to 0 or false.
	 */
	private Handler VideoSonixHandler = new VideoSonixHandler();
	class VideoSonixHandler extends MyHandler {
		public void handleMessage(android.os.Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(VideoActivity.this, getErrStr(
						errNo, getString(R.string.info_getdataerr)));
			} else if (rData.getInt("type", -1) == 2) {
				sensit = rData.getInt("sensit", 0);
				vcr = rData.getBoolean("vcr", false);
				message = rData.getBoolean("message", false);
				sms = rData.getBoolean("sms", false);
				warning = rData.getBoolean("warning", false);
				sensit_enable = rData.getBoolean("sensit_enable", false);
			}
		};
	};
	
	/**
	 * Asks for the talk channel (operate 1) or gives it back (operate 0) for this client id.
	 * Without a camera nothing is sent.
	 */
	private void speekQ(int operate){
		if(getHandle("speekQ") == null)
			pushHandle("speekQ", getHandle());
		Packet pkt = Packet.clone("CmdSpeekQ", getHandle("speekQ"), speekQHandler);
		if( (pkt != null) && (camera != null) )
  		{
			sData = new Bundle();
			sData.putLong("devicesn", devicesn);
			sData.putInt("clientId", camera.clientId);
			sData.putInt("operate", operate);
			if( pkt.makeSendBuffer(sData) != 0 ){
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getdataerr)));
			}else{
				rsThread.add(pkt);
			}
  		}
	}
	
	/**
	 * On a failed request, recording is stopped and the talk popup switches to the red icon with a
	 * busy message. It stays shown until the user lets go.
	 */
	private Handler speekQHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			if( getError(msg) != 0 ){
				Recorder.stopRecording();
				text_record.setText("其他人正在说话,请重试");
				img_record.setImageResource(R.drawable.voice_rcd_red);
			}
			else 
			{
				int operate = rData.getInt("operate");
				int timeout = rData.getInt("timeout");
			}
		}	
	};
	
	/**
	 * Reply to GetCamera. Error code 3 ends retries at once. Otherwise, while tryCount is at most
	 * 2 and the camera has not synced (isSynA false), runCamera makes the next attempt. For
	 * example, a failed direct attempt leaves tryCount at 2, so the agent attempt follows; if that
	 * also fails, the error is shown and the camera stopped.
	 */
	private Handler cameraHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(getError(msg) != 0)
			{
				if(errNo == 3)
					tryCount = 3;
				if(tryCount <= 2 && (camera == null || camera.isSynA == false))
				{
					runCamera();
					return;
				}
				else
				{
					errLabel.setText(getErrStr(errNo, getString(R.string.info_openfail)));
					errLabel.setVisibility(View.VISIBLE);
					stopCamera();
				}
			}
		}
	};
	
	/**
	 * Reply to the manual SetCameraQuality2 request; it only reports success or failure.
	 */
	private Handler setqualityhandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {
			if( getError(msg) != 0 ){
				AlertToast.showAlert(VideoActivity.this, getString(R.string.video_setquality_fail));
			}
			else
			{
				AlertToast.showAlert(VideoActivity.this, getString(R.string.video_setquality_ok));
			}
		}	
	};

	/**
	 * Messages from CameraProtocol, which received this handler in startCamera: what 1 is a frame,
	 * 2 a bitrate sample, 3 a disconnect, 5 buffering. For frames, arg2 is the quality level and
	 * arg1 the code that chooses between the two label sets.
	 */
	private Handler handler = new Handler()
	{
		Bundle msgExtra;
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case 1://get data
				 switch(msg.arg2)
				 {
					// Levels 0 to 3 pick the quality label. The six listed codes use the first
					// label set; any other code uses the H.264 labels and sets is264. Labels are
					// green while isTimeConnect is true, and level 3 has a label only in the H.264
					// set.
					case 0:
					 	if(msg.arg1==-126 ||  msg.arg1==-127 || msg.arg1==-128
					 			|| msg.arg1 == 2 ||msg.arg1 == 1 ||msg.arg1 == 0){
					 		if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.camera_intelligent_short)+"</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText(R.string.camera_intelligent_short);
							}
					 	}else{
					 		is264 = true;
					 		if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.quality_264_LD_short)+"</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText(R.string.quality_264_LD_short);
							}
					 	}
						
						break;
					case 1:
						if(msg.arg1==-126 ||  msg.arg1==-127 || msg.arg1==-128
								|| msg.arg1 == 2 ||msg.arg1 == 1 ||msg.arg1 == 0){
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.camera_general_short)+"</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText(R.string.camera_general_short);
							}
					 	}else{
					 		is264 = true;
					 		if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.quality_264_SD_short)+"</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText(R.string.quality_264_SD_short);
							}
					 	}
						
						break;
					case 2:
						if(msg.arg1==-126 ||  msg.arg1==-127|| msg.arg1==-128
								|| msg.arg1 == 2 ||msg.arg1 == 1 ||msg.arg1 == 0){
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.camera_hd_short)+"</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText(R.string.camera_hd_short);
							}
					 	}else{
					 		is264 = true;
					 		if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.quality_264_HD_short)+"</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText(R.string.quality_264_HD_short);
							}
					 	}
						break;
					case 3:
						if(msg.arg1==-126 || msg.arg1==-127|| msg.arg1==-128
								|| msg.arg1 == 2 ||msg.arg1 == 1 ||msg.arg1 == 0){
							
					 	}else{
					 		is264 = true;
					 		if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>720P</font>"));
								speed.setText(Html.fromHtml("<font color='#7CFC00'>"+speed.getText().toString()+"</font>"));
							}else{
								quality.setText("720P");
							}
					 	}
						break;
				 }
					
				 // Codes -124 and -123 make the mute button visible.
				 if(msg.arg1 == -124 || msg.arg1 == -123){
					 if(btn_mute.getVisibility() != View.VISIBLE){
							btn_mute.setVisibility(View.VISIBLE);
					  }
				 }

				errLabel.setVisibility(View.GONE);
				msgExtra = msg.getData();
				// The newest frame replaces jpgdata, which capture and the other actions check.
				jpgdata = msgExtra.getByteArray("jpg");

				
				// The viewer count is shown only when the frame says it is supported; for example,
				// 3 is shown as "3人".
				if(msgExtra.getBoolean("support_client_num")){
					
					text_client_num_title.setVisibility(View.VISIBLE);
					text_client_num.setVisibility(View.VISIBLE);
					client_num=msgExtra.getInt("client_num");
					if(camera != null && camera.isTimeConnect()){
						text_client_num.setText(Html.fromHtml("<font color='#7CFC00'>"+client_num+"人</font>"));
					}else{
						text_client_num.setText(client_num+"人");
					}
					
				}
				// The previous bitmap is recycled before the next decode, and the new one is kept
				// in bitmap_backup for the next frame. A decode failure blanks the view.
				if(bitmap_backup != null && !bitmap_backup.isRecycled())
				{
					bitmap_backup.recycle();
					bitmap_backup = null;
				}
				bitmap = BitmapFactory.decodeByteArray(jpgdata, 0, jpgdata.length);
				if(bitmap != null)
				{
					cameraView.setImageBitmap(bitmap);
					bitmap_backup = bitmap;
					// A decoded frame shows the connection works, so tryCount is raised to 3; a
					// later disconnect then reports an error instead of retrying.
					if(tryCount < 3)
						tryCount = 3;
				}
				else
				{
					cameraView.setImageBitmap(null);
				}

				break;
			case 2:
				// arg1 divided by arg2 and by 1000, times 8, gives the Kbps value; above 1024 it
				// is shown as Mbps with two decimals. For example, arg1 50000 and arg2 2 give 25,
				// times 8 is 200, shown as "200.0 Kbps". arg1 400000 gives 1600, and 1600/1024 =
				// 1.5625, shown as "1.56 Mbps". An arg2 of 0 yields Infinity or NaN as a double,
				// not an exception.
				double temp = (double) msg.arg1/(double) msg.arg2/(double)1000;
				double temp2 = temp*8;
				if(camera != null && camera.isTimeConnect()){
					if(temp2>1024){
						speed.setText(Html.fromHtml("<font color='#7CFC00'>"+String.format("%.2f", temp2/1024)+" Mbps</font>"));
					}else{
						speed.setText(Html.fromHtml("<font color='#7CFC00'>"+nf.format(temp2)+" Kbps</font>"));
					}
				}else {
					if(temp2>1024){
						speed.setText(String.format("%.2f", temp2/1024)+" Mbps");
					}else{
						speed.setText(nf.format(temp2)+" Kbps");
					}
				}
				System.currentTimeMillis();
				
				break;
				// On disconnect, the picture and all list and pan/tilt popups are cleared and the
				// toolbar is restored in portrait. jpgdata becomes null, so frame-dependent
				// actions are refused. A retry or final error follows the same rule as
				// cameraHandler.
				case 3:
					//断连
					cameraView.setImageBitmap(null);
					if(imgPop != null){
						if(imgPop.isShowing()){
							imgPop.dismiss();
						}
					}
					if(mPopSecond != null){
						if(mPopSecond.isShowing()){
							mPopSecond.dismiss();
						}
					}
					if(mPop != null){
						if(mPop.isShowing()){
							mPop.dismiss();
						}
					}
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
						toolbar.setVisibility(View.VISIBLE);
					}
					jpgdata = null;
					if(tryCount <= 2 && (camera == null || camera.isSynA == false))
					{
						runCamera();
					}
					else
					{
						errLabel.setText(getString(R.string.err_video));
						errLabel.setVisibility(View.VISIBLE);
						AlertToast.showAlert(VideoActivity.this, getString(R.string.err_video));
						stopCamera();
					}
					break;
				// Shows a buffering notice, which the next frame hides.
				case 5:
					errLabel.setText(getString(R.string.videobuf)+"...");
					errLabel.setVisibility(View.VISIBLE);
					break;
			}
		}
	};

	/**
	 * Current mute state; onClickMute flips it and sends it to the camera.
	 */
	private boolean isMute = false;
	private boolean isShared = false;
	/**
	 * Last viewer count reported by a frame.
	 */
	private int client_num = 0;

	/**
	 * Ends the current session and drops the camera object. With no camera it does nothing, so a
	 * second call has no effect; runCamera calls it before each attempt.
	 */
	private void stopCamera()
	{
		if(camera != null)
		{
			stopCameraCmd();
			// For codes -123 and higher, the talk channel is released and any recording stopped.
			if(camera.encrypt >= -123){
				speekQ(0);
				Recorder.stopRecording();
				if(mPopupRecord.isShowing())
				{
					mPopupRecord.dismiss();
				}
			}

			camera.stopThread();
			// The H.264 decoder is destroyed only for codes outside the six listed values, and
			// only when the camera set init_H264.
			if(camera.encrypt != -126 && camera.encrypt != -127 && camera.encrypt != -128
				&& camera.encrypt != 2 &&camera.encrypt != 1 &&camera.encrypt != 0 && camera.init_H264){
				H264Decode.Destory();
				Log.d("H264 destroy!");
			}
			cameraView.setImageBitmap(null);
			camera = null;
		}
	}
	
	/**
	 * Adjusts the screen to the current orientation. A visible pan/tilt, appliance or key popup is
	 * closed and reopened so it takes the new size. Landscape goes full-screen on black with the
	 * title, toolbar and talk area hidden; portrait restores the title, toolbar and grey
	 * background. Both close an open talk popup and stop recording.
	 */
	private void changeOrientation(){
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int height = metric.heightPixels;
		int widthPixels = metric.widthPixels;
		int height2 = toolbar.getHeight();
		int height1 = camera_content.getHeight();
		int height3 = rel_title.getHeight();
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)//横屏
		{
			// Only the first visible popup is reopened, tested in the order pan/tilt, appliances,
			// keys.
			if(mPop != null && mPop.isShowing()){
				mPop.dismiss();
				mPop = new PopupWindow(root, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				mPop.setOutsideTouchable(true);
				mPop.showAtLocation(rel_title, Gravity.CENTER, 0, 0);
			}else
			if(imgPop != null && imgPop.isShowing()){
				imgPop.dismiss();
				MainAdapter.notifyDataSetChanged();
				imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
			}else
			if(mPopSecond != null && mPopSecond.isShowing()){
				mPopSecond.dismiss();
				SecondAdapter.notifyDataSetChanged();
				mPopSecond.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			camera_page.setBackgroundColor(Color.rgb(0, 0, 0));

			rel_title.setVisibility(View.GONE);
			toolbar.setVisibility(View.GONE);
			view_record.setVisibility(View.GONE);
			
			if(mPopupRecord.isShowing())
			{
				mPopupRecord.dismiss();
				Recorder.stopRecording();
				text_record_bar.setText("按住讲话");
			}
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT )//-竖屏
		{
			
			toolbar.setVisibility(View.VISIBLE);
			
			if(mPop != null && mPop.isShowing()){
				mPop.dismiss();
				mPop = new PopupWindow(root, LayoutParams.FILL_PARENT , height - MyUtils.dip2px(getBaseContext(), 68));
				mPop.setOutsideTouchable(true);
				mPop.showAtLocation(rel_title, Gravity.CENTER, 0, MyUtils.dip2px(getBaseContext(), 33));
				toolbar.setVisibility(View.GONE);
			}else
			
			if(imgPop != null && imgPop.isShowing()){
				imgPop.dismiss();
				MainAdapter.notifyDataSetChanged();
				imgPop.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
				toolbar.setVisibility(View.GONE);
			}else
			if(mPopSecond != null && mPopSecond.isShowing()){
				mPopSecond.dismiss();
				toolbar.setVisibility(View.GONE);
				SecondAdapter.notifyDataSetChanged();
				mPopSecond.showAtLocation(camera_content, Gravity.BOTTOM, 0, 0);
			}
			
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
			
			camera_page.setBackgroundColor(Color.rgb(0x55, 0x55, 0x55));

			rel_title.setVisibility(View.VISIBLE);
			if(mPopupRecord.isShowing())
			{
				mPopupRecord.dismiss();
				Recorder.stopRecording();
				text_record_bar.setText(getString(R.string.video_down_say));
			}
		}
	}
	
	/**
	 * Opens the pan/tilt overlay only with pan/tilt support, a received frame and isPublic false;
	 * each missing condition has its own toast. The talk area is hidden while the overlay is open.
	 */
	private void onClickControler()
	{
		if(!controler){
			AlertToast.showAlert(this,getString(R.string.err_no_controller));
		}else if (jpgdata == null){
			AlertToast.showAlert(this,getString(R.string.cap_no_PTZ));
		}else if (isPublic){
			AlertToast.showAlert(this,getString(R.string.info_share_cannt_ptz));
		}else{
			setCameraController();
			if(view_record.getVisibility() == View.VISIBLE){
				view_record.setVisibility(View.GONE);
			}
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)//横屏
			{
				toolbar.setVisibility(View.GONE);
				rel_title.setVisibility(View.GONE);
				click_count = 1;
			}
		}
	}
	
	/**
	 * The device counts as able to control appliances when devList has an entry with module_id 281
	 * or sub_type 8. With a frame and isPublic false, a tap closes whichever appliance popup is
	 * showing or otherwise opens the list. The overlay step after it runs even when no
	 * controllable device was found.
	 */
	private void onClickControlAppliance()
	{
		boolean isRemote = false;
		for(int i=0;i<devList.size();i++){
			if(devList.get(i).module_id == 281 || devList.get(i).sub_type == 8)
			{
				isRemote = true;
				break;
			}
		}
		if(jpgdata == null){
			AlertToast.showAlert(this,getString(R.string.cap_no_application));
		}else if (isPublic){
			AlertToast.showAlert(this,getString(R.string.info_share_cannt_appl_control));
		}else{
			if(!isRemote){
				AlertToast.showAlert(this,getString(R.string.camera_not_appl_control));
			}else{
				if(view_record.getVisibility() == View.VISIBLE){
					view_record.setVisibility(View.GONE);
				}
				if(imgPop.isShowing()){
					imgPop.dismiss();
				}else if(mPopSecond.isShowing()){
					mPopSecond.dismiss();
				}else{
					showMainPop();
				}
			}
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)//横屏
		{
			toolbar.setVisibility(View.GONE);
			rel_title.setVisibility(View.GONE);
			click_count = 1;
		}else{
			// In portrait the toolbar is hidden whenever mDataMain holds rows, including rows left
			// from an earlier opening.
			if(mDataMain.size()>0){
				toolbar.setVisibility(View.GONE);
				
			}
		}
		}
	}

	/**
	 * Settings menu for flip-capable cameras. With detection support the items are flip, detection
	 * on/off (labelled from sensit_enable) and capture; without it, only flip and capture, so
	 * index 1 then means capture.
	 */
	private void onClicksetting()
	{
		if(jpgdata == null){
			AlertToast.showAlert(this, getString(R.string.cap_no_wait));
		}
		else{
			final String[] items;
			if(support_detect){
				items = new String[]{getString(R.string.camera_image_flip),getString(R.string.camera_close_motion_detection),getString(R.string.camera_capture)};
				if(sensit_enable){
					items [1] = getString(R.string.camera_close_motion_detection);
				}else{
					items [1] = getString(R.string.camera_open_motion_detection);
				}
			}else{
				items = new String[]{getString(R.string.camera_image_flip),getString(R.string.camera_capture)};
			}
			new AlertDialog.Builder(this).setTitle(getString(R.string.camera_setting))
				.setItems(items, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case 0:
							//翻转
							VideoSonix(0, 1);
							break;
						case 1:
							// sensit_enable is flipped before VideoSonix(0, 2) because VideoSonix
							// reads the field when it builds the request.
							if(support_detect){
								//移动侦测
								sensit_enable = !sensit_enable;
								VideoSonix(0, 2);	
							}else{
								onClickCapture();
							}
							break;
						case 2:
							onClickCapture();
							
							break;
						default:
							break;
						}
						dialog.dismiss();
					}
				})
				.show();
		}
	}
	
	/**
	 * Shows or hides the push-to-talk area. It needs a received frame and works only for code
	 * -123; other codes get a "not supported" toast.
	 */
	public void onClickVoice()
	{
		if(jpgdata == null){
			AlertToast.showAlert(this, "视频还未显示，无法进行语音对讲");
		}else{
			if(camera != null)
			{
				if(camera.encrypt!=-123){
					AlertToast.showAlert(this, getString(R.string.video_nosupport_vol));
				}	else{
					
					if(view_record.getVisibility() == View.GONE){
						view_record.setVisibility(View.VISIBLE);
						}else{
							view_record.setVisibility(View.GONE);
						}
				}
			}
		}	
	}
	
	/**
	 * Opens the manual frame-rate popup with 5 fps and 320x240 preselected. The radio buttons set
	 * 320x240, 640x480 or 1280x720, the frame field opens the wheel dialog, and a background tap
	 * closes the popup. It also replaces `root`.
	 */
	private void setFrameRate() {

		root = getLayoutInflater().inflate(R.layout.page_manual_frame_rate,null);
		text_frame = (TextView)root.findViewById(R.id.text_frame_set);
		text_frame.setText("5");
		((RadioButton)root.findViewById(R.id.radioButton_framerate_low)).setChecked(true);
		width = 320;
		height = 240;
		view_frame = root.findViewById(R.id.RelativeLayout_frame_set);
		view_frame.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Passes 1, 5 and 4 to ShowFrameSelectDialog, which hands them to
				// NumericWheelAdapter.
				ShowFrameSelectDialog(text_frame,1,5,4);
			}
		});
		
		((RadioButton) root.findViewById(R.id.radioButton_framerate_low)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				width = 320;
				height = 240;
			}
		});
		((RadioButton) root.findViewById(R.id.radioButton_framerate_mid)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				width = 640;
				height = 480;
			}
		});
		((RadioButton)root.findViewById(R.id.radioButton_framerate_hi)).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				width = 1280;
				height = 720;
			}
		});
		
		root.findViewById(R.id.relativelayout_pop_framerate).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(pop_frame_rate.isShowing()){
					pop_frame_rate.dismiss();
				}
			}	
		});
		
		pop_frame_rate = new PopupWindow(root , LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		pop_frame_rate.showAtLocation(rel_title, Gravity.CENTER, 0, 0);
	}

	/**
	 * Sends the chosen fps and resolution as a custom setting (level 0, action 1, is_custom 1) and
	 * closes the popup. The quality label changes only for 1280x720, to "720P". Integer.parseInt
	 * needs digits in the frame text, which both the default "5" and the wheel dialog provide.
	 */
	public void onClickSave(View v)
	{
		if(text_frame.getText().toString() == null 
				|| text_frame.getText().toString() == ""
				|| width == 0 ){
			AlertToast.showAlert(context,getString(R.string.video_info_whole));
		}else{
			setQuality(0, 1, 1, Integer.parseInt(text_frame.getText().toString()), width, height);
			if(width == 1280 && height == 720){
				if(camera != null && camera.isTimeConnect()){
					quality.setText(Html.fromHtml("<font color='#7CFC00'>720P</font>"));
				}else{
					quality.setText("720P");
				}
			}
		}	
		pop_frame_rate.dismiss();
	}
	
	/**
	 * Sends SetCameraQuality2, with the reply going to setqualityhandler. "devicesn" is added from
	 * the intent's "sn" only when this camera is not the dispatch server itself.
	 */
	private void setQuality(int level,int action,int is_custom,int fps,int width,int height)
  	{
		if(getHandle("setquality2") == null)
			pushHandle("setquality2", getHandle());
		Packet pkt = Packet.clone("SetCameraQuality2", getHandle("setquality2"), setqualityhandler);
		if( pkt != null )
		{
			sData = new Bundle();
			sData.putInt("quality", level);
			sData.putInt("action", action);
			sData.putInt("is_custom", is_custom);
			sData.putInt("fps", fps);
			sData.putInt("width", width);
			sData.putInt("height", height);
			if(devicesn != dispatchServer.serialNumber)
				sData.putLong("devicesn", params.getLong("sn"));
			if( pkt.makeSendBuffer(sData) != 0 )
			{
				
			}
			else
				rsThread.add(pkt);
		}
  	}

	/**
	 * The first press of Back closes the frame-rate popup if it is showing; otherwise it finishes
	 * the activity. Repeats and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) //按返回键
		{
			if(pop_frame_rate != null){
				if(pop_frame_rate.isShowing()){
					pop_frame_rate.dismiss();
				}else {
					finish();
				}
			}else {
				finish();
			}
		
			
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends a preset quality level 0..2 with no reply handler, so the label set by the dialog is
	 * not confirmed by the device.
	 */
	private void setQuality(int level)
  	{
		if(getHandle("setquality") == null)
			pushHandle("setquality", getHandle());
		Packet pkt = Packet.clone("SetCameraQuality", getHandle("setquality"), null);
		if( pkt != null )
		{
			sData = new Bundle();
			sData.putInt("quality", level);
			if(devicesn != dispatchServer.serialNumber)
				sData.putLong("devicesn", params.getLong("sn"));
			if( pkt.makeSendBuffer(sData) != 0 )
			{
				
			}
			else
				rsThread.add(pkt);
		}
  	}
	
	/**
	 * Each call clears any running session and then makes at most one attempt: tryCount 1 opens
	 * directly (agent 0), 2 opens through the agent (agent 1), and tryCount is then incremented.
	 * At 3 or more only the stop happens.
	 */
	private void runCamera()
	{
		stopCamera();
		if(tryCount == 1)
		{
			newCameraObj();
			errLabel.setVisibility(View.VISIBLE);
			errLabel.setText(getString(R.string.info_opencamera) + "...");
			startCamera(0);
			tryCount++;
		}
		else if(tryCount == 2)
		{
			stopCamera();
			newCameraObj();
			errLabel.setVisibility(View.VISIBLE);
			errLabel.setText(getString(R.string.agent) + "...");
			startCamera(1);
			tryCount++;
		}
	}
	
	/**
	 * A new CameraProtocol for each attempt, told whether flip is supported.
	 */
	private void newCameraObj()
	{
		camera = new CameraProtocol(support_flip);
	}

	private ArrayList<HashMap<String, Object>> MenuData = new ArrayList<HashMap<String, Object>>();

	private boolean support_flip = false;
	private boolean support_detect = false;
	private boolean support_frame = false;
	/**
	 * Shows the preset quality choices. Positions 0..2 map to setQuality levels 0..2 and set the
	 * matching short label right away. With frame-rate support and H.264, a fourth item opens the
	 * manual popup; only that variant colours labels green for time-connected cameras.
	 */
	private void showQualityDialog()
	{
		if(support_frame){
			final String[] items;
			if(is264){
				items = new String[] {getString(R.string.quality_264_LD), getString(R.string.quality_264_SD), getString(R.string.quality_264_HD),getString(R.string.video_setquality_manual) };
			}else{
				items = new String[] {getString(R.string.camera_intelligent), getString(R.string.camera_general), getString(R.string.camera_hd)};
			}
			
			new AlertDialog.Builder(this).setTitle(getString(R.string.camera_vision)).setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(is264){
						switch (which)
						{
						case 0:
							setQuality(0);
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.quality_264_LD_short)+"</font>"));
							}else{
								quality.setText(R.string.quality_264_LD_short);
							}
							break;
						case 1:
							setQuality(1);
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.quality_264_SD_short)+"</font>"));
							}else{
								quality.setText(R.string.quality_264_SD_short);
							}
							break;
						case 2:
							setQuality(2);
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.quality_264_HD_short)+"</font>"));
							}else{
								quality.setText(R.string.quality_264_HD_short);
							}
							break;
						case 3:
							setFrameRate();
							break;
						default:
							break;
						}
					}else{
						switch (which)
						{
						case 0:
							setQuality(0);
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.camera_intelligent_short)+"</font>"));
							}else{
								quality.setText(R.string.camera_intelligent_short);
							}
							break;
						case 1:
							setQuality(1);
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.camera_general_short)+"</font>"));
							}else{
								quality.setText(R.string.camera_general_short);
							}
							break;
						case 2:
							setQuality(2);
							if(camera != null && camera.isTimeConnect()){
								quality.setText(Html.fromHtml("<font color='#7CFC00'>"+getString(R.string.camera_hd_short)+"</font>"));
							}else{
								quality.setText(R.string.camera_hd_short);
							}
							break;
						default:
							break;
						}
					}
					// In landscape, picking an item hides the overlays again and resets
					// click_count.
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						toolbar.setVisibility(View.GONE);
						rel_title.setVisibility(View.GONE);
						click_count = 1;
					}
					dialog.dismiss();
				}
				
			})
			.show();
		}else{
			final String[] items;
			if(is264){
				items = new String[] {getString(R.string.quality_264_LD), getString(R.string.quality_264_SD), getString(R.string.quality_264_HD)};
			}else{
				items = new String[] {getString(R.string.camera_intelligent), getString(R.string.camera_general), getString(R.string.camera_hd)};
			}
			new AlertDialog.Builder(this).setTitle(getString(R.string.camera_vision)).setItems(items, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if(is264){
						switch (which)
						{
						case 0:
							setQuality(0);
							quality.setText(R.string.quality_264_LD_short);
							break;
						case 1:
							setQuality(1);
							quality.setText(R.string.quality_264_SD_short);
							break;
						case 2:
							setQuality(2);
							quality.setText(R.string.quality_264_HD_short);
							break;
						default:
							break;
						}
					}else{
						switch (which)
						{
						case 0:
							setQuality(0);
							quality.setText(R.string.camera_intelligent_short);
							break;
						case 1:
							setQuality(1);
							quality.setText(R.string.camera_general_short);
							break;
						case 2:
							setQuality(2);
							quality.setText(R.string.camera_hd_short);
							break;
						default:
							break;
						}
					}
					if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					{
						toolbar.setVisibility(View.GONE);
						rel_title.setVisibility(View.GONE);
						click_count = 1;
					}
					dialog.dismiss();
				}
				
			})
			.show();
		}
	}

	/**
	 * Sends a pan/tilt command as two bytes. For example, VideoRoll(RIGHT, CENTER) sends
	 * left_right -1 and up_down 0, and (CENTER, CENTER) stops. There is no reply handler, and
	 * nothing is sent without a camera.
	 */
	private void VideoRoll(byte left_right,byte up_down){
		if(camera != null){
			if(getHandle("videoroll") == null)
				pushHandle("videoroll", getHandle());
			Packet pkt = Packet.clone("CmdVideoRoll", getHandle("videoroll"), null);
			if( pkt != null )
			{
				sData = new Bundle();
				sData.putLong("devicesn", devicesn);
				sData.putByte("left_right", left_right);
				sData.putByte("up_down", up_down);
				if( pkt.makeSendBuffer(sData) != 0 )
				{
					
				}
				else
					rsThread.add(pkt);
			}
		}
	}

	 /**
	  * Shows a cyclic number wheel in a dialog. OK recomputes the rate and writes it into
	  * text_frame; Cancel does nothing.
	  */
	 protected void ShowFrameSelectDialog(final View v, final int min,
			final int weeks, final int str) {
		wheel = new WheelView(this);
		wheel.setAdapter(new NumericWheelAdapter(min, weeks,str));
		wheel.setCurrentItem(0);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		
        

        AlertDialog.Builder dbuilder= new AlertDialog.Builder(this);
        dbuilder.setView(wheel);
        dbuilder.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					updateStatus();
					text_frame.setText(DialogStr);
				}
			}).setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

				}
		});
        
      
        dbuilder.show();
	}
	
	/**
	 * Last rate computed by updateStatus, as text.
	 */
	private String DialogStr;

	/**
	 * Recomputes on each change, except while a drag is in progress.
	 */
	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (!wheelScrolled) {
				updateStatus();
			}
		}
	};
	
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			updateStatus();
		}
	};

	/**
	 * For example, item "0" gives 5 and item "2" gives 15. getCurrentItem returns text here, hence
	 * parseInt.
	 */
	private void updateStatus() {
		//帧率 = (选中项 + 1) * 5
		DialogStr = (Integer.parseInt(wheel.getCurrentItem())+1)*5+"";
	}
	
	/**
	 * The arrows only show a hint that the list can be slid.
	 */
	public void onClickArrowLeft(View v)
	{
		AlertToast.showAlert(context, getString(R.string.info_vedio_slide));
	}
	
	public void onClickArrowRight(View v)
	{
		AlertToast.showAlert(context, getString(R.string.info_vedio_slide));
	}
	
	/**
	 * In landscape, taps alternate between showing the title and toolbar (click_count 1 to 2) and
	 * hiding them together with the talk area (2 to 1). In portrait, taps change nothing.
	 */
	public void OnClickImage(View v)
	{
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(click_count == 1){
				rel_title.setVisibility(View.VISIBLE);
				toolbar.setVisibility(View.VISIBLE);
				click_count++;
			}else if(click_count == 2){
				rel_title.setVisibility(View.GONE);
				toolbar.setVisibility(View.GONE);
				view_record.setVisibility(View.GONE);
				click_count = 1;
			}
		}
	}

	/**
	 * The icon is chosen from the state before the flip, then the new state is sent to the camera.
	 * Without a camera nothing changes.
	 */
	public void onClickMute(View v)
	{
		if(camera != null)
		{
			if(isMute){
				btn_mute.setBackgroundResource(R.drawable.icon_voice_mute_cancel);
			}else{
				btn_mute.setBackgroundResource(R.drawable.icon_voice_mute);
			}
			isMute = !isMute;
			camera.setMute(isMute);
		}
	}


	/**
	 * Edge messages from the appliance list: 0 hides and 1 shows the left arrow, 2 hides and 3
	 * shows the right arrow.
	 */
	private Handler clickHandler = new Handler() 
	{  
        public void handleMessage(Message msg)
       	{   
       		switch (msg.what)
			{
			case 0:
				imgbtn_controll_arrow_left.setVisibility(View.GONE);
				break;
			case 1:
				imgbtn_controll_arrow_left.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgbtn_controll_arrow_right.setVisibility(View.GONE);
				break;
			case 3:
				imgbtn_controll_arrow_right.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
       	} 
   };
   /**
    * Same message codes, applied to the key list's arrows.
    */
   private Handler clickSecondHandler = new Handler() 
	{  
        public void handleMessage(Message msg)
       	{   
       		switch (msg.what)
			{
			case 0:
				imgbtn_Second_arrow_left.setVisibility(View.GONE);
				break;
			case 1:
				imgbtn_Second_arrow_left.setVisibility(View.VISIBLE);
				break;
			case 2:
				imgbtn_Second_arrow_right.setVisibility(View.GONE);
				break;
			case 3:
				imgbtn_Second_arrow_right.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
       	} 
   };
  
}
