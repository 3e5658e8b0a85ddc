/*
 * Shows one light controller as a grid of switch keys, sending a control command when a key has a
 * learned code and otherwise starting learning in LearnGuideActivity. onCreate reads the device
 * extras, builds the grid rows in mData and the adapter, and onStart runs myTask, whose getData
 * asks the server for the stored key list. RemoteKeyHandler stores that list in KeyAttri, copies
 * stored names onto matching rows and cancels myTask; the adapter then binds click handlers from
 * KeyAttri and the shared isLearnPage flag. Renames and new keys go back through RemoteKey; taps
 * on learned keys go through RemoteCtrl.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceLightControlActivity extends MyActivity{
	private GridView gridview_ways;
	private View view_open_all,view_close_all;
	private TextView text_light_controller;
	private String name;
	private Bundle params;
	private MyLightControlAdapter MyAdapter;
	private long masterSn;
	/**
	 * keybase is the key_id of the first grid row (0x33 in paired open/close mode, 0x01
	 * otherwise); row i always gets key_id keybase+i, so changing it shifts every key sent to the
	 * server.
	 */
	private int local_id,ways = 1,keybase,mode,factory_id;
	/**
	 * Server-side key records for this device; a row counts as learned only if a record with its
	 * key_id exists and is valid. Replaced wholesale on a fetch (action 0), appended to on an add
	 * (action 1).
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri = new ArrayList<DsProtocol.RemoteKeyAttri>();
	/**
	 * One map per grid row with "img" (drawable id), "name", "key_id" and an unused "barclick"
	 * listener; the adapter reads it by position.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String,Object>>();
	private ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
	/**
	 * Raw state map from the launching screen; only keys 15 and 16 are read.
	 */
	private Map<Integer,Integer> States;
	/**
	 * isLearnPage makes the next key tap start learning instead of controlling; LearnKey clears
	 * it, so it lasts for a single learn launch.
	 */
	private boolean isLearnPage,isRename=false;
	public final class ViewHolder {
		ImageView img;
		TextView name;
		View bar;
	}
	@Override
	public void onCreate(Bundle savedInstanceState){ 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_light);
		
		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null){
			// Falls back to the dispatch server's own serial number when no masterSn extra was
			// passed.
			masterSn = params.getLong("masterSn",dispatchServer.serialNumber);
			name = params.getString("name");
			local_id = params.getInt("local_id");
			States = (Map<Integer,Integer>)params.getSerializable("state");
			factory_id = params.getInt("factory_id", 0);
			isLearnPage = params.getBoolean("LearnPage",false);
		}
		// state 16 holds the number of ways, state 15 the LED mode
		ways = States.get(16) == null ? 1 : States.get(16);
		mode = States.get(15) == null ? 0 : States.get(15);
		
		// getViews must run before initData: it sets keybase, which initData uses for every row's
		// key_id.
		getViews();
		initData();
	}
	@Override
	public void onStart(){ 
		super.onStart();
		// Starts the background fetch of stored keys; the result reaches RemoteKeyHandler, which
		// cancels myTask.
		myTask.execute("getkey");
	}
	@Override
    public void onClickBk(View v){
		this.finish();
	}
	/**
	 * Handles the open-all and close-all buttons (key ids 101/102, the same values as 0x65/0x66
	 * used by their long-press learn). The key is looked up in KeyAttri; a valid key outside learn
	 * mode is sent at once, a found key in learn mode opens learning directly, and any other case
	 * asks first.
	 */
	public void onControlClick(final int key_id,final String name){
		boolean isFind = false;
		boolean isValid = false;
		for(int i=0;i<KeyAttri.size();i++){
			if(KeyAttri.get(i).key_id == key_id){
				isFind = true;
				isValid = KeyAttri.get(i).valid;
				String name1 = KeyAttri.get(i).name;
				break;
			}
		}
		// Learning is refused for a public (shared) device; the flag is reset so the next tap
		// behaves normally.
		if(isLearnPage && isPublic){
			isLearnPage = false;
			AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_share_cannt_learn));
			return;
		}
		if(isFind){
			if(!isLearnPage&&isValid){
				RemoteCtrl(key_id,RemoteState);
			}else if(isLearnPage){
				LearnKey(key_id,"");
			}else{
				new AlertDialog.Builder(DeviceLightControlActivity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(isPublic){
							AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_share_cannt_learn));
						}else{
							LearnKey(key_id,name);
						}
					}

				}).setNegativeButton(getString(R.string.no), null)
				.show();
			}
		}else{
			// An unknown key is first registered with valid=false (action 1), then learning
			// starts, so the guide has a key record to fill.
			if(isLearnPage){
				DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
				RemoteKey(1, Attri);
				LearnKey(key_id, name);
			}else{
				new AlertDialog.Builder(DeviceLightControlActivity.this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(isPublic){
							AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_share_cannt_learn));
						}else{
							DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, name);
							RemoteKey(1, Attri);
							LearnKey(key_id, name);
						}
					}

				})
				.setNegativeButton(getString(R.string.no), null)
				.show();
			}
		}
	}
	/**
	 * Passes the device context, key id and LED mode to LearnGuideActivity; 0x85 is sent as "type"
	 * unchanged.
	 */
	public void LearnKey(int key_id,String name){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", 0x85);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", factory_id);
		bundle.putInt("mode", mode);
		intent.setClass(this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// Clearing the flag here makes a later tap on this screen a normal control tap again.
		isLearnPage = false;
	}
	public void onClickAllOpen(View v){
		onControlClick(101, getString(R.string.controllerlight_open_all));
	}
	public void onClickAllClose(View v){
		onControlClick(102, getString(R.string.controllerlight_close_all));
	}
	@Override
	protected void getData(){
		// Action 0 with no attributes requests the device's full key list.
		RemoteKey(0, null);
	}
	@Override
	protected void doTaskOk(){
		// Redraws the grid so click handlers are rebound against the latest KeyAttri.
		MyAdapter.notifyDataSetChanged();
	}
	private void getViews(){
		text_light_controller = (TextView)findViewById(R.id.text_controllerlight_title);
		text_light_controller.setText(name);
		gridview_ways = (GridView)findViewById(R.id.GridView_controllight_ways);
		// mode bit 2: separate open and close keys per way
		if((mode&2)!=0){
			keybase = 0x33;
			gridview_ways.setNumColumns(2);
		}else{
			keybase = 0x01;
			if(ways == 4){
				gridview_ways.setNumColumns(ways/2);
			}else{
				gridview_ways.setNumColumns(ways);
			}
		}
		new AlertDialog.Builder(this).setCancelable(false).setMessage(getString(R.string.learn_start));
		MyAdapter = new MyLightControlAdapter(this);
		gridview_ways.setAdapter(MyAdapter);
		view_open_all = (View)findViewById(R.id.relativeLayout_show_light0);
		view_close_all = (View)findViewById(R.id.relativeLayout_show_lightclose0);
		// For factory_id 10000 the all-open/all-close buttons are hidden.
		if(factory_id == 10000){
			view_open_all.setVisibility(View.GONE);
			view_close_all.setVisibility(View.GONE);
		}
		// Long-pressing all-open offers a single "learn" item; choosing it sets learn mode so
		// onControlClick goes to LearnGuideActivity.
		view_open_all.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	new AlertDialog.Builder(DeviceLightControlActivity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))     
				.setItems(new String[]{getString(R.string.device_btn_longac)}, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(which==0){
							isLearnPage = true;
							onControlClick(0x65, getString(R.string.controllerlight_open_all));
						}
					}
				}).show();
		        return true;
		    }
		});
		view_close_all.setOnLongClickListener(new View.OnLongClickListener() {
		    @Override
		    public boolean onLongClick(View v) {
		    	new AlertDialog.Builder(DeviceLightControlActivity.this)
				.setIcon(null)
				.setTitle(getString(R.string.device_btn_longtitle))     
				.setItems(new String[]{getString(R.string.device_btn_longac)}, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if(which==0){
							isLearnPage = true;
							onControlClick(0x66, getString(R.string.controllerlight_close_all));
						}
					}
				}).show();
		        return true;
		    }
		});
	}
	/**
	 * Builds the grid rows. In paired mode there are two rows per way (even i open, odd i close),
	 * so with ways=2 and keybase 0x33 the rows get key ids 0x33..0x36 and names "1"+open,
	 * "1"+close, "2"+open, "2"+close; otherwise one row per way.
	 */
	private void initData(){
		Map<String, Object> map;
		int img_ret,count;
		if((mode&2)!=0){
			count = ways*2;
		}else{count = ways;}
		for (int i = 0; i < count; i++) {  
			map = new HashMap<String, Object>();
			int way_mod;
			if((mode&2)!=0){
				way_mod = i/2;
			}else{way_mod = i;}
			// Picks the picture by way index 0-3; any nonzero mode alternates open and closed
			// images by the parity of i, mode 0 always uses the closed image, and indexes above 3
			// fall back to the generic light image.
			switch(way_mod){
			case 0:
					if(mode == 0){
						img_ret = R.drawable.device_light_close1;
					}else{
						if(i%2 == 0){
							img_ret = R.drawable.device_light_open1;
						}else{
							img_ret = R.drawable.device_light_close1;
						}
					}
					break;
			case 1:
					if(mode == 0){
						img_ret = R.drawable.device_light_close2;
					}else{
						if(i%2 == 0){
							img_ret = R.drawable.device_light_open2;
						}else{
							img_ret = R.drawable.device_light_close2;
						}
					}
					break;
			case 2:
					if(mode == 0){
						img_ret = R.drawable.device_light_close3;
					}else{
						if(i%2 == 0){
							img_ret = R.drawable.device_light_open3;
						}else{
							img_ret = R.drawable.device_light_close3;
						}
					}
					break;
			case 3:
					if(mode == 0){
						img_ret = R.drawable.device_light_close4;
					}else{
						if(i%2 == 0){
							img_ret = R.drawable.device_light_open4;
						}else{
							img_ret = R.drawable.device_light_close4;
						}
					}
					break;
			default:
				img_ret = R.drawable.device_light_close;
				break;
			}
			map.put("img", img_ret);
			if((mode&2)!=0){
				if(i%2==0){
					map.put("name", (i/2+1)+getString(R.string.way_open));
				}else{
					map.put("name", (i/2+1)+getString(R.string.way_close));
				}
			}else{
				map.put("name", (i+1)+getString(R.string.way_switch));
			}
			map.put("key_id",keybase+i);
			map.put("barclick", new View.OnClickListener() {
                @Override
                public void onClick(View v) {       
                }
          });
			mData.add(map);  
		}  
	}
	/**
	 * Handles replies to RemoteKey. On a fetch it replaces KeyAttri, caches the list in GKeyList
	 * under local_id and stores that map in gcfg, then overwrites row names with stored names
	 * wherever key_id matches; on an add it appends the returned records.
	 */
	private Handler RemoteKeyHandler = new MyActivity.MyHandler(){
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg){ 
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceLightControlActivity.this,getErrStr(errNo,getString(R.string.info_getusrerr)));
			}else{
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>)rData.getSerializable("KeyAttri");
				if(rData.getInt("action")==0){
					KeyAttri = Key;
					GKeyList.put(local_id+"",Key);
					gcfg.put("KeyList", GKeyList);
					for(int i=0;i<mData.size();i++){
						for(int j=0;j<KeyAttri.size();j++){
							if(((Integer)mData.get(i).get("key_id")).intValue()==KeyAttri.get(j).key_id){
								// For factory_id 10000 eight fixed stored names ("51" to "58") are
								// shown as per-way open/close labels; any other name is shown as
								// stored.
								if(factory_id == 10000){
									if(KeyAttri.get(j).name.equals("51")){
										mData.get(i).put("name", "1"+"路开");
									}else if(KeyAttri.get(j).name.equals("52")){
										mData.get(i).put("name", "1"+"路关");
									}else if(KeyAttri.get(j).name.equals("53")){
										mData.get(i).put("name", "2"+"路开");
									}else if(KeyAttri.get(j).name.equals("54")){
										mData.get(i).put("name", "2"+"路关");
									}else if(KeyAttri.get(j).name.equals("55")){
										mData.get(i).put("name", "3"+"路开");
									}else if(KeyAttri.get(j).name.equals("56")){
										mData.get(i).put("name", "3"+"路关");
									}else if(KeyAttri.get(j).name.equals("57")){
										mData.get(i).put("name", "4"+"路开");
									}else if(KeyAttri.get(j).name.equals("58")){
										mData.get(i).put("name", "4"+"路关");
									}else{
										mData.get(i).put("name", KeyAttri.get(j).name);
									}
								}else{
									mData.get(i).put("name", KeyAttri.get(j).name);
								}
							}
						}
					}
					MyAdapter.notifyDataSetChanged();
				}else if(rData.getInt("action")==1){
					for(int i=0;i<Key.size();i++){
						DeviceLightControlActivity.this.KeyAttri.add(Key.get(i));
					}
				}
				// Whatever the action, a successful reply ends the background fetch task.
				if(!myTask.isCancelled()){myTask.setCancel(true);}
			}
		}
	};
	/**
	 * Control replies only matter on failure, which shows a toast; success changes nothing here.
	 */
	protected Handler RemoteCtrlHandler = new MyActivity.MyHandler(){
		public void handleMessage(Message msg){ 
			if(getError(msg)!=0){
				AlertToast.showAlert(DeviceLightControlActivity.this,getErrStr(errNo,getString(R.string.info_getusrerr)));
			}
		}
	};
	/**
	 * Sends a key-config request: action 0 fetches, 1 adds the given key, 2 updates it after a
	 * rename. It reuses one handle per command name, created on first use, and queues the packet
	 * on rsThread only if makeSendBuffer returns 0; otherwise it shows the packet's error. Here
	 * mastersn comes from dispatchServer, not from masterSn.
	 */
	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri){
		if (getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteKeyConfig",getHandle("RemoteKey"),RemoteKeyHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putLong("mastersn",dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if(Attri != null){
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(DeviceLightControlActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	/**
	 * Sends a control command for one key with repeat 0 and the current RemoteState list,
	 * addressed to masterSn; same handle reuse and error handling as RemoteKey.
	 */
	protected void RemoteCtrl(int key_id,ArrayList<DsProtocol.RemoteState> RemoteState){
		if (getHandle("RemoteCtrl") == null) {
			pushHandle("RemoteCtrl", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCtrl",getHandle("RemoteCtrl"),RemoteCtrlHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
    		sData.putInt("local_id", local_id);
    		sData.putInt("key_id", key_id);
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(DeviceLightControlActivity.this,getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}
	/**
	 * Rename dialog prefilled with the row's current name. key is null when the row has no stored
	 * record; position selects the row to update.
	 */
	private void showChangeKeyName(final DsProtocol.RemoteKeyAttri key,final int position,final int key_id){
		LayoutInflater factory = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.changenick, null);
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		text.setText(getString(R.string.changenick_input_title));
		edt_nickname.setText((String)mData.get(position).get("name"));
		// The filter is built with the starting text, so it can compare edits against the original
		// name.
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(DeviceLightControlActivity.this.getBaseContext(),edt_nickname.getText().toString()) });
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(DeviceLightControlActivity.this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int arg1) {
					String newName = edt_nickname.getText().toString();
	                if (newName.equals("")) {
	                    AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.device_no_name));
	                } else if (newName.equals(mData.get(position).get("name"))) {
	                    AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_samenick));
	                } else if(newName.replaceAll(" ","").length()== 12 && newName.replaceAll(" ", "").matches("[0-9]+")){
	                	AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_illegal_nick));
	                } else {
	                    // An existing record is renamed in place and sent as an update (action 2);
	                    // a row without a record is registered as a new, not-yet-valid key (action
	                    // 1) with isRename set.
	                    if(key != null){
	                    	key.name = edt_nickname.getText().toString();
	                    	RemoteKey(2, key);
	                    }else{
	                    	DsProtocol.RemoteKeyAttri newkey = proto.newRemoteKeyAttri(key_id, local_id, false, edt_nickname.getText().toString());
	                    	isRename = true;
	                    	RemoteKey(1, newkey);
	                    }
						// The grid shows the new name at once, without waiting for the server
						// reply.
						mData.get(position).put("name", edt_nickname.getText().toString());
						MyAdapter.notifyDataSetChanged();
	                }
	            }       
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}
	/**
	 * Grid adapter over mData; each bind works out the row's learned state from KeyAttri and
	 * attaches matching click handlers.
	 */
	public class MyLightControlAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context context;
		public MyLightControlAdapter(Context context){
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		@Override
		public int getCount(){
			return mData.size();
		}
		@Override
		public Object getItem(int position){
			return mData.get(position);
		}
		@Override
		public long getItemId(int position){
			return position;
		}
		public View getView(final int position,View convertView,ViewGroup parent){
			final ViewHolder holder;
			// Recycled views keep their ViewHolder in the tag, so the lookups run once per
			// inflated view.
			if(convertView==null){
				holder=new ViewHolder();  
				convertView = mInflater.inflate(R.layout.controller_light_waystyle, null);
				holder.name=(TextView)convertView.findViewById(R.id.text_controllerlight_light);
				holder.img=(ImageView)convertView.findViewById(R.id.imageView_controllerlight_light);
				holder.bar=convertView.findViewById(R.id.relativeLayout_controllerlight_lightstyle);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			holder.img.setImageResource((Integer)mData.get(position).get("img"));
			holder.name.setText((String)mData.get(position).get("name"));
			
			// The learned state is read on every bind, so a KeyAttri change only takes effect
			// after notifyDataSetChanged.
			boolean isFind = false;
			boolean isValid = false;
			for(int i=0;i<KeyAttri.size();i++){
				if(KeyAttri.get(i).key_id == ((Integer)mData.get(position).get("key_id")).intValue()){
					isValid = KeyAttri.get(i).valid;
					isFind = true;
					break;
				}
			}
			addOnClickListener(isFind, isValid, holder, (Integer)mData.get(position).get("key_id"), position);
			return convertView;
		}
		
		/**
		 * Listeners are reattached on every bind because recycled views may come from a row with a
		 * different key. The unknown-key handler checks isLearnPage when tapped, while the
		 * sent-directly choice for valid keys is fixed at bind time.
		 */
		private void addOnClickListener(final boolean isFind,final boolean isValid,final ViewHolder holder,final int key_id,final int position){
			if(!isFind){
				holder.bar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isLearnPage){
							// As in onControlClick, the key is registered with valid=false before
							// learning starts.
							DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, (String)mData.get(position).get("name"));
							RemoteKey(1, Attri);
							LearnKey(key_id,(String)mData.get(position).get("name"));
						}else{
							new AlertDialog.Builder(DeviceLightControlActivity.this)
							.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
							.setTitle(getString(R.string.is_learn))
							.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									if(isPublic){
										AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_share_cannt_learn));
									}else{
										DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, (String)mData.get(position).get("name"));
										RemoteKey(1, Attri);
										LearnKey(key_id,(String)mData.get(position).get("name"));
									}
								}

							}).setNegativeButton(getString(R.string.no), null)
							.show();
						}
					}
				});
			}else{
				if(!isLearnPage&&isValid){
					holder.bar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RemoteCtrl(key_id,RemoteState);
						}
					});
				}else{
					holder.bar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A found but invalid key skips registration and goes straight to
							// learning or the learn prompt.
							if(isLearnPage){
								LearnKey(key_id,(String)mData.get(position).get("name"));
							}else{
								new AlertDialog.Builder(DeviceLightControlActivity.this)
								.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
								.setTitle(getString(R.string.is_learn))
								.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
								.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int which)
									{
										if(isPublic){
											AlertToast.showAlert(DeviceLightControlActivity.this,getString(R.string.info_share_cannt_learn));
										}else{
											LearnKey(key_id,(String)mData.get(position).get("name"));
										}
									}

								}).setNegativeButton(getString(R.string.no), null)
								.show();
							}
						}
					});
				}
			}
			
			holder.bar.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					// Public devices consume the long press without offering rename or learn.
					if(isPublic){return true;}
					String[] items = { getString(R.string.rename_device), getString(R.string.device_btn_longac) };
					new AlertDialog.Builder(DeviceLightControlActivity.this)  
					.setTitle(holder.name.getText().toString())     
				    .setItems(items, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if(which==0){
								DsProtocol.RemoteKeyAttri rename_key = null;
								int i,pos=0;
								// Rename looks up the record and row by key_id rather than using
								// the bound position; rename_key stays null when no record exists,
								// and pos defaults to 0 if no row matches.
								for(i=0;i<KeyAttri.size();i++){
									if(KeyAttri.get(i).key_id == key_id){
										rename_key = KeyAttri.get(i);
										break;
									}
								}
								for(i=0;i<mData.size();i++){
									if(((Integer)mData.get(i).get("key_id")).intValue() == key_id){
										pos = i;
										break;
									}
								}
								showChangeKeyName(rename_key,pos,key_id);
							}else if(which==1){
								// Learn from the menu sets the flag, which LearnKey clears again
								// right after launching the guide.
								isLearnPage = true;
								LearnKey(key_id,(String)mData.get(position).get("name"));
							}
						}
					}).show();
		        return true;
		    }
		});
		}
	}
}
