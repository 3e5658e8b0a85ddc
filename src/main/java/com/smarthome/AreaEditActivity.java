/*
 * Edits one area: its name, its icon and a checkable list of sub-devices (obj_type 1, matched by
 * sn) and remote devices (obj_type 2, matched by local_id), then sends the checked rows to the
 * server. onCreate reads the area from the intent extras and builds the views, and onResume
 * reloads the device lists from gcfg. For a new area (area_id 0) onResume builds the rows itself;
 * for an existing one it requests the members with action 3. Replies reach getAreaHandler, which
 * replaces the rows for action 3. For action 1 (save) it stores the device lists back in gcfg,
 * writes the icon bytes under PATH_IMG_AREA, records the file name in sqlite and finishes.
 * AreaEvents is the shared row list read and changed by onResume, the adapter, the click
 * listeners, getMoreDevice and the handler.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AreaEditActivity extends SlaveListActivity {
	
	/**
	 * Output file for the gallery crop, renamed on each onClickSetIcon tap from the formatted
	 * serial number and the current millis, and decoded again when PHOTO_ZOOM returns.
	 */
	private File sdcardTempFile; 
	/**
	 * Camera output path at the root of external storage, named once when the activity object is
	 * built, so every camera shot in one instance reuses the same file.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
	private boolean hasSD;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult chooses its branch by them.
	 */
	public static final int PHOTO_ZOOM = 100;
	public static final int TAKE_PHOTO = 101;
	public static final int PHOTO_RESULT = 102;
	
	/**
	 * Taken from the extras, with 0 meaning none; getAreaInfo then sets it to the current Unix
	 * seconds on the first request, so later requests send the same value.
	 */
	private int create_time;
	/**
	 * 0 means a new area: onResume builds the rows locally and the adapter never shows the "more"
	 * bar; any other value means the rows come from the server.
	 */
	private int area_id;
	private int image_id;
	
	/**
	 * Scroll state saved by the list's scroll listener and handed to setSelectionFromTop after
	 * each refresh, so reloading the rows keeps the list where the user left it.
	 */
	private int scrollTop;
	private int scrollPos;
	/**
	 * Width and height in pixels asked of both crop steps, with aspect 1:1.
	 */
	private int crop = 170;
	private String area_name;
	private String fName;
	private boolean allowSave = true;
	/**
	 * Set once the "more" bar has been tapped; after that no row shows the bar.
	 */
	private boolean clickMore = false;
	/**
	 * True when the server returned no members for this area; a blank placeholder row is then
	 * shown only for its "more" bar, and save sends item_num 0.
	 */
	private boolean NoDevice = false;
	private AlertDialog dialog;
	private FileHelper fileHelper;
	/**
	 * Encoded icon bytes: JPEG from a gallery or camera crop, or PNG taken from the ImageView at
	 * save time when no picture was chosen; written to a file after a successful save.
	 */
	private byte[] photodata;
	private TextView text_title;
	private ImageView image_icon;
	private TextView text_name;
	private ListView list_task;
	private TextView text_event_desp;
	private Button btn_save;
	private TaskAdapter taskAdapter;
	private Bundle params;
	protected ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
	protected ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	private ArrayList<DsProtocol.Areas> Areas = new ArrayList<DsProtocol.Areas>();
	/**
	 * Rows the adapter shows. For an existing area it becomes the same list object as
	 * receiveEvents when the action 3 reply arrives, so rows appended by getMoreDevice land in
	 * that list too.
	 */
	private ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
	/**
	 * Members last returned by the server; getMoreDevice uses them to leave members out when it
	 * appends the remaining devices.
	 */
	private ArrayList<DsProtocol.AreaEvent> receiveEvents = new ArrayList<DsProtocol.AreaEvent>();
	/**
	 * Rebuilt on each save from the rows whose inThisArea is set.
	 */
	private ArrayList<DsProtocol.AreaEvent> AddAreaEvents = new ArrayList<DsProtocol.AreaEvent>();
	/**
	 * Relative to the SD root known to FileHelper; both the temporary crop file and the saved icon
	 * go here.
	 */
	public static final String PATH_IMG_AREA = "ihome/area_imgs/";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.page_sence);	
	   
	    Intent intent = getIntent();
		// Extras may be absent; then the ids stay 0 and area_name stays null, which getViews
		// treats as a new area with the default name.
		params = intent.getExtras();
	
		if(params != null){
			create_time = params.getInt("create_time", 0);
			area_id = params.getInt("area_id", 0);
			image_id = params.getInt("image_id", 0);
			area_name = params.getString("area_name");
		}
		// Runs after the extras are read, because getViews uses area_name, image_id and
		// create_time.
		getViews();
	}

	@Override
	public void onStart(){
		super.onStart();    		
	
	}
	
	@Override	
	public void onResume(){
		super.onResume();
		
		// Re-read on every resume from gcfg. devList falls back to an empty list, while RemoteList
		// may stay null and each loop over it tests for that.
		devList = (ArrayList<DsProtocol.SubDevice>)gcfg.get("devList");
		if(devList == null) devList = new ArrayList<DsProtocol.SubDevice>();
		RemoteList = (ArrayList<DsProtocol.RemoteAttri>)gcfg.get("RemoteList");
		Areas = (ArrayList<DsProtocol.Areas>)gcfg.get("Areas");
		// isOutApp comes from the parent; when it is set nothing is reloaded.
		if(!isOutApp){
			// New area: every row is built here and unchecked, since inThisArea is never set on
			// these rows.
			if(area_id == 0) {
				if(AreaEvents != null) AreaEvents.clear();
				// For each sub-device, a module with id 0x011e carries in its flag the id of the
				// area the device belongs to now. Its name from Areas becomes the row's label; for
				// example a flag of 5 with an Areas entry whose area_id is 5 gives that entry's
				// name.
				for(int i = 0;i<devList.size();i++) {
					DsProtocol.AreaEvent areaEvent = proto.newAreaEvent();
					areaEvent.sn = devList.get(i).sn;
					areaEvent.obj_type = 1;
					for(int j = 0;j<devList.get(i).module_count;j++) {
						if(devList.get(i).modules.get(j).id == 0x011e) {
							for(int k = 0;k<Areas.size();k++) {
								if(Areas.get(k).area_id == devList.get(i).modules.get(j).flag) {
									areaEvent.area_name = Areas.get(k).name;
									break;
								}
							}
						}
					}
					// Only sub-devices with status 2 or 3 are listed; the row built for any other
					// device is dropped.
					if(devList.get(i).status == 3 || devList.get(i).status == 2) {
						AreaEvents.add(areaEvent);
					}
				}    
				// Remote devices are listed whatever their state, and their current area comes
				// straight from RemoteList's area_id.
				for(int i = 0;RemoteList != null && i<RemoteList.size();i++) {
					DsProtocol.AreaEvent areaEvent = proto.newAreaEvent();
					areaEvent.local_id = RemoteList.get(i).local_id;
					areaEvent.obj_type = 2;
					for(int m = 0;m<Areas.size();m++) {
						if(Areas.get(m).area_id == RemoteList.get(i).area_id) {
							areaEvent.area_name = Areas.get(m).name;
							break;
						}
					}
					AreaEvents.add(areaEvent); 
				}
				taskAdapter.notifyDataSetChanged();
				
				list_task.setDivider(null);
				list_task.setSelectionFromTop(scrollPos, scrollTop);
				return;
			}else {
				// Existing area: members are requested with action 3 and the rows are filled in
				// getAreaHandler when the reply comes.
				getAreaInfo(3, area_id, 0,image_id,area_name,null);
			}
			
		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	
	public void getViews()
	{
		// The adapter must exist before setAdapter below and before onResume calls
		// notifyDataSetChanged on it.
		taskAdapter = new TaskAdapter(this);
		
		text_title = (TextView) findViewById(R.id.text_pagesence_title);
		text_name = (TextView) findViewById(R.id.txt_sence_name);
		btn_save = (Button)findViewById(R.id.button_pagesence_save);
        text_name.setText(getString(R.string.areaedit_name));
        text_title.setText(getString(R.string.areaedit_title));
        
        // A given name is shown as both title and name. With no name, area_name takes the default
        // text from the resource, so the checkbox handler and the save have a name to use.
        if(area_name != "" && area_name != null){
        	text_name.setText(area_name);
        	text_title.setText(area_name);
        }else
        	area_name = text_name.getText().toString().trim();
        
		image_icon = (ImageView) findViewById(R.id.img_sence);
		// AreaImg comes from the parent and picks the bitmap from image_id and create_time.
		image_icon.setImageBitmap(AreaImg(image_id,create_time));
		
		text_event_desp = (TextView) findViewById(R.id.txt_list);
		text_event_desp.setText(getString(R.string.areaedit_devlist));
		list_task = (ListView) findViewById(R.id.list_sence_task);
		list_task.setAdapter(taskAdapter);
		list_task.setDivider(null);
		
		list_task.setSelectionFromTop(scrollPos, scrollTop);
		// scrollPos is updated only when scrolling settles. scrollTop is the top offset of the
		// first visible child on every state change, or 0 when the list has no children.
		list_task.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
				if (SCROLL_STATE_IDLE == scrollState){					
					scrollPos = list_task.getFirstVisiblePosition();
				}
				if(AreaEvents!= null){
					final View v = list_task.getChildAt(0);	
					scrollTop = (v==null)?0:v.getTop();
				}	
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	
	/**
	 * Child views of one liststyle_sence_task row, kept in the row's tag so recycled rows skip the
	 * findViewById calls.
	 */
	public final class ViewHolder {		
		ImageView img;		
		TextView title; 
		TextView desp;
		ImageView line;
		View bar;
		TextView text_more;
		View bar_add;
		ImageView status;	
		ImageView arrow;
		CheckBox checkbox;
	}

	/**
	 * Adapter over AreaEvents. Each getView resolves the row's name and icon from devList or
	 * RemoteList and sets the checkbox from inThisArea.
	 */
	private class TaskAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
		
		public TaskAdapter(Context context){
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount(){
		
			// Null-safe, so the list can be drawn before any rows exist.
			return AreaEvents != null ? AreaEvents.size() : 0;
		}
		
		@Override
		public Object getItem(int position){
			return AreaEvents.get(position);
			
		}
		
		@Override
		public long getItemId(int position){
			return position;
		}
		
	
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			String event_desp;
			final ViewHolder holder;
			// New rows are inflated and their holder stored in the tag; recycled rows fetch the
			// holder back from the tag.
			if (convertView == null) {				
				holder = new ViewHolder();  
				
				convertView = mInflater.inflate(R.layout.liststyle_sence_task,null);
				holder.img = (ImageView)convertView.findViewById(R.id.list_sence_task_title_img);
				holder.title = (TextView)convertView.findViewById(R.id.list_sence_task_title);
				holder.desp = (TextView)convertView.findViewById(R.id.list_sence_task_desp);
				holder.bar = (View)convertView.findViewById(R.id.RelativeLayout_list_sence_task);
				holder.bar_add = (View)convertView.findViewById(R.id.RelativeLayout_sence_task);
				holder.line = (ImageView)convertView.findViewById(R.id.imageView2);	
				holder.arrow = (ImageView)convertView.findViewById(R.id.list_sence_task_right_arrow);
				holder.checkbox = (CheckBox)convertView.findViewById(R.id.list_sence_task_right_checkbox);
				holder.text_more = (TextView)convertView.findViewById(R.id.text_secnce_more);
				convertView.setTag(holder);
	           
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// For an existing area the last row also shows the "more" bar until it has been
			// tapped. With NoDevice the placeholder row itself is hidden, leaving only the bar.
			// For example, with 3 members rows 0 and 1 are plain and row 2 shows its device and
			// the bar.
			if(position == AreaEvents.size()-1 && area_id!= 0 && !clickMore){
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.bar_add.setVisibility(View.VISIBLE);
				holder.text_more.setText(getString(R.string.areaedit_more));
				if(NoDevice)   holder.bar.setVisibility(View.GONE);
				else    holder.bar.setVisibility(View.VISIBLE);
			}else {
				holder.bar.setVisibility(View.VISIBLE);
				holder.arrow.setVisibility(View.GONE);
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.bar_add.setVisibility(View.GONE);
			}
			
			// Stays 0 when no device or remote matches the row.
			int img_ret = 0;
            // Sub-device rows are matched by sn, and the matching device's name is copied into the
            // row, so the title follows devList.
            if(AreaEvents.get(position).obj_type == 1) {
            	for(int i = 0;i<devList.size();i++) {
            		if(AreaEvents.get(position).sn == devList.get(i).sn) {
            			img_ret = getDeviceImg(devList.get(i).sub_type);
            			AreaEvents.get(position).name = devList.get(i).name;
            		}
            	}
            }else if(AreaEvents.get(position).obj_type == 2){
            	// Without a RemoteList no row is matched; the inherited RemoteConfig is called
            	// with action 0 and a new empty RemoteAttri.
            	if(RemoteList == null) {
        			RemoteConfig(0,proto.newRemoteAttri());
        		}else {
        			for(int i = 0;i<RemoteList.size();i++) {
        				if(AreaEvents.get(position).local_id == RemoteList.get(i).local_id) {
        					// Remotes of type 0x0086 take their image from factory_id alone;
        					// others take it from dev_type and factory_id.
        					if(RemoteList.get(i).dev_type == 0x0086) {
        						img_ret = getRemoteDeviceSecurityImg(RemoteList.get(i).factory_id);
        						AreaEvents.get(position).name = RemoteList.get(i).name;;
        					}else {
        						img_ret = getRemoteDeviceImg(RemoteList.get(i).dev_type,RemoteList.get(i).factory_id);
        						AreaEvents.get(position).name = RemoteList.get(i).name;;
        					}
        				}
        			}
        		}
            }
            // Row not in this area: the description names the area it is in now, or the desp2 text
            // when it has none, and the checkbox is cleared.
            if(!AreaEvents.get(position).inThisArea){
        		if(AreaEvents.get(position).area_name != "" && AreaEvents.get(position).area_name != null){
        			AreaEvents.get(position).area_name = AreaEvents.get(position).area_name;
    				event_desp = getString(R.string.areaedit_name_desp1) +AreaEvents.get(position).area_name;
    			}else {
    				event_desp = getString(R.string.areaedit_name_desp2);
    			}
        		AreaEvents.get(position).inThisArea = false;
        		holder.checkbox.setChecked(false);
        	}else {
        		if(AreaEvents.get(position).inThisArea){
					 // Members show the name currently in text_name, and the row's area_name is
					 // set to it, so a rename shows on the next redraw.
					 event_desp = getString(R.string.areaedit_name_desp1) + text_name.getText().toString().trim();
					 AreaEvents.get(position).area_name =  text_name.getText().toString().trim();
					 holder.checkbox.setChecked(true);
				 }else {
					 if(AreaEvents.get(position).area_name != "" && AreaEvents.get(position).area_name != null){
						 AreaEvents.get(position).area_name = AreaEvents.get(position).area_name;
		    				event_desp = getString(R.string.areaedit_name_desp1) +AreaEvents.get(position).area_name;
		    			}else {
		    				event_desp = getString(R.string.areaedit_name_desp2);
		    			}
					 holder.checkbox.setChecked(false);
				 }
        		
        	}
			holder.desp.setText(event_desp.trim());
			holder.img.setImageResource(img_ret);
			holder.title.setText(AreaEvents.get(position).name);
			
			// Listeners are attached again on every call because a recycled row may now stand for
			// another position.
			addClickCheckBoxListener(holder,position);
			addMoreDevice(holder,position);

			return convertView;
		}
		
		/**
		 * Tapping the bar drops the blank placeholder first when the area had no members, sets
		 * clickMore so the bar is no longer shown, then lets getMoreDevice append the remaining
		 * devices.
		 */
		private void addMoreDevice(ViewHolder holder, int position) {
				 holder.bar_add.setOnClickListener(new View.OnClickListener() {
					 
					 @Override
					 public void onClick(View arg0) {
						 
						 if(NoDevice) AreaEvents.clear();
						 clickMore = true;
						 NoDevice = false;
						 getMoreDevice();
					 }
				 });
			 }
		
		/**
		 * The click writes the new state into the row at once, so a save sees it without a redraw:
		 * checked rows take area_name and inThisArea, unchecked rows get an empty area_name.
		 */
		private void addClickCheckBoxListener(final ViewHolder holder ,final int position) {
			holder.checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(holder.checkbox.isChecked()){
						 AreaEvents.get(position).area_name = area_name;
						 AreaEvents.get(position).inThisArea = true;
						 String event_desp = getString(R.string.areaedit_name_desp1) + text_name.getText().toString().trim();
						 holder.desp.setText(event_desp.trim());
					 }else {
						 AreaEvents.get(position).area_name = "";
						 AreaEvents.get(position).inThisArea = false;
						 String event_desp = getString(R.string.areaedit_name_desp2);
						 holder.desp.setText(event_desp.trim());
					 }
					
				}
			});
			
		}

		
	}

	/**
	 * Appends an unchecked row for every device that is not already a member of the area. A device
	 * counts as a member when its sn (sub-devices) or local_id (remotes) appears in receiveEvents;
	 * for example with members {A} and devList {A, B} only B is appended.
	 */
	public void getMoreDevice(){
		// Flags are cleared first so marks left by an earlier call cannot hide a device.
		for(int i = 0;i<devList.size();i++) {
			devList.get(i).inArea = false;
		}
		for(int i = 0;RemoteList != null && i<RemoteList.size();i++) {
			RemoteList.get(i).inArea = false;
		}
		// With no members every device counts as outside the area and gets a row.
		if(receiveEvents.size()>0) {
			for(int i = 0;i<devList.size();i++) {
				for(int j = 0;j<receiveEvents.size();j++) {
					if(receiveEvents.get(j).sn == devList.get(i).sn) {
						devList.get(i).inArea = true;
						break;
					}else {
						devList.get(i).inArea = false;
					}
				}
			}
			for(int i = 0;RemoteList != null && i<RemoteList.size();i++) {
				for(int j = 0;j<receiveEvents.size();j++) {
					if(RemoteList.get(i).local_id == receiveEvents.get(j).local_id) {
						RemoteList.get(i).inArea = true;
						break;
					}else {
						RemoteList.get(i).inArea = false;
					}
				}
			}
		}
		
		// Uses the same area lookup and status 2 or 3 filter as onResume.
		for(int i = 0;i<devList.size();i++) {
			if(!devList.get(i).inArea) {
				DsProtocol.AreaEvent areaEvent = proto.newAreaEvent();
				areaEvent.sn = devList.get(i).sn;
				areaEvent.obj_type = 1;
				areaEvent.inThisArea = false;
				for(int j = 0;j<devList.get(i).module_count;j++) {
					if(devList.get(i).modules.get(j).id == 0x011e) {
						for(int k = 0;k<Areas.size();k++) {
							if(Areas.get(k).area_id == devList.get(i).modules.get(j).flag) {
								areaEvent.area_name = Areas.get(k).name;
								break;
							}
						}
					}
				}
				if(devList.get(i).status == 3 || devList.get(i).status == 2) {
					AreaEvents.add(areaEvent);
				}
			}
			
		}    
		for(int i = 0;RemoteList != null && i<RemoteList.size();i++) {
			if(!RemoteList.get(i).inArea) {
				DsProtocol.AreaEvent areaEvent = proto.newAreaEvent();
				areaEvent.local_id = RemoteList.get(i).local_id;
				areaEvent.obj_type = 2;
				// Remote rows also carry their current area_id.
				areaEvent.area_id = RemoteList.get(i).area_id;
				areaEvent.inThisArea = false;
				for(int m = 0;m<Areas.size();m++) {
					if(Areas.get(m).area_id == RemoteList.get(i).area_id) {
						areaEvent.area_name = Areas.get(m).name;
						break;
					}
				}
				AreaEvents.add(areaEvent); 
			}
		}
		
		taskAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles CmdAreaConfig replies. On error it re-enables saving and shows the error text;
	 * otherwise the reply's action tells a member fetch (3) from a save (1).
	 */
	private Handler getAreaHandler = new MyHandler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			if (getError(msg)  != 0 ) {
				allowSave = true;
				btn_save.setClickable(true);
				AlertToast.showAlert(AreaEditActivity.this,getErrStr(errNo,getString(R.string.info_getdataerr)));
			}else {			
				int ac_action = rData.getInt("action");
				if(ac_action == 3) {
					if(AreaEvents != null) AreaEvents.clear();
					// All returned members are marked checked, and this list itself becomes the
					// adapter's rows.
					receiveEvents = (ArrayList<DsProtocol.AreaEvent>)rData.getSerializable("AreaEvents");
					for(int i = 0;i<receiveEvents.size();i++) {
						receiveEvents.get(i).inThisArea = true;
					}
					AreaEvents = receiveEvents;
					
					// An empty reply still needs one row so the adapter has a last position on
					// which to show the "more" bar; NoDevice hides the row.
					if(receiveEvents.size() == 0) {
						NoDevice = true;
						AreaEvents.add(proto.newAreaEvent());
					}
					taskAdapter.notifyDataSetChanged();
					list_task.setDivider(null);
					list_task.setSelectionFromTop(scrollPos, scrollTop);
				}
				else if(ac_action == 1){
					btn_save.setClickable(true);
					// The device lists, whose inArea flags getMoreDevice may have changed, are put
					// back into gcfg under the same keys for other screens.
					if(gcfg.get("devList") != null) gcfg.remove("devList");
					if(gcfg.get("RemoteList") != null) gcfg.remove("RemoteList");
					
					gcfg.put("devList", devList);
					gcfg.put("RemoteList", RemoteList);
					
					// The create_time echoed by the server keys the icon's file name in sqlite;
					// any old file for that key is deleted before the new bytes are written.
					int create_time = rData.getInt("create_time");
					String filename = sqlite.get_scence_img(context, dispatchServer.serialNumber, create_time);
					String path = PATH_IMG_AREA;
					FileHelper filehelper = new FileHelper(context);
					fileHelper = new FileHelper(context);
					if (filename != null) {
						filehelper.deleteSDFile(path + filename);
					}
					if(photodata != null){
						// The name is the formatted serial, an underscore, create_time and ".jpg";
						// for example create_time 1234 gives the serial text followed by
						// "_1234.jpg".
						fName = DsProtocol.getInstance().formatSn(dispatchServer.serialNumber) + "_" + create_time + ".jpg";
						
						path = path + fName;
						try {
							// A failure here is only printed, and writeToFile creates the file
							// again before writing.
							fileHelper.createSDFile(path);
						} catch (IOException e) {
							e.printStackTrace();
						}
						writeToFile(photodata, path);
						sqlite.set_scence_img(context, dispatchServer.serialNumber, create_time, fName);
					}

					// The screen closes only after the server has accepted the save.
					finish();
				}
				
			}
		}
	};
	
	
	/**
	 * Builds one CmdAreaConfig request and queues it. The "getAreaInfo" handle is registered once
	 * and reused so that every reply reaches getAreaHandler. action 3 fetches the members and
	 * action 1 saves them, with item_num as the count of entries in AreaEvent.
	 */
	private void getAreaInfo(int action, int area_id,int item_num,int image_id,String area_name, ArrayList<DsProtocol.AreaEvent> AreaEvent){
		if(getHandle("getAreaInfo") == null){
			pushHandle("getAreaInfo", getHandle());
		}
		
		Packet pkt = Packet.clone("CmdAreaConfig",getHandle("getAreaInfo").intValue(),
				getAreaHandler);
			if (pkt != null) {
				sData = new Bundle();
				sData.putInt("action", action);
				sData.putInt("area_id", area_id);
				sData.putInt("item_num", item_num);
				sData.putInt("image_id", image_id);
				// A new area gets the current Unix seconds as its create_time, and that value is
				// kept for later requests.
				if(create_time == 0)  create_time = (int)(System.currentTimeMillis()/1000);
				sData.putInt("create_time", create_time);
				sData.putString("area_name", area_name);
				sData.putSerializable("AreaEvents", AreaEvent);
				
				// When the packet cannot be encoded, the error is shown and nothing is queued.
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));

				} else {
					// rsThread sends the packet; the reply comes later through getAreaHandler.
					rsThread.add(pkt);
				}
		}
	}
	
	@Override
	public void onClickBk(View v){
		finish();
	}
	
	public void onClickSave(View v) {
		// allowSave blocks a second request while one is pending. It is reset when the name is
		// empty or when the server reports an error.
		if(allowSave)  {
			allowSave = false;
			if(!text_name.getText().toString().equals("")) {
				// With no chosen picture, the image shown now is captured from the drawing cache
				// as PNG at quality 100, so every save carries icon bytes.
				if(photodata == null){
					image_icon.setDrawingCacheEnabled(true);			
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					Bitmap photo;
					photo = image_icon.getDrawingCache();
					photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
					photodata = baos.toByteArray();
				}
				// Only checked rows are sent. item_num is 0 when nothing is checked or the area
				// had no devices. The list is rebuilt on each tap, so a retry after an error
				// sends each row once.
				AddAreaEvents.clear();
				for(int i = 0;i<AreaEvents.size();i++) {
					if(AreaEvents.get(i).inThisArea) {
						AddAreaEvents.add(AreaEvents.get(i));
					}
				}
				// Both branches send AddAreaEvents and differ only in item_num.
				if(AddAreaEvents.size() != 0 && !NoDevice) {
					getAreaInfo(1,area_id, AddAreaEvents.size(),image_id,text_name.getText().toString().trim(), AddAreaEvents);
				}else {
					getAreaInfo(1,area_id,0,image_id,text_name.getText().toString().trim(),AddAreaEvents);
				}
				
			}else {
				allowSave = true;
				btn_save.setClickable(true);
				AlertToast.showAlert(context, getString(R.string.scenceedit_info_name));
			}
		}
	}
	
	
	
	/**
	 * Opens a dialog filled with area_name, the cursor at the end and input filtered from the
	 * starting text. OK puts the new text in text_name and its trimmed form in area_name, and rows
	 * pick it up on their next redraw; Cancel changes nothing.
	 */
	public void onCLickSetName(View v){

        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.changenick,null);
        TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
        final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
        text.setText(getString(R.string.scenceedit_info_name));
        edt_nickname.setHint(getString(R.string.scenceedit_info_name));
        edt_nickname.setText(area_name);
        edt_nickname.setSelection(edt_nickname.getText().length());
        edt_nickname.setFilters(new InputFilter[]{new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString())});
        edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
        edt_nickname.setSingleLine();
        
        AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
        dbuilder.setView(layout);
        dbuilder.setCancelable(false);
        dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {
	        	  text_name.setText(edt_nickname.getText().toString());
	        	  area_name = edt_nickname.getText().toString().trim();
	          }
        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog, int which) {	        	
	          }
        });
        dbuilder.show();
	}
	
	/**
	 * Needs mounted external storage. It makes the image folder and a fresh crop file, then shows
	 * a chooser: item 0 opens the camera writing to tempFile (TAKE_PHOTO), item 1 opens a gallery
	 * pick cropped square to crop by crop pixels into sdcardTempFile (PHOTO_ZOOM).
	 */
	public void onClickSetIcon(View v) {
		hasSD = (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED));
		if (!hasSD){
			AlertToast.showAlert(this, getString(R.string.SD_no));
		}else{
			fileHelper = new FileHelper(this);
			String path = PATH_IMG_AREA;
			fileHelper.createSDDir(path);
			sdcardTempFile = new File(fileHelper.getSDPATH() + "/" + PATH_IMG_AREA,
					DsProtocol.getInstance().formatSn(dispatchServer.serialNumber)+"_" +System.currentTimeMillis() + ".jpg");
			
		    // The chooser is built once and reused; its listener reads sdcardTempFile when
		    // clicked, so a reused dialog still writes to the newest path.
		    if(dialog == null) {
		    	dialog = new AlertDialog.Builder(this)
		   
		    	.setItems(new String[] { getString(R.string.scenceedit_img_camera),
                getString(R.string.scenceedit_img_imgs) }, new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			if (which == 0) {
		    				  try {
		                          Intent cameraintent = new Intent("android.media.action.IMAGE_CAPTURE");
		                          cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		                          startActivityForResult(cameraintent, TAKE_PHOTO);

		                      } catch (Exception e) {
		                          e.printStackTrace();
		                      }

		    			} else {
		    				try {
		                        Intent intent = new Intent(Intent.ACTION_PICK);
		                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
		                                "image/*");
		                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
		                        intent.putExtra("crop", "true");
		                        intent.putExtra("aspectX", 1);
		                        intent.putExtra("aspectY", 1);
		                        intent.putExtra("outputX", crop);
		                        intent.putExtra("outputY", crop);
		                        startActivityForResult(intent, PHOTO_ZOOM);

		                    } catch (Exception e) {
		                        e.printStackTrace();
		                    }

		    			}
		    		}
		    	}).create();
		    }
		    if(!dialog.isShowing())
		    	dialog.show();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A gallery pick is cropped directly into sdcardTempFile, while a camera shot goes through
        // a second crop step that returns the bitmap in the result extras.
        if (requestCode == PHOTO_ZOOM) {
        	// resultCode is not checked here; if the crop wrote nothing the decode yields null and
        	// the icon and photodata stay unchanged.
        	Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
        	if (bmp != null) {
				image_icon.setImageBitmap(bmp);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				photodata = baos.toByteArray();
			}
        } else if (requestCode == TAKE_PHOTO) {
			// A camera shot moves to the crop step only when the camera reports success.
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(tempFile));
		}else if (requestCode == PHOTO_RESULT) {
			// A cancelled crop returns no data, and the current icon is kept.
			if (data == null) {
				return;
			}
			sentPicToNext(data);
		}
	}

	/**
	 * Opens the system crop on the camera file. With return-data the cropped bitmap comes back in
	 * the result extras under "data", where sentPicToNext reads it.
	 */
	private void startPhotoZoom(Uri uri){
		
		Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop＝true是设置在开启的Intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例这里设置的是正方形（长宽比为1:1）
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", crop);
        intent.putExtra("outputY", crop);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, PHOTO_RESULT);
	}

	/**
	 * Shows the cropped bitmap and encodes it as JPEG at quality 100 into photodata. If encoding
	 * throws, photodata keeps its earlier value.
	 */
	private void sentPicToNext(Intent picdata) {
		Bundle bundle = picdata.getExtras();
        if (bundle != null) {
            Bitmap photo = bundle.getParcelable("data");
            if(photo != null){
            	image_icon.setImageBitmap(photo);
            }
            
            ByteArrayOutputStream baos = null;
            try {
            	baos = new ByteArrayOutputStream();
            	photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				photodata = baos.toByteArray();
            }
            catch (Exception e) 
            { 
                e.getStackTrace();   
            } 
            finally
            {
                try
                {
                	if (baos !=null) baos.close();   
                }
                catch (Exception e)
                {
                	e.printStackTrace();
                }
            }
         
        }
	}
	
	/**
	 * Writes the bytes only when fileHelper reports an SD card; an IOException is logged and the
	 * caller is not told. It uses the fileHelper field, which the save handler sets just before
	 * calling it.
	 */
	private void writeToFile(byte[] jpgdata, String fname){
		try {
			if (fileHelper.hasSD()) {
				File file = fileHelper.createSDFile(fname);
				FileOutputStream outStream = new FileOutputStream(file);
				try {
					outStream.write(jpgdata);
					outStream.flush();
				} finally {
					outStream.close();
				}
	        }		
		} catch (IOException e){
			Log.v(e.getMessage());
		}						
	}
	
	 /**
	  * Builds a name such as IMG_ followed by the local date and time to the second, then ".jpg".
	  */
	 private String getPhotoFileName() {		 
		 Date date = new Date(System.currentTimeMillis());		 
		 SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");		 
		 return dateFormat.format(date) + ".jpg";		 
	 }

	 /**
	  * Parent callback: redraws the rows so names and icons follow the new device data, and
	  * restores the scroll position.
	  */
	 @Override 
	 protected void   gotSlaveDev() { 
		 taskAdapter.notifyDataSetChanged();
		 list_task.setSelectionFromTop(scrollPos, scrollTop);
		 
	}

}
