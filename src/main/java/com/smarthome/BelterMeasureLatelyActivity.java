/*
 * Shows the newest stored measurement for one member on one device, then asks HTTP services for an
 * evaluation and advice. onCreate reads the intent extras, builds Belter_id and a one-page pager,
 * and fetches an auth key when none is cached. onResume queues a one-record query on rsThread.
 * getMeasureDataHandler fills the rows of Views according to md_id, then calls getSuggestion and
 * one upload method; their handlers write verdicts into the result column, add four advice pages
 * and set handler. Rows are found later through ViewHolder.id, and onClickMoreInfo sends handler a
 * message that flips between verdicts and normal ranges.
 */
package com.smarthome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BelterMeasureLatelyActivity extends MyActivity{
	
	private Bundle params;
	/**
	 * Member slot, device serial, height and weight taken from the extras; they feed the query,
	 * the upload requests and the bundle passed to the history screen.
	 */
	private int fm_id;
	private long devicesn;
	private int height;
	private float weight;
	/**
	 * Cache key for the auth key: the formatted serial followed by fm_id in at least two digits.
	 */
	private String Belter_id;
	/**
	 * Comes from the cache or from getAuthKeyHandler; while it is null, getSuggestion and all
	 * three upload methods only show an error toast and send nothing.
	 */
	private String Belter_SecurityKey;
	
	private ViewPager viewPager;
	private ImageView imageView;
	/**
	 * Pages of the pager: the measurement page is always first, then the four advice pages once
	 * RefreshViewPager has run. GuidePageAdapter reads this list directly.
	 */
	private ArrayList<View> pageViews;
	/**
	 * Indicator dots, one per page, rebuilt whenever the page list changes so that onPageSelected
	 * can index them by page position.
	 */
	private ImageView[] imageViews;
	private ViewGroup group;
	private TextView cur_member;
	private Button history_measure;
	private TextView v1_title,v2_title,v3_title,v4_title,v5_title;
	private TextView v1_result,v2_content,v3_content,v4_content,v5_content;
	/**
	 * Six rows of the first page; rows 0 to 4 take measurement values and the score, and the last
	 * row always shows the measurement time.
	 */
	private ViewHolder[] Views;
	private ImageView v1_image_health,v2_img,v3_img,v4_img,v5_img;
	private Button btn_more;
	/**
	 * Index of the next free row in Views; reset to 0 for each drawn record and read later by
	 * getSuggestionHandler to place the score after the value rows.
	 */
	private int count;
	/**
	 * True while range texts are shown; it flips only when a message was actually sent to handler.
	 */
	private boolean ShowRange;
	private SimpleDateFormat sdf;
	/**
	 * Time in seconds of the record last drawn; a response whose first record has the same time is
	 * not redrawn.
	 */
	private long old_time;
	/**
	 * Limits the no-data toast to one per onStart.
	 */
	private boolean first_show;
	/**
	 * Toggle target chosen by the last weight or body-composition upload response; null until
	 * then, so onClickMoreInfo has no effect.
	 */
	private Handler handler;
	/**
	 * Verdict and range strings from the upload responses; the toggle handlers compare the
	 * verdicts with string resources to choose plain or red text and to show or hide the health
	 * image.
	 */
	private String weight_result;
	private String weight_range;
	private String blood_pressure_result;
	private String moisture_result,moisture_range;
	private String adiposerate_result,adiposerate_range;
	private String muscle_result,muscle_range;
	private String visceralfat_result,visceralfat_range;
	
	/**
	 * Records of the last query response; each successful response replaces the list rather than
	 * adding to it.
	 */
	private ArrayList<DsProtocol.BelterMeasureData> MeasureDataList = new ArrayList<DsProtocol.BelterMeasureData>();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.belter_measure);
		// getViews must run first, because the name extra is written into cur_member below.
		getViews();
		Intent intent = getIntent();
		params = intent.getExtras();
		if(params != null){
			fm_id = params.getInt("fm_id",0);
			devicesn = params.getLong("devicesn",0);
			height = params.getInt("height",0);
			// Without the extra the weight is 1.0, so the later divisions by weight never divide
			// by zero.
			weight = params.getFloat("weight",1.0f);
			if(params.getString("name") != null){
				cur_member.setText(params.getString("name"));
			}
		}	
		// Example: fm_id 3 formats as "03", so Belter_id is the formatted serial followed by 03; a
		// value above 99 keeps all its digits.
		DecimalFormat nf = new DecimalFormat("00");
		Belter_id = proto.formatSn(devicesn) + nf.format(fm_id);
		MeasureDataList = new ArrayList<DsProtocol.BelterMeasureData>();
		initViewPager();
		// The cached key is looked up by Belter_id; on a miss getAuthKey answers asynchronously,
		// so a measurement that arrives before the key finds it still null.
		if(getSecurityKey(Belter_id) == null){
			getAuthKey();
		}else{
			Belter_SecurityKey = getSecurityKey(Belter_id);
		}
	}
	

	@Override
	public void onStart(){
		super.onStart();
		// onCreate has already built pageViews, so clearViewPager can test its size here; clearing
		// blanks the screen each time the activity comes back into view.
		clearViewPager();
		sdf = new SimpleDateFormat("yyyy-M-d H:mm");
		// Seeding old_time with the current second means a record from any earlier second is drawn
		// on the first response.
		old_time = System.currentTimeMillis()/1000;
		first_show = true;
		ShowRange = false;
		// btn_more stays hidden until an upload response assigns handler and shows it.
		btn_more.setVisibility(View.GONE);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// History stays disabled until a query succeeds in getMeasureDataHandler.
		history_measure.setClickable(false);
	    // Asks for type 0, one record, with begin and end times 0; the response goes to
	    // getMeasureDataHandler.
	    getMeasureData(0, 1, 0, 0);
	    rsThread.setFreshTime(10);
	}
	
	// 0xfffa shows the measured results, 0xfffb shows the normal ranges
	public void onClickMoreInfo(View v){
		Message msg = new Message();
		// The label and ShowRange change only after a message has been sent, so with handler null
		// a click changes nothing and the flag stays in step with the screen.
		if(ShowRange == true){
			msg.what = 0xfffa;
			if(handler != null){
				handler.sendMessage(msg);
				// After showing verdicts the button offers the ranges, and the other branch does
				// the reverse.
				btn_more.setText(getString(R.string.belter_normal_range));
				ShowRange = false;
			}
		}else{
			msg.what = 0xfffb;
			if(handler != null){
				handler.sendMessage(msg);
				btn_more.setText(getString(R.string.belter_measure_result));
				ShowRange = true;
			}
		}
	}
	
	private void getViews(){
		viewPager = (ViewPager)findViewById(R.id.guidePages_measure);
		group = (ViewGroup)findViewById(R.id.viewGroup_measure);
		cur_member = (TextView)findViewById(R.id.text_next_measure);
		history_measure = (Button)findViewById(R.id.Button_history_measure);
	}
	
	/**
	 * Blanks every text on the pages that exist; Views is set by initViewPager, and pageViews
	 * holds more than one page only after RefreshViewPager has bound the v2 to v5 fields.
	 */
	private void clearViewPager(){
		if(Views != null){
			v1_title.setText("");
			v1_result.setText("");
			for(int i=0;i<Views.length;i++){
				Views[i].title.setText("");
				Views[i].data.setText("");
				Views[i].unit.setText("");
				Views[i].result.setText("");
			}
		}
		if(pageViews.size() > 1){
			v2_title.setText("");
			v2_content.setText("");
			v3_title.setText("");
			v3_content.setText("");
			v4_title.setText("");
			v4_content.setText("");
			v5_title.setText("");
			v5_content.setText("");
		}
	}
	
	/**
	 * Builds the measurement page from item01, binds its six rows into Views, blanks them, and
	 * installs a one-page adapter with one indicator dot.
	 */
	private void initViewPager(){
		View v1 = getLayoutInflater().inflate(R.layout.item01, null);
		
		Views = new ViewHolder[6];
		for(int i=0;i<Views.length;i++){
			Views[i] = new ViewHolder();
		}
		v1_title = (TextView)v1.findViewById(R.id.text_item1_measure_title);
		v1_result = (TextView)v1.findViewById(R.id.text_item1_measure_result);
		v1_image_health = (ImageView)v1.findViewById(R.id.ImageView_measure_health);
		// Only the values en and zh pick an image here; any other language sets none.
		if(language.equals("en")){
			v1_image_health.setImageResource(R.drawable.icon_measure_health1);
		}else if(language.equals("zh")){
			v1_image_health.setImageResource(R.drawable.icon_measure_health);
		}
		
		btn_more = (Button)v1.findViewById(R.id.btn_item1_measure_result_more);
		Views[0].title = (TextView)v1.findViewById(R.id.text_item1_measure_Row1_title);
		Views[0].data = (TextView)v1.findViewById(R.id.text_item1_measure_Row1_content);
		Views[0].unit = (TextView)v1.findViewById(R.id.text_item1_measure_Row1_unit);
		Views[0].result = (TextView)v1.findViewById(R.id.text_item1_measure_Row1_result);
		
    	Views[1].title = (TextView)v1.findViewById(R.id.text_item1_measure_Row2_title);
		Views[1].data = (TextView)v1.findViewById(R.id.text_item1_measure_Row2_content);
		Views[1].unit = (TextView)v1.findViewById(R.id.text_item1_measure_Row2_unit);
		Views[1].result = (TextView)v1.findViewById(R.id.text_item1_measure_Row2_result);
		
		Views[2].title = (TextView)v1.findViewById(R.id.text_item1_measure_Row3_title);
		Views[2].data = (TextView)v1.findViewById(R.id.text_item1_measure_Row3_content);
		Views[2].unit = (TextView)v1.findViewById(R.id.text_item1_measure_Row3_unit);
		Views[2].result = (TextView)v1.findViewById(R.id.text_item1_measure_Row3_result);
		
		Views[3].title = (TextView)v1.findViewById(R.id.text_item1_measure_Row4_title);
		Views[3].data = (TextView)v1.findViewById(R.id.text_item1_measure_Row4_content);
		Views[3].unit = (TextView)v1.findViewById(R.id.text_item1_measure_Row4_unit);
		Views[3].result = (TextView)v1.findViewById(R.id.text_item1_measure_Row4_result);
		
		Views[4].title = (TextView)v1.findViewById(R.id.text_item1_measure_Row5_title);
		Views[4].data = (TextView)v1.findViewById(R.id.text_item1_measure_Row5_content);
		Views[4].unit = (TextView)v1.findViewById(R.id.text_item1_measure_Row5_unit);
		Views[4].result = (TextView)v1.findViewById(R.id.text_item1_measure_Row5_result);
		
		Views[5].title = (TextView)v1.findViewById(R.id.text_item1_measure_Row6_title);
		Views[5].data = (TextView)v1.findViewById(R.id.text_item1_measure_Row6_content);
		Views[5].unit = (TextView)v1.findViewById(R.id.text_item1_measure_Row6_unit);
		Views[5].result = (TextView)v1.findViewById(R.id.text_item1_measure_Row6_result);
		
		v1_title.setText("");
		v1_result.setText("");
		for(int i=0;i<Views.length;i++){
			Views[i].title.setText("");
			Views[i].data.setText("");
			Views[i].unit.setText("");
			Views[i].result.setText("");
		}
		// pageViews is created here, so this method must run before clearViewPager or
		// RefreshViewPager.
		pageViews = new ArrayList<View>();
		pageViews.add(v1);
		
		imageViews = new ImageView[pageViews.size()];
		// The old dots are removed first so that a rebuild does not add duplicates; the first dot
		// is focused to match page 0.
		group.removeAllViews();
		for(int i=0;i<pageViews.size();i++){
			imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
			imageView.setPadding(20, 0, 20, 0);
			imageViews[i] = imageView;
			if(i==0){
				imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}
			group.addView(imageViews[i]);
		}
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	/**
	 * Appends four advice pages, each inflated from item02, keeps their title, text and image
	 * views in the v2 to v5 fields, and rebuilds the dots for five pages. getSuggestionHandler
	 * calls it only while v2_title is null, so the pages are added once.
	 */
	private void RefreshViewPager(){
		LayoutInflater layoutInflater = getLayoutInflater();
		View v2 = layoutInflater.inflate(R.layout.item02,null);
		View v3 = layoutInflater.inflate(R.layout.item02,null);
		View v4 = layoutInflater.inflate(R.layout.item02,null);
		View v5 = layoutInflater.inflate(R.layout.item02,null);
		
		v2_title = (TextView)v2.findViewById(R.id.text_item2_measure_title);
		v2_content = (TextView)v2.findViewById(R.id.text_item2_measure_content);
		v2_img = (ImageView)v2.findViewById(R.id.ImageView_item2_measure);
		
		v3_title = (TextView)v3.findViewById(R.id.text_item2_measure_title);
		v3_content = (TextView)v3.findViewById(R.id.text_item2_measure_content);
		v3_img = (ImageView)v3.findViewById(R.id.ImageView_item2_measure);
		
		v4_title = (TextView)v4.findViewById(R.id.text_item2_measure_title);
		v4_content = (TextView)v4.findViewById(R.id.text_item2_measure_content);
		v4_img = (ImageView)v4.findViewById(R.id.ImageView_item2_measure);
		
		v5_title = (TextView)v5.findViewById(R.id.text_item2_measure_title);
		v5_content = (TextView)v5.findViewById(R.id.text_item2_measure_content);
		v5_img = (ImageView)v5.findViewById(R.id.ImageView_item2_measure);
		
		pageViews.add(v2);
		pageViews.add(v3);
		pageViews.add(v4);
		pageViews.add(v5);
		
		imageViews = new ImageView[pageViews.size()];
		group.removeAllViews();
		for(int i=0;i<pageViews.size();i++){
			imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
			imageView.setPadding(20, 0, 20, 0);
			imageViews[i] = imageView;
			if(i==0){
				imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			}else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}
			group.addView(imageViews[i]);
		}
		// A new adapter is installed because getItemPosition keeps the PagerAdapter default, which
		// reports existing pages as unchanged; a fresh adapter makes the pager read the longer
		// list.
		viewPager.setAdapter(new GuidePageAdapter());
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	private class GuidePageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
		@Override
		public void onPageSelected(int position) {
			// Focuses the dot at position and resets every other one; imageViews must have as many
			// entries as the adapter has pages.
			for(int i=0; i < imageViews.length; i++){
				imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
				if(position != i){
					imageViews[i].setBackgroundResource(R.drawable.page_indicator);
				}
			}
		}
	}
	
	/**
	 * Serves the views already built in pageViews; the object for each page is the view itself,
	 * which is why isViewFromObject compares identity.
	 */
	private class GuidePageAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		/**
		 * Detaches the view but leaves it in pageViews, so instantiateItem can add the same
		 * instance again when the page returns.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager)container).addView(pageViews.get(position));
			return pageViews.get(position);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			
		}

		/**
		 * Nothing is saved, so restoreState has nothing to restore.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
			
		}
		@Override
		public void finishUpdate(View container) {
			
		}
	}

	@Override
	public void onClickBk(View v){
		finish();
	}
	
	public void onClickHistory(View v){	
		// Opens history only when the first record has parameters, passing the shown name and the
		// same member, device, height and weight. finish() removes this screen, so back does not
		// return to it.
		if(MeasureDataList != null && MeasureDataList.size() > 0 && MeasureDataList.get(0).parameter_count != 0){
			Bundle bundle = new Bundle();
			bundle.putString("name", cur_member.getText().toString());
			bundle.putInt("fm_id", fm_id);
			bundle.putLong("devicesn", devicesn);
			bundle.putInt("height",height);
			bundle.putFloat("weight",weight);
			Intent intent = new Intent();
			intent.setClass(BelterMeasureLatelyActivity.this,
					BelterMeasureDataActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}else{
			AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.belter_info_no_data));
		}
	}

	/**
	 * Queues a CmdMeasureQ packet on rsThread whose response goes to getMeasureDataHandler; a null
	 * clone sends nothing. The count parameter hides the field count, which is left untouched.
	 */
	private void getMeasureData(int type,int count,int begin_time,int end_time){
		// The handle is created once per type and reused under the key "getmeasuredata" followed
		// by type.
		if(getHandle("getmeasuredata"+type) == null){
			pushHandle("getmeasuredata"+type,getHandle());
		}
		Packet pkt = Packet.clone("CmdMeasureQ", getHandle("getmeasuredata"+type),
				getMeasureDataHandler,true,15);
		if (pkt != null){
			sData = new Bundle();
			sData.putInt("begin_time", begin_time);
			sData.putInt("end_time", end_time);
			sData.putInt("fm_id", fm_id);
			sData.putInt("type", type);
			sData.putInt("count", count);	
			// A nonzero result from makeSendBuffer is shown as an error and the packet is not
			// queued.
			if (pkt.makeSendBuffer(sData) != 0){
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			}else {
				rsThread.add(pkt);
			}
		}
	}
	
	private Handler getMeasureDataHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On error the toast uses errNo; when msg.what is 142 and errNo is 42, the packet
			// named by arg1 is also removed from rsThread.
			if (getError(msg) != 0) {
				AlertToast.showAlert(BelterMeasureLatelyActivity.this,getErrStr(errNo, getString(R.string.info_getdataerr)));
				if((msg.what == 142)&&(errNo == 42)){
					rsThread.remove(msg.arg1);
				}
			} else{
				// Any successful response enables history and replaces MeasureDataList with the
				// records in rData.
				history_measure.setClickable(true);
				if(MeasureDataList != null){
					MeasureDataList.clear();
				}
				MeasureDataList = (ArrayList<DsProtocol.BelterMeasureData>) rData.getSerializable("MeasureData");
				// Only the first record is drawn. An empty but non-null list changes nothing on
				// screen, while a null list shows the no-data text.
				if (MeasureDataList != null && MeasureDataList.size() > 0) {		
					if(old_time != MeasureDataList.get(0).time){
						btn_more.setVisibility(View.GONE);
						for(int i=0;i<Views.length;i++){
							Views[i].title.setText("");
							Views[i].data.setText("");
							Views[i].unit.setText("");
							Views[i].result.setText("");
						}
						v1_result.setText("");
						// Rows and their ids are reset so that the toggle handlers cannot find
						// rows left from a previous record.
						count = 0;
						for(int i=0;i<Views.length;i++){
							Views[i].id = 0;
						}
						if(MeasureDataList.get(0).parameter_count > 0){
							switch (MeasureDataList.get(0).md_id) {
							case 1: // weight
								v1_title.setText(getString(R.string.belter_coordinates_weight));
								// Weight fills one row from the first parameter, whatever its
								// type, and tags it 28, the id that the weight handlers look for.
								Views[count].title.setText(getString(R.string.belter_measure_weight)+"：");
								Views[count].data.setText(MeasureDataList.get(0).parameter.get(0).data+"");
								Views[count].unit.setText("kg");
								Views[count].id = 28;
								count++;
								
								// The suggestion and upload requests are both sent without waiting
								// for each other; the suggestion response later writes the score
								// into row count, here 1.
								getSuggestion(1, MeasureDataList.get(0).parameter);
								UploadWeightData(MeasureDataList.get(0).parameter.get(0).data, height, MeasureDataList.get(0).time*1000L);
								
								break;
							case 2: // body composition
								
								// A value stays 0 when the record lacks its type, and all four are
								// sent in one upload. Parameters with types other than 20, 21, 22
								// and 27 are skipped and take no row.
								float fat = 0;
								float water = 0;
								float mua = 0;
								float vsfat = 0;
								v1_title.setText(getString(R.string.belter_coordinates_body_composition));
								// parameter_count bounds the loop, so parameter must hold at least
								// that many entries; each match takes the next row.
								for(int i=0;i<MeasureDataList.get(0).parameter_count;i++){
									if(MeasureDataList.get(0).parameter.get(i).type == 20){
										Views[count].title.setText(getString(R.string.belter_measure_fat)+"：");
										Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText("%");
										Views[count].id = 20;
										fat = MeasureDataList.get(0).parameter.get(i).data;
										count++;
									}else if(MeasureDataList.get(0).parameter.get(i).type == 21){
										Views[count].title.setText(getString(R.string.belter_measure_water)+"：");
										Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText("%");
										Views[count].id = 21;
										water = MeasureDataList.get(0).parameter.get(i).data;
										count++;
									}else if(MeasureDataList.get(0).parameter.get(i).type == 22){
										Views[count].title.setText(getString(R.string.belter_measure_muscle)+"：");
										Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText("kg");
										Views[count].id = 22;
										// muscle mass as a percentage of body weight, one decimal
										mua = (float)Math.round(MeasureDataList.get(0).parameter.get(i).data/weight*100 * 10 ) / 10;
										// Example for mua: muscle 25.3 kg with weight 70 gives
										// 36.142…, times 10 is 361.4, which rounds to 361, and 361
										// / 10 in float gives 36.1.
										count++;
									}else if(MeasureDataList.get(0).parameter.get(i).type == 27){
										Views[count].title.setText(getString(R.string.belter_measure_visceral_fat)+"：");
										Views[count].data.setText(MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText("");
										Views[count].id = 27;
										vsfat = MeasureDataList.get(0).parameter.get(i).data;
										count++;
									}
								}
								
								getSuggestion(2, MeasureDataList.get(0).parameter);
								// Visceral fat is truncated to an int for the upload, and muscle
								// is sent as the percentage mua, not the kg shown in the row.
								UploadBodyCompositionData(fat, water, mua, (int)vsfat, MeasureDataList.get(0).time*1000L);
								
								break;
							case 3: // blood pressure
								
								// Pressures and pulse are shown and sent as ints, so any fraction
								// is truncated; types 29, 30 and 31 each take one row.
								int sh = 0;
								int suh = 0;
								int p = 0;
								v1_title.setText(getString(R.string.belter_coordinates_pressure));
								for(int i=0;i<MeasureDataList.get(0).parameter_count;i++){
									if(MeasureDataList.get(0).parameter.get(i).type == 29){
										Views[count].title.setText(getString(R.string.belter_measure_pressure_h)+"：");
										Views[count].data.setText((int)MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText("mmHg");
										Views[count].id = 29;
										sh = (int)MeasureDataList.get(0).parameter.get(i).data;
										count++;
									}else if(MeasureDataList.get(0).parameter.get(i).type == 30){
										Views[count].title.setText(getString(R.string.belter_measure_pressure_l)+"：");
										Views[count].data.setText((int)MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText("mmHg");
										Views[count].id = 30;
										suh = (int)MeasureDataList.get(0).parameter.get(i).data;
										count++;
									}else if(MeasureDataList.get(0).parameter.get(i).type == 31){
										Views[count].title.setText(getString(R.string.belter_measure_plus)+"：");
										Views[count].data.setText((int)MeasureDataList.get(0).parameter.get(i).data+"");
										Views[count].unit.setText(R.string.belter_measure_unit_plus);
										Views[count].id = 31;
										p = (int)MeasureDataList.get(0).parameter.get(i).data;
										count++;
									}
								}
								
								getSuggestion(3, MeasureDataList.get(0).parameter);
								UploadBloodPressureData(sh, suh, p, MeasureDataList.get(0).time*1000L);
								
								break;
							default:
								break;
							}
							
							// The last row is written after the switch for every md_id, so even an
							// unknown md_id, which fills no rows and sends no requests, still
							// shows the time. Seconds become milliseconds for Date.
							Views[Views.length-1].title.setText(getString(R.string.belter_measure_time));
							Views[Views.length-1].data.setText(sdf.format(new Date(MeasureDataList.get(0).time*1000L)));
							Views[Views.length-1].unit.setText("");
							
							// old_time is stored only on this path, so a record with no parameters
							// shows the no-data text again on every response, while first_show
							// keeps the toast to one.
							old_time = MeasureDataList.get(0).time;
						}else{
							for(int i=0;i<Views.length;i++){
								Views[i].title.setText("");
								Views[i].data.setText("");
								Views[i].unit.setText("");
								Views[i].result.setText("");
							}
							v1_result.setText("");
							v1_title.setText(R.string.belter_info_no_data);
							if(first_show){
								AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.belter_info_no_data));
								first_show = false;
							}
						}
					}
				}else if(MeasureDataList == null){
					for(int i=0;i<Views.length;i++){
						Views[i].title.setText("");
						Views[i].data.setText("");
						Views[i].unit.setText("");
						Views[i].result.setText("");
					}
					v1_result.setText("");
					v1_title.setText(R.string.belter_info_no_data);
					if(first_show){
						AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.belter_info_no_data));
						first_show = false;
					}
				}
			}
		}
	};
	
	private 
	Handler getAuthKeyHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {		
			// On success the key goes into the field and into the cache under Belter_id, so a
			// later onCreate for the same member skips this request. Nothing here re-sends the
			// evaluation requests for a record already drawn.
			if(getError(msg) != 0){	
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, errMsgInner);
			}else{
				Belter_SecurityKey = rData.getString("authkey");
				pushSecurityKey(Belter_id, Belter_SecurityKey);
			}			
		}		
	};
	
	private void getAuthKey(){
		// GET request carrying the device serial and fm_id; its response goes to
		// getAuthKeyHandler.
		HttpPacket pkt = HttpPacket.clone(this, "BelterUserAuth", getAuthKeyHandler);
		if (pkt != null){
			sData = new Bundle();
			sData.putLong("devicesn", devicesn);
			sData.putInt("fm_id", fm_id);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}
	
	private Handler getSuggestionHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg){
			// Fills the score row and the four advice pages. The pages are added on the first
			// successful response only, because RefreshViewPager sets v2_title; later responses
			// overwrite the same views. The score goes into Views[count], using count as it stands
			// when the response arrives.
			if(getError(msg) != 0){
				  AlertToast.showAlert(BelterMeasureLatelyActivity.this, errMsgInner);
			}else{
				String score = rData.getString("score");
				String sportSuggestion = rData.getString("sportSuggestion");
				String foodSuggestion = rData.getString("foodSuggestion");
				String doctorSuggestion = rData.getString("doctorSuggestion");
				String conventionSuggestion = rData.getString("conventionSuggestion");
				rData.getString("sportImage1");
				rData.getString("sportImage2");
				rData.getString("foodImage1");
				rData.getString("doctorImage1");
				rData.getString("conventionImage1");
			
				if(v2_title == null){
					RefreshViewPager();
				}
				
				Views[count].title.setText(getString(R.string.belter_colligation_score));
				Views[count].data.setText(""+Html.fromHtml("<font color='#EE9A00'>"+score+"</font>"));
				Views[count].unit.setText("");
				
				v2_title.setText(getString(R.string.belter_doctor_suggestion));
				v2_content.setText(doctorSuggestion);
				v2_img.setBackgroundResource(R.drawable.belter_doctor_suggestion);
				
				v3_title.setText(getString(R.string.belter_food_suggestion));
				v3_content.setText(foodSuggestion);
				v3_img.setBackgroundResource(R.drawable.belter_food_suggestion);
				
				v4_title.setText(getString(R.string.belter_sport_suggestion));
				v4_content.setText(sportSuggestion);
				v4_img.setBackgroundResource(R.drawable.belter_sport_suggestion);
				
				v5_title.setText(getString(R.string.belter_convention_suggestion));
				v5_content.setText(conventionSuggestion);
				v5_img.setBackgroundResource(R.drawable.belter_convention_suggestion);
			}
		}
	};
	
	private void getSuggestion(int md_id,ArrayList<DsProtocol.BelterMeasureParameter> MeasureData){
		// Sends md_id, every parameter of the record, the member weight and the auth key as one
		// GET request to getSuggestionHandler.
		if(Belter_SecurityKey == null){
			AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.err_security_key));
		}else{
			HttpPacket pkt = HttpPacket.clone(this, "BelterGetSuggestion", getSuggestionHandler);
			if (pkt != null){
				sData = new Bundle();
				sData.putString("authkey", Belter_SecurityKey);
				sData.putInt("md_id", md_id);
				sData.putSerializable("data", MeasureData);
				sData.putFloat("weight", weight);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
		}
	}
	
	/**
	 * Toggle target for weight records. 0xfffa restores the verdict in the row tagged 28 and
	 * clears v1_result; 0xfffb puts the range label in v1_result and weight_range in that row.
	 * weight_result is always set before this runs, because handler is assigned only after it is
	 * stored.
	 */
	private Handler WeightDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 0xfffa){
				// A verdict counts as healthy only when it equals one of two string resources
				// exactly; any other verdict is wrapped in red font HTML.
				if(weight_result.equals(getString(R.string.belter_weight_healthy1)) 
						|| weight_result.equals(getString(R.string.belter_weight_healthy2))){
					v1_image_health.setVisibility(View.VISIBLE);
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				v1_result.setText("");
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 28){
						if(weight_result.equals(getString(R.string.belter_weight_healthy1)) 
								|| weight_result.equals(getString(R.string.belter_weight_healthy2))){
							Views[i].result.setText(weight_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+weight_result+"</font>"));
						}
						
						break;
					}
				}				
			}else if(msg.what == 0xfffb){
				if(weight_result.equals(getString(R.string.belter_weight_healthy1)) 
						|| weight_result.equals(getString(R.string.belter_weight_healthy2))){
					v1_image_health.setVisibility(View.VISIBLE);
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				v1_result.setText(getString(R.string.belter_range));
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 28){
						Views[i].result.setText(weight_range);
					}
				}
			}
		}
	};
	
	/**
	 * Same two-message shape as WeightDataHandler; the health image follows blood_pressure_result,
	 * while the row texts come from the weight fields for the row tagged 28.
	 */
	private Handler BloodPressureDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 0xfffa){
				if(blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy1)) 
						|| blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy2))){
					v1_image_health.setVisibility(View.VISIBLE);
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				v1_result.setText("");
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 28){
						if(weight_result.equals(getString(R.string.belter_weight_healthy1)) 
								|| weight_result.equals(getString(R.string.belter_weight_healthy2))){
							Views[i].result.setText(weight_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+weight_result+"</font>"));
						}
						
						break;
					}
					
				}				
			}else if(msg.what == 0xfffb){
				if(blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy1)) 
						|| blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy2))){
					v1_image_health.setVisibility(View.VISIBLE);
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				v1_result.setText(getString(R.string.belter_range));
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 28){
						Views[i].result.setText(weight_range);
					}
				}
			}
		}
	};
	
	/**
	 * Toggle target for body-composition records. The health image shows only when the water,
	 * visceral fat, muscle and fat verdicts all match their healthy strings; water accepts four
	 * strings and fat two. 0xfffa writes each verdict into the rows tagged 20, 21, 22 and 27, in
	 * red when not healthy, and 0xfffb writes the range strings instead.
	 */
	private Handler BodyCompositionDataHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(msg.what == 0xfffa){
				if((moisture_result.equals(getString(R.string.belter_water_healthy_man)))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_woman))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_man1))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_woman1))){
					if(visceralfat_result.equals(getString(R.string.belter_healthy)) 
							&& muscle_result.equals(getString(R.string.belter_muscle_healthy)) 
							&& (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man))
									|| adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))){
						v1_image_health.setVisibility(View.VISIBLE);
					}else{
						v1_image_health.setVisibility(View.GONE);
					}
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				v1_result.setText("");
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 20){
						if((adiposerate_result.equals(getString(R.string.belter_fat_healthy_man))
								|| adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))){
							Views[i].result.setText(adiposerate_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+adiposerate_result+"</font>"));
						}
					}else if(Views[i].id == 21){
						if((moisture_result.equals(getString(R.string.belter_water_healthy_man))
								|| moisture_result.equals(getString(R.string.belter_water_healthy_woman))
								|| moisture_result.equals(getString(R.string.belter_water_healthy_man1))
								|| moisture_result.equals(getString(R.string.belter_water_healthy_woman1)))){
							Views[i].result.setText(moisture_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+moisture_result+"</font>"));
						}
					}else if(Views[i].id == 22){
						if(muscle_result.equals(getString(R.string.belter_muscle_healthy))){
							Views[i].result.setText(muscle_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+muscle_result+"</font>"));
						}
					}else if(Views[i].id == 27){
						if(visceralfat_result.equals(getString(R.string.belter_healthy))){
							Views[i].result.setText(visceralfat_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+visceralfat_result+"</font>"));
						}
					}
				}				
			}else if(msg.what == 0xfffb){
				if((moisture_result.equals(getString(R.string.belter_water_healthy_man)))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_woman))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_man1))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_woman1))){
					// The same condition as above, negated with the branches swapped, so both
					// messages show the image in exactly the same cases.
					if(!(visceralfat_result.equals(getString(R.string.belter_healthy)) 
							&& muscle_result.equals(getString(R.string.belter_muscle_healthy)) 
							&& (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man))
									|| adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman))))){
						v1_image_health.setVisibility(View.GONE);
					}else{
						v1_image_health.setVisibility(View.VISIBLE);
					}
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				v1_result.setText(getString(R.string.belter_range));
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 20){
						Views[i].result.setText(adiposerate_range);
					}else if(Views[i].id == 21){
						Views[i].result.setText(moisture_range);
					}else if(Views[i].id == 22){
						// muscle range comes as percentages of body weight, shown in kg
						if(muscle_range != null && muscle_range.length() != 0){
							// Example: "40%-60%" splits into 40, an empty string and 60; with
							// weight 60 the row shows 24.0kg-36.0kg. Any other number of pieces
							// leaves the row text as it was.
							String[] s = muscle_range.split("%|-");
							if(s.length == 3){
								Views[i].result.setText(String.format("%.01f",Float.parseFloat(s[0])*weight/100)+"kg-"
										+String.format("%.01f",Float.parseFloat(s[2])*weight/100)+"kg");
							}
						}
					}else if(Views[i].id == 27){
						Views[i].result.setText(visceralfat_range);
					}
				}
			}
		}
	};
	
	private void UploadWeightData(float weight,int height,long time){
		// Sends the measured weight, which hides the member weight field here, the member height
		// as a float and the time in milliseconds, with showresult true and showadvice false.
		if(Belter_SecurityKey == null){
			AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.err_security_key));
		}else{
			HttpPacket pkt = HttpPacket.clone(this, "BelterUploadWeightData", UploadWeightDataHandler);
			if (pkt != null){
				sData = new Bundle();
				sData.putString("authkey", Belter_SecurityKey);
				sData.putFloat("weight", weight);
				sData.putFloat("height", height);
				sData.putLong("time", time);
				sData.putBoolean("showresult", true);
				sData.putBoolean("showadvice", false);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
		}
	}
	
	private Handler UploadWeightDataHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {	
			// On success it stores the verdict and range, clears every result text and shows the
			// verdict in the row tagged 28. ShowRange and the button label are reset to the
			// verdict view before handler is set and btn_more shown, so the first click asks for
			// ranges.
			if(getError(msg) != 0){	
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, errMsgInner);
			}else{
					weight_result = rData.getString("result");
					weight_range = rData.getString("weight_range");
					rData.getString("foodSuggestion");
					rData.getString("sportSuggestion");
					
					for(int i=0;i<Views.length;i++){
						Views[i].result.setText("");
					}
					v1_result.setText("");
					if(weight_result.equals(getString(R.string.belter_weight_healthy1)) 
							|| weight_result.equals(getString(R.string.belter_weight_healthy2))){
						v1_image_health.setVisibility(View.VISIBLE);
					}else{
						v1_image_health.setVisibility(View.GONE);
					}
					
					for(int i=0;i<Views.length;i++){
						if(Views[i].id == 28){
							if(weight_result.equals(getString(R.string.belter_weight_healthy1)) 
									|| weight_result.equals(getString(R.string.belter_weight_healthy2))){
								Views[i].result.setText(weight_result);
							}else{
								Views[i].result.setText(Html.fromHtml("<font color='red'>"+weight_result+"</font>"));
							}
							break;
						}
					}
				
				ShowRange = false;
				btn_more.setText(getString(R.string.belter_normal_range));
				handler = WeightDataHandler;
				btn_more.setVisibility(View.VISIBLE);
			}			
		}
	};
	
	private void UploadBloodPressureData(int systolic,int diastolic,int pulse,long time){
		// Sends systolic, diastolic and pulse as ints with the time in milliseconds and the same
		// flags as the weight upload.
		if(Belter_SecurityKey == null){
			AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.err_security_key));
		}else{
			HttpPacket pkt = HttpPacket.clone(this, "BelterUploadBloodPressureData", UploadBloodPressureDataHandler);
			if (pkt != null){
				sData = new Bundle();
				sData.putString("authkey", Belter_SecurityKey);
				sData.putInt("systolic", systolic);
				sData.putInt("diastolic", diastolic);
				sData.putInt("pulse", pulse);
				sData.putLong("time", time);
				sData.putBoolean("showresult", true);
				sData.putBoolean("showadvice", false);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
		}
	}
	
	private Handler UploadBloodPressureDataHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {	
			// Shows the verdict in v1_result and fixed ranges in the rows tagged 29 and 30; the
			// pulse row gets none. It neither sets handler nor shows btn_more, which
			// getMeasureDataHandler hid when the record was drawn.
			if(getError(msg) != 0){	
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, errMsgInner);
			}else{
					blood_pressure_result = rData.getString("result");
				    rData.getString("foodSuggestion");
					rData.getString("sportSuggestion");
					
					for(int i=0;i<Views.length;i++){
						Views[i].result.setText("");
					}
					v1_result.setText("");
					if(blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy1)) 
							|| blood_pressure_result.equals(getString(R.string.belter_blood_pressure_healthy2))){
						v1_image_health.setVisibility(View.VISIBLE);
					}else{
						v1_image_health.setVisibility(View.GONE);
					}
					
					v1_result.setText(blood_pressure_result);
					for(int i=0;i<Views.length;i++){
						if(Views[i].id == 29){
							Views[i].result.setText("90-130");
						}else if(Views[i].id == 30){
							Views[i].result.setText("60-85");
						}
					}
			}			
		}
	};
	
	private void UploadBodyCompositionData(float adiposerate,float moisture,float muscle,int visceralfat,long time){
		// Sends fat and water as shown, muscle as a percentage of weight, visceral fat as an int,
		// and the time in milliseconds, with the same flags as the other uploads.
		if(Belter_SecurityKey == null){
			AlertToast.showAlert(BelterMeasureLatelyActivity.this, getString(R.string.err_security_key));
		}else{
			HttpPacket pkt = HttpPacket.clone(this, "BelterUploadBodyCompositionData", UploadBodyCompositionDataHandler);
			if (pkt != null){
				sData = new Bundle();
				sData.putString("authkey", Belter_SecurityKey);
				sData.putFloat("adiposerate", adiposerate);
				sData.putFloat("moisture", moisture);
				sData.putFloat("muscle", muscle);
				sData.putInt("visceralfat", visceralfat);
				sData.putLong("time", time);
				sData.putBoolean("showresult", true);
				sData.putBoolean("showadvice", false);
				pkt.makeSendBuffer(sData);
				pkt.SendRequest("GET");
			}
		}
	}
	
	private Handler UploadBodyCompositionDataHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg) {	
			// Stores the four verdicts and ranges that BodyCompositionDataHandler reads later,
			// then applies the same image rule and row colouring as its 0xfffa case.
			if(getError(msg) != 0){	
				AlertToast.showAlert(BelterMeasureLatelyActivity.this, errMsgInner);
			}else{
				moisture_result = rData.getString("moisture_result");
				rData.getString("moisture_advice");
				moisture_range = rData.getString("moisture_range");
				adiposerate_result = rData.getString("adiposerate_result");
				rData.getString("adiposerate_advice");
				adiposerate_range = rData.getString("adiposerate_range");
				muscle_result = rData.getString("muscle_result");
				rData.getString("muscle_advice");
				muscle_range = rData.getString("muscle_range");
				visceralfat_result = rData.getString("visceralfat_result");
				rData.getString("visceralfat_advice");
				visceralfat_range = rData.getString("visceralfat_range");
												
				for(int i=0;i<Views.length;i++){
					Views[i].result.setText("");
				}
				v1_result.setText("");
				if((moisture_result.equals(getString(R.string.belter_water_healthy_man)))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_woman))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_man1))
						|| moisture_result.equals(getString(R.string.belter_water_healthy_woman1))){
					if(visceralfat_result.equals(getString(R.string.belter_healthy)) 
							&& muscle_result.equals(getString(R.string.belter_muscle_healthy)) 
							&& (adiposerate_result.equals(getString(R.string.belter_fat_healthy_man))
									|| adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))){
						v1_image_health.setVisibility(View.VISIBLE);
					}else{
						v1_image_health.setVisibility(View.GONE);
					}
				}else{
					v1_image_health.setVisibility(View.GONE);
				}
				
				for(int i=0;i<Views.length;i++){
					if(Views[i].id == 20){
						if((adiposerate_result.equals(getString(R.string.belter_fat_healthy_man))
								|| adiposerate_result.equals(getString(R.string.belter_fat_healthy_woman)))){
							Views[i].result.setText(adiposerate_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+adiposerate_result+"</font>"));
						}
					}else if(Views[i].id == 21){
						if((moisture_result.equals(getString(R.string.belter_water_healthy_man))
								|| moisture_result.equals(getString(R.string.belter_water_healthy_woman))
								|| moisture_result.equals(getString(R.string.belter_water_healthy_man1))
								|| moisture_result.equals(getString(R.string.belter_water_healthy_woman1)))){
							Views[i].result.setText(moisture_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+moisture_result+"</font>"));
						}
					}else if(Views[i].id == 22){
						if(muscle_result.equals(getString(R.string.belter_muscle_healthy))){
							Views[i].result.setText(muscle_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+muscle_result+"</font>"));
						}
					}else if(Views[i].id == 27){
						if(visceralfat_result.equals(getString(R.string.belter_healthy))){
							Views[i].result.setText(visceralfat_result);
						}else{
							Views[i].result.setText(Html.fromHtml("<font color='red'>"+visceralfat_result+"</font>"));
						}
					}
				}
				// The same reset as the weight response: the verdict view is current, so the first
				// click on btn_more asks BodyCompositionDataHandler for ranges.
				ShowRange = false;
				btn_more.setText(getString(R.string.belter_normal_range));
				handler = BodyCompositionDataHandler;
				btn_more.setVisibility(View.VISIBLE);	
			}			
		}
	};
	
	/**
	 * One row of the measurement page: label, value, unit and verdict texts, plus id, the code set
	 * when the row is filled (28 for weight, otherwise the parameter type) or 0 when unused; the
	 * handlers find rows by id rather than by position.
	 */
	public final class ViewHolder{
		TextView title;
		TextView data;
		TextView unit;
		TextView result;
		int id;
	}
}
