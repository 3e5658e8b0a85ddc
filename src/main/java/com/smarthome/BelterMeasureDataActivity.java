/*
 * Shows one family member's stored health measurements as a list of line charts, one row per kind
 * of measurement. On resume, and again when the date-range search is pressed, getMeasure empties
 * the rows and sends three query packets. Each reply comes back through getMeasureDataHandler,
 * which folds the records into mData with getPoints and init_list and then sets a new list
 * adapter. MyListAdapter picks a chart layout from the type keys in each row and works out the
 * y-axis range from the data. Lock flags and chart scroll bases live in arrays indexed by row
 * position, so they survive each adapter rebuild. Tapping a chart point hands mData to
 * BelterMeasureDataListActivity and closes this screen.
 */
package com.smarthome;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BelterMeasureDataActivity extends MyActivity {
	
	/**
	 * Field named List: in type positions, as in the generic declarations below, List still names
	 * java.util.List, while expressions such as List.setAdapter use this field.
	 */
	private ListView List;
	private TextView cur_member;
	private TextView date_set_start;
	private TextView date_set_end;
	private Button btn_search;
	private Button tips;
	
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int DATE_PICKER_START = 1;
	private static final int DATE_PICKER_END = 2;
	
	/**
	 * Launch extras, read in onCreate and read again for the member name when a chart point is
	 * tapped.
	 */
	private Bundle params;
	private int height;
	private float weight;
	private int fm_id;
	private long devicesn;
	
	/**
	 * Lock flag per list position, all false at start and toggled by the lock button; because it
	 * lives outside the adapter, each rebuilt adapter restores every chart's lock.
	 */
	private boolean[] locklist;
	/**
	 * Chart scroll base per list position; -1 means not set yet, in which case getView may seed
	 * it. The chart reports later changes through mPointBaseListener.
	 */
	private float[] mPointBase;
	/**
	 * recv_time counts successful replies since the last getMeasure, and query_count is how many
	 * queries that call sent; when the two are equal the search button is enabled again.
	 */
	private int recv_time;
	private int query_count;
	
	/**
	 * Chart rows: each map is keyed by measurement type code and holds that type's points, and
	 * each row becomes one chart. After init_list the pressure row holds both 29 and 30.
	 */
	private List<Map<Integer,ArrayList<Coordinates.pointData>>> mData;
	/**
	 * Records from the most recent reply, replaced by each reply.
	 */
	private ArrayList<DsProtocol.BelterMeasureData> MeasureDataList;
	
	/**
	 * Formats the date label of each point; onCreate uses it with a resource pattern for the date
	 * fields, and onStart replaces it with "M-d" before onResume sends any query.
	 */
	private SimpleDateFormat sdf;
	/**
	 * First visible position and its pixel offset, saved by the scroll listener and applied after
	 * each adapter rebuild.
	 */
	private int scrollPos;
	private int scrollTop;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.belter_measuredata);
		getViews();
		
		Intent intent = getIntent();
		params = intent.getExtras();
		// Without extras, fm_id, devicesn and height stay 0 and weight stays 0.0f, not the 1.0f
		// default used below.
		if(null != params)
		{
			if(params.getString("name")!= null)
				cur_member.setText(params.getString("name"));
			fm_id = params.getInt("fm_id", 0);
			devicesn = params.getLong("devicesn", 0);
			height = params.getInt("height", 0);
			weight = params.getFloat("weight", 1.0f);
		}
		
		// Both date fields start at today in the resource pattern. A search parses them with
		// getTime's "yyyy-M-d" pattern, so the resource pattern has to produce text that pattern
		// accepts, or getTime returns 0.
		sdf = new SimpleDateFormat(getString(R.string.info_date_format));
		date_set_start.setText(sdf.format(new Date()));
		date_set_end.setText(sdf.format(new Date()));
		
		List.setDivider(null);
		
		// Seven slots, one for each of the seven chart kinds getView can draw (weight, pressure,
		// pulse, fat, water, muscle, visceral fat), indexed by row position.
		locklist = new boolean[7];
		for(int i =0;i<locklist.length;i++)
		{
			locklist[i] = false;
		}
		mPointBase = new float[7];
		for(int i = 0;i<mPointBase.length;i++)
		{
			mPointBase[i] = -1f;
		}
		
	}
	@Override
    public void onStart()
    {
    	super.onStart();
    	// Point labels use month and day with no padding, so a record from month 3, day 7 shows as
    	// 3-7.
    	sdf = new SimpleDateFormat("M-d");
    	// Empties rows left from an earlier start; onResume refills them.
    	if(null != mData && mData.size()>0)
		{
			mData.clear();
		}
    }
	
	@Override
    public void onResume()
    {
		super.onResume();
		// First load asks for a count of 30 with zero time bounds; a search instead passes count 0
		// with the chosen bounds.
		getMeasure(30,0,0);
	}
	
	private void getViews(){	
        List = (ListView)findViewById(R.id.listview_measure_page);
        tips = (Button)findViewById(R.id.btn_tips_measure_page);
        cur_member = (TextView)findViewById(R.id.text_next_measure_page);
        date_set_start = (TextView)findViewById(R.id.date_set_measure_page_start);
        date_set_end = (TextView)findViewById(R.id.date_set_measure_page_end);
        btn_search = (Button)findViewById(R.id.date_set_measure_page_search);
        
        
        tips.setVisibility(View.GONE);
        
    	List.setOnScrollListener(new AbsListView.OnScrollListener() 
		{  
			@Override  
			public void onScroll(AbsListView view, int firstVisibleItem,  
					int visibleItemCount, int totalItemCount) {  
			}  
   	       
			@Override  
			public void onScrollStateChanged(AbsListView view, int scrollState) 
            {  
				// remember the scroll position so it can be restored after the adapter is reset
				if(scrollState == SCROLL_STATE_IDLE)
				{
					scrollPos = List.getFirstVisiblePosition();
				}
				// scrollTop is taken on every scroll state change, while scrollPos is only taken
				// once scrolling is idle.
				if( null != mData )
				{
					View v = List.getChildAt(0);
					scrollTop = (v==null) ? 0 : v.getTop();
				}
				
            }
		});
	}
	
    @Override
    public void onClickBk(View v){
    	finish();
    }
    
    /**
     * The id goes to onCreateDialog, which builds the date picker.
     */
    public void OnClickDateSetStart(View v){
		showDialog(DATE_PICKER_START);
    }
    
    public void OnClickDateSetEnd(View v){
		showDialog(DATE_PICKER_END);
    }
    
    public void OnclickSearch(View v){
    	// The button stays disabled until the last of the query_count replies arrives or a query
    	// fails. Each early return below re-enables it.
    	btn_search.setClickable(false);
    	// SimpleDateFormat is lenient by default, so "24:00:00" rolls over to midnight of the next
    	// day and the range covers the whole end day.
    	int start_time = getTime(date_set_start.getText().toString()+" 00:00:00");
    	int end_time = getTime(date_set_end.getText().toString()+" 24:00:00");
    	
    	// End of today, built with the same unpadded "yyyy-M-d" layout that getTime parses.
    	String now_data = Calendar.getInstance().get(Calendar.YEAR)+"-"
								+(Calendar.getInstance().get(Calendar.MONTH)+1)+"-"
								+Calendar.getInstance().get(Calendar.DAY_OF_MONTH)+" 24:00:00";
		long now_time = getTime(now_data);
    	
		// Rejects an end day before the start day: with start on day 5 and end on day 4, the end
		// rolls to day 5 at 00:00, which equals start_time.
		if( end_time <= start_time )
		{
			AlertToast.showAlert(BelterMeasureDataActivity.this, getString(R.string.err_date_end_more_than_start));
			btn_search.setClickable(true);
			return;
		}
		// An end day after today is rejected.
		if( end_time > now_time )
		{
			AlertToast.showAlert(BelterMeasureDataActivity.this, getString(R.string.err_date_end_more_than_today));
			btn_search.setClickable(true);
			return;
		}
		
		// Times before the epoch, and text that failed to parse, are passed as 0.
		if( start_time< 0)
			start_time = 0;
		if( end_time < 0)
			end_time = 0;
    	
    	getMeasure(0,  start_time, end_time);

    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        // Both pickers open on today whatever the fields show; any other id returns null.
        Dialog dialog = null;
        
        switch(id){
        case DATE_PICKER_START:
            dialog =new DatePickerDialog(this,
                    onDateSartListener,
                    Calendar.getInstance().get(Calendar.YEAR), 
                    Calendar.getInstance().get(Calendar.MONTH), 
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            break;
        case DATE_PICKER_END:
            dialog =new DatePickerDialog(this,
                    onDateEndListener,
                    Calendar.getInstance().get(Calendar.YEAR), 
                    Calendar.getInstance().get(Calendar.MONTH), 
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
            break;
        }
        
        return dialog;
    }
    
    private DatePickerDialog.OnDateSetListener onDateSartListener =new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
           // Years before 2008 are raised to 2008. The month is shifted to 1-based and nothing is
           // padded, which matches getTime's "yyyy-M-d".
           if(year <2008)
               year =2008;
           date_set_start.setText(year+"-" + (monthOfYear+1)+ "-" + dayOfMonth);
       }
     };
    
    private DatePickerDialog.OnDateSetListener onDateEndListener =new DatePickerDialog.OnDateSetListener(){
        @Override
        public void onDateSet(DatePicker view,int year,int monthOfYear,int dayOfMonth){
           if(year <2008)
               year =2008;
           date_set_end.setText(year+"-" + (monthOfYear+1)+ "-" + dayOfMonth);
       }
     };
    
    /**
     * Swaps in a new adapter over the emptied mData so old rows vanish at once, then resets the
     * reply counters before the three requests go out. All three replies are handled by
     * getMeasureDataHandler.
     */
    private void getMeasure(int count,int begin_time,int end_time)
    {
    	if( null == mData ){
			mData = new ArrayList<Map<Integer,ArrayList<Coordinates.pointData>>>();
			List.setAdapter(new MyListAdapter(this));
		}
		else
		{
			mData.clear();
			List.setAdapter(new MyListAdapter(this));
		}
		// Has to equal the number of getMeasureData calls below, because the handler enables the
		// button only when recv_time reaches this value.
		query_count = 3;
		recv_time = 0;
		getMeasureData(1,count,begin_time,end_time);
		getMeasureData(3,count,begin_time,end_time);
		getMeasureData(2,count,begin_time,end_time);
    }
    
    private Handler getMeasureDataHandler = new MyHandler(){
    	@Override
    	public void handleMessage(Message msg)
    	{
    		// A failed reply enables the button again but is not added to recv_time.
    		if (0 != getError(msg)){
    			AlertToast.showAlert(BelterMeasureDataActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
    			btn_search.setClickable(true);
    		}
    		else{
    			recv_time ++;
    			if( null != MeasureDataList )
    			{
    				// The previous reply's list is emptied before the field is replaced.
    				MeasureDataList.clear();
    			}
    			MeasureDataList = (ArrayList<DsProtocol.BelterMeasureData>)rData.getSerializable("MeasureData");
    			// A reply without "MeasureData" still counts toward recv_time, so the last reply
    			// can still enable the button.
    			if( null != MeasureDataList)
    			{
    				// getPoints adds the new points as single-type rows first, and only then can
    				// init_list move a standalone low-pressure row into the high-pressure row.
    				getPoints();
        			mData = init_list(mData);
    			}
    			// Each reply gets a new adapter; the saved scroll position is applied right after
    			// so the list does not jump to the top.
    			List.setAdapter(new MyListAdapter(BelterMeasureDataActivity.this));
    			List.setSelectionFromTop(scrollPos, scrollTop);
    			// The no-data notice waits for the last of the replies, since earlier replies may
    			// be empty.
    			if(recv_time == query_count && mData.size()==0)
    				AlertToast.showAlert(BelterMeasureDataActivity.this,getString(R.string.belter_info_no_data));
    			if(recv_time == query_count)
    				btn_search.setClickable(true);
    		}
    	}
    };
    
    // moves a standalone low-pressure series into the row that holds the high-pressure series
    private List<Map<Integer,ArrayList<Coordinates.pointData>>> init_list(List<Map<Integer,ArrayList<Coordinates.pointData>>> ListData)
    {
    	for(int i =0;i<mData.size();i++)
    	{
    		if(mData.get(i).get(30) != null && mData.get(i).get(29)==null)
    		{
    			for(int j =0;j<mData.size();j++)
    			{
    				if(mData.get(j).get(29) != null )
    				{
    					ListData.get(j).put(30,mData.get(i).get(30));
    					ListData.remove(i);
    				}
    			}
    		}
    		
    	}
    	return ListData;
    }
    
    /**
     * For each parameter of each record, finds the first row that already holds that type, puts a
     * new point at the front of that row's list, and replaces the row with a new map that holds
     * only that type; with no such row it appends a new one. Example: a record with weight and
     * fat, then a record with weight, gives [{28:[w2, w1]}, {20:[f1]}].
     */
    private void getPoints()
    {
    	for(int i=0; i<MeasureDataList.size(); ++i)
    	{
    		// Record time is in seconds; 1000L keeps the multiplication in long so it cannot
    		// overflow int.
    		String date = sdf.format(new Date(MeasureDataList.get(i).time * 1000L));
    		for(int j=0; j<MeasureDataList.get(i).parameter_count; ++j)
    		{
    			ArrayList<Coordinates.pointData> pointData = null;
    			Coordinates.pointData mPoint = new Coordinates.pointData();
    			
    			Map<Integer,ArrayList<Coordinates.pointData>> map = new HashMap<Integer,ArrayList<Coordinates.pointData>>();
    			int k;
    			for(k=0; k<mData.size(); ++k)
    			{
    				// When no row holds this type, k ends at mData.size(), which picks the append
    				// branch below.
    				if(mData.get(k).get(MeasureDataList.get(i).parameter.get(j).type)!= null)
    				{
    					pointData = mData.get(k).get(MeasureDataList.get(i).parameter.get(j).type);
    					break;
    				}
    			}
    			if (null == pointData)
    				pointData = new ArrayList<Coordinates.pointData>();
    			
    			
    			mPoint.Data = MeasureDataList.get(i).parameter.get(j).data;
    			mPoint.Date = date;
    			mPoint.MeasureData = MeasureDataList.get(i).parameter.get(j).MeasureData;
    			mPoint.time = MeasureDataList.get(i).time;
    			mPoint.fm_id = MeasureDataList.get(i).fm_id;
    			
    			// Clamps each value by type: 0 to 100 for fat and water, 0 to 300 for muscle, 0 to
    			// 15 for visceral fat, 0 to 3000 for weight, and only a floor of 0 for the two
    			// pressures and pulse. A fat reading of 104 is stored as 100. Any other type keeps
    			// its raw data, with no name or type set.
    			switch(MeasureDataList.get(i).parameter.get(j).type){
    			case 20:
	    			mPoint.name = getString(R.string.belter_measure_fat);
	    			mPoint.type = 20;
	    			if( mPoint.Data > 100 )
	    				mPoint.Data = 100;
	    			else if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 21:
    				mPoint.name = getString(R.string.belter_measure_water);
    				mPoint.type = 21;
	    			if( mPoint.Data > 100 )
	    				mPoint.Data = 100;
	    			else if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 22:
    				mPoint.name = getString(R.string.belter_measure_muscle);
    				mPoint.type = 22;
	    			if( mPoint.Data > 300 )
	    				mPoint.Data = 300;
	    			else if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 27:
    				mPoint.name = getString(R.string.belter_measure_visceral_fat);
    				mPoint.type = 27;
	    			if( mPoint.Data > 15 )
	    				mPoint.Data = 15;
	    			else if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 28:
    				mPoint.name = getString(R.string.belter_measure_weight);
    				mPoint.type = 28;
	    			if( mPoint.Data > 3000 )
	    				mPoint.Data = 3000;
	    			else if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 29:
    				mPoint.name = getString(R.string.belter_measure_pressure_h);
    				mPoint.type = 29;
    				if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 30:
    				mPoint.name = getString(R.string.belter_measure_pressure_l);
    				mPoint.type = 30;
    				if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			case 31:
    				mPoint.name = getString(R.string.belter_measure_plus);
    				mPoint.type = 31;
					if( mPoint.Data <0 )
	    				mPoint.Data = 0;
    				break;
    			default:
    				break;
    			}
    			
    			// Inserting at index 0 puts each later record ahead of earlier ones, so every list
    			// runs in reverse of the reply's order.
    			pointData.add(0, mPoint);
    			map.put(MeasureDataList.get(i).parameter.get(j).type, pointData);
    			
    			if ( k == mData.size())
    				mData.add(map);
    			else
    				mData.set(k,map);
    			
    		}
    	}
    }
    
    /**
     * Parses in the device's default time zone and returns epoch seconds as an int. Text that does
     * not parse gives 0.
     */
    private int getTime(String user_time)
	{	  
		long time = 0;
		// This local format hides the field sdf, so the "M-d" label format is left untouched.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
	    try {
	        Date d = sdf.parse(user_time);
	        time = d.getTime();
	    } catch (ParseException e) {
	       e.printStackTrace();
	    }
	    
		// Milliseconds to seconds, then narrowed to int on return.
		time = time/1000;
	    
	    return (int)time;  
	}
    
    /**
     * Has one row for each entry of mData and works only by position: getItem returns null and
     * getItemId returns 0. Each getView inflates a new row and ignores convertView. A new adapter
     * is set after every change to mData.
     */
    public class MyListAdapter extends BaseAdapter {
    	private LayoutInflater mInflater;
    	private Context context;
    	private boolean isDraw;

    	public MyListAdapter(Context context) {
			this.context = context;
    		mInflater = LayoutInflater.from(context); 
    		isDraw = false;
    	}

    	@Override
    	public int getCount() {
    		// Reads mData live, so the count follows whatever the handler last stored.
    		return mData.size();
    	}

    	@Override
    	public Object getItem(int i) {
    		return null;
    	}

    	@Override
    	public long getItemId(int i) {
    		return 0;

    	}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			// The row is built fresh each time; the holder is attached as its tag.
			final ViewHolder holder = new ViewHolder();
			View statusRow = mInflater.inflate(R.layout.liststyle_belter_chart,null);
			holder.title_img = (ImageView)statusRow.findViewById(R.id.list_style7_title_img);
			holder.title = (TextView)statusRow.findViewById(R.id.list_style7_title);
			holder.btn_lock = (ImageView)statusRow.findViewById(R.id.list_style7_lock);
			holder.coordinates = (Coordinates)statusRow.findViewById(R.id.list_style7_coordinates);
			
			statusRow.setTag(holder);
			
			// The lock button stays hidden, but OnclickLock still applies the saved lock state to
			// the chart.
			holder.btn_lock.setVisibility(View.GONE);
			// The branch order sets the priority when a row holds several keys: weight, the
			// pressure pair, pulse, fat, water, muscle, then visceral fat. A row holding only 29
			// or only 30 matches no branch and gets no data or axis settings.
			if( mData.get(position).get(28) != null )
			{
				holder.title.setText(getString(R.string.belter_coordinates_weight));
				holder.title_img.setImageResource(R.drawable.icon_weight);
				Paint paint_weight = new Paint();
				paint_weight.setColor(0xff1c86ee);
				holder.coordinates.addPointData( mData.get(position).get(28), paint_weight );
				
				holder.coordinates.setScaleXY(1.0f,1.0f);
				// The x axis spans 0 to 6 in steps of 1; mPointBase below chooses the offset into
				// longer series.
				holder.coordinates.setXAxisValue(0, 6, 1.0f);
				
				// Taking the first point needs a non-empty list. getPoints creates each list only
				// to add a point to it, so every list has at least one.
				float max = mData.get(position).get(28).get(0).Data;
				float min = max;
								
				for(int i=0;i<mData.get(position).get(28).size();i++)
				{
					if(mData.get(position).get(28).get(i).Data > max)
						max = mData.get(position).get(28).get(i).Data;
					if(mData.get(position).get(28).get(i).Data < min)
						min = mData.get(position).get(28).get(i).Data;
				}
				
				// Example: readings from 61.3 to 68.7 give max 69 and min 61, a span of 8. The
				// loop below raises max to 71, so the span is 10 and each axis step is 1.0.
				max = (int)(max+1);
				min = (int)min;
				int grap = 10;
				
				// widen the range until it splits evenly into axis steps
				while( (max - min)%grap!= 0 && (max - min)%grap!= 2 && (max - min)%grap!= 5 )
				{
					max++;
				}
				
				// The step is span/10, so a span of 2 gives 0.2 and a span of 5 gives 0.5. The
				// loop adds at most 4 to max, because a span ending in 0, 2 or 5 occurs within any
				// four consecutive integers.
				holder.coordinates.setYAxisValue(min, max, (max-min)/grap);
				holder.coordinates.setTitleHeight(20);
				holder.coordinates.setTitleName(getString(R.string.belter_coordinates_weight));
				holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_weight),"kg");
				holder.coordinates.setCoordinatesPadding(0,0,0,0);
				holder.coordinates.setClickListener(CoordinatesListener);
				holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
				OnclickLock(holder,position);
				
				// With more than six points and no saved base, the base starts at size minus 3;
				// for example 10 points give 7.
				if(mPointBase[position] == -1f && mData.get(position).get(28).size() > 6)
				{
					mPointBase[position] = mData.get(position).get(28).size() - 3;
				}
				
			}
			else if( mData.get(position).get(29) != null && mData.get(position).get(30) != null )
			{
				holder.title.setText(getString(R.string.belter_coordinates_pressure));
				holder.title_img.setImageResource(R.drawable.icon_blood_pressure);
				
				ArrayList<Coordinates.pointData> pressur_h = mData.get(position).get(29);
				ArrayList<Coordinates.pointData> pressur_l = mData.get(position).get(30);
				
				if( pressur_h != null && pressur_l != null )
				{
					// Max comes from the high series and min from the low series, so both curves
					// fit one axis.
					float max = pressur_h.get(0).Data;
					float min = pressur_l.get(0).Data;
					
					for(int i=0;i<pressur_h.size();i++)
					{
						if(pressur_h.get(i).Data > max)
							max = pressur_h.get(i).Data;
					}
					
					for(int i=0;i<pressur_l.size();i++)
					{
						if(pressur_l.get(i).Data < min)
							min = pressur_l.get(i).Data;
					}
					
					// Rounds outward to multiples of 10. Values are non-negative after clamping,
					// so the int cast acts as a floor. Example: high max 138 and low min 72 give
					// an axis from 70 to 140. A max already at 140 becomes 150.
					max = (int)(max/10)*10+10;
					min = (int)(min/10)*10;
					
					Paint paint_pressur_h = new Paint();
					paint_pressur_h.setColor(0xff1c86ee);
					holder.coordinates.addPointData( pressur_h, paint_pressur_h );
					
					Paint paint_pressur_l = new Paint();
					paint_pressur_l.setColor(0xff32cd32);
					holder.coordinates.addPointData( pressur_l, paint_pressur_l );
					
					holder.coordinates.setScaleXY(1.0f,1.0f);
					holder.coordinates.setXAxisValue(0, 6, 1.0f);
					holder.coordinates.setYAxisValue(min, max, 5);
					holder.coordinates.setTitleHeight(20);
					holder.coordinates.setTitleName(getString(R.string.belter_coordinates_pressure));
					holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_pressure),"mmHg");
					holder.coordinates.setCoordinatesPadding(0,0,0,0);
					holder.coordinates.setClickListener(CoordinatesListener);
					holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
					
					// The pressure row's base is seeded from the length of the high series.
					if(mPointBase[position] == -1f && mData.get(position).get(29).size() > 6)
					{
						mPointBase[position] = mData.get(position).get(29).size() - 3;
					}					
				}
			}
			else if( mData.get(position).get(31) != null )
			{
				holder.title.setText(getString(R.string.belter_coordinates_plus));
				holder.title_img.setImageResource(R.drawable.icon_blood_pressure);
				
				Paint paint_puls = new Paint();
				paint_puls.setColor(0xff1c86ee);
				holder.coordinates.addPointData( mData.get(position).get(31), paint_puls );
				
				holder.coordinates.setScaleXY(1.0f,1.0f);
				holder.coordinates.setXAxisValue(0, 6, 1.0f);
				
				float max = mData.get(position).get(31).get(0).Data;
				float min = max;
								
				for(int i=0;i<mData.get(position).get(31).size();i++)
				{
					if(mData.get(position).get(31).get(i).Data > max)
						max = mData.get(position).get(31).get(i).Data;
					if(mData.get(position).get(31).get(i).Data < min)
						min = mData.get(position).get(31).get(i).Data;
				}
				
				// Example: readings from 58 to 95 give an axis from 50 to 100; the span of 50 uses
				// step 2. Readings from 62 to 68 give 60 to 70, a span of 10, which uses step 1.
				max = (int)(max/10)*10+10;
				min = (int)(min/10)*10;
				
				if( max - min > 10 )
				{
					holder.coordinates.setYAxisValue((int)min, (int)max, 2);
				}
				else
				{
					holder.coordinates.setYAxisValue((int)min, (int)max, 1);
				}
				holder.coordinates.setTitleHeight(20);
				holder.coordinates.setTitleName(getString(R.string.belter_coordinates_plus));
				holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_plus),getString(R.string.belter_measure_unit_plus));
				holder.coordinates.setCoordinatesPadding(0,0,0,0);
				holder.coordinates.setClickListener(CoordinatesListener);
				holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
				OnclickLock(holder,position);
				
				if(mPointBase[position] == -1f && mData.get(position).get(31).size() > 6)
				{
					mPointBase[position] = mData.get(position).get(31).size() - 3;
				}	
				
			}
			else if( mData.get(position).get(20) != null )
			{				
				holder.title.setText(getString(R.string.belter_coordinates_fat));
				holder.title_img.setImageResource(R.drawable.icon_body_composition);
				
				Paint paint_puls = new Paint();
				paint_puls.setColor(0xff1c86ee);
				holder.coordinates.addPointData( mData.get(position).get(20), paint_puls );
				
				holder.coordinates.setScaleXY(1.0f,1.0f);
				holder.coordinates.setXAxisValue(0, 6, 1.0f);
				// Fixed 0 to 100, the same range getPoints clamps fat and water to.
				holder.coordinates.setYAxisValue(0.0f, 100.0f, 10f);
				holder.coordinates.setTitleHeight(20);
				holder.coordinates.setTitleName(getString(R.string.belter_coordinates_fat));
				holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_fat),"%");
				holder.coordinates.setCoordinatesPadding(0,0,0,0);
				holder.coordinates.setClickListener(CoordinatesListener);
				holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
				OnclickLock(holder,position);
				
				if(mPointBase[position] == -1f && mData.get(position).get(20).size() > 6)
				{
					mPointBase[position] = mData.get(position).get(20).size() - 3;
				}	
			}
			else if( mData.get(position).get(21) != null )
			{				
				holder.title.setText(getString(R.string.belter_coordinates_water));
				holder.title_img.setImageResource(R.drawable.icon_body_composition);
				
				Paint paint_puls = new Paint();
				paint_puls.setColor(0xff1c86ee);
				holder.coordinates.addPointData( mData.get(position).get(21), paint_puls );
				
				holder.coordinates.setScaleXY(1.0f,1.0f);
				holder.coordinates.setXAxisValue(0, 6, 1.0f);
				holder.coordinates.setYAxisValue(0.0f, 100.0f, 10f);
				holder.coordinates.setTitleHeight(20);
				holder.coordinates.setTitleName(getString(R.string.belter_coordinates_water));
				holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_water),"%");
				holder.coordinates.setCoordinatesPadding(0,0,0,0);
				holder.coordinates.setClickListener(CoordinatesListener);
				holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
				OnclickLock(holder,position);
				
				if(mPointBase[position] == -1f && mData.get(position).get(21).size() > 6)
				{
					mPointBase[position] = mData.get(position).get(21).size() - 3;
				}	
			}
			else if( mData.get(position).get(22) != null )
			{				
				holder.title.setText(getString(R.string.belter_coordinates_muscle));
				holder.title_img.setImageResource(R.drawable.icon_body_composition);
				
				Paint paint_puls = new Paint();
				paint_puls.setColor(0xff1c86ee);
				holder.coordinates.addPointData( mData.get(position).get(22), paint_puls );
				
				holder.coordinates.setScaleXY(1.0f,1.0f);
				holder.coordinates.setXAxisValue(0, 6, 1.0f);
				
				float max = mData.get(position).get(22).get(0).Data;
				float min = max;
								
				for(int i=0;i<mData.get(position).get(22).size();i++)
				{
					if(mData.get(position).get(22).get(i).Data > max)
						max = mData.get(position).get(22).get(i).Data;
					if(mData.get(position).get(22).get(i).Data < min)
						min = mData.get(position).get(22).get(i).Data;
				}
				
				// Example: muscle readings from 30.2 to 33.8 give an axis from 30 to 34 with a
				// step of 0.4.
				holder.coordinates.setYAxisValue((int)min,(int)(max+1),((int)(max+1)-(int)min)/10f);
				
				holder.coordinates.setTitleHeight(20);
				holder.coordinates.setTitleName(getString(R.string.belter_coordinates_muscle));
				holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_muscle),"kg");
				holder.coordinates.setCoordinatesPadding(0,0,0,0);
				holder.coordinates.setClickListener(CoordinatesListener);
				holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
				OnclickLock(holder,position);
				
				if(mPointBase[position] == -1f && mData.get(position).get(22).size() > 6)
				{
					mPointBase[position] = mData.get(position).get(22).size() - 3;
				}	
			}
			else if( mData.get(position).get(27) != null )
			{				
				holder.title.setText(getString(R.string.belter_coordinates_visceral_fat));
				holder.title_img.setImageResource(R.drawable.icon_body_composition);
				
				Paint paint_puls = new Paint();
				paint_puls.setColor(0xff1c86ee);
				holder.coordinates.addPointData( mData.get(position).get(27), paint_puls );
				
				holder.coordinates.setScaleXY(1.0f,1.0f);
				holder.coordinates.setXAxisValue(0, 6, 1.0f);
				
				float max = mData.get(position).get(27).get(0).Data;
				float min = max;
								
				for(int i=0;i<mData.get(position).get(27).size();i++)
				{
					if(mData.get(position).get(27).get(i).Data > max)
						max = mData.get(position).get(27).get(i).Data;
					if(mData.get(position).get(27).get(i).Data < min)
						min = mData.get(position).get(27).get(i).Data;
				}
				
				// Example: readings from 4 to 6 raise max to 7 and then 10, and min drops to 0,
				// giving an axis of 0 to 10. Readings from 12 to 14 give max 15, min pulled to 5
				// and then lowered to 4, so the axis runs from 4 to 15.
				if( max < 15 )
					max ++;
				
	    		if( max < 10 )
	    		{
	    			max = 10;
	    		}
	    		
	    		// Keeps the span at least 10 when min is close to max, without letting min go
	    		// below 0.
	    		if( min > max - 10 )
	    		{
	    			if( (max - 10) >= 0 )
	    				min = max - 10;
	    			else
	    				min = 0;
	    		}
				
	    		if( min > 0 )
					min --;
				
				holder.coordinates.setYAxisValue(min, max, 1);
				
				holder.coordinates.setTitleHeight(20);
				holder.coordinates.setTitleName(getString(R.string.belter_coordinates_visceral_fat));
				holder.coordinates.setAxisNamePrickleXY(getString(R.string.belter_measure_date), "day", getString(R.string.belter_measure_visceral_fat),"1");
				holder.coordinates.setCoordinatesPadding(0,0,0,0);
				holder.coordinates.setClickListener(CoordinatesListener);
				holder.coordinates.setmPointBaseListener(mPointBaseListener, position);
				OnclickLock(holder,position);
				
				if(mPointBase[position] == -1f && mData.get(position).get(27).size() > 6)
				{
					mPointBase[position] = mData.get(position).get(27).size() - 3;
				}	
			}
			
			// Applied after the branches even if none matched, using this position's slot.
			holder.coordinates.setmPointBase(mPointBase[position]);
			
			return statusRow;
		}
		
		/**
		 * Sets the icon and chart lock from locklist, then toggles them on each click. The click
		 * finds the current state by comparing the shown drawable's constant state with
		 * icon_lock's. It writes locklist[position] so the next adapter rebuild keeps the choice.
		 */
		private void OnclickLock(final ViewHolder holder,final int position)
		{
			if( locklist[position] )
			{
				holder.btn_lock.setImageResource(R.drawable.icon_lock);
				holder.coordinates.setLock(true);
			}
			else
			{
				holder.btn_lock.setImageResource(R.drawable.icon_unlocked);
				holder.coordinates.setLock(false);
			}
			
			holder.btn_lock.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
				if( holder.btn_lock.getDrawable().getCurrent().getConstantState() == getResources().getDrawable(R.drawable.icon_lock).getConstantState())
				{
					holder.btn_lock.setImageResource(R.drawable.icon_unlocked);
					holder.coordinates.setLock(false);
					locklist[position] = false;
					AlertToast.showAlert(BelterMeasureDataActivity.this,getString(R.string.belter_coordinates_unlock));
				}
				else
				{
					holder.btn_lock.setImageResource(R.drawable.icon_lock);
					holder.coordinates.setLock(true);
					locklist[position] = true;
					AlertToast.showAlert(BelterMeasureDataActivity.this,getString(R.string.belter_coordinates_lock));
				}
			}});
		}
    }
    
    /**
     * A list of point series paired with a type code that starts at 0.
     */
    public class PointMap{
    	public ArrayList<ArrayList<Coordinates.pointData>> points;
    	
    	int mesure_type;
    	
    	public PointMap() {
    		points = new ArrayList<ArrayList<Coordinates.pointData>>();
    		mesure_type = 0;
    	}
    }
    
    /**
     * Views of one chart row, stored as the row's tag.
     */
    public class ViewHolder
    {
    	ImageView title_img;
    	TextView title;
    	ImageView btn_lock;
    	Coordinates coordinates;
    }
    
     /**
      * The chart reports its scroll base with the row index given in setmPointBaseListener;
      * storing it here lets the next getView pass it back.
      */
     private Coordinates.mPointBaseListener mPointBaseListener = new Coordinates.mPointBaseListener(){
    	@Override
    	public void onmPointBaseChanged(int index, float value)
    	{
    		mPointBase[index] = value;
    	}
    };
    
    
    /**
     * The tapped point's type picks the detail mode: 1 for weight, 2 for fat, water, muscle and
     * visceral fat, 3 for both pressures and pulse. This activity finishes after starting the
     * detail screen. The chart rows and the last reply travel through gcfg, not the Intent. Types
     * outside the switch still fill gcfg but open nothing.
     */
    private Coordinates.CoordinatesClickListener CoordinatesListener = new Coordinates.CoordinatesClickListener()
    {
		@Override
		public void onClickListener(int index,Coordinates.pointData data)
		{
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// The name is read again from the launch extras.
			bundle.putString("name", params.getString("name"));
			bundle.putInt("height", height);
			bundle.putFloat("weight", weight);
			bundle.putLong("devicesn", devicesn);
			bundle.putInt("fm_id", fm_id);
			
			gcfg.put("measure_data", mData);
			gcfg.put("measure_list", MeasureDataList);
			
			switch(data.type){
	    	case 20:
	    		intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
	    		bundle.putInt("type", 2);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
	    		break;
	    	case 21:
	    		intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
	    		bundle.putInt("type", 2);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
	    		break;
	    	case 22:
	    		intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
	    		bundle.putInt("type", 2);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
	    		break;
	    	case 27:
	    		intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
	    		bundle.putInt("type", 2);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
	    	case 28:
	    		intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
	    		bundle.putInt("type", 1);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
    		case 29:
    			intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
    			bundle.putInt("type", 3);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
			case 30:
				intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
				bundle.putInt("type", 3);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
	    	case 31:
				intent.setClass(BelterMeasureDataActivity.this, BelterMeasureDataListActivity.class);
				bundle.putInt("type", 3);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
				break;
	    	}
		}
	};
    
    /**
     * Registers a handle once for each type under "getmeasuredata"+type and reuses it on later
     * calls. Builds a CmdMeasureQ packet whose reply goes to getMeasureDataHandler, fills sData
     * with the range, member id, type and count, and queues the packet on rsThread. If no packet
     * can be cloned it returns with no alert.
     */
    private void getMeasureData(int type,int count,int begin_time,int end_time) {
    	if(getHandle("getmeasuredata"+type)==null)
			pushHandle("getmeasuredata"+type, getHandle());
	    Packet pkt;
	    pkt = Packet.clone("CmdMeasureQ", getHandle("getmeasuredata"+type), this.getMeasureDataHandler);
	    if (pkt==null)
	        return;
	    sData = new Bundle();
	    sData.putInt("begin_time",begin_time);
	    sData.putInt("end_time", end_time);
	    sData.putInt("fm_id", fm_id);
	    sData.putInt("type", type);
	    sData.putInt("count", count);
	    
	    // When the send buffer cannot be built, this query shows an alert and enables the button
	    // again; it never reaches the handler.
	    if (0 != pkt.makeSendBuffer(sData)){
	       	AlertToast.showAlert(BelterMeasureDataActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
	       	btn_search.setClickable(true);
	       return;
	    }
	    else{ 
	    	rsThread.add(pkt);
	    }
    }
    
    
    
}
