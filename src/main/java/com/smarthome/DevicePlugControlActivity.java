/*
 * Shows a multi-way plug as a grid of remote keys, and for each key either sends a control command
 * or starts learning it. onCreate reads the device id, state map and flags from the intent, works
 * out the way count and mode, builds the grid rows in mData and wires up the all-on and all-off
 * bars. The key list KeyAttri comes back from a CmdRemoteKeyConfig request and is merged into the
 * row names. For each row it decides whether a click controls the key, asks to learn it, or opens
 * LearnGuideActivity. The isLearnPage flag is shared state: long-press menus set it, the next
 * click goes to learning, and LearnKey clears it again.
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
import android.widget.PopupWindow;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DevicePlugControlActivity extends MyActivity {

	private TextView text_plug_controller;
	private ImageView img_open_all,img_close_all;
	private View view_open_all,view_close_all;
	private GridView gridview_ways;
	
	private Bundle params;
	private long masterSn;
	private int local_id;
	private String name;
	/**
	 * ways defaults to 1 when the state map has no way count. mode is a bitmask, and bit value 2
	 * switches the grid to one power-on key plus one power-off key per way.
	 */
	private int ways=1,mode;
	private byte[] code,new_code;
	private int code_type;
	/**
	 * First key id of the grid. It is 51 in paired on/off mode and 1 otherwise, and initData adds
	 * the row index to it.
	 */
	private int keybase;
	private MyPlugControlAdapter MyAdapter;
	private boolean isLearnPage ;
	private AlertDialog LearnDialog;
	/**
	 * State map passed in the intent. Key 16 holds the way count and key 15 holds the mode bits.
	 */
	private Map<Integer,Integer> States;
	/**
	 * Keys already registered for this local_id. A key-list fetch replaces it and an add reply
	 * appends to it. A row counts as learned only if its key_id is found here with valid set.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri=new ArrayList<DsProtocol.RemoteKeyAttri>();
	private int factory_id,key_id,offset,get_code_type,temp_key_id;
	private View root,page,root_tuning;
	private boolean spport_forward,spport_tuning;
	private int max,which;
	private String temp_key_name,DialogDesp;
	private PopupWindow mPop,mPop_tuning;
	private boolean temp_is_add_key;
	
	/**
	 * One map per grid cell with the entries "img", "name", "key_id" and "barclick". The adapter
	 * reads the first three by position.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private ArrayList<DsProtocol.RemoteState> RemoteState=new ArrayList<DsProtocol.RemoteState>();

	private boolean isRename=false,isTuningTest=false,isFirstTuningQuery=true;
	private int time_stamp_id;
	private boolean flag_gen=false;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_light);
		
		Intent intent = getIntent();
		params = intent.getExtras(); 
		if(params!=null){	
			masterSn=params.getLong("masterSn",dispatchServer.serialNumber);
			name=params.getString("name");
			local_id=params.getInt("local_id");
			States=(Map<Integer,Integer>) params.getSerializable("state");
			isLearnPage=params.getBoolean("LearnPage",false);
			time_stamp_id=params.getInt("time_stamp_id",0);
			factory_id=params.getInt("factory_id",0);
		}
		// Missing entries fall back to defaults. For example, a map holding only {16:3} gives
		// ways=3 and mode=0.
		ways=States.get(16)==null?1:States.get(16);
		mode=States.get(15)==null?0:States.get(15);

		getViews();
		initData();
	}

	@Override
	public void onStart(){
		super.onStart();
		// onStart runs each time the activity becomes visible, including the return from
		// LearnGuideActivity. So the key list is fetched again and newly learned keys show up.
		myTask.execute("getkey");
	}
	
	
	@Override
	public void onClickBk(View v){
		finish();
	}
	
	/**
	 * Shared entry point for the all-on and all-off bars. It looks up key_id in KeyAttri and then
	 * either sends a control command, opens the learning screen, or asks whether to learn.
	 */
	public void onControlClick(int key_id,String name){
		
			boolean isFind=false,isValid=false;
			String name1="";
			for(int i=0;i<KeyAttri.size();i++)
			{
				if(KeyAttri.get(i).key_id==key_id)
				{
					isFind=true;
					isValid=(KeyAttri.get(i).valid);
					name1=KeyAttri.get(i).name;
					break;
				}
			}

			// A shared (public) device cannot learn keys. The flag is reset so that the long-press
			// learn request is dropped rather than carried over to the next click.
			if(isLearnPage && isPublic)
			{
				isLearnPage=false;
				AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_share_cannt_learn));
				return;
			}

			// An unknown key has no record on the device yet. In learn mode it is first registered
			// with valid=false through action 1 and then learned. Otherwise the user is asked
			// first.
			if(!isFind){
				
				if(isLearnPage){//点击添加并控制
					DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id,false,name);
					RemoteKey(1,Attri);//1-添加按键
					LearnKey(key_id,name);
				}else{	//点击提示按键是否已学习
					new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.is_learn))
					.setMessage(getString(R.string.nocode_islearn).replace("X", name))
					.setPositiveButton(getString(R.string.yes), new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isPublic)
							AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_share_cannt_learn));
						else{
							DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id,false, name);
							RemoteKey(1,Attri);
							LearnKey(key_id,name);
						}
					}
				})
					.setNegativeButton(getString(R.string.no), null).show();
				}
				return;
			}
			
			// A learned key outside learn mode is controlled directly. A known key in learn mode
			// is learned again. A known but invalid key leads to the learn prompt.
			if(!isLearnPage && isValid){//长按学习后点击控制按键
				RemoteCtrl(key_id,RemoteState);
				
			}else if (isLearnPage){
				LearnKey(key_id,name);
			}else{
				new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X", name))
				.setPositiveButton(getString(R.string.yes), new  DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isPublic)
							AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_share_cannt_learn));
						else
							LearnKey(key_id,name);
					}
				})
				.setNegativeButton(getString(R.string.no), null).show();
			}
	 
	}

	/**
	 * Opens LearnGuideActivity with the device, key and mode it needs. Clearing isLearnPage
	 * afterwards means the next plain click controls the key instead of learning it again.
	 */
	public void LearnKey(int key_id,String name){

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putLong("masterSn",masterSn); 
			bundle.putString("name",name);
			bundle.putInt("local_id",local_id);
			bundle.putInt("type", 132);
			bundle.putInt("key_id", key_id);
			bundle.putInt("factory_id", factory_id);
			bundle.putInt("mode",mode);
			
			intent.setClass(DevicePlugControlActivity.this, LearnGuideActivity.class);
			intent.putExtras(bundle);   
			startActivity(intent); 			
			isLearnPage=false;
	}
	
	public void onClickAllOpen(View v){
		// All-on and all-off use the fixed key ids 101 and 102 rather than grid ids.
		onControlClick(101,getString(R.string.controllerlight_open_all));
	}
	
	public void onClickAllClose(View v){
		onControlClick(102,getString(R.string.controllerlight_close_all));
	}
	

	@Override
	protected void getData() {
		// Action 0 asks the device for its full key attribute list. The reply is handled in
		// RemoteKeyHandler.
		RemoteKey(0,null);//获得按键属性列表
		
	}

	@Override
	protected void doTaskOk() {
		// Redraws the grid so that the merged names and the per-row click behaviour follow the
		// updated KeyAttri.
		MyAdapter.notifyDataSetChanged();
	}
	
	private void getViews() {
		text_plug_controller=(TextView) findViewById(R.id.text_controllerlight_title);
		text_plug_controller.setText(name );
		
		img_open_all=(ImageView) findViewById(R.id.imageView_show_lightopen0);
		img_close_all=(ImageView) findViewById(R.id.imageView_show_lightclose0);
		
		img_open_all.setImageResource(R.drawable.device_plug_open);
		img_close_all.setImageResource(R.drawable.device_plug_close);
		
		
		
		
		gridview_ways=(GridView) findViewById(R.id.GridView_controllight_ways);
		// Column count follows the mode. Paired mode always uses 2 columns (on and off side by
		// side). Otherwise ways=3 gives 3 columns, while ways=4 is laid out as 2x2.
		if((mode&2)!=0){
			keybase = 51;
			gridview_ways.setNumColumns(2);
		}else{
			keybase=1;
			if(ways==4){
				
				gridview_ways.setNumColumns(ways/2);
			}else gridview_ways.setNumColumns(ways);
		}
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setCancelable(false).setMessage(getString(R.string.learn_start));
		LearnDialog=builder.create();
		MyAdapter=new MyPlugControlAdapter(this);
		gridview_ways.setAdapter(MyAdapter);
		
		
		view_open_all=(View)findViewById(R.id.relativeLayout_show_light0);
		view_close_all=(View)findViewById(R.id.relativeLayout_show_lightclose0);					
		// Devices with factory_id 10000 hide both all-on and all-off bars.
		if(factory_id==10000)
			{
				view_open_all.setVisibility(View.GONE);
				view_close_all.setVisibility(View.GONE);
			}
		// Long press offers a single learn item. Choosing it sets isLearnPage and routes key 101
		// through onControlClick, which then takes the learn path.
		view_open_all.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				   String[] items={getString(R.string.device_btn_longac)};
				   new  AlertDialog.Builder(DevicePlugControlActivity.this).setIcon(null)
	                .setTitle(getString(R.string.device_btn_longtitle))
	                .setItems(items, new  DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	if(which==0)
	                    	{
	                    		isLearnPage=true;
	                    		onControlClick(101,getString(R.string.controllerlight_open_all));//控制打开按键事件
	                    	}
	                    }
	                })
	                .show();
	                // Returning true consumes the long press, so the bar's click handler does not
	                // also run on release.
	                return true;
				}				
		});
		
		// Same as the open-all bar but for key 102, the close-all key.
		view_close_all.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				   String[] items={getString(R.string.device_btn_longac)};
				   new  AlertDialog.Builder(DevicePlugControlActivity.this).setIcon(null)
	                .setTitle(getString(R.string.device_btn_longtitle))
	                .setItems(items, new  DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	if(which==0)
	                    	{
	                    		isLearnPage=true;
	                    		onControlClick(102,getString(R.string.controllerlight_close_all));//控制关闭按键事件
	                    	}
	                    }
	                })
	                .show();
	                return true;
				}				
		});
	}
	
	private void initData() {

		// Paired mode needs two cells per way. For example, ways=3 gives 6 cells, and without the
		// mode bit it gives 3.
		int count=0;
		if((mode&2)!=0){
			count=ways*2;
		}
		else{
			count=ways;
		}
		
		for (int i = 0; i <count; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			int img_ret;
			int way_mod;
			
			if((mode&2)!=0){
				// In paired mode cells i=0,1 belong to way 0 and i=2,3 to way 1. So way_mod=i/2
				// picks the same image for a way's on and off cells.
				way_mod=i/2;
			}else{
				way_mod=i;
			}
			
			// The first four ways get numbered images, and any way past the fourth gets the
			// generic image.
			switch (way_mod) {
			case 0:
				img_ret = R.drawable.device_plug_item1;
				break;
			case 1:
				img_ret = R.drawable.device_plug_item2;
				break;
			case 2:
				img_ret=R.drawable.device_plug_item3;
				break;
			case 3:
				img_ret=R.drawable.device_plug_item4;
				break;
			default:
				img_ret = R.drawable.device_plug_item;
				break;
			}
			map.put("img", img_ret );

			// Paired cells alternate between power on and power off. With i=3, for example, the
			// name is "2" followed by the power-off text.
			if((mode&2)!=0){
				if(i%2==0){
					map.put("name",new StringBuilder(String.valueOf(i/2+1)).append(getString(R.string.way_power_on)).toString());
				}else{
					map.put("name",new StringBuilder(String.valueOf(i/2+1)).append(getString(R.string.way_power_off)).toString());
				}
			}else{
				map.put("name",new StringBuilder(String.valueOf(i+1)).append(getString(R.string.way_switch)).toString());
			}
			// Example: mode=2 and ways=2 give key ids 51, 52, 53 and 54. mode=0 and ways=3 give 1,
			// 2 and 3.
			map.put("key_id", keybase+i );
			
				map.put("barclick", new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
			
					}
				});
			
			mData.add(map);
		}
	
	}

	private void RemoteKey(int action,DsProtocol.RemoteKeyAttri Attri){
		// The network handle for "RemoteKey" is registered once, on first use. Later calls reuse
		// it, so every config packet goes out on the same handle.
		if(getHandle("RemoteKey")==null){
			pushHandle("RemoteKey", getHandle());
		}
		// If clone returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("CmdRemoteKeyConfig",getHandle("RemoteKey"),RemoteKeyHandler);
		if(pkt !=null){
			// sData is an inherited field that is overwritten on each send. Key fields are added
			// only for actions that carry a key: 1 adds, 2 renames, and 0 lists with Attri null.
			this.sData = new Bundle();		   
			sData.putLong("mastersn",dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			if(Attri!=null){
				sData.putInt("key_id",Attri.key_id);
				sData.putBoolean("valid",Attri.valid);
				sData.putString("name",Attri.name);
			}
			// A non-zero result from makeSendBuffer means the bundle could not be encoded. The
			// error is shown and the packet is not queued on rsThread.
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(DevicePlugControlActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
			}
		}
	}

	/**
	 * Handles replies to every CmdRemoteKeyConfig action. It tells them apart by the "action"
	 * value in rData.
	 */
	private Handler  RemoteKeyHandler=new MyHandler(){

		public void handleMessage(Message msg){
			if(getError(msg)!=0){
				AlertToast.showAlert(DevicePlugControlActivity.this, 
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			}else{
				ArrayList<DsProtocol.RemoteKeyAttri> Key=(ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// A list reply replaces KeyAttri and caches it in GKeyList under local_id as a
				// string, then copies the stored names onto matching grid rows.
				if(rData.getInt("action")==0){//获取按键属性
					KeyAttri=Key;
					
					//将查询到的按键列表保存到gcfg中
					GKeyList.put(""+local_id, Key);
					gcfg.put("KeyList", GKeyList);
					    // The inner loop does not stop at the first match, so if a key_id appears
					    // twice the last entry's name wins.
					    for(int i=0;i<mData.size();i++)
					    {
							for(int j=0;j<KeyAttri.size();j++){
								if(((Integer)mData.get(i).get("key_id")).intValue()==KeyAttri.get(j).key_id){
									// For factory 10000, stored names "51" to "58" are shown as
									// fixed labels for ways 1 to 4, alternating power on and power
									// off. Any other name is shown as stored.
									if(factory_id==10000){
										if(KeyAttri.get(j).name.equals("51")){
											mData.get(i).put("name", "1路通电");
										}else if(KeyAttri.get(j).name.equals("52")){
											mData.get(i).put("name", "1路断电");
										}else if(KeyAttri.get(j).name.equals("53")){
											mData.get(i).put("name", "2路通电");
										}else if(KeyAttri.get(j).name.equals("54")){
											mData.get(i).put("name", "2路断电");
										}else if(KeyAttri.get(j).name.equals("55")){
											mData.get(i).put("name", "3路通电");
										}else if(KeyAttri.get(j).name.equals("56")){
											mData.get(i).put("name", "3路断电");
										}else if(KeyAttri.get(j).name.equals("57")){
											mData.get(i).put("name", "4路通电");
										}else if(KeyAttri.get(j).name.equals("58")){
											mData.get(i).put("name", "4路断电");
										}else{
											mData.get(i).put("name",KeyAttri.get(j).name );
										}
									}else{
										mData.get(i).put("name",KeyAttri.get(j).name );
									}
								}
							}	
					    }
				}else if(rData.getInt("action")==1){//添加按键取返回值
					// An add reply appends the returned keys, so later clicks find them without a
					// new fetch.
					for(int i=0;i<Key.size();i++)
						KeyAttri.add(Key.get(i));
				}
				
				// Any successful reply, including a rename (action 2), stops the task started in
				// onStart.
				if(!myTask.isCancelled()){
					myTask.setCancel(true);
				}
				
				
			}
		}
	};
	
	/**
	 * Sends a control command for one key. It uses the masterSn from the intent and its own
	 * "RemoteCtrl" handle, registered once like the one for RemoteKey.
	 */
	protected void RemoteCtrl(int key_id, ArrayList<DsProtocol.RemoteState> RemoteState){
		if(getHandle("RemoteCtrl")==null){
			pushHandle("RemoteCtrl", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCtrl",getHandle("RemoteCtrl"),RemoteCtrlHandler);
		if(pkt !=null){
			this.sData = new Bundle();		   
			sData.putLong("mastersn",masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			// repeat is always sent as 0, so each tap sends the key once.
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);
			
			if(pkt.makeSendBuffer(sData)!=0){
				AlertToast.showAlert(DevicePlugControlActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			}else{
				rsThread.add(pkt);
				
			}
		}
	}

	/**
	 * Control replies only show errors; a success needs no update to the screen.
	 */
	protected Handler  RemoteCtrlHandler=new MyHandler(){

		public void handleMessage(Message msg){
			if(getError(msg)!=0){
				AlertToast.showAlert(DevicePlugControlActivity.this, 
						getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};	
	
	
	     /**
	      * Caches the row's views in the recycled cell's tag, so findViewById runs only when a
	      * cell is first inflated.
	      */
	     public final class ViewHolder{
		   	View bar;
		    ImageView img;
		    TextView name;
		    
		}


	/**
	 * Adapter over mData. Every bind also looks the row up in KeyAttri and picks the click
	 * behaviour that fits.
	 */
	public class MyPlugControlAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private Context context;
		
		public MyPlugControlAdapter(Context context){
			this.context=context;
			this.mInflater=LayoutInflater.from(context);			
		}
		
		public int getCount() {
			return mData.size();
		}
		
			
		public Object getItem(int position) {
			return mData.get(position);
		}

		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(final int position, 
				View convertView, ViewGroup parent){
			final ViewHolder holder;
			
			// A null convertView means a new cell must be inflated. Otherwise the cached holder is
			// reused and only the data and listeners are replaced.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.controller_light_waystyle, null);
				holder.name=(TextView) convertView.findViewById(R.id.text_controllerlight_light);
				holder.img=(ImageView) convertView.findViewById(R.id.imageView_controllerlight_light);
				holder.bar=convertView.findViewById(R.id.relativeLayout_controllerlight_lightstyle);
					
				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder) convertView.getTag();
			
			}
			
			
			holder.img.setImageResource((Integer) mData.get(position).get("img"));
			holder.name.setText((String) mData.get(position).get("name"));
			
			// The learned and registered state is read from KeyAttri at bind time. That is why
			// doTaskOk and the rename code call notifyDataSetChanged after KeyAttri or the names
			// change.
			boolean isValid=false,isFind=false;
			for(int i=0;i<KeyAttri.size();i++)
			{
				if(KeyAttri.get(i).key_id==(Integer)mData.get(position).get("key_id"))
				{
					isValid=KeyAttri.get(i).valid;
					isFind=true;
					break;
				}
			}
			addOnClickListener(isFind,isValid, holder, (Integer)mData.get(position).get("key_id"),position);

			return convertView;
		}
		
		/**
		 * Picks one of three click listeners from the state at bind time: not registered, learned
		 * with learn mode off, or registered but needing learning. isLearnPage is read again when
		 * the click happens.
		 */
		private void addOnClickListener(boolean isFind,final boolean isValid,final ViewHolder holder,final int key_id,final int position){
			if(!isFind)//未学习并且点击控制或者学习时
			{
				holder.bar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							// An unregistered key is first added with valid=false and then
							// learned, matching the same path in onControlClick.
							if(isLearnPage){
								DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id,false,(String)mData.get(position).get("name"));
								RemoteKey(1,Attri);//1-添加按键
								LearnKey(key_id,(String)mData.get(position).get("name"));
								
							}else{
								new AlertDialog.Builder(DevicePlugControlActivity.this)
								.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
								.setTitle(getString(R.string.is_learn))
								.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
								.setPositiveButton(getString(R.string.yes), new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(isPublic){
											AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_share_cannt_learn));
										}
										else{
											DsProtocol.RemoteKeyAttri Attri=proto.newRemoteKeyAttri(key_id, local_id,false,(String)mData.get(position).get("name"));
											RemoteKey(1,Attri);//1-添加按键
											LearnKey(key_id,(String)mData.get(position).get("name"));
										}
									}
								})
								.setNegativeButton(getString(R.string.no), null).show();		
							}				
						}
					});
			}else if(!isLearnPage && isValid)//已学习并且点击控制
			{
				// A learned key sends the control command with the current RemoteState list.
				holder.bar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						RemoteCtrl(key_id,RemoteState);
						
					}
				});
			}else//已学习并且点击学习
			{
					// Covers a registered key that is invalid, and any key bound while isLearnPage
					// was true. Clicking learns directly in learn mode and otherwise asks first.
					holder.bar.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(isLearnPage)
								LearnKey(key_id,(String)mData.get(position).get("name"));
							else
							{
								new AlertDialog.Builder(DevicePlugControlActivity.this)
								.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
								.setTitle(getString(R.string.is_learn))
								.setMessage(getString(R.string.nocode_islearn).replace("X", holder.name.getText().toString()))
								.setPositiveButton(getString(R.string.yes), new  DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if(isPublic)
											AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_share_cannt_learn));
										else
											LearnKey(key_id,(String)mData.get(position).get("name"));
									}
								})
								.setNegativeButton(getString(R.string.no), null).show();
							}
						}
					});	
			}
			
			// Long press offers rename (item 0) and learn (item 1). Returning true consumes the
			// press so the click listener does not also run.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					
					    String[] items={getString(R.string.rename_device),getString(R.string.device_btn_longac)};
					    // Shared devices get no menu, but the press is still consumed.
					    if(isPublic)
					    	return true;
					    else				   
							  new  AlertDialog.Builder(DevicePlugControlActivity.this)
							   .setTitle(holder.name.getText().toString())
			                   .setItems(items, new  DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialog, int which) {
			                        	if(which==0){
			                        		// rename_key stays null when the key is not registered
			                        		// yet. showChangeKeyName then adds it rather than
			                        		// renaming it.
			                        		DsProtocol.RemoteKeyAttri rename_key = null;
			                        		for(int i=0;i<KeyAttri.size();i++)
			                        		{
			                        			if(KeyAttri.get(i).key_id==key_id){
			                        				rename_key = KeyAttri.get(i);
			                        				break;
			                        			}
			                        		}
			                        		// The row is found again by key_id, and pos falls back
			                        		// to 0 if no row matches.
			                        		int pos = 0;
			                        		for(int i=0;i<mData.size();i++){
			                        			if((Integer)mData.get(i).get("key_id") == key_id)
			                        			{
			                        				pos = i;
			                        				break;
			                        			}
			                        		}
			                        		showChangeKeyName(rename_key, pos,key_id);
			                        	}
			                        	else if(which==1){
			                        		isLearnPage=true;
			                        		LearnKey(key_id,(String)mData.get(position).get("name"));
			                        	}
			                        }
			                    })		
			                    .show();  
							  
							  return true;
			                 }		
			});
		}	
	}
		
	/**
	 * Edits a key's display name. Depending on whether the key is already registered, it sends
	 * either a rename (action 2) or an add with the new name (action 1).
	 */
	private void showChangeKeyName(final DsProtocol.RemoteKeyAttri key,final int position,final int key_id){

		   LayoutInflater inflater = (LayoutInflater)this  
		   			.getSystemService(LAYOUT_INFLATER_SERVICE);  
		   View layout = inflater.inflate(R.layout.changenick, null);  
			TextView text=(TextView) layout.findViewById(R.id.text_device_chgnick);	
			final EditText 	edt_nickname=(EditText) layout.findViewById(R.id.edt_device_nickname);
			
			text.setText(getString(R.string.changenick_input_title));
			edt_nickname.setText((String) mData.get(position).get("name"));
			edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString()) });
			edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
			
			AlertDialog.Builder dbuilder=new AlertDialog.Builder(this);  
			dbuilder.setView(layout);  	
			dbuilder. setCancelable(false); 	
					
			dbuilder.setPositiveButton(getString(R.string.modify), new  DialogInterface.OnClickListener() {
		                
	               @Override  
	               public void onClick(DialogInterface dialog, int which) {  
	   
	            	   String newName=edt_nickname.getText().toString();
	            	   // The name is rejected if it is empty, unchanged, or exactly 12 digits once
	            	   // spaces are removed. For example, "1234 5678 9012" is refused, while
	            	   // "12345" passes.
	            	   if(newName.equals("")){
	            		   AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.device_no_name));
	            	   }
	            	   else if(newName.equals((String) mData.get(position).get("name"))){
	            		   AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_samenick));
	            	   }else if(newName.replaceAll(" ","").length()==12
	            			   && newName.replaceAll(" ","").matches("[0-9]+")){
							AlertToast.showAlert(DevicePlugControlActivity.this, getString(R.string.info_illegal_nick));
						}
	            	   else{
		            	   // A registered key is renamed in place in KeyAttri and sent with action
		            	   // 2. An unregistered one is added with valid=false, and isRename
		            	   // records that this add came from a rename.
		            	   if(key!=null){
		            		   key.name=edt_nickname.getText().toString();
		            		   RemoteKey(2,key);
		            	   }
		            	   else{
		            		   DsProtocol.RemoteKeyAttri newkey = proto.newRemoteKeyAttri(key_id, local_id, false, edt_nickname.getText().toString());
		            		   isRename = true;
		            		   RemoteKey(1,newkey);
		            	   }
		            	   // The row name and grid are updated right away, without waiting for the
		            	   // device reply. If the request fails, the new name stays visible until
		            	   // the next key-list fetch replaces it.
		            	   mData.get(position).put("name", edt_nickname.getText().toString());
		            	   MyAdapter.notifyDataSetChanged();
	            	   }
	               }
				})  
				.setNegativeButton(getString(R.string.cancel), null)
				.show();
	}
	

}
