/*
 * Lets the user pick one or more keys from a remote control (deviceType 2) or an action from a
 * switch-like module (deviceType 1), then returns the choice to the calling screen. onCreate reads
 * the intent extras and onStart fills KeyAttri, the grid's source list. For deviceType 2 it reads
 * the shared GKeyList cache or fetches the keys through RemoteKey and RemoteKeyHandler; for any
 * other type it builds the list in initSwitchKey. Taps on grid tiles add keys to ChoosedKeyAttri,
 * which the horizontal strip shows and which a tap on a strip item shrinks again. onClickSave
 * packs the chosen key ids into the result bundle. The dev_type field is shared: both adapters
 * overwrite it while drawing rows, and getKeyIcon reads it.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.Map;

/**
 * Relies on fields and helpers from SlaveListActivity such as gcfg, GKeyList, proto, myTask,
 * rsThread, language and dispatchServer, so it must run under that base class's lifecycle.
 */
public class ChooseKeyActivity extends SlaveListActivity{
	
	private long masterSn, ij_sn;
	private String scence_name, name;
	/**
	 * AC_position and AC_action are only carried through: they are read from the extras and
	 * written back unchanged in onClickSave.
	 */
	private int AC_position, scence_id, time_stamp_id, image_id, event_num;
	/**
	 * dev_type starts as the value passed in, but it is overwritten by the 0x86 check in onStart
	 * and the handler, by KeyGridAdapter.getView for each drawn tile, and by
	 * HorizontalKeyAdapter.getView, so getKeyIcon sees whichever value was set last.
	 */
	private int local_id, dev_type, factory_id, key_id_num, deviceType, ij_moduleid, ij_flag;
	private	int[] key_id_array;
	private	String[] key_id_names;
    private	String ij_name;
	protected	boolean hasAlarm = false;
	private	Bundle params;
	private	TextView text_title;
	private	GridView GridViewSecurity;
	private	Button btn_bk;
	private	HorizontialListView KeyHorizontialList;
	private	HorizontalKeyAdapter KeyAdapter;
	private	ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	/**
	 * Holds the full cached key list for local_id, including keys whose valid flag is false; only
	 * the valid ones are copied into KeyAttri.
	 */
	private	ArrayList<DsProtocol.RemoteKeyAttri> GetKeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Source list of the selection grid; KeyGridAdapter reads it by position, so it must not
	 * change between notifyDataSetChanged calls.
	 */
	private	ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * Keys the user has picked, in tap order; the strip adapter reads it, and onClickSave turns it
	 * into the result arrays.
	 */
	private	ArrayList<DsProtocol.RemoteKeyAttri> ChoosedKeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	private KeyGridAdapter keyGridAdapter;
	private int AC_action;
	/**
	 * ij_action_mode is read from the "ij_action" extra only on a mode page, so it stays false
	 * otherwise and both adapters branch on it.
	 */
	private boolean ij_action_mode, ij_action, isAddPage, isModePage;
	private Map<Integer, Integer> States;
	
	/**
	 * Remote descriptors taken from gcfg in onStart; the code looks up a key's dev_type and
	 * factory_id here by matching local_id.
	 */
	protected	ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before getViews because the title text and the branches in both
        // adapters depend on deviceType, ij_name and name.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_choose_key);
        Intent intent = getIntent();	
        params = intent.getExtras();
        if(params != null){
        	isAddPage =params.getBoolean("isAddPage", false);
        	deviceType = params.getInt("deviceType", 0);
        	isModePage = params.getBoolean("isModePage", false);
        	AC_position = params.getInt("AC_position", 0);
        	AC_action = params.getInt("AC_action", 0);
        	// deviceType 1 carries a switch module's serial, name, module id and flag bits; these
        	// later decide which keys initSwitchKey builds.
        	if(deviceType == 1){
        		// If the extra is missing, the serial falls back to the serial currently held by
        		// dispatchServer.
        		ij_sn = params.getLong("ij_sn", dispatchServer.serialNumber);
        		ij_name = params.getString("ij_name");
        		ij_moduleid = params.getInt("ij_moduleid", 0);
        		ij_flag =params.getInt("ij_flag", 0);
        		if(isModePage){
        			ij_action_mode = params.getBoolean("ij_action", false);
        		}
        	}else if(deviceType == 2){
        		// deviceType 2 describes a remote: its master serial, display name, local_id and
        		// the state map passed under "state".
        		masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
            	name = params.getString("name");
            	local_id = params.getInt("local_id");
            	States = (Map<Integer, Integer>)params.getSerializable("state");
            	dev_type = params.getInt("dev_type", 0);
            	// Only when an existing mode entry is edited are the previously chosen key ids
            	// passed in; onStart and the handler rebuild ChoosedKeyAttri from key_id_array.
            	if(isModePage){
            		key_id_num = params.getInt("key_id_num", 0);
            		key_id_array = new int[key_id_num];
            		key_id_names = new String[key_id_num];
            		key_id_array = params.getIntArray("key_id_array");
            		key_id_names = params.getStringArray("key_id_names");
            	}
        	}
        }
        // Binds the views and creates both adapters; onStart later fills the lists those adapters
        // read.
        getViews();
    }

	@Override
    public void onStart(){
    	super.onStart();
    	// Re-read on every start, so the 0x86 check below and the grid icon lookup use the current
    	// remote list.
    	RemoteList = (ArrayList<DsProtocol.RemoteAttri>) gcfg.get("RemoteList");   		
    	if(deviceType == 2){   		
    		// The cache is keyed by local_id as a string; a hit fills the grid at once, and a miss
    		// runs myTask with "getkey", whose reply is expected at RemoteKeyHandler.
    		if(GKeyList.get("" + local_id) != null){ 
    			KeyAttri.clear();
    			System.out.println("获取到缓存key, size: " + KeyAttri.size());
    			GetKeyAttri = GKeyList.get("" + local_id);  			
    			for(int i = 0; i < GetKeyAttri.size(); i++){
    				System.out.println(GetKeyAttri.get(i).key_id + ", " + GetKeyAttri.get(i).name);
    				// Keys with valid set to false stay in the cache but are not offered in the
    				// grid.
    				if(GetKeyAttri.get(i).valid == true){
    					KeyAttri.add(GetKeyAttri.get(i));
    				}
    			}
    			// Appends the delay tile after the real keys; calling it again adds nothing,
    			// because it first checks for the delay key id.
    			addDelay();
    			// A remote whose dev_type is 0x86 has its key list replaced by two fixed entries,
    			// key_id 1 with valid true and key_id 0 with valid false, labelled by the two
    			// alarm strings.
    			for(int j = 0; j < RemoteList.size(); j++){  //判断是不是自定义报警器设备
    				if(RemoteList.get(j).local_id == local_id){
    					if(RemoteList.get(j).dev_type == 0x86){   //自定义报警器
    						dev_type = 0x86;
    						KeyAttri.clear();
    						DsProtocol.RemoteKeyAttri alarm_key = proto.newRemoteKeyAttri(1, local_id, true, getString(R.string.scenceedit_alarm_off));
    						DsProtocol.RemoteKeyAttri alarm_key1 = proto.newRemoteKeyAttri(0, local_id, false, getString(R.string.scenceedit_alarm_on));
    						KeyAttri.add(alarm_key);
    						KeyAttri.add(alarm_key1);
    					}
    				}    				
    			}
    			// When editing an existing mode entry, the chosen list is filled from the
    			// incoming key_id_array while it is empty, so a restart keeps the user's choice.
    			// These entries carry only key_id and local_id.
    			// HorizontalKeyAdapter looks up the display name in the cache by key_id.
    			if(isAddPage != true && isModePage == true && ChoosedKeyAttri.size() == 0){
    				for(int i = 0; i < key_id_array.length; i ++){			
    					DsProtocol.RemoteKeyAttri chooseKey = proto.newRemoteKeyAttri(key_id_array[i], local_id, false, ij_name);
    					ChoosedKeyAttri.add(chooseKey);
    				}
    			}
    			// Tells the grid that KeyAttri was rebuilt in place; without this the GridView
    			// keeps showing the old count.
    			keyGridAdapter.notifyDataSetChanged();
				GridViewSecurity.setScrollingCacheEnabled(true);
    		}else{
    			System.out.println("没有获取到缓存key");
	    		// Only a cache miss starts the task, so a later restart with a filled cache takes
	    		// the branch above and sends no request.
	    		myTask.execute("getkey");
    		}
    	}else{
    		// Any deviceType other than 2, including the default 0, builds the switch key list
    		// locally, once, so a restart keeps the user's choice.
    		if(KeyAttri.size() == 0)
    			initSwitchKey();
    	} 	
    }
	@Override
    public void onResume(){
    	super.onResume();
    }
    
	@Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    protected void getData() {
        // Only remotes fetch keys from the device (action 0, no key attribute); switch modules
        // build their keys locally.
        if(deviceType == 2){    	
	    	RemoteKey(0, null);
        }
    }

    public void getViews(){
    	text_title = (TextView)findViewById(R.id.text_pagesence_title);
    	// The title wraps the device name between two fixed strings; for other deviceType values
    	// the layout's own text stays.
    	if(deviceType == 1){
    		text_title.setText(getString(R.string.chooosekey_choose) + ij_name + getString(R.string.chooosekey_btn));
    	}else if(deviceType == 2){
    		text_title.setText(getString(R.string.chooosekey_choose) + name + getString(R.string.chooosekey_btn));
    	}
    	GridViewSecurity = (GridView)findViewById(R.id.GridView_page_key_list);
    	keyGridAdapter = new KeyGridAdapter(ChooseKeyActivity.this);
    	GridViewSecurity.setAdapter(keyGridAdapter);
    	// clickHandler is passed to the strip view; it handles no messages, so taps on strip items
    	// are handled by the adapter's own listeners.
    	KeyHorizontialList = (HorizontialListView)findViewById(R.id.HorizontialListView_choosekey);
    	KeyAdapter = new HorizontalKeyAdapter(this);
    	KeyHorizontialList.setHandle(clickHandler);
    	KeyHorizontialList.setAdapter(KeyAdapter);
    } 
    
    /**
     * Adds the delay entry, key id 0x20000000 with local_id 0, unless a key with that id is
     * already present. Tapping it opens showDelaySetDialog instead of selecting it. The ids from
     * 0x20000000 to 0x20000000 + 300 are read as delays in seconds elsewhere in this class.
     */
    private void addDelay(){
    	if(KeyAttri != null){
    		for(int i = 0; i < KeyAttri.size(); i++){
    			if(KeyAttri.get(i).key_id == 0x20000000){
    				return;
    			}
    		}
    		DsProtocol.RemoteKeyAttri key = proto.newRemoteKeyAttri(0x20000000,0, true, getString(R.string.scenceedit_delay));
    		KeyAttri.add(key);
    	}
    }
	/**
	 * Back returns RESULT_CANCELED with "send" set to "ERROR", so the caller can tell a cancel
	 * from a save, which uses RESULT_FIRST_USER.
	 */
	@Override
	public void onBackPressed() {
		Intent backIntent = new Intent(this,DeviceListActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("send", "ERROR");
		backIntent.putExtras(bundle);
		setResult(RESULT_CANCELED, backIntent);
		this.finish();
	}
	/**
	 * With nothing chosen only a toast is shown and the screen stays open. Otherwise the chosen
	 * keys are copied, in order, into parallel id and name arrays and returned with
	 * RESULT_FIRST_USER.
	 */
	public void onClickSave(View v){
		if(ChoosedKeyAttri.size() != 0){
			int key_id_array[]  = new int[ChoosedKeyAttri.size()];
			String key_id_name[]  = new String[ChoosedKeyAttri.size()];
			for(int i = 0; i < ChoosedKeyAttri.size(); i++){
				key_id_array[i] = ChoosedKeyAttri.get(i).key_id;
				key_id_name[i] = ChoosedKeyAttri.get(i).name;
			}
			Intent intent=new Intent();  
			Bundle bundle = new Bundle();
			bundle.putBoolean("isKeyPage", true);
			bundle.putInt("deviceType", deviceType);
			bundle.putInt("AC_position", AC_position);
			System.out.println("save caozuo : "+ AC_action);
			bundle.putInt("AC_action", AC_action);
			// A switch module keeps a single selection, so only the first chosen key is returned:
			// its name, valid flag as "ij_action", and its local_id as "ij_flag".
			if(deviceType == 1){
				bundle.putLong("ij_sn", ij_sn);
				bundle.putString("ij_name", ij_name);
				bundle.putString("key_name", ChoosedKeyAttri.get(0).name);
				bundle.putInt("ij_moduleid", ij_moduleid);
				// For switch keys initSwitchKey stores a sub-action code in local_id: the raw
				// ij_flag, or 1 or 4 for module ids 121 to 140. Picking the motion key on module
				// 125 therefore returns ij_flag 4.
				bundle.putInt("ij_flag", ChoosedKeyAttri.get(0).local_id);
				bundle.putBoolean("ij_action", ChoosedKeyAttri.get(0).valid);
			}else{
				// Every deviceType other than 1 takes this branch; "masterSn" is written from
				// dispatchServer.serialNumber, not from the masterSn field.
				bundle.putLong("masterSn", dispatchServer.serialNumber);
	        	bundle.putString("name", name);
	        	bundle.putInt("local_id", local_id);
				bundle.putInt("key_id_num", key_id_array.length);
	        	bundle.putIntArray("key_id_array", key_id_array);
	        	bundle.putStringArray("key_id_name", key_id_name);
			}
			intent.putExtras(bundle);
			setResult(RESULT_FIRST_USER, intent);
			this.finish();
		}else{
			AlertToast.showAlert(context, getString(R.string.chooosekey_inf_nochoose));
		}
	}
	
	/**
	 * Builds a CmdRemoteKeyConfig packet for this local_id and queues it on rsThread; the reply
	 * goes to RemoteKeyHandler. Only key_id, valid and name of Attri are sent, and only when it is
	 * not null.
	 */
	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri){  //action = 0 get
    	// The handle for "RemoteAutoKey" is created once and then reused, so repeated requests
    	// share one handle id.
    	if(getHandle("RemoteAutoKey") == null)
    		pushHandle("RemoteAutoKey", getHandle());
    	
		// If Packet.clone returns null, nothing is sent and no error is shown.
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteAutoKey").intValue(), RemoteKeyHandler);   
		if(pkt!=null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if(Attri != null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			
			// A non-zero return from makeSendBuffer means the buffer could not be built; the error
			// is shown and the packet is not queued.
			if(pkt.makeSendBuffer(sData)!=0) {//构造发送报文
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else 
				rsThread.add(pkt);//插入发送队列
		}
    }
    
	/**
	 * Receives the reply to RemoteKey. On success with action 0 it fills the grid, stores the full
	 * key list in the shared cache and stops myTask.
	 */
	private	Handler RemoteKeyHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On error only a toast is shown; KeyAttri and the cache are left as they were.
			if(getError(msg)!= 0) {
				AlertToast.showAlert(ChooseKeyActivity.this, getErrStr(errNo,
						getString(R.string.info_getusrerr)));
			} else {  
				ArrayList<DsProtocol.RemoteKeyAttri> Key= (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");
				if( rData.getInt("action") == 0){   //把获取到的key保存到缓存，远程遥控器
					// Valid keys are appended to KeyAttri, and addDelay then adds the delay tile
					// once after them.
					for(int i = 0; i < Key.size();i ++){
						if(Key.get(i).valid == true)
							KeyAttri.add(Key.get(i));
					}
					addDelay();
					// The unfiltered list is cached under the local_id string, and the whole map
					// is stored in gcfg as "KeyList"; the strip adapter later looks up names in
					// this cache.
					GKeyList.put("" + local_id, Key);
					gcfg.put("KeyList", GKeyList);
					for(int j = 0; j < RemoteList.size(); j++){  //判断是不是自定义报警器设备
	    				if(RemoteList.get(j).local_id == local_id){
	    					if(RemoteList.get(j).dev_type == 0x86){   //自定义报警器
	    						System.out.println("进入自定义报警状态。。。。。");
	    						dev_type = 0x86; 
	    						KeyAttri.clear();
	    						DsProtocol.RemoteKeyAttri alarm_key = proto.newRemoteKeyAttri(1, local_id, true, getString(R.string.scenceedit_alarm_off));
	    						DsProtocol.RemoteKeyAttri alarm_key1 = proto.newRemoteKeyAttri(0, local_id, false, getString(R.string.scenceedit_alarm_on));
	    						KeyAttri.add(alarm_key);
	    						KeyAttri.add(alarm_key1);
	    					}
	    				}    				
	    			}
					// When a mode entry is edited, each incoming key id becomes a chosen entry
					// named with ij_name; the strip shows the cached name for it, not ij_name.
					if(isAddPage != true && isModePage == true){
						
						for(int i = 0; i < key_id_array.length; i ++){			
							DsProtocol.RemoteKeyAttri chooseKey = proto.newRemoteKeyAttri(key_id_array[i], local_id, false, ij_name);
							ChoosedKeyAttri.add(chooseKey);
						}
					}
					keyGridAdapter.notifyDataSetChanged();
					GridViewSecurity.setScrollingCacheEnabled(true);	
				}				
				// The task is marked cancelled after any successful reply, whatever the action
				// value.
				if(!myTask.isCancelled()){
	    			myTask.setCancel(true);
	    		}
			}	
		}	
	};
 	
    /**
     * Given to the strip list in getViews; its handleMessage is empty, so any message posted to it
     * does nothing.
     */
    private Handler clickHandler = new Handler(){  //列表的点击监听
        @Override
        public void handleMessage(Message msg){
           
        }
    };

    /**
     * Draws KeyAttri as a grid of tiles; a tap on a tile adds that key to ChoosedKeyAttri and
     * redraws the strip.
     */
    private class KeyGridAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public KeyGridAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);  //得到一个LayoutInfalter的对象用来载入我们的布局文件
		}

		@Override
		public int getCount() {  //指定的item的总数
			return KeyAttri.size();
		}

		@Override
		public Object getItem(int position) {  //获取指定位置的item
			return KeyAttri.get(position);
		}

		@Override
		public long getItemId(int position) {  //指定position位置的item的id
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Standard view recycling: a new tile is inflated only when no recycled view is
			// supplied, and the holder is kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.menustyle_key, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageView_menustyle_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.textView_menustyle_img);
				holder.bar = (View) convertView
						.findViewById(R.id.RelativeLayout_menustyle_img);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.img.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			
			// Sets the shared dev_type and factory_id from the first remote whose local_id matches
			// this key, before getKeyIcon reads them; if none matches, the earlier values stay.
			for(int i = 0; i < RemoteList.size(); i ++){
				if(RemoteList.get(i).local_id == KeyAttri.get(position).local_id){
					dev_type = RemoteList.get(i).dev_type;
					factory_id = RemoteList.get(i).factory_id;
					break;
				}
			}	
			
			System.out.println("dev_type::   " + dev_type);
			holder.img.setImageResource(getKeyIcon(KeyAttri.get(position)));  //图标
			// Switch tiles show the key name plus an on or off suffix taken from valid, with a
			// plug-specific suffix when the name equals the plug string.
			if(deviceType == 1){
				if(KeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
					if(KeyAttri.get(position).valid == true){
						holder.title.setText(KeyAttri.get(position).name + getString(R.string.scenceedit_plug_on));
					}else{
						holder.title.setText(KeyAttri.get(position).name + getString(R.string.scenceedit_plug_off));
					}
				}else{
					if(KeyAttri.get(position).valid == true){
						holder.title.setText(KeyAttri.get(position).name + getString(R.string.scenceedit_on));
					}else{
						holder.title.setText(KeyAttri.get(position).name + getString(R.string.scenceedit_off));
					}
				}
			}else{
				// A tab-separated name holds two labels: for "A\tB", "zh" shows "B" and "en" shows
				// "A"; for any other language the title is not set here.
				if(KeyAttri.get(position).name.contains("\t")){
					if(language.equals("zh")){
						holder.title.setText((KeyAttri.get(position).name.split("\t"))[1]);
					}else if(language.equals("en")){
						holder.title.setText((KeyAttri.get(position).name.split("\t"))[0]);
					}
				
				}else{
					
					// For these dev_type and factory_id pairs, numeric names such as "51" to "58",
					// or "1" to "3", are replaced by fixed labels. The new name is written into
					// the KeyAttri entry itself, so onClickSave and the strip see the replaced
					// label.
					if(dev_type == 133 && factory_id == 10000){
						if(KeyAttri.get(position).name.equals("51")){
							KeyAttri.get(position).name = "1路开";
						}else if(KeyAttri.get(position).name.equals("52")){
							KeyAttri.get(position).name = "1路关";
						}else if(KeyAttri.get(position).name.equals("53")){
							KeyAttri.get(position).name = "2路开";
						}else if(KeyAttri.get(position).name.equals("54")){
							KeyAttri.get(position).name = "2路关";
						}else if(KeyAttri.get(position).name.equals("55")){
							KeyAttri.get(position).name = "3路开";
						}else if(KeyAttri.get(position).name.equals("56")){
							KeyAttri.get(position).name = "3路关";
						}else if(KeyAttri.get(position).name.equals("57")){
							KeyAttri.get(position).name = "4路开";
						}else if(KeyAttri.get(position).name.equals("58")){
							KeyAttri.get(position).name = "4路关";
						}
						
					}else if(dev_type == 132 && factory_id == 10000){
						if(KeyAttri.get(position).name.equals("51")){
							KeyAttri.get(position).name = "1路通电";
						}else if(KeyAttri.get(position).name.equals("52")){
							KeyAttri.get(position).name = "1路断电";
						}else if(KeyAttri.get(position).name.equals("53")){
							KeyAttri.get(position).name = "2路通电";
						}else if(KeyAttri.get(position).name.equals("54")){
							KeyAttri.get(position).name = "2路断电";
						}else if(KeyAttri.get(position).name.equals("55")){
							KeyAttri.get(position).name = "3路通电";
						}else if(KeyAttri.get(position).name.equals("56")){
							KeyAttri.get(position).name = "3路断电";
						}else if(KeyAttri.get(position).name.equals("57")){
							KeyAttri.get(position).name = "4路通电";
						}else if(KeyAttri.get(position).name.equals("58")){
							KeyAttri.get(position).name = "4路断电";
						}
						
					}else if(dev_type == 129 && factory_id == 10000){
						if(KeyAttri.get(position).name.equals("1")){
							KeyAttri.get(position).name = "开";
						}else if(KeyAttri.get(position).name.equals("2")){
							KeyAttri.get(position).name = "关";
						}else if(KeyAttri.get(position).name.equals("3")){
							KeyAttri.get(position).name = "停";
						}
					}
					holder.title.setText(KeyAttri.get(position).name);
				}
			}
			addClickListener(holder, position);
			return convertView;
		}

		/**
		 * The listener is attached again on every getView call because recycled tiles move to
		 * other positions; the position is fixed when the listener is created.
		 */
		private void addClickListener(ViewHolder holder, final int position) {
			holder.bar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switch modules allow one choice: the first tap adds, tapping the same key
					// again only warns, and tapping another key replaces the choice.
					if(deviceType == 1){ //开关
						if(ChoosedKeyAttri.size() == 0){  
							ChoosedKeyAttri.add(KeyAttri.get(position));
						}else{
							if(ChoosedKeyAttri.contains(KeyAttri.get(position))){
								AlertToast.showAlert(context, getString(R.string.chooosekey_btn_exist));
							}else{
								ChoosedKeyAttri.clear();
								ChoosedKeyAttri.add(KeyAttri.get(position));
							}
						}
					}else if(deviceType == 2){
						// The delay tile is never added directly; the dialog creates a separate
						// key whose id holds the number of seconds.
						if(KeyAttri.get(position).key_id == 0x20000000){   //添加延迟
							showDelaySetDialog(null);
						}else{
							if(ChoosedKeyAttri.contains(KeyAttri.get(position))){
								if(KeyAttri.get(position).key_id == 0x20000000){								
					    			ChoosedKeyAttri.add(KeyAttri.get(position));
								}else{
									AlertToast.showAlert(context, getString(R.string.chooosekey_btn_exist));
								}
							}else{
								// Ordinary remotes allow several keys but no repeated key_id, so a
								// key already chosen, for example one rebuilt from key_id_array,
								// is refused even when it is a different object.
								if(dev_type != 0x86){
									boolean isExist= false;
									for(int i = 0; i < ChoosedKeyAttri.size(); i++){
										if(ChoosedKeyAttri.get(i).key_id == KeyAttri.get(position).key_id){
											isExist= true;
											AlertToast.showAlert(context, getString(R.string.chooosekey_btn_exist));
										}
									}
									if(isExist != true)
										ChoosedKeyAttri.add(KeyAttri.get(position));
								}else{
									// A 0x86 remote keeps a single choice, in the same way as the
									// switch branch above.
									if(ChoosedKeyAttri.size() == 0){  
										ChoosedKeyAttri.add(KeyAttri.get(position));
									}else{
										if(ChoosedKeyAttri.contains(KeyAttri.get(position))){
											AlertToast.showAlert(context, getString(R.string.chooosekey_btn_exist));
										}else{
											ChoosedKeyAttri.clear();
											ChoosedKeyAttri.add(KeyAttri.get(position));
										}
									}
								}
								
							}
							
						}
					}
					// Only the strip is refreshed, because the grid contents do not change on a
					// tap.
					KeyAdapter.notifyDataSetChanged();
					
				}
			});

		}
	}

	/**
	 * Caches the views of one grid tile; bar is the clickable area that addClickListener binds.
	 */
	public final class ViewHolder {
		ImageView img;
		TextView title; 
		ImageView status; 
		View bar;
	}
	/**
	 * Draws ChoosedKeyAttri as the horizontal strip of chosen keys; tapping an item removes it.
	 */
	public	class HorizontalKeyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context context;
		public	HorizontalKeyAdapter(Context context) {  
			this.context = context;  
			mInflater = LayoutInflater.from(context);  
		}
		@Override
		public int getCount() { 
			return ChoosedKeyAttri.size();
		}

		@Override
		public Object getItem(int position) {
			return ChoosedKeyAttri.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item id is 0, so nothing may depend on stable item ids for this adapter.
			return 0;
		}
		@Override  
        public View getView(final int position, View convertView, ViewGroup parent) {
			ViewKeyHolder holder;
			if (convertView == null) {
				holder = new ViewKeyHolder();
				convertView = mInflater.inflate(R.layout.choose_key_horizontalimage2, null);
				holder.key_name =(TextView) convertView.findViewById(R.id.choose_key_text);
				holder.key_img = (ImageView) convertView.findViewById(R.id.choose_image);
				holder.key_bar = (View) convertView.findViewById(R.id.RelativeLayout_choosed_key);
				holder.delete_img = (ImageView) convertView.findViewById(R.id.choose_image_delete);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewKeyHolder) convertView.getTag();
			}
			System.out.println("ij_action_mode: " + ij_action_mode);
			// On the add page the text is set by deviceType alone: the two ij_action_mode branches
			// below apply the same labelling, since the inner check is always true when reached.
			if(isAddPage == true){
				
				if(ij_action_mode == true){
					if(deviceType == 1){
						if(ChoosedKeyAttri.get(position).valid == true){
							if(ChoosedKeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
								holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_plug_on));
							}else{
								holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_on));
							}
							
						}else if(ChoosedKeyAttri.get(position).valid == false){
							if(ChoosedKeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
								holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_plug_off));
							}else{
								holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_off));
							}
						}
					}else if(deviceType == 2){
						if(ChoosedKeyAttri.get(position).name.contains("\t")){
							if(language.equals("zh")){
								holder.key_name.setText((ChoosedKeyAttri.get(position).name.split("\t"))[1]);
							}else if(language.equals("en")){
								holder.key_name.setText((ChoosedKeyAttri.get(position).name.split("\t"))[0]);
							}
						}else{
							holder.key_name.setText(ChoosedKeyAttri.get(position).name);						
						}
						
					}
					
					
				}else{
					if(ij_action_mode == false){
						if(deviceType == 1){
							if(ChoosedKeyAttri.get(position).valid == true){
								if(ChoosedKeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
									holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_plug_on));
								}else{
									holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_on));
								}
								
							}else if(ChoosedKeyAttri.get(position).valid == false){
								if(ChoosedKeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
									holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_plug_off));
								}else{
									holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_off));
								}
							}
						}else if(deviceType == 2){
							if(ChoosedKeyAttri.get(position).name.contains("\t")){
								if(language.equals("zh")){
									holder.key_name.setText((ChoosedKeyAttri.get(position).name.split("\t"))[1]);
								}else if(language.equals("en")){
									holder.key_name.setText((ChoosedKeyAttri.get(position).name.split("\t"))[0]);
								}
							}else{
								holder.key_name.setText(ChoosedKeyAttri.get(position).name);						
							}
							
						}
						
					}
						
				}
				// The icon comes from getKeyIcon, which reads the shared dev_type left by the last
				// grid tile drawn.
				holder.key_img.setImageResource(getKeyIcon(ChoosedKeyAttri.get(position)));
			}
			
			// On a mode page the text is set again, so when a page is both add and mode page this
			// block's result is what stays on screen.
			if(isModePage == true){
				// Switch items show the on or off label and a fixed switch icon chosen only by
				// valid.
				if(deviceType == 1){
					System.out.println("ChoosedKeyAttri.get(position).valid： " + ChoosedKeyAttri.get(position).valid);
					System.out.println("ij_action_mode： " + ij_action_mode);
					
			
					if(ChoosedKeyAttri.get(position).valid == true){
						if(ChoosedKeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
							holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_plug_on));
						}else{
							holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_on));
						}
						holder.key_img.setImageResource(R.drawable.scence_switch_on);
					}else if(ChoosedKeyAttri.get(position).valid == false){
						if(ChoosedKeyAttri.get(position).name.equals(getString(R.string.scenceedit_plug))){
							holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_plug_off));
						}else{
							holder.key_name.setText(ChoosedKeyAttri.get(position).name + getString(R.string.scenceedit_off));
						}
						holder.key_img.setImageResource(R.drawable.scence_switch_off);
					}
					
				}else{
					// The cached list for this local_id is read into cachedKeys here, so the
					// grid's list is left as it is. That list is the full one, including keys whose
					// valid flag is false. When the cache is empty, a fetch is sent.
					ArrayList<DsProtocol.RemoteKeyAttri> cachedKeys = GKeyList.get("" + local_id);
					if(cachedKeys == null){
						RemoteKey(0, null);
					}else{
						// Delay keys encode their seconds as the offset from 0x20000000: key_id
						// 0x20000000 + 15 shows the delay string, 15 and the seconds string.
						if(ChoosedKeyAttri.get(position).key_id >= 0x20000000 && ChoosedKeyAttri.get(position).key_id <= 0x20000000 + 300){  //延迟模式
							holder.key_name.setText(getString(R.string.scenceedit_delay) + (ChoosedKeyAttri.get(position).key_id - 0x20000000) + getString(R.string.scenceedit_second));
				    	}else{
			    		 	// Every cached key with the same local_id and key_id sets the text, so
			    		 	// the last match wins; with no match the text keeps what it had, for
			    		 	// example from a recycled view.
			    		 	for(int i = 0; i < cachedKeys.size(); i++){
				    			 if(cachedKeys.get(i).local_id == local_id && cachedKeys.get(i).key_id == ChoosedKeyAttri.get(position).key_id){  //相等，就增加
				    				 if(cachedKeys.get(i).name.contains("\t")){
				    					if(language.equals("zh")){
				    						holder.key_name.setText((cachedKeys.get(i).name.split("\t"))[1]);
						    			}else if(language.equals("en")){
						    				holder.key_name.setText((cachedKeys.get(i).name.split("\t"))[0]);
						    			}
				    					
				    				}else{
				    					 holder.key_name.setText(cachedKeys.get(i).name);
				    				}
				    			 }
				    		 }
			    		 	// Unlike the grid, this loop has no break, so the last remote with
			    		 	// this local_id sets dev_type for getKeyIcon.
			    		 	for(int i = 0; i < RemoteList.size(); i ++){
			    		 		if(RemoteList.get(i).local_id == local_id){
			    		 			dev_type = RemoteList.get(i).dev_type;
			    		 		}
			    		 	}
			    		 	
			    		 	
				    	}
					}
					// Drawn for both delay and normal keys; getKeyIcon swaps in the delay icon for
					// ids in the delay range.
					holder.key_img.setImageResource(getKeyIcon(ChoosedKeyAttri.get(position)));
				}
			}
			
			addClickListener(holder, position);
			return convertView;
		}
		/**
		 * Removal uses the position captured at bind time, then refreshes the strip so later
		 * positions shift down by one.
		 */
		private void addClickListener(final ViewKeyHolder holder, final int position){
			holder.key_bar.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {  //点击列表触发的响应事件
					ChoosedKeyAttri.remove(position);
					KeyAdapter.notifyDataSetChanged();
				}});
		}
	}

	/**
	 * Caches the views of one strip item; key_bar is the clickable area that removes the item.
	 */
	public final class ViewKeyHolder {
		TextView key_name;
		ImageView key_img;
		ImageView delete_img;
		View key_bar;
	}
	
	/**
	 * Finishes without calling setResult, so the caller gets Android's default RESULT_CANCELED
	 * with no data, unlike onBackPressed.
	 */
	@Override
	public void onClickBk(View v){
		finish();
	}

	/**
	 * Rebuilds KeyAttri as on/off pairs for a switch module, chosen by ij_moduleid and the ij_flag
	 * bits. Each pair has key_id = ij_moduleid, and on a mode page the matching half is
	 * preselected: the valid-true entry when ij_action_mode is set, else the false one. Module ids
	 * outside the three handled ranges leave the grid empty.
	 */
	private void initSwitchKey(){
		if(KeyAttri != null){
			KeyAttri.clear();
		}
		// Module 0x11a gets the alarm pair only when bit 0x1 of ij_flag is set, and its local_id
		// is the raw ij_flag.
		if(ij_moduleid == 0x11a){
			if((ij_flag & 0x00000001) != 0){  //有报警/解除报警
	        	DsProtocol.RemoteKeyAttri ijKeyAttri = proto.newRemoteKeyAttri(ij_moduleid, ij_flag, true, getString(R.string.scenceedit_alarm));
	        	DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto.newRemoteKeyAttri(ij_moduleid, ij_flag, false, getString(R.string.scenceedit_alarm));								
				KeyAttri.add(ijKeyAttri);
				KeyAttri.add(ijKeyAttri1);				
        		if(ij_action_mode == true && isModePage == true){
					ChoosedKeyAttri.add(ijKeyAttri);
				}else if(ij_action_mode == false && isModePage == true){
					ChoosedKeyAttri.add(ijKeyAttri1);
        		}
        	}
		}else{
			// Module ids 121 to 140 build record (local_id 1) and motion (local_id 4) pairs from
			// bits 0x1 and 0x4; on a mode page both pairs are always offered.
			if(ij_moduleid >= 121 && ij_moduleid <= 140){
				if((ij_flag & 0x00000001) != 0){
	        		DsProtocol.RemoteKeyAttri ijKeyAttri = proto.newRemoteKeyAttri(ij_moduleid, 1, true, getString(R.string.scenceedit_ij_rec));
	        		DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto.newRemoteKeyAttri(ij_moduleid, 1, false, getString(R.string.scenceedit_ij_rec));					
					KeyAttri.add(ijKeyAttri);
					KeyAttri.add(ijKeyAttri1);
					if(isModePage == true){
						DsProtocol.RemoteKeyAttri ijKeyAttri2 = proto.newRemoteKeyAttri(ij_moduleid, 4, true, getString(R.string.scenceedit_ij_motion));
		        		DsProtocol.RemoteKeyAttri ijKeyAttri3 = proto.newRemoteKeyAttri(ij_moduleid, 4, false, getString(R.string.scenceedit_ij_motion));					
						KeyAttri.add(ijKeyAttri2);
						KeyAttri.add(ijKeyAttri3);
					}
					if(ij_action_mode == true && isModePage == true){
						ChoosedKeyAttri.add(ijKeyAttri);
					}else if(ij_action_mode == false && isModePage == true){
						ChoosedKeyAttri.add(ijKeyAttri1);
	        		}
	        	} 
				// The guard keeps the pairs from being added twice: with ij_flag 5 on a mode page
				// the first block already added the record and motion pairs (four keys), so this
				// block is skipped. With ij_flag 5 elsewhere, both blocks run and add one pair
				// each.
				if((ij_flag & 0x00000004) != 0 && !(isModePage == true && (ij_flag & 0x00000001) != 0)){   //有没有移动
	        		DsProtocol.RemoteKeyAttri ijKeyAttri = proto.newRemoteKeyAttri(ij_moduleid, 4, true, getString(R.string.scenceedit_ij_motion));
	        		DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto.newRemoteKeyAttri(ij_moduleid, 4, false, getString(R.string.scenceedit_ij_motion));					
					KeyAttri.add(ijKeyAttri);
					KeyAttri.add(ijKeyAttri1);
					if(isModePage == true){
						DsProtocol.RemoteKeyAttri ijKeyAttri2 = proto.newRemoteKeyAttri(ij_moduleid, 1, true, getString(R.string.scenceedit_ij_rec));
		        		DsProtocol.RemoteKeyAttri ijKeyAttri3 = proto.newRemoteKeyAttri(ij_moduleid, 1, false, getString(R.string.scenceedit_ij_rec));					
						KeyAttri.add(ijKeyAttri2);
						KeyAttri.add(ijKeyAttri3);
					}
					if(ij_action_mode == true && isModePage == true){
						ChoosedKeyAttri.add(ijKeyAttri);
					}else if(ij_action_mode == false && isModePage == true){
						ChoosedKeyAttri.add(ijKeyAttri1);
	        		}
				}
	        	
			}else if((ij_moduleid >= 11 && ij_moduleid <= 50) ){
				// Module ids 11 to 50 get the plug on/off pair with local_id set to the raw
				// ij_flag, with no flag bit check.
				DsProtocol.RemoteKeyAttri ijKeyAttri = proto.newRemoteKeyAttri(ij_moduleid, ij_flag, true, getString(R.string.scenceedit_plug));
				DsProtocol.RemoteKeyAttri ijKeyAttri1 = proto.newRemoteKeyAttri(ij_moduleid, ij_flag, false, getString(R.string.scenceedit_plug));								
				KeyAttri.add(ijKeyAttri);
				KeyAttri.add(ijKeyAttri1);
				if(ij_action_mode == true && isModePage == true){
					ChoosedKeyAttri.add(ijKeyAttri);
				}else if(ij_action_mode == false && isModePage == true){
					ChoosedKeyAttri.add(ijKeyAttri1);
				}
				
	        }
		}
		
	}
	/**
	 * Asks for a delay in whole seconds and adds it to the chosen list as its own key; the dialog
	 * can be closed only by its two buttons, as setCancelable(false) is set.
	 */
	private void showDelaySetDialog(View v){
	 	LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		final View  layout = factory.inflate(R.layout.changenick, null);
		TextView text = (TextView)layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_delay = (EditText) layout.findViewById(R.id.edt_device_nickname);
		edt_delay.addTextChangedListener(new SnTextWatcher());
		text.setText(getString(R.string.chooosekey_delay_hint));
		edt_delay.setText("");
		edt_delay.setHint(getString(R.string.chooosekey_delay_hint));
		// The numeric keyboard and single line keep the input to digits on one line; the trim and
		// length checks below still apply.
		edt_delay.setInputType(InputType.TYPE_CLASS_NUMBER);
		edt_delay.setSingleLine();
		edt_delay.setSelection(edt_delay.getText().length());
		edt_delay.setFilters(new InputFilter[] { new EditTextEnterFilter(
				getBaseContext(), edt_delay.getText().toString()) });
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);  //AlertDialog.Builder带有一个Context的构造函数
		dbuilder.setView(layout);

		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String str_delay = edt_delay.getText().toString().trim();
						// Input must be 1 to 3 characters and then 1 to 300 in value: "45" passes,
						// while "0" and "450" only show the delay info toast.
						if(str_delay.length() <= 3 && str_delay.length() >= 1){
							int delay = Integer.parseInt(str_delay);
							if(delay <= 300 && delay >= 1){
								// The key id is 0x20000000 plus the seconds, so 45 gives
								// 0x2000002D and falls inside the delay range that the strip and
								// getKeyIcon recognise.
								DsProtocol.RemoteKeyAttri delay_key = proto.newRemoteKeyAttri(0x20000000 + delay, local_id, true, getString(R.string.scenceedit_delay) 
										 + delay + getString(R.string.scenceedit_second));
								if(ChoosedKeyAttri != null){
									// Delays bypass the duplicate check in the grid listener, so
									// the same delay can be added more than once.
									ChoosedKeyAttri.add(delay_key);
									if(KeyAdapter != null)
										KeyAdapter.notifyDataSetChanged();	
								}
							}else{
								AlertToast.showAlert(context, getString(R.string.chooosekey_delay_info));
							}
						}else{
							AlertToast.showAlert(context, getString(R.string.chooosekey_delay_info));
						}
					}
				}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					// Cancel only closes the dialog; nothing is added.
					public void onClick(DialogInterface dialog, int which) {
	
					}
				});
		dbuilder.show();
	}
	
	/**
	 * Returns the drawable for a key, or 0 when no case matches. Switch devices use only valid;
	 * remotes use the shared dev_type field, and factory_id for type 0xFE.
	 */
	public int getKeyIcon(DsProtocol.RemoteKeyAttri remoteKeyAttri) {
		
		int ret=0;
		
		if(deviceType == 1){  
			if (remoteKeyAttri.valid) { 
				ret = R.drawable.scence_switch_on;
			} else {
				ret = R.drawable.scence_switch_off;
			}
		}else{
			// dev_type is the field, not a value of the key, so callers must set it for the key's
			// remote before calling, as both adapters do.
			switch(dev_type) {
			case 0x03:	
			case 0x01:
			case 0x02:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;

			case 0x08:
				ret = R.drawable.device_electric_plug;
				break;
			case 0x0a:
			case 0x0b:
			case 0x0c:
			case 0x0d:
				ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, 0);
				break;
				
			case 0x81: 
				ret =  R.drawable.device_electric_windowmid;
				break;
			case 0x84: 
				ret =  R.drawable.device_electric_plug1;
				break;
			case 0x85: 
				ret =  R.drawable.device_electric_light;
				break;
			case 0x86: 
				if (remoteKeyAttri.valid) { 
					ret = R.drawable.scence_switch_on;
				} else {
					ret = R.drawable.scence_switch_off;
				}
				break;
			case 0xFE: {
				// 自定义遥控
				switch (factory_id){
				  // factory_id 1 to 3 selects a remote-specific image through getRemoteImg; 0, 4
				  // and any other value use the generic button icon.
				  case 0:
					  ret = R.drawable.device_diy_btn;
					  break;
				  case 2:
				  case 1:
				  case 3:
					  ret = getRemoteImg(dev_type, remoteKeyAttri.key_id, factory_id);
					  break;
				  case 4:
				  default:
					  ret = R.drawable.device_diy_btn;
					  break;
				}
				  
				break;
			}
			
			}
			
			// Delay keys get the delay icon whatever dev_type is; the check runs after the switch
			// so it overrides that result.
			if(remoteKeyAttri.key_id >= 0x20000000 && remoteKeyAttri.key_id <= 0x20000000+300){  //延迟
				ret = R.drawable.scence_code_delaybefore;
		    }
			
		}    
		
		return ret;
	}
}
