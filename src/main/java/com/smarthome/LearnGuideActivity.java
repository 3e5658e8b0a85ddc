/*
 * Runs a paged wizard that teaches the home host one key of a remote, smart switch or alarm
 * sensor, then saves the learned code against that key. onCreate reads the device and key from the
 * intent extras, and initViewPager picks one of several page sets from type and factory_id. The
 * buttons on those pages call RemoteCode with numbered actions, and RemoteCodeHandler reacts to
 * each reply by storing code and code_type, unlocking buttons and moving the shared index. For
 * host learning, the action 0 reply starts a TimeOutThread whose messages drive the on-screen
 * countdown; on timeout the wizard steps back. saveCode checks the key list fetched by RemoteKey
 * at start-up to choose between a new save and a replace.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.utils.MyUtils;

import java.util.ArrayList;

/**
 * Holds wizard state in fields shared by every page builder and reply handler, so a value set
 * while one page is active, such as code, index or deadline_30, is what later buttons and replies
 * read.
 */
public class LearnGuideActivity extends MyActivity {
	private ViewPager mViewPager;
	private LayoutInflater mLi;
	/**
	 * Device type from the "type" extra; initViewPager uses 254, 129/132/133, 134 and 10 to 13 to
	 * pick the page set, and the per-type switches use it to pick pictures and texts.
	 */
	private int type;
	/**
	 * From the "factory_id" extra: with type 254 a non-zero value selects the infrared pages, with
	 * type 134 it picks the sensor pictures, and 10000 with type 129/132/133 selects the AVC
	 * pages.
	 */
	private int factory_id;
	private String name;
	/**
	 * Set by each page builder; the action 7 reply only moves to the next page when it equals
	 * MAIN_LEARN_TYPE_WIFI.
	 */
	private int main_type;
	/**
	 * Only read as the argument to getDeviceImg; nothing in this class assigns it, so it keeps 0,
	 * which getDeviceImg maps to device_007.
	 */
	private int host_type;
	private int local_id;
	private int key_id;
	/**
	 * LEARN_TYPE_HOST makes the action 5 reply also request tuning data (action 8) when the config
	 * allows it; LEARN_TYPE_ELETRIC does not.
	 */
	private int learn_type;
	private String[] desp_infr_array;
	private String[] learn_wfi_host_desp;
	private String[] learn_wfi_ele_desp;
	private String[] learn_alarm_desp;

	/**
	 * The three AVC flags are cleared and then set by initViewPager, and are read after a
	 * successful save (action 1 or 3) to decide whether a confirmation dialog comes before finish.
	 */
	private boolean isCurtainAVC;
	private boolean isLampAVC;
	private boolean isPlugAVC;

	final int LEARN_TYPE_HOST = 1;
	final int LEARN_TYPE_ELETRIC = 2;
	final int MAIN_LEARN_TYPE_INFR = 1;
	final int MAIN_LEARN_TYPE_WIFI = 2;
	final int MAIN_LEARN_TYPE_ALARM = 3;

	/**
	 * Values for deadline_30, which selects the pair of digit images the countdown draws into: the
	 * host learn page, or the first or second alarm learn page.
	 */
	final int DEADLINE_30_1 = 1;
	final int DEADLINE_30_SAFE_2 = 2;
	final int DEADLINE_30_SAFE_3 = 3;

	/**
	 * code_type, code_len and code hold the last learned code from an action 5, 7 or 9 reply; try
	 * and repeat buttons send code as it stands, and saveCode refuses to save while code is null
	 * or empty.
	 */
	private int code_type;
	private int code_len;
	private byte[] code = null;
	private int deadline_30;
	/**
	 * Digit images for the countdown: tens and units for the host learn page, then for each of the
	 * two alarm learn pages; the builders that do not create them leave them null.
	 */
	private ImageView img_tem_10;
	private ImageView img_tem_1;
	private ImageView img_safe1_10;
	private ImageView img_safe1_1;
	private ImageView img_safe2_10;
	private ImageView img_safe2_1;

	/**
	 * These buttons are fields, not locals, because the reply handlers must unlock them; each
	 * stays null unless the matching page builder ran, which is why the handlers test for null.
	 */
	private Button btn_ir_next3;
	private Button btn_ir_pulse3;
	private Button btn_ir_repeat3;
	private Button btn_safe_next3;
	private Button btn_safe_next4;
	private Button btn_wifi_eletri_next3;
	private Button btn_wifi_eletri_pulse;
	private Button btn_wifi_eletri_repeat;
	private Button btn_wifi_next4;
	private Button btn_wifi_notuning_try4;
	private Button btn_wifi_try4;

	/**
	 * Mirrors the pager's current page; swiping is blocked, so the page moves only when a handler
	 * changes index and calls setCurrentItem with it.
	 */
	private int index = 0;
	/**
	 * From the "mode" extra; non-zero makes the AVC lamp and plug pages put the key name into
	 * their text and makes a save of those keys show the confirmation dialog.
	 */
	private int mod;
	/**
	 * Value sent in the "timeout" field of action 10: onClickPulse sets 0 to query the pulse
	 * setting, and the dialog's OK sets 1 to store one.
	 */
	private int timeOut;

	/**
	 * Attributes of the keys for local_id; the action 0 reply of RemoteKey replaces it and an
	 * action 1 reply appends to it, and a save marks the saved key valid in it.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * The pulse option picked in showPulseDialog, sent as the value on OK.
	 */
	private int which;
	/**
	 * Tuning state from the action 8 reply: canTuningCode unlocks the tuning page, max bounds
	 * offset to the range -max to max, offset is the current step, and tuningCode is the base code
	 * each step is applied to.
	 */
	private boolean canTuningCode = false;
	private int max;
	private int offset;
	private byte[] tuningCode;
	private int maxPusle;
	private int curPusle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before initViewPager, which looks up the pager in it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learnguide_main);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// With no extras, name stays null and every number stays 0, so initViewPager matches no
		// page set and the pager stays empty.
		Intent	intent = this.getIntent();
		Bundle	params = intent.getExtras();
		if	(params != null) {
			name = params.getString("name");
			type = params.getInt("type",0);
			local_id = params.getInt("local_id",0);
			key_id = params.getInt("key_id",0);
			factory_id = params.getInt("factory_id",0);
			mod = params.getInt("mode",0);
		}
		final TextView test_name = (TextView) findViewById(R.id.text_learnguide1_title);
		// A missing or empty name shows the bare title; otherwise the title gets a dash and the
		// trimmed name.
		if(name == null || name.toString().length()==0){
			test_name.setText(getString(R.string.learnguide_name));
		}else{
			test_name.setText(new StringBuilder(getString(R.string.learnguide_name)).append("-").append(name.trim()));
		}

		
		// Must follow the extras above, because the page set is chosen from type and factory_id;
		// the key-list request sent next is independent of the pages.
		initViewPager();
		/* 初始界面会拿到key列表数据 */
		RemoteKey(0,null);
	}

	/**
	 * The pages the adapter shows, read live by position; the builders that run after the adapter
	 * is set clear and refill this list and then call notifyDataSetChanged so the pager picks up
	 * the new count.
	 */
	private ArrayList<View> views = new ArrayList<View>();
	/**
	 * Picks the page set. For example, type 254 with factory_id 3 builds the infrared pages, type
	 * 133 with factory_id 10000 builds the AVC pages with isLampAVC set, type 133 with any other
	 * factory_id builds the Wi-Fi chooser page, and type 134 builds the alarm pages.
	 */
	public void initViewPager() {
		isLampAVC =false;
		isCurtainAVC = false;
		isPlugAVC = false;
		mViewPager = (ViewPager) findViewById(R.id.whatsnew_viewpager);
		/* 禁止手势翻页 */
		mViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch, so no swipe can change the page and index
				// stays in step with the pager.
				return true;
			}
		});

		mLi = LayoutInflater.from(this);
		// Loaded before the builders run, because every builder indexes into these arrays for its
		// page texts.
		desp_infr_array = getResources().getStringArray(R.array.learn_desp);
		learn_wfi_host_desp = getResources().getStringArray(R.array.learn_wfi_host_desp);
		learn_wfi_ele_desp = getResources().getStringArray(R.array.learn_wfi_ele_desp);
		learn_alarm_desp = getResources().getStringArray(R.array.learn_alarm_desp);

		// The order of tests matters: type 254 with a non-zero factory_id is taken here first, so
		// only type 254 with factory_id 0 reaches the Wi-Fi branch below.
		if (type == 254 && factory_id != 0) {
			initInfrViews();
		} else if ((type == 133 || type == 132 || type == 129 || (type == 254 && factory_id == 0))) {
			// Only factory_id 10000 gets the AVC pages; the same types with other factories get
			// the chooser between host learning and power-meter learning.
			if((type == 133 && factory_id == 10000) || (type == 129 && factory_id == 10000) || (type == 132 && factory_id == 10000)){
				if(type == 133) isLampAVC = true;
				if(type == 132) isPlugAVC = true;
				if(type == 129) isCurtainAVC = true;
				initAVCWifiViews();
			}else{
				initWifiViews();
			}
		} else if (type == 134) {
			initSafeViews();
		}else if(type == 10 || type == 11 || type == 12 || type == 13){/* 0001E*/
			init001EViews();
		}

		// Built after the builders filled views, so its first count covers them; destroyItem and
		// instantiateItem look pages up by position in the list as it is at that moment.
		PagerAdapter mPagerAdapter = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				// instantiateItem returns the page view itself, so identity is the right match.
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}
		};

		// Attaching the adapter makes the pager lay out the pages now in views, starting at page
		// 0.
		mViewPager.setAdapter(mPagerAdapter);

	}

	/**
	 * Builds three pages for AVC panels: a hint, a page whose next button starts a one-shot learn
	 * (action 7), and a try-and-save page. All three use the panel picture, and their text is
	 * adapted to the key name.
	 */
	private void initAVCWifiViews() {
		main_type = MAIN_LEARN_TYPE_WIFI;
		String[] learn_wfi_ele_avc_desp = getResources().getStringArray(R.array.learn_wfi_ele_avc_desp);
		/* 学习提示 */
		index = 0;
		// Clears any pages from an earlier build before the three new ones are added.
		views.removeAll(views);
		View view1 = mLi.inflate(R.layout.learnguide_item02, null);
		View view2 = mLi.inflate(R.layout.learnguide_item03, null);
		View view3 = mLi.inflate(R.layout.learnguide_item04, null);

		ImageView img_wifi = (ImageView) view1.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view1.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view1.findViewById(R.id.img_step2_img3);
		ImageView img_wifi_step2 = (ImageView) view2.findViewById(R.id.img_step3_img2);
		ImageView img_wifi_step3 = (ImageView) view3.findViewById(R.id.img_step3_img2);


		TextView view1_title = (TextView) view1.findViewById(R.id.text_step2_title) ;
		TextView view2_title = (TextView) view2.findViewById(R.id.text_step3_title) ;
		TextView view3_title = (TextView) view3.findViewById(R.id.text_step3_title) ;

		TextView view1_desp = (TextView) view1.findViewById(R.id.text_step1_desp) ;
		TextView view2_desp = (TextView) view2.findViewById(R.id.text_step1_desp) ;
		TextView view3_desp = (TextView) view3.findViewById(R.id.text_step1_desp) ;

		Button btn_pre1 = (Button) view1.findViewById(R.id.button_learnguide_pre) ;
		Button btn_next1 = (Button) view1.findViewById(R.id.button_learnguide_next) ;
		Button btn_next2 = (Button) view2.findViewById(R.id.button_learnguide_next3) ;

		Button btn_view2_pulse = (Button) view2.findViewById(R.id.button_step3_pulse);
		Button btn_view2_repeat = (Button) view2.findViewById(R.id.button_step3_repeat);


		btn_wifi_eletri_repeat = (Button) view3.findViewById(R.id.button_step3_repeat);
		btn_wifi_eletri_next3 = (Button) view3.findViewById(R.id.button_learnguide_next3) ;

		btn_pre1.setVisibility(View.GONE);
		img_arrow.setVisibility(View.GONE);
		btn_view2_pulse.setVisibility(View.GONE);
		btn_view2_repeat.setVisibility(View.GONE);

		view1_title.setText(getString(R.string.learnguide_wifi_avc_title1));
		view2_title.setText(getString(R.string.learnguide_wifi_avc_title2));
		view3_title.setText(getString(R.string.learnguide_wifi_avc_title3));		

		img_host.setImageResource(getDeviceImg(host_type));
		if (type == 133) {/* 灯 */
			img_wifi.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step2.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step3.setImageResource(R.drawable.light_panel_avc);
			// With mode set, the hint names this key and the opposite one. For example, name "开1"
			// contains 开 and not 关, so each 开 in the text becomes "开1" and the quoted ”关“ becomes
			// "关1".
			if(mod != 0){
				if(name.contains("开") && !name.contains("关")){
					String avc_desp1 = learn_wfi_ele_avc_desp[0].replace("开", name);
					view1_desp.setText(avc_desp1.replace("”关“", name.replace("开", "关")));
				}else if(name.contains("关") && !name.contains("开")){
					String avc_desp1 = learn_wfi_ele_avc_desp[0].replace("开", name);
					view1_desp.setText(avc_desp1.replace("”关“", name.replace("关", "开")));
				}else{
					view1_desp.setText(learn_wfi_ele_avc_desp[0].replace("开", name));
				}
			}else{
				view1_desp.setText(learn_wfi_ele_avc_desp[0]);
			}
			
			// A digit in the name selects the channel by replacing each "1" in the step texts; 2
			// is tested before 3 and 4, so a name holding both 2 and 3 uses 2.
			if(name.contains("2")){
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("1", "2"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("1", "2"));
			}else if(name.contains("3")){
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("1", "3"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("1", "3"));
			}else if(name.contains("4")){
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("1", "4"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("1", "4"));
			}else{
				view2_desp.setText(learn_wfi_ele_avc_desp[1]);
				view3_desp.setText(learn_wfi_ele_avc_desp[2]);
			}			
		} else if (type == 132) {/* 排插 */
			img_wifi.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step2.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step3.setImageResource(R.drawable.light_panel_avc);
			if(mod != 0){
				if(name.contains("通电")){
					String avc_desp1 = learn_wfi_ele_avc_desp[0].replace("开", name).replace("灯泡", "排插");
					view1_desp.setText(avc_desp1.replace("”关“", name.replace("通电", "断电")));
				}else if(name.contains("断电")){
					String avc_desp1 = learn_wfi_ele_avc_desp[0].replace("开", name).replace("灯泡", "排插");
					view1_desp.setText(avc_desp1.replace("”关“", name.replace("断电", "通电")));
				}else{
					view1_desp.setText(learn_wfi_ele_avc_desp[0].replace("开", name).replace("灯泡", "排插"));
				}
			}else{
				view1_desp.setText(learn_wfi_ele_avc_desp[0].replace("灯泡", "排插"));
			}
			
			if(name.contains("2")){
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("1", "2").replace("灯泡", "排插"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("1", "2").replace("灯泡", "排插"));
			}else if(name.contains("3")){
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("1", "3").replace("灯泡", "排插"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("1", "3").replace("灯泡", "排插"));
			}else if(name.contains("4")){
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("1", "4").replace("灯泡", "排插"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("1", "4").replace("灯泡", "排插"));
			}else{
				view2_desp.setText(learn_wfi_ele_avc_desp[1].replace("灯泡", "排插"));
				view3_desp.setText(learn_wfi_ele_avc_desp[2].replace("灯泡", "排插"));
			}			
		} else if (type == 129) {/* 窗帘 */
			String[] learn_wfi_ele_avc_curtain_desp = getResources().getStringArray(R.array.learn_wfi_ele_avc_curtain_desp);
			img_wifi.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step2.setImageResource(R.drawable.light_panel_avc);
			img_wifi_step3.setImageResource(R.drawable.light_panel_avc);

			// For curtains, the name replaces 开 in the hint, then 关 is replaced by the two other
			// keys of the set 开, 关, 停; a name outside that set gets only the first replacement.
			String curtain_desp1 = learn_wfi_ele_avc_curtain_desp[0].replace("开", name);
			if(name.equals("开")){
				curtain_desp1 = curtain_desp1.replace("关", "\"关\"和\"停\"");
			}else if(name.equals("关")){
				curtain_desp1 = curtain_desp1.replace("关", "\"开\"和\"停\"");
			}else if(name.equals("停")){
				curtain_desp1 = curtain_desp1.replace("关", "\"开\"和\"关\"");
			}
			view1_desp.setText(curtain_desp1);
			view2_desp.setText(learn_wfi_ele_avc_curtain_desp[1]);
			view3_desp.setText(learn_wfi_ele_avc_curtain_desp[2]);		
		} 

		/* 第一步 下一步*/
		btn_next1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				index = 1;
				mViewPager.setCurrentItem(index);				
			}
		});

		/* 第二步 下一步*/
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The repeat and save buttons are locked before action 7 is sent; the action 7
				// reply unlocks them once a code has arrived, so they cannot send or save an empty
				// code.
				btn_wifi_eletri_repeat.setVisibility(View.VISIBLE);
				btn_wifi_eletri_repeat.setBackgroundResource(R.drawable.add_device_save);
				btn_wifi_eletri_repeat.setClickable(false);	
				btn_wifi_eletri_next3.setBackgroundResource(R.drawable.add_device_next);
				btn_wifi_eletri_next3.setClickable(false);
				RemoteCode(7, key_id, 0, null, 0);		
			}
		});	
		/* 重复发送*/
		btn_wifi_eletri_repeat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Sends the code as it is at click time, so after a relearn it sends the new code.
				RemoteCode(4, key_id, code_type, code, 0);
			}
		});
		/* 保存*/
		btn_wifi_eletri_next3.setBackgroundResource(R.drawable.add_device_save_selector);
		// Extra padding gives the button room for the save text, which replaces its next-step
		// role.
		btn_wifi_eletri_next3.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_wifi_eletri_next3.setText(getString(R.string.learnguide_save));	
		btn_wifi_eletri_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {						
				saveCode();						
			}
		});

		views.add(view1);
		views.add(view2);
		views.add(view3);

		// ELETRIC keeps the action 5 reply from asking for tuning data.
		learn_type = LEARN_TYPE_ELETRIC;
		index=0;		
		// index ends at 1 here.
		mViewPager.setCurrentItem(++index);		
	}

	private void init001EViews() {
		// Builds the four pages for the 001E devices (types 10 to 13): connect, set the host mode,
		// learn with a 30-second countdown, then try and save. Titles are renumbered by replacing
		// one digit, because the way-choosing page is left out.
		main_type = MAIN_LEARN_TYPE_WIFI;
		String[] name_wifi_array = getResources().getStringArray(R.array.wifi_type);
		String[] name_infr_array = getResources().getStringArray(R.array.infr_type);
		// The host text is reused with the host name swapped for this device's name.
		String wifi_desp = learn_wfi_host_desp[1];

		index = 0;
		View view2_wifi = mLi.inflate(R.layout.learnguide_item02, null);
		TextView view2_wifi_title = (TextView) view2_wifi.findViewById(R.id.text_step2_title);
		ImageView img_wifi = (ImageView) view2_wifi.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view2_wifi.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view2_wifi.findViewById(R.id.img_step2_img3);
		TextView view2_desp = (TextView) view2_wifi.findViewById(R.id.text_step1_desp);
		Button btn_wifi_next2 = (Button) view2_wifi.findViewById(R.id.button_learnguide_next);
		Button btn_wifi_pre2 = (Button) view2_wifi.findViewById(R.id.button_learnguide_pre);

		View view3_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view3_wifi_title = (TextView) view3_wifi.findViewById(R.id.text_step3_title);
		TextView view3_wifi_desp = (TextView) view3_wifi.findViewById(R.id.text_step1_desp);
		ImageView img_board_step3 = (ImageView) view3_wifi.findViewById(R.id.img_step3_img2);
		Button btn_wifi_next3 = (Button) view3_wifi.findViewById(R.id.button_learnguide_next3);

		View view4_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view4_wifi_title = (TextView) view4_wifi.findViewById(R.id.text_step3_title);
		View view4_wifi_time = view4_wifi.findViewById(R.id.relativeLayout_countdown);
		TextView view4_wifi_desp = (TextView) view4_wifi.findViewById(R.id.text_step1_desp);
		ImageView img_board_step4 = (ImageView) view4_wifi.findViewById(R.id.img_step3_img2);
		btn_wifi_try4 = (Button) view4_wifi.findViewById(R.id.button_step3_repeat);
		Button btn_wifi_pre4 = (Button) view4_wifi.findViewById(R.id.button_learnguide_pre3);
		btn_wifi_next4 = (Button) view4_wifi.findViewById(R.id.button_learnguide_next3) ;
		img_tem_10 = (ImageView) view4_wifi.findViewById(R.id.imageView_countdown_showtem1) ;
		img_tem_1 = (ImageView) view4_wifi.findViewById(R.id.imageView_countdown_showtem2) ;

		View view5_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view5_wifi_title = (TextView) view5_wifi.findViewById(R.id.text_step3_title);
		TextView view5_wifi_desp = (TextView) view5_wifi.findViewById(R.id.text_step1_desp);
		ImageView img_board_step5 = (ImageView) view5_wifi.findViewById(R.id.img_step3_img2);
		Button btn_wifi_try2 = (Button) view5_wifi.findViewById(R.id.btn_tuning_down);
		Button btn_wifi_repeat2 = (Button) view5_wifi.findViewById(R.id.btn_tuning_up);
		Button btn_wifi_try = (Button) view5_wifi.findViewById(R.id.button_try);
		Button btn_save = (Button) view5_wifi.findViewById(R.id.button_learnguide_next3);

		/* 第1步 connect wifi */
		btn_wifi_pre2.setVisibility(View.GONE);
		view2_wifi_title.setText(getString(R.string.learnguide_wifi_step2_title).replace("2", "1"));
		img_arrow.setVisibility(View.GONE);
		img_host.setImageResource(R.drawable.device_001e);
		// type picks the board pictures and the name put into the connect text; the air
		// conditioner uses its off picture while learning and its on picture on the try page.
		switch (type) {
		case 10:/* 电视 */
			img_wifi.setImageResource(R.drawable.tv_board);
			img_board_step3.setImageResource(R.drawable.tv_board);
			img_board_step4.setImageResource(R.drawable.tv_board_big);
			img_board_step5.setImageResource(R.drawable.tv_board);
			view2_desp.setText(getString(R.string.learn_desp_tv).replace(name_wifi_array[0], name_infr_array[0]));
			break;
		case 11:/* 机顶盒 */
			img_wifi.setImageResource(R.drawable.tvbox_board);
			img_board_step3.setImageResource(R.drawable.tvbox_board);
			img_board_step4.setImageResource(R.drawable.tvbox_board_big);
			img_board_step5.setImageResource(R.drawable.tvbox_board);
			view2_desp.setText(getString(R.string.learn_desp_tv).replace(name_wifi_array[0], name_infr_array[1]));
			break;
		case 12:/* 空调 */
			img_wifi.setImageResource(R.drawable.ir_air_board);
			img_board_step3.setImageResource(R.drawable.ir_air_board_off);
			img_board_step4.setImageResource(R.drawable.ir_air_board_off);
			img_board_step5.setImageResource(R.drawable.ir_air_board_on);
			view2_desp.setText(getString(R.string.learn_desp_tv).replace(name_wifi_array[0], name_infr_array[2]));
			break;
		case 13:/* 功放 */
			img_wifi.setImageResource(R.drawable.media_board);
			img_board_step3.setImageResource(R.drawable.media_board);
			img_board_step4.setImageResource(R.drawable.media_board_big);
			img_board_step5.setImageResource(R.drawable.media_board);
			view2_desp.setText(getString(R.string.learn_desp_tv).replace(name_wifi_array[0], name_infr_array[3]));
			break;
		default:
			break;
		}	
		/* 1-2下一步 */
		btn_wifi_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 1;
				mViewPager.setCurrentItem(index);
			}
		});
		/* 第二步 set wifi mode*/
		view3_wifi_title.setText(getString(R.string.learnguide_wifi_step3_title).replace("3", "2"));
		view3_wifi_desp.setText(wifi_desp.replace("智慧主机", "网络型万能遥控器"));
		btn_wifi_next3.setBackgroundResource(R.drawable.add_device_next_selector);
		btn_wifi_next3.setText(getString(R.string.learnguide_next));	

		/* 2-3下一步 */
		btn_wifi_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// deadline_30 is set before action 0 is sent, so the countdown started by its
				// reply draws into this flow's digits; next4 stays locked until the action 5 reply
				// brings a code.
				index = 2;
				mViewPager.setCurrentItem(index);
				if(btn_wifi_next4 != null){
					deadline_30 = DEADLINE_30_1;
					btn_wifi_next4.setBackgroundResource(R.drawable.add_device_next);
					btn_wifi_next4.setClickable(false);
				}
				RemoteCode(0, key_id, 0, null, 0);	
			}
		});

		/* 第三步 learn key*/
		view4_wifi_title.setText(getString(R.string.learnguide_wifi_step4_title).replace("4", "3"));
		view4_wifi_time.setVisibility(View.VISIBLE);
		view4_wifi_desp.setText(learn_wfi_host_desp[2].replace("智慧主机", "网络型万能遥控器"));
		// Going back also stops the countdown and cancels learning on the host (action 6).
		btn_wifi_pre4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPre(v);
				if(TimeOutLearn != null && !TimeOutLearn.getStop()){
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);		
			}
		});

		/* 3-4下一步 */
		btn_wifi_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes straight to the try-and-save page; this flow has no tuning step.
				index = 3;
				mViewPager.setCurrentItem(index);
			}
		});		

		/* 第4步 try & save */
		view5_wifi_title.setText("第4步 尝试控制和保存");
		view5_wifi_desp.setText(getString(R.string.learn_desp_001e_save));
		btn_wifi_try2.setVisibility(View.GONE);
		btn_wifi_repeat2.setVisibility(View.GONE);
		btn_wifi_try.setVisibility(View.VISIBLE);
		btn_save.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_save.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_save.setText(getString(R.string.learnguide_save));

		/* try */
		btn_wifi_try.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sends the learned code (action 4) so the user can check the device responds.
				RemoteCode(4, key_id, code_type, code, 0);	
			}
		});
		/* 保存*/
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {						
				saveCode();						
			}
		});

		views.add(view2_wifi);
		views.add(view3_wifi);
		views.add(view4_wifi);
		views.add(view5_wifi);


		// HOST makes the action 5 reply request tuning data when the config has spport_tuning set
		// to "true".
		learn_type = LEARN_TYPE_HOST;
		// index ends at 1 here.
		index=0;		
		mViewPager.setCurrentItem(++index);
	}

	private void initSafeViews() {
		// Builds four alarm pages: a hint, then two learn rounds, each with its own 30-second
		// countdown, before the save button. It does not reset index, so the flow starts from the
		// current value.
		main_type = MAIN_LEARN_TYPE_ALARM;
		/* 学习提示 */
		View view1_alarm = mLi.inflate(R.layout.learnguide_item02, null);
		TextView view1_wifi_curtain_title = (TextView) view1_alarm.findViewById(R.id.text_step2_title);
		ImageView img_view1_alarm = (ImageView) view1_alarm.findViewById(R.id.img_step2_img1);
		ImageView img_arrow_alarm = (ImageView) view1_alarm.findViewById(R.id.img_step2_img2);
		ImageView img_host_alarm = (ImageView) view1_alarm.findViewById(R.id.img_step2_img3);
		TextView view1_alarm_desp = (TextView) view1_alarm.findViewById(R.id.text_step1_desp);
		Button btn_pre = (Button) view1_alarm.findViewById(R.id.button_learnguide_pre);

		View view2_alarm = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view2_alarm_title = (TextView) view2_alarm.findViewById(R.id.text_step3_title);
		ImageView img_view2_alarm = (ImageView) view2_alarm.findViewById(R.id.img_step3_img2);
		TextView view2_alarm_desp = (TextView) view2_alarm.findViewById(R.id.text_step1_desp);
		Button btn_next2 = (Button) view2_alarm.findViewById(R.id.button_learnguide_next3);

		View view3_alarm = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view3_alarm_title = (TextView) view3_alarm.findViewById(R.id.text_step3_title);
		ImageView img_view3_alarm = (ImageView) view3_alarm.findViewById(R.id.img_step3_img2);
		View time_view3_alarm = view3_alarm.findViewById(R.id.relativeLayout_countdown);
		TextView view3_alarm_desp = (TextView) view3_alarm.findViewById(R.id.text_step1_desp);
		Button btn_next3 = (Button) view3_alarm.findViewById(R.id.button_learnguide_next3);
		Button btn_safe_pre3 = (Button) view3_alarm.findViewById(R.id.button_learnguide_pre3);	
		btn_safe_next3 = (Button) view3_alarm.findViewById(R.id.button_learnguide_next3) ;
		img_safe1_10 = (ImageView) view3_alarm.findViewById(R.id.imageView_countdown_showtem1) ;
		img_safe1_1 = (ImageView) view3_alarm.findViewById(R.id.imageView_countdown_showtem2) ;

		View view4_alarm = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view4_alarm_title = (TextView) view4_alarm.findViewById(R.id.text_step3_title);
		ImageView img_view4_alarm = (ImageView) view4_alarm.findViewById(R.id.img_step3_img2);
		View time_view4_alarm = view4_alarm.findViewById(R.id.relativeLayout_countdown);
		TextView view4_alarm_desp = (TextView) view4_alarm.findViewById(R.id.text_step1_desp);
		Button btn_safe_pre4 = (Button) view4_alarm.findViewById(R.id.button_learnguide_pre3);	
		btn_safe_next4 = (Button) view4_alarm.findViewById(R.id.button_learnguide_next3) ;
		img_safe2_10 = (ImageView) view4_alarm.findViewById(R.id.imageView_countdown_showtem1) ;
		img_safe2_1 = (ImageView) view4_alarm.findViewById(R.id.imageView_countdown_showtem2) ;

		view1_wifi_curtain_title.setText(getString(R.string.learnguide_safe_step1_title));
		img_arrow_alarm.setVisibility(View.GONE);
		img_host_alarm.setImageResource(getDeviceImg(host_type));
		btn_pre.setVisibility(View.GONE);
		String[] name_alarm_array = getResources().getStringArray(R.array.alarm_type);
		// factory_id picks the sensor pictures and the sensor name put into the hint; unknown
		// values fall back to the same pictures and text as the gas sensor (2).
		switch (factory_id) {
		case 1://烟雾感应
			img_view1_alarm.setImageResource(R.drawable.alarm_smoke);
			img_view2_alarm.setImageResource(R.drawable.alarm_smoke_big);
			img_view3_alarm.setImageResource(R.drawable.alarm_smoke_big);
			img_view4_alarm.setImageResource(R.drawable.alarm_smoke_big);
			view1_alarm_desp.setText(learn_alarm_desp[0]);
			break;
		case 2://煤气感应
			img_view1_alarm.setImageResource(R.drawable.alarm_coal);
			img_view2_alarm.setImageResource(R.drawable.alarm_coal);
			img_view3_alarm.setImageResource(R.drawable.alarm_coal);
			img_view4_alarm.setImageResource(R.drawable.alarm_coal);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(name_alarm_array[0], name_alarm_array[1]));
			break;
		case 3://红外感应
			img_view1_alarm.setImageResource(R.drawable.alarm_infr);
			img_view2_alarm.setImageResource(R.drawable.alarm_infr_big_switch);
			img_view3_alarm.setImageResource(R.drawable.alarm_infr_big_light);
			img_view4_alarm.setImageResource(R.drawable.alarm_infr_big_light);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(name_alarm_array[0], name_alarm_array[2]));
			break;
		case 4://门开关
			img_view1_alarm.setImageResource(R.drawable.alarm_door);
			img_view2_alarm.setImageResource(R.drawable.alarm_door_open);
			img_view3_alarm.setImageResource(R.drawable.alarm_door_off);
			img_view4_alarm.setImageResource(R.drawable.alarm_door_off);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(name_alarm_array[0], name_alarm_array[4]));
			break;
		case 5://窗户
			img_view1_alarm.setImageResource(R.drawable.alarm_curtain);
			img_view2_alarm.setImageResource(R.drawable.alarm_curtain);
			img_view3_alarm.setImageResource(R.drawable.alarm_curtain);
			img_view4_alarm.setImageResource(R.drawable.alarm_curtain);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(name_alarm_array[0], name_alarm_array[3]));
			break;
		case 7://SOS紧急按钮
			img_view1_alarm.setImageResource(R.drawable.alarm_help);
			img_view2_alarm.setImageResource(R.drawable.alarm_help_big);
			img_view3_alarm.setImageResource(R.drawable.alarm_help_big);
			img_view4_alarm.setImageResource(R.drawable.alarm_help_big);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(name_alarm_array[0], name_alarm_array[5]));
			break;
		default:
			img_view1_alarm.setImageResource(R.drawable.alarm_coal);
			img_view2_alarm.setImageResource(R.drawable.alarm_coal);
			img_view3_alarm.setImageResource(R.drawable.alarm_coal);
			img_view4_alarm.setImageResource(R.drawable.alarm_coal);
			view1_alarm_desp.setText(learn_alarm_desp[0].replace(name_alarm_array[0], name_alarm_array[1]));
			break;
		}

		/* 第1步 */
		view2_alarm_title.setText(getString(R.string.learnguide_safe_step2_title));
		view2_alarm_desp.setText(learn_alarm_desp[1]);
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each learn round locks the following button, sends action 0 and points
				// deadline_30 at that round's digits; the action 5 reply unlocks both alarm
				// buttons.
				onClickNext(v);
				btn_safe_next3.setClickable(false);
				btn_safe_next3.setBackgroundResource(R.drawable.add_device_next);
				RemoteCode(0, key_id, 0, null, 0);	
				deadline_30 = DEADLINE_30_SAFE_2;					
			}
		});		

		/* 第2步 */
		view3_alarm_title.setText(getString(R.string.learnguide_safe_step3_title));
		time_view3_alarm.setVisibility(View.VISIBLE);
		view3_alarm_desp.setText(learn_alarm_desp[2]);
		btn_safe_pre3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPre(v);
				if(TimeOutLearn != null && !TimeOutLearn.getStop()){
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);		
			}
		});
		// Second round: the save button on the last page is locked until the host reports a
		// learned code again.
		btn_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickNext(v);
				btn_safe_next4.setClickable(false);
				btn_safe_next4.setBackgroundResource(R.drawable.add_device_save);
				RemoteCode(0, key_id, 0, null, 0);	
				deadline_30 = DEADLINE_30_SAFE_3;		
			}
		});		

		/* 第3步 */
		view4_alarm_title.setText(getString(R.string.learnguide_safe_step4_title));
		time_view4_alarm.setVisibility(View.VISIBLE);
		view4_alarm_desp.setText(learn_alarm_desp[3]);
		// The last page's next button becomes Save with wider padding.
		btn_safe_next4.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_safe_next4.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_safe_next4.setText(getString(R.string.learnguide_save));	
		btn_safe_pre4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPre(v);	
				if(TimeOutLearn != null && !TimeOutLearn.getStop()){
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);		
			}
		});
		btn_safe_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {							
				saveCode();						
			}
		});

		views.add(view1_alarm);
		views.add(view2_alarm);
		views.add(view3_alarm);
		views.add(view4_alarm);
	}

	/**
	 * Builds a single chooser page offering two ways: learning through the host, or through the
	 * power meter. Picking a way replaces the pages with that flow.
	 */
	private void initWifiViews() {

		main_type = MAIN_LEARN_TYPE_WIFI;
		View view1_wifi = mLi.inflate(R.layout.learnguide_item05, null);
		getResources().getStringArray(R.array.wifi_type);
		ImageView img_view0_host1 = (ImageView) view1_wifi.findViewById(R.id.img0_step5_img1);
		ImageView img_view0_host3 = (ImageView) view1_wifi.findViewById(R.id.img0_step5_img3);
		ImageView img_view0_ele1 = (ImageView) view1_wifi.findViewById(R.id.img1_step5_img1);
		ImageView img_view0_ele3 = (ImageView) view1_wifi.findViewById(R.id.img1_step5_img3);
		
		img_view0_host1.setImageResource(getDeviceImg(host_type));
		img_view0_ele3.setImageResource(getDeviceImg(host_type));
		switch (type) {
		case 129:
			img_view0_host3.setImageResource(R.drawable.device_curtain);
			img_view0_ele1.setImageResource(R.drawable.device_curtain);
			break;
		case 132:
			img_view0_host3.setImageResource(R.drawable.device_plug1);
			img_view0_ele1.setImageResource(R.drawable.device_plug1);
			break;
		case 133:
			img_view0_host3.setImageResource(R.drawable.device_light);
			img_view0_ele1.setImageResource(R.drawable.device_light);
			break;
		case 254:
			img_view0_host3.setImageResource(R.drawable.device_diy);
			img_view0_ele1.setImageResource(R.drawable.device_diy);
			break;
		default:
			break;
		}	

		/* 0-1 way 1 智慧主机 */
		View view_host = view1_wifi.findViewById(R.id.RelativeLayout_way_1);
		view_host.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				initWifiHostViews();
			}
		});
		/* 0-1 way 2 网络型电量计*/
		View view_electric = view1_wifi.findViewById(R.id.RelativeLayout_way_2);
		view_electric.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The power-meter way needs the global config value spport_forward to be "true"; a
				// missing or other value only shows an alert and keeps the chooser.
				String spport_forward= (String)gcfg.get("spport_forward");
				if (spport_forward != null && spport_forward.equals("true"))
					initWifiEletricViews();
				else 
					AlertToast.showAlert(context,getString(R.string.learnguide_wifi_no_host));
			}
		});

		views.add(view1_wifi);
	}

	/**
	 * Replaces the pages with the chooser plus three power-meter pages (hint, learn,
	 * try-and-save); learning is one-shot through action 7, and its reply moves the page because
	 * main_type is WIFI.
	 */
	protected void initWifiEletricViews() {
		String[] name_wifi_array = getResources().getStringArray(R.array.wifi_type);		
		views.removeAll(views);
		/* 学习提示 */
		View view0 = mLi.inflate(R.layout.learnguide_item05, null);
		View view1 = mLi.inflate(R.layout.learnguide_item02, null);
		View view2 = mLi.inflate(R.layout.learnguide_item03, null);
		View view3 = mLi.inflate(R.layout.learnguide_item03, null);
		
	    View view1_wifi = view0;
		ImageView img_view0_host1 = (ImageView) view1_wifi.findViewById(R.id.img0_step5_img1);
		ImageView img_view0_host3 = (ImageView) view1_wifi.findViewById(R.id.img0_step5_img3);
		ImageView img_view0_ele1 = (ImageView) view1_wifi.findViewById(R.id.img1_step5_img1);
		ImageView img_view0_ele3 = (ImageView) view1_wifi.findViewById(R.id.img1_step5_img3);

		ImageView img_wifi = (ImageView) view1.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view1.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view1.findViewById(R.id.img_step2_img3);
		ImageView img_wifi_step2 = (ImageView) view2.findViewById(R.id.img_step3_img2);
		ImageView img_wifi_step3 = (ImageView) view3.findViewById(R.id.img_step3_img2);


		TextView view1_title = (TextView) view1.findViewById(R.id.text_step2_title) ;
		TextView view2_title = (TextView) view2.findViewById(R.id.text_step3_title) ;
		TextView view3_title = (TextView) view3.findViewById(R.id.text_step3_title) ;

		TextView view1_desp = (TextView) view1.findViewById(R.id.text_step1_desp) ;
		TextView view2_desp = (TextView) view2.findViewById(R.id.text_step1_desp) ;
		TextView view3_desp = (TextView) view3.findViewById(R.id.text_step1_desp) ;

		Button btn_next2 = (Button) view2.findViewById(R.id.button_learnguide_next3) ;

	 	Button btn_view2_pulse = (Button) view2.findViewById(R.id.button_step3_pulse);
	 	Button btn_view2_repeat = (Button) view2.findViewById(R.id.button_step3_repeat);


	 	btn_wifi_eletri_repeat = (Button) view3.findViewById(R.id.button_step3_repeat);
		btn_wifi_eletri_pulse = (Button) view3.findViewById(R.id.button_step3_pulse);
		btn_wifi_eletri_next3 = (Button) view3.findViewById(R.id.button_learnguide_next3) ;
	 	      	
	 	// The chooser is rebuilt as page 0 so that stepping back from the first step shows it
	 	// again.
	 	img_view0_host1.setImageResource(getDeviceImg(host_type));
	 	img_view0_ele3.setImageResource(getDeviceImg(host_type));
	 	img_arrow.setVisibility(View.GONE);
		btn_view2_pulse.setVisibility(View.GONE);
		btn_view2_repeat.setVisibility(View.GONE);
		
	 	view1_title.setText(getString(R.string.learnguide_wifi_step2_title));
	 	view2_title.setText(getString(R.string.learnguide_wifi_step3_title1));
	 	view3_title.setText(getString(R.string.learnguide_wifi_step4_title1));

		img_host.setImageResource(getDeviceImg(host_type));
		switch (type) {
		case 129:
			img_view0_host3.setImageResource(R.drawable.device_curtain);
			img_view0_ele1.setImageResource(R.drawable.device_curtain);
			img_wifi.setImageResource(R.drawable.device_curtain);
			img_wifi_step2.setImageResource(R.drawable.device_curtain);
			img_wifi_step3.setImageResource(R.drawable.device_curtain);
			view1_desp.setText(learn_wfi_ele_desp[0]);
			break;

		case 132:
			img_view0_host3.setImageResource(R.drawable.device_plug1);
			img_view0_ele1.setImageResource(R.drawable.device_plug1);
			img_wifi.setImageResource(R.drawable.device_plug1);
			img_wifi_step2.setImageResource(R.drawable.device_plug1);
			img_wifi_step3.setImageResource(R.drawable.device_plug1);
			view1_desp.setText(learn_wfi_ele_desp[0].replace(name_wifi_array[0], name_wifi_array[2]));
			break;

		case 133:
			img_view0_host3.setImageResource(R.drawable.device_light);
			img_view0_ele1.setImageResource(R.drawable.device_light);
			img_wifi.setImageResource(R.drawable.device_light);
			img_wifi_step2.setImageResource(R.drawable.device_light);
			img_wifi_step3.setImageResource(R.drawable.device_light);
			view1_desp.setText(learn_wfi_ele_desp[0].replace(name_wifi_array[0], name_wifi_array[1]));
			break;

		case 254:
			img_view0_host3.setImageResource(R.drawable.device_diy);
			img_view0_ele1.setImageResource(R.drawable.device_diy);
			img_wifi.setImageResource(R.drawable.device_diy);
			img_wifi_step2.setImageResource(R.drawable.device_diy);
			img_wifi_step3.setImageResource(R.drawable.device_diy);
			view1_desp.setText(learn_wfi_ele_desp[0].replace(name_wifi_array[0], name_wifi_array[2]));
			break;

		default:
			break;
		}
		view2_desp.setText(learn_wfi_ele_desp[1]);
		view3_desp.setText(learn_wfi_ele_desp[2]);

		// The pulse button is shown only when spport_pulse is "true"; a missing value leaves it as
		// the layout set it.
		if(gcfg.get("spport_pulse") != null){
			if(gcfg.get("spport_pulse").equals("true")){
				btn_wifi_eletri_pulse.setVisibility(View.VISIBLE);
			}
		}

		/* 第二步 下一步*/
		btn_next2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				// Pulse, repeat and save are locked until the action 7 reply unlocks them with a
				// learned code.
				btn_wifi_eletri_pulse.setBackgroundResource(R.drawable.add_device_save);
				btn_wifi_eletri_pulse.setClickable(false);
				btn_wifi_eletri_repeat.setBackgroundResource(R.drawable.add_device_save);
				btn_wifi_eletri_repeat.setClickable(false);	
				btn_wifi_eletri_next3.setBackgroundResource(R.drawable.add_device_next);
				btn_wifi_eletri_next3.setClickable(false);
				RemoteCode(7, key_id, 0, null, 0);		
			}
		});	
		/* 重复发送*/
		btn_wifi_eletri_repeat.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);			
			}
		});
		/* 保存*/
		btn_wifi_eletri_next3.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_wifi_eletri_next3.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_wifi_eletri_next3.setText(getString(R.string.learnguide_save));	
		btn_wifi_eletri_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {						
				saveCode();						
			}
		});

		views.add(view0);
		views.add(view1);
		views.add(view2);
		views.add(view3);
		// Needed because the adapter was attached with the chooser alone; without it the pager
		// keeps the old page count.
		mViewPager.getAdapter().notifyDataSetChanged();

		learn_type = LEARN_TYPE_ELETRIC;
		index=0;		
		// index is reset so the pager moves to page 1, the first step after the chooser.
		mViewPager.setCurrentItem(++index);		
	}

	/**
	 * Replaces the pages with the chooser plus four host pages: connect, set mode, learn with
	 * countdown, then tune or try and save. The tuning page is used only when the host sent tuning
	 * data (action 8 reply).
	 */
	protected void initWifiHostViews() {
		String[] name_wifi_array = getResources().getStringArray(R.array.wifi_type);		
		views.removeAll(views);
		View view1_wifi = mLi.inflate(R.layout.learnguide_item05, null);
		ImageView img_view0_host1 = (ImageView) view1_wifi.findViewById(R.id.img0_step5_img1);
		ImageView img_view0_host3 = (ImageView) view1_wifi.findViewById(R.id.img0_step5_img3);
		ImageView img_view0_ele1 = (ImageView) view1_wifi.findViewById(R.id.img1_step5_img1);
		ImageView img_view0_ele3 = (ImageView) view1_wifi.findViewById(R.id.img1_step5_img3);
		
		View view2_wifi = mLi.inflate(R.layout.learnguide_item02, null);
		TextView view2_wifi_title = (TextView) view2_wifi.findViewById(R.id.text_step2_title);
		ImageView img_wifi = (ImageView) view2_wifi.findViewById(R.id.img_step2_img1);
		ImageView img_arrow = (ImageView) view2_wifi.findViewById(R.id.img_step2_img2);
		ImageView img_host = (ImageView) view2_wifi.findViewById(R.id.img_step2_img3);
		TextView view2_desp = (TextView) view2_wifi.findViewById(R.id.text_step1_desp);

		View view3_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view3_wifi_title = (TextView) view3_wifi.findViewById(R.id.text_step3_title);
		TextView view3_wifi_desp = (TextView) view3_wifi.findViewById(R.id.text_step1_desp);
		ImageView img_board_step3 = (ImageView) view3_wifi.findViewById(R.id.img_step3_img2);
		Button btn_wifi_next3 = (Button) view3_wifi.findViewById(R.id.button_learnguide_next3);

		View view4_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view4_wifi_title = (TextView) view4_wifi.findViewById(R.id.text_step3_title);
		View view4_wifi_time = view4_wifi.findViewById(R.id.relativeLayout_countdown);
		TextView view4_wifi_desp = (TextView) view4_wifi.findViewById(R.id.text_step1_desp);
		ImageView img_board_step4 = (ImageView) view4_wifi.findViewById(R.id.img_step3_img2);
		Button btn_wifi_pre4 = (Button) view4_wifi.findViewById(R.id.button_learnguide_pre3);
		btn_wifi_notuning_try4 = (Button) view4_wifi.findViewById(R.id.button_step3_repeat);
		btn_wifi_next4 = (Button) view4_wifi.findViewById(R.id.button_learnguide_next3) ;
		img_tem_10 = (ImageView) view4_wifi.findViewById(R.id.imageView_countdown_showtem1) ;
		img_tem_1 = (ImageView) view4_wifi.findViewById(R.id.imageView_countdown_showtem2) ;

		View view5_wifi = mLi.inflate(R.layout.learnguide_item04, null);
		TextView view5_wifi_title = (TextView) view5_wifi.findViewById(R.id.text_step3_title);
		TextView view5_wifi_desp = (TextView) view5_wifi.findViewById(R.id.text_step1_desp);
		ImageView img_board_step5 = (ImageView) view5_wifi.findViewById(R.id.img_step3_img2);
		Button btn_tuning_down = (Button) view5_wifi.findViewById(R.id.btn_tuning_down);
		Button btn_tuning_up = (Button) view5_wifi.findViewById(R.id.btn_tuning_up);
		Button btn_try = (Button) view5_wifi.findViewById(R.id.button_try);
		Button btn_save = (Button) view5_wifi.findViewById(R.id.button_learnguide_next3);

		img_view0_host1.setImageResource(getDeviceImg(host_type));
		img_view0_ele3.setImageResource(getDeviceImg(host_type));
		/* 第1步  ways智慧主机和网络型电量计 */
		switch (type) {
		case 129:
			img_view0_host3.setImageResource(R.drawable.device_curtain);
			img_view0_ele1.setImageResource(R.drawable.device_curtain);
			img_wifi.setImageResource(R.drawable.curtain_board);
			img_board_step3.setImageResource(R.drawable.curtain_board);
			img_board_step4.setImageResource(R.drawable.curtain_board_big);
			img_board_step5.setImageResource(R.drawable.curtain_board);
			view2_desp.setText(learn_wfi_host_desp[0]);
			break;

		case 132:
			img_view0_host3.setImageResource(R.drawable.device_plug1);
			img_view0_ele1.setImageResource(R.drawable.device_plug1);
			img_wifi.setImageResource(R.drawable.plug_swtich);
			img_board_step3.setImageResource(R.drawable.plug_swtich);
			img_board_step4.setImageResource(R.drawable.plug_swtich_big);
			img_board_step5.setImageResource(R.drawable.plug_swtich);
			view2_desp.setText(learn_wfi_host_desp[0].replace(name_wifi_array[0], name_wifi_array[2]));
			break;

		case 133:
			img_view0_host3.setImageResource(R.drawable.device_light);
			img_view0_ele1.setImageResource(R.drawable.device_light);
			img_wifi.setImageResource(R.drawable.light_board_red);
			img_board_step3.setImageResource(R.drawable.light_board_red);
			img_board_step4.setImageResource(R.drawable.light_board_big_red);
			img_board_step5.setImageResource(R.drawable.light_board_red);
			view2_desp.setText(learn_wfi_host_desp[0].replace(name_wifi_array[0], name_wifi_array[1]));
			break;

		case 254:
			img_view0_host3.setImageResource(R.drawable.device_diy);
			img_view0_ele1.setImageResource(R.drawable.device_diy);
			img_wifi.setImageResource(R.drawable.media_board);
			img_board_step3.setImageResource(R.drawable.media_board);
			img_board_step4.setImageResource(R.drawable.media_board_big);
			img_board_step5.setImageResource(R.drawable.media_board);
			view2_desp.setText(learn_wfi_host_desp[0].replace(name_wifi_array[0], name_wifi_array[3]));
			break;

		default:
			break;
		}

		/* 第2步 set wifi mode*/
		view2_wifi_title.setText(getString(R.string.learnguide_wifi_step2_title));
		img_arrow.setVisibility(View.GONE);
		img_host.setImageResource(getDeviceImg(host_type));//the same host
		view3_wifi_title.setText(getString(R.string.learnguide_wifi_step3_title));
		view3_wifi_desp.setText(learn_wfi_host_desp[1]);
		btn_wifi_next3.setBackgroundResource(R.drawable.add_device_next_selector);
		btn_wifi_next3.setText(getString(R.string.learnguide_next));	

		/* 2-3下一步 */
		btn_wifi_next3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// deadline_30 points the countdown at this flow's digits; next4 stays locked until
				// the action 5 reply, which also moves on to the next page.
				onClickNext(v);
				if(btn_wifi_next4 != null){
					deadline_30 = DEADLINE_30_1;
					btn_wifi_next4.setBackgroundResource(R.drawable.add_device_next);
					btn_wifi_next4.setClickable(false);
				}
				RemoteCode(0, key_id, 0, null, 0);	
			}
		});

		/* 第三步 learn key*/
		view4_wifi_title.setText(getString(R.string.learnguide_wifi_step4_title));
		view4_wifi_time.setVisibility(View.VISIBLE);
		view4_wifi_desp.setText(learn_wfi_host_desp[2]);		
		btn_wifi_pre4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onClickPre(v);
				if(TimeOutLearn != null && !TimeOutLearn.getStop()){
					TimeOutLearn.setStop(true);
				}
				RemoteCode(6, key_id, 0, null, 0);
			}
		});		

		/* 3-4下一步 */
		btn_wifi_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With tuning data present, the tuning page is shown and the learned code is sent
				// once as a test; without it this page turns into its own try-and-save page, and
				// the button's listener is swapped for saveCode.
				if(canTuningCode){
					onClickNext(v);
					RemoteCode(4, rData.getInt("key_id"), code_type, code, 0);
					deadline_30 = DEADLINE_30_1;
				}else{
					btn_wifi_notuning_try4.setVisibility(View.VISIBLE);
					btn_wifi_notuning_try4.setPadding(MyUtils.dip2px(context, 12), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 12), MyUtils.dip2px(context, 5));
					btn_wifi_notuning_try4.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							RemoteCode(4, rData.getInt("key_id"), code_type, code, 0);			
						}
					});
					btn_wifi_next4.setBackgroundResource(R.drawable.add_device_save_selector);
					btn_wifi_next4.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
					btn_wifi_next4.setText(getString(R.string.learnguide_save));
					btn_wifi_next4.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {						
							saveCode();						
						}
					});
				}
			}
		});

		/* 第4步 tuning and repeat */
		view5_wifi_title.setText(getString(R.string.learnguide_wifi_step5_title));
		view5_wifi_desp.setText(learn_wfi_host_desp[3]);
		btn_tuning_down.setVisibility(View.VISIBLE);
		btn_tuning_up.setVisibility(View.VISIBLE);
		btn_try.setVisibility(View.VISIBLE);
		btn_save.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_save.setText(getString(R.string.learnguide_save));
		btn_save.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_tuning_down.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// offset moves one step even past the bound, but action 9 is sent only inside -max
				// to max; with max 3, a fourth press down gives -4 and sends nothing, and the next
				// press up gives -3 and sends again.
				offset = offset-1;
				if(offset >= 0-max){
					// Each step sends the base tuningCode and the offset, so tuning never
					// compounds; the action 9 reply puts the tuned result in code.
					RemoteCode(9, key_id, code_type, tuningCode, offset);	
				}
			}
		});
		btn_tuning_up.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				offset = offset+1;
				if(offset <= max){
					RemoteCode(9, key_id, code_type, tuningCode, offset);	
				}
			}
		});
		btn_try.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sends code, which holds the last tuned result once any tuning step has been
				// answered.
				RemoteCode(4, key_id, code_type, code, 0);	
			}
		});
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {						
				// offset is reset so a later tuning round starts from the base code again.
				offset = 0;
				saveCode();						
			}
		});

		views.add(view1_wifi);
		views.add(view2_wifi);
		views.add(view3_wifi);
		views.add(view4_wifi);
		views.add(view5_wifi);
		mViewPager.getAdapter().notifyDataSetChanged();

		learn_type = LEARN_TYPE_HOST;

		// Moves one page past index; from the chooser at 0 this is the connect page.
		mViewPager.setCurrentItem(++index);		
	}

	private void initInfrViews() {

		// Builds four infrared pages: a hint, a learn prompt whose next button starts a one-shot
		// learn (action 7), a repeat page, and a save page. Because main_type is INFR, the action
		// 7 reply sends the code as a test but does not move the page.
		main_type = MAIN_LEARN_TYPE_INFR;
		/* 学习提示 */
		View view1 = mLi.inflate(R.layout.learnguide_item01, null);
		View view2 = mLi.inflate(R.layout.learnguide_item02, null);
		View view3 = mLi.inflate(R.layout.learnguide_item03, null);
		View view4 = mLi.inflate(R.layout.learnguide_item04, null);

		ImageView img_board_step1 = (ImageView) view1.findViewById(R.id.img_step_img1);
		ImageView img_board_step4 = (ImageView) view4.findViewById(R.id.img_step3_img2);

		TextView view1_desp = (TextView) view1.findViewById(R.id.text_step1_desp) ;
		TextView view2_desp = (TextView) view2.findViewById(R.id.text_step1_desp) ;
		TextView view3_desp = (TextView) view3.findViewById(R.id.text_step1_desp) ;
		TextView view4_desp = (TextView) view4.findViewById(R.id.text_step1_desp) ;

		Button btn_next2 = (Button) view2.findViewById(R.id.button_learnguide_next) ;
		btn_ir_repeat3 = (Button) view3.findViewById(R.id.button_step3_repeat);
		btn_ir_pulse3 = (Button) view3.findViewById(R.id.button_step3_pulse);
		btn_ir_next3 = (Button) view3.findViewById(R.id.button_learnguide_next3) ;
		Button btn_next4 = (Button) view4.findViewById(R.id.button_learnguide_next3) ;

		String[] name_infr_array = getResources().getStringArray(R.array.infr_type);
		// factory_id picks the board pictures and the device name in the texts; case 3 keeps the
		// layout's pictures and the texts as they are.
		switch (factory_id) {
		case 1:/* tv */
			img_board_step1.setImageResource(R.drawable.tv_board);
			img_board_step4.setImageResource(R.drawable.tv_board_big);
			view1_desp.setText(getString(R.string.learn_desp_tv));
			view4_desp.setText(desp_infr_array[3].replace(name_infr_array[2], name_infr_array[0]));
			break;
		case 2:/* tvbox */
			img_board_step1.setImageResource(R.drawable.tvbox_board);
			img_board_step4.setImageResource(R.drawable.tvbox_board_big);
			view1_desp.setText(getString(R.string.learn_desp_tv).replace(name_infr_array[0], name_infr_array[1]));
			view4_desp.setText(desp_infr_array[3].replace(name_infr_array[2], name_infr_array[1]));
			break;
		case 3:/* ir_air */
			view1_desp.setText(desp_infr_array[0]);
			view4_desp.setText(desp_infr_array[3]);
			break;
		case 4:/* custom */
			img_board_step1.setImageResource(R.drawable.media_board);
			img_board_step4.setImageResource(R.drawable.media_board_big);
			view1_desp.setText(desp_infr_array[0].replace(name_infr_array[2], getString(R.string.learnguide_wifi_name_diy)));
			view4_desp.setText(desp_infr_array[3].replace(name_infr_array[2], getString(R.string.learnguide_wifi_name_diy)));
			break;
		default:
			break;
		}	
		view2_desp.setText(desp_infr_array[1]);
		view3_desp.setText(desp_infr_array[2]);

		/* 第一步下一步 */
		btn_next2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The page is moved first, then the page-3 buttons are locked until the action 7
				// reply unlocks them.
				index = index+1;
				mViewPager.setCurrentItem(index);	
				btn_ir_pulse3.setBackgroundResource(R.drawable.add_device_save);
				btn_ir_pulse3.setClickable(false);
				btn_ir_repeat3.setBackgroundResource(R.drawable.add_device_save);
				btn_ir_repeat3.setClickable(false);	
				btn_ir_next3.setBackgroundResource(R.drawable.add_device_next);
				btn_ir_next3.setClickable(false);
				RemoteCode(7, key_id, 0, null, 0);		
			}
		});

		/* 第二步 */
		if(gcfg.get("spport_pulse") != null){
			if(gcfg.get("spport_pulse").equals("true")){
				btn_ir_pulse3.setVisibility(View.VISIBLE);
			}
		}
		btn_ir_repeat3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				RemoteCode(4, key_id, code_type, code, 0);			
			}
		});
		btn_next4.setBackgroundResource(R.drawable.add_device_save_selector);
		btn_next4.setText(getString(R.string.learnguide_save));	
		btn_next4.setPadding(MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5), MyUtils.dip2px(context, 22), MyUtils.dip2px(context, 5));
		btn_next4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {							
				saveCode();						
			}
		});

		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

	}

	/**
	 * The step handlers take a View so they can serve as click callbacks; each pair only forwards
	 * to onClickPre or onClickNext.
	 */
	public void onClickStep1Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep1Next(View v) {
		onClickNext(v);
	}

	public void onClickStep2Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep2Next(View v) {
		onClickNext(v);
	}

	public void onClickStep3Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep3Next(View v) {
		onClickNext(v);
	}

	public void onClickStep4Pre(View v) {
		onClickPre(v);
	}

	public void onClickStep4Next(View v) {
		onClickNext(v);
	}

	/**
	 * Stepping back always stops the countdown and cancels learning on the host (action 6) before
	 * the page moves, so a pending learn cannot complete on a page the user left; the reply
	 * handlers call it with null.
	 */
	public void onClickPre(View v) {
		if(TimeOutLearn != null && !TimeOutLearn.getStop()){
			TimeOutLearn.setStop(true);
		}
		RemoteCode(6, key_id, 0, null, 0);
		--index;
		mViewPager.setCurrentItem(index);
	}

	/**
	 * Moves one page forward; the pager clamps a position past the last page.
	 */
	public void onClickNext(View v) {
		++index;
		mViewPager.setCurrentItem(index);
	}

	public void onClickSave(View v) {
	}

	@Override
	public void onClickBk(View v) {
		if(TimeOutLearn != null && !TimeOutLearn.getStop()){
			TimeOutLearn.setStop(true);
		}
		RemoteCode(6, key_id, 0, null, 0);
		finish();
	}

	@Override
	public void onDestroy() {
		// Stops the countdown so the worker thread exits its loop within a second and posts no
		// more messages for this activity.
		if(TimeOutLearn != null && !TimeOutLearn.getStop()){
			TimeOutLearn.setStop(true);
		}
		super.onDestroy();
	}


	public void onClickPulse(View v) {
		// timeOut 0 makes action 10 a query; its reply opens showPulseDialog with the host's
		// current setting.
		timeOut = 0;
		RemoteCode(10, key_id, 0, null, 0);
	}

	/**
	 * If KeyAttri is still empty, for example before the RemoteKey reply, it falls back to the
	 * list kept in GKeyList for local_id. A key already marked valid is replaced (action 3),
	 * otherwise saved as new (action 1). With no learned code it shows an alert and closes the
	 * activity.
	 */
	public void saveCode(){
		boolean valid = false;
		if	(KeyAttri == null || KeyAttri.size() == 0){
			KeyAttri = GKeyList.get(""+local_id);	
		}
		for	(int i=0; i<KeyAttri.size(); i++) {
			if (KeyAttri.get(i).key_id == key_id && KeyAttri.get(i).valid == true) {
				valid = true;
				break;
			}
		}
		if (code != null && code.length > 0) {
			if(valid){
				RemoteCode(3, key_id, code_type, code, 0);		
			}else{
				RemoteCode(1, key_id, code_type, code, 0);
			}	
		} else {
			AlertToast.showAlert(context, getString(R.string.err_remote_code_learn_failed));
			finish();
		}
	}

	/*
	 * 功    能：取key的属性列表
	 */
	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri attri) {
		// The handle is registered once under "RemoteKey" and reused, so every key-list request
		// carries the same handle and its replies reach RemoteKeyHandler. Action 0 fetches the
		// list; when attri is given, its key_id, valid and name go into the request. A send buffer
		// that fails to build shows an alert and nothing is queued.
		if (getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey").intValue(), RemoteKeyHandler);
		if	(pkt != null) {
			sData	= new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action",action);
			sData.putInt("local_id",local_id);

			if(attri != null){
				sData.putInt("key_id",attri.key_id);
				sData.putBoolean("valid",attri.valid);
				sData.putString("name",attri.name);
			}

			if	(pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler RemoteKeyHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// On error: alert, stop any countdown and reset the receive list. On success, action 0
			// replaces KeyAttri with the received list and action 1 appends the received entries.
			if(this.getError(msg) != 0) {		
				AlertToast.showAlert(LearnGuideActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
				if(TimeOutLearn != null && !TimeOutLearn.getStop()){
					TimeOutLearn.setStop(true);
				}
				rsThread.resetRcvList();
			} 
			else {
				@SuppressWarnings("unchecked")
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				if(rData.getInt("action")==0){
					KeyAttri = Key;
				}else if(rData.getInt("action")==1){
					for (int i = 0; i < Key.size();i++) {
						KeyAttri.add(Key.get(i));
					}
				}
				// The task is cancelled only if it is still running, once the key-list reply has
				// been handled.
				if (!myTask.isCancelled())
					myTask.setCancel(true);
			}
		}
	};

	/**
	 * Sends one action for this key, with the reply going to RemoteCodeHandler. Actions used here:
	 * 0 starts host learning, 7 a one-shot learn, 4 sends a code, 1 and 3 save, 6 cancels, 8 asks
	 * for tuning data, 9 asks for a tuned code and 10 reads or sets the pulse. The code fields are
	 * added only when code is non-null.
	 */
	private void RemoteCode(int action, int key_id, int code_type, byte[] code, int offset) {
		if (getHandle("RemoteCode") == null) {
			pushHandle("RemoteCode", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCode", getHandle("RemoteCode").intValue(), RemoteCodeHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);		
			// The "timeout" field is 3 for every action except 10, where it carries timeOut: 0 to
			// query and 1 to set, and the set also sends the chosen pulse value in code_len.
			if(action == 10){
				sData.putInt("timeout", timeOut);		
				if(timeOut == 1){
					sData.putInt("code_len", offset);	
				}
			}else{
				sData.putInt("timeout", 3);		
			}
			// For action 9 the tuning offset travels in the errno field.
			if(action == 9){
				sData.putInt("errno", offset);
			}
			if (code != null) {
				sData.putInt("code_type", code_type);		
				sData.putByteArray("code", code);
			}
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler RemoteCodeHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			// Any error but 55 alerts and steps back a page; errNo 55 is silent and leaves the
			// page. In both cases the countdown is stopped and the receive list reset.
			if (this.getError(msg) != 0) {
				if(errNo != 55){
					AlertToast.showAlert(LearnGuideActivity.this, getErrStr(errNo, getString(R.string.learn_fail)));
					onClickPre(null);
				}
				/* 这里，还是要停止timeout */
				if(TimeOutLearn != null && !TimeOutLearn.getStop()){
					TimeOutLearn.setStop(true);
				}
				rsThread.resetRcvList();
			} 
			else {
				// Replies are dispatched on the action echoed back, so each case matches the
				// request that sent it.
				int action = rData.getInt("action");
				switch (action) {
				case 0:
					/* 开启定时器，开始倒计时 */
					if(TimeOutLearn != null && !TimeOutLearn.getStop()){
						TimeOutLearn.setStop(true);
					}
					TimeOutLearn = new TimeOutThread(30);
					TimeOutLearn.start();
					break;
				case 1:
					/* 保存key成功 */
					for	(int i=0; i<KeyAttri.size(); i++) {
						if (KeyAttri.get(i).key_id == rData.getInt("key_id")) {
							KeyAttri.get(i).valid = true;
							break;
						}
					}
					if(isLampAVC && mod != 0){
						ShowAVCLampSaveDialog();
					}else if(isPlugAVC && mod != 0){
						ShowAVCLampSaveDialog();
					}else if(isCurtainAVC){
						ShowAVCCurtainSaveDialog();
					}else{
						finish();
					}
					break;
				case 3:
					/* 替换原来的配置成功 */
					for	(int i=0; i<KeyAttri.size(); i++) {
						if (KeyAttri.get(i).key_id == rData.getInt("key_id")) {
							KeyAttri.get(i).valid = true;
							break;
						}
					}
					if(isLampAVC && mod != 0 ){
						ShowAVCLampSaveDialog();
					}else if(isPlugAVC && mod != 0){
						ShowAVCLampSaveDialog();
					}else if(isCurtainAVC){
						ShowAVCCurtainSaveDialog();
					}else{
						finish();
					}					
					break;
				case 5:
					/* 主机学习结果 */
					if(TimeOutLearn != null){
						TimeOutLearn.setStop(true);
					}
					if(btn_wifi_next4 != null){
						btn_wifi_next4.setClickable(true);
						btn_wifi_next4.setBackgroundResource(R.drawable.add_device_next_selector);
						onClickNext(null);
					}
					if(btn_safe_next3 != null){
						btn_safe_next3.setClickable(true);
						btn_safe_next3.setBackgroundResource(R.drawable.add_device_next_selector);
					}
					if(btn_safe_next4 != null){
						btn_safe_next4.setClickable(true);
						btn_safe_next4.setBackgroundResource(R.drawable.add_device_save_selector);
					}
					// A positive code_len means a code arrived; otherwise the learn failed and the
					// activity closes.
					code_len = rData.getInt("code_len", 0);
					if (code_len > 0) {
						code_type = rData.getInt("code_type");		
						code = rData.getByteArray("code");
					} else {
						AlertToast.showAlert(context, getString(R.string.err_remote_code_learn_failed));
						finish();
					}
					// Tuning data is requested only for host learning, and only when spport_tuning
					// is "true"; its reply (action 8) unlocks the tuning page.
					if(learn_type == LEARN_TYPE_HOST){
						String spport_tuning = (String) gcfg.get("spport_tuning");
						if(spport_tuning != null) {
							if (spport_tuning.equals("true")) {
								RemoteCode(8, key_id, code_type, code, 0);									
							}
						}
					}					
					break;
				case 6:
					/* 停止倒计时 */
					if (TimeOutLearn != null && !TimeOutLearn.getStop()) {
						TimeOutLearn.setStop(true);
					}
					break;
				case 7:
					/* 学习结果，恢复按钮并试发 */
					if(btn_wifi_eletri_pulse != null){
						btn_wifi_eletri_pulse.setBackgroundResource(R.drawable.add_device_save_selector);
						btn_wifi_eletri_pulse.setClickable(true);
					}
					if(btn_wifi_eletri_repeat != null){
						btn_wifi_eletri_repeat.setBackgroundResource(R.drawable.add_device_save_selector);
						btn_wifi_eletri_repeat.setClickable(true);
					}
					if(btn_wifi_eletri_next3 != null){
						btn_wifi_eletri_next3.setBackgroundResource(R.drawable.add_device_save_selector);
						btn_wifi_eletri_next3.setClickable(true);
					}
					if(btn_ir_pulse3 != null){
						btn_ir_pulse3.setBackgroundResource(R.drawable.add_device_save_selector);
						btn_ir_pulse3.setClickable(true);
					}
					if(btn_ir_repeat3 != null){
						btn_ir_repeat3.setBackgroundResource(R.drawable.add_device_save_selector);
						btn_ir_repeat3.setClickable(true);
					}
					if(btn_ir_next3 != null){
						btn_ir_next3.setBackgroundResource(R.drawable.add_device_next_selector);
						btn_ir_next3.setClickable(true);
					}
					code_len = rData.getInt("code_len", 0);
					if (code_len > 0) {
						code_type = rData.getInt("code_type");		
						code = rData.getByteArray("code");
					} else {
						AlertToast.showAlert(context, getString(R.string.err_remote_code_learn_failed));
						finish();
					}
					if (code != null) {
						RemoteCode(4, key_id, code_type, code, 0);
						// Only the Wi-Fi flows move on here; the infrared flow stays on its repeat
						// page, whose next button the user presses.
						if(main_type == MAIN_LEARN_TYPE_WIFI){
							onClickNext(null);
						}
					} else {
						// No code at all sends the wizard back a page.
						onClickPre(null);
					}
					break;
				case 8:	
					/* tuning初始值 */
					canTuningCode = true;
					code_type = rData.getInt("code_type");		
					tuningCode = rData.getByteArray("code");
					max = rData.getInt("timeout");
					break;
				case 9:	
					// The tuned code replaces code, so try and save now use it; an empty reply
					// closes the activity.
					code_len = rData.getInt("code_len", 0);
					if (code_len > 0) {
						code = rData.getByteArray("code");
					} else {
						AlertToast.showAlert(context, getString(R.string.err_remote_code_learn_failed));
						finish();
					}
					break;
				case 10:/* pulse */
					// The reply's timeout field says which request this answers: 0 for a query,
					// whose code_type holds the number of options and code_len the current one; 1
					// for a stored setting, after which learning restarts with action 7.
					int log_type = rData.getInt("timeout");	
					if(log_type == 0){//查询
						int max = rData.getInt("code_type");		
						int cur = rData.getInt("code_len");
						showPulseDialog(max,cur);	
					}else if(log_type == 1){//设置
						RemoteCode(7, key_id, 0, null, 0);	
					}
					break;
				default:
					break;
				}
			}
		}
	};



	/**
	 * Builds max+1 choices: entry 0 has its own label, and entry i shows i+1 with the pulse
	 * suffix. For example, max 2 gives the label for 0, then "2" and "3". The entry equal to cur
	 * is preselected; a cur outside 0 to max preselects entry 0. OK sends the picked index as a
	 * set request.
	 */
	protected void showPulseDialog(int max, int cur) {
		 which = 0;		
		 int cur_pusle = 0;
		final String[] pusle_array = new String[max+1];
		for(int i = 0;i<max+1;i++){
			if(i == 0){
				pusle_array[i] = getString(R.string.learnguide_pusle_0);
			}else{
				pusle_array[i] =  new StringBuilder().append((i+1)).append(getString(R.string.learnguide_pusles)).toString();
			}
			if(i == cur){
				cur_pusle = i;
				which = i;
			}
		}

		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.learnguide_pusle_info))
		.setIcon(android.R.drawable.ic_dialog_info)				
		.setSingleChoiceItems(pusle_array, cur_pusle,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stores the tapped entry in the field; the positive button reads it later, and
				// the listener's own parameter of the same name hides the field.
				LearnGuideActivity.this.which = which;
			}
		}
				)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						/* 确定 */
						timeOut = 1;
						RemoteCode(10, key_id, 0, null, which);
					}
				}
						)
						.setNegativeButton(getString(R.string.cancel), null)
						.show();

	}

	/**
	 * Tells the user the other keys of the same channel were learned too; OK closes the activity,
	 * and Cancel only dismisses the dialog and leaves the wizard open.
	 */
	protected void ShowAVCCurtainSaveDialog() {
		String desp = "您已成功学习了按键—"+name+",我们已为您学习相同同路数的所有按键，您无需再次学习相同路数的其他按键！";
		new AlertDialog.Builder(this)
		.setTitle("温馨提示")
		.setIcon(android.R.drawable.ic_dialog_info)				
		.setMessage(desp) 
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//确定
				finish();				
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	/**
	 * Same dialog, used for AVC lamp and plug saves.
	 */
	protected void ShowAVCLampSaveDialog() {
		String desp = "您已成功学习了按键—"+name+",我们已为您学习相同同路数的所有按键，您无需再次学习相同路数的其他按键！";
		new AlertDialog.Builder(this)
		.setTitle("温馨提示")
		.setIcon(android.R.drawable.ic_dialog_info)				
		.setMessage(desp) 
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//确定
				finish();				
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	/**
	 * Maps host types 3, 6, 0 and 8 to pictures; any other value returns 0.
	 */
	protected int getDeviceImg(int devtype) {
		int ret = 0;
		if (devtype == 3)
			ret = R.drawable.device_003;
		else if (devtype == 6)
			ret = R.drawable.device_006;
		else if (devtype == 0)
			ret = R.drawable.device_007;
		else if (devtype == 8)
			ret = R.drawable.device_008;

		return ret;
	}

	/**
	 * Maps sensor types 1 to 5, 7 and 100 to pictures; any other value returns 0.
	 */
	protected int getAlarmImg(int devtype) {
		int ret = 0;
		if (devtype == 1)
			ret = R.drawable.device_safe_smoke;
		else if (devtype == 2)
			ret = R.drawable.device_safe_coal;
		else if (devtype == 3)
			ret = R.drawable.device_safe_infr;
		else if (devtype == 4)
			ret = R.drawable.device_safe_door;
		else if (devtype == 5)
			ret = R.drawable.device_safe_window;
		else if(devtype ==7)
			ret = R.drawable.device_safe_help;
		else if (devtype == 100)//rf安防
			ret = R.drawable.device_003;

		return ret;
	}

	/**
	 * Same mapping as getAlarmImg, value for value.
	 */
	protected int getAlarmSwitchImg(int devtype) {
		int ret = 0;
		if (devtype == 1)
			ret = R.drawable.device_safe_smoke;
		else if (devtype == 2)
			ret = R.drawable.device_safe_coal;
		else if (devtype == 3)
			ret = R.drawable.device_safe_infr;
		else if (devtype == 4)
			ret = R.drawable.device_safe_door;
		else if (devtype == 5)
			ret = R.drawable.device_safe_window;
		else if(devtype ==7)
			ret = R.drawable.device_safe_help;
		else if (devtype == 100)//rf安防
			ret = R.drawable.device_003;

		return ret;
	}

	/**
	 * The current countdown; null until the first action 0 reply, and replaced by each new one.
	 */
	private TimeOutThread TimeOutLearn;

	/**
	 * Counts down once a second on its own thread, posting TIME_30S_TICK with the remaining
	 * seconds in arg1, then TIMEOUT. From 30 it posts ticks 30 down to 1, then TIMEOUT when time
	 * reaches 0, about 30 seconds later.
	 */
	public class TimeOutThread extends Thread {

		/**
		 * volatile because the main thread sets it while the worker loop reads it.
		 */
		private volatile boolean stop = false;
		private int time;

		public void setStop(boolean stop) {
			this.stop = stop;
		}
		public boolean getStop() {
			return stop;
		}
		public void setTime(int timeout){
			time = timeout;
		}
		public int getTime(){
			return time;
		}
		public TimeOutThread() {
			time = 0;
		}
		public TimeOutThread(int d) {
			time = d;
		}

		@Override
		public void run() {
			// stop is checked once per loop, so setStop takes effect within about a second; a tick
			// posted just before can still arrive.
			while (!stop) {
				if (time <= 0) {
					// 设置超时, 告知主线程
					Message msg = new Message();
					msg.what = TIMEOUT;
					myMessageHandler.sendMessage(msg);
					break;
				} else {
					try {
						Message msg = new Message();

						msg.what = TIME_30S_TICK;				
						msg.arg1 = time;	
						myMessageHandler.sendMessage(msg);
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// Restores the interrupt flag; the loop goes on and time is still
						// decremented.
						Thread.currentThread().interrupt();
					}
				}
				// Decremented after each tick, so the next pass posts one second less or reaches 0
				// and posts TIMEOUT.
				--time;
			}
		}
	}

	/**
	 * Message codes posted by TimeOutThread to myMessageHandler.
	 */
	final static int TIME_30S_TICK = 0x100;
	final static int TIMEOUT = 0x101;

	/**
	 * Created with no looper argument while the activity is built, so it runs on that thread's
	 * looper and can touch the views the worker thread cannot.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_30S_TICK:
				// deadline_30 picks which digit pair to draw into; any other value draws nothing.
				switch(deadline_30){
				case DEADLINE_30_1:
					getRemainTime(img_tem_10,img_tem_1,msg.arg1);	
					break;
				case DEADLINE_30_SAFE_2:
					getRemainTime(img_safe1_10,img_safe1_1,msg.arg1);	
					break;
				case DEADLINE_30_SAFE_3:
					getRemainTime(img_safe2_10,img_safe2_1,msg.arg1);	
					break;
				default:
					break;
				}
				break;
			case TIMEOUT:
				// Timeout: clears pending replies and handles, alerts, cancels learning on the
				// host (action 6) and steps the wizard back a page.
				generalHandler.restruct();
				clearHandle();
				rsThread.resetRcvList();
				AlertToast.showAlert(LearnGuideActivity.this, getString(R.string.learn_timeout));	
				RemoteCode(6, key_id, 0, null, 0);
				onClickPre(null);
				break;
			default:
				break;
			}
		}

		// Splits the remaining seconds, taken modulo 100, into tens and units. For example, 27
		// gives tens 2 and units 7; the tens image is set only for 0 to 3, which covers a
		// 30-second count.
		private void getRemainTime(ImageView img_time_10, ImageView img_time_1,int remainTime) {		
			int d1 = ((remainTime) % 100)/10;
			int d2 = ((remainTime) % 100)%10;

			switch(d1){
			case 0:
				img_time_10.setImageResource(R.drawable.air_show_0);
				break;
			case 1:
				img_time_10.setImageResource(R.drawable.air_show_1);
				break;
			case 2:
				img_time_10.setImageResource(R.drawable.air_show_2);
				break;
			case 3:
				img_time_10.setImageResource(R.drawable.air_show_3);
				break;
			default:
				break;
			}
			switch(d2){
			case 0:
				img_time_1.setImageResource(R.drawable.air_show_0);
				break;
			case 1:
				img_time_1.setImageResource(R.drawable.air_show_1);
				break;
			case 2:
				img_time_1.setImageResource(R.drawable.air_show_2);
				break;
			case 3:
				img_time_1.setImageResource(R.drawable.air_show_3);
				break;
			case 4:
				img_time_1.setImageResource(R.drawable.air_show_4);
				break;
			case 5:
				img_time_1.setImageResource(R.drawable.air_show_5);
				break;
			case 6:
				img_time_1.setImageResource(R.drawable.air_show_6);
				break;
			case 7:
				img_time_1.setImageResource(R.drawable.air_show_7);
				break;
			case 8:
				img_time_1.setImageResource(R.drawable.air_show_8);
				break;
			case 9:
				img_time_1.setImageResource(R.drawable.air_show_9);
				break;
			default:
				break;
			}
		}
	};


}
