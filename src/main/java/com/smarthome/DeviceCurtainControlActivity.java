/*
 * Curtain remote-control screen: the open, stop and close buttons send control commands for a
 * device's keys, and a key with no valid code leads the user into learning one. On start the
 * device's key list is requested, and the reply fills KeyAttri, which onControlClick then consults
 * to send a command, open the learning guide or ask to learn. Learning, testing, tuning and saving
 * a code go through CmdRemoteCode packets, and RemoteCodeHandler chains the steps by the action
 * value in each reply. TimeOutThread counts down on its own thread and posts tick and expiry
 * messages to myMessageHandler, which updates or cancels LearnDialog on the UI thread. The flags
 * isFirstTuningQuery, isTuningTest and flag_gen carry state between replies and are reset when a
 * flow is declined or a save succeeds.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol.RemoteKeyAttri;
import com.smarthome.proto.DsProtocol.RemoteState;

import java.util.ArrayList;
import java.util.Map;

public class DeviceCurtainControlActivity extends MyActivity {

 	private long masterSn;      // master serial number
    private int local_id;
    private String name;
    private int type;
 	/**
 	 * State values keyed by state id, taken from the "state" extra; only entry 16 is read, in
 	 * onCreate.
 	 */
 	private Map<Integer, Integer> States;
 	/**
 	 * Sent with every control command; onCreate adds its single entry.
 	 */
 	private ArrayList<RemoteState>       RemoteState = new ArrayList<RemoteState>(); 
 	/**
 	 * Key attributes of this device as last reported: replaced by an action 0 reply, extended by
 	 * an action 1 reply, and marked valid when a save reply arrives.
 	 */
 	private ArrayList<RemoteKeyAttri>    KeyAttri = new ArrayList<RemoteKeyAttri>();
 	/**
 	 * When true, the next control click leads to learning instead of sending a command; LearnKey
 	 * and the shared-device notice clear it.
 	 */
 	private boolean isLearnPage;
 	 
    private TextView        text_title;
    private ImageView       image_open;
    private View   			view_open; 
    private View   			view_stop;
    private View   			view_close; 
    private Button  		btn_save;
	private View 			page;
	private PopupWindow 	mPop; 
	private View 			root; 
	private PopupWindow 	mPop_tuning;
	private View 			root_tuning;
	/**
	 * Built once in getViews and reused; it cannot be cancelled by the user, and each countdown
	 * tick rewrites its message.
	 */
	private AlertDialog    	LearnDialog;
	private String 			strNewDIYName = ""; 
	private Bundle    		params;
	/**
	 * Runs for 30 seconds after the device answers an action 0 request; TimeOutPreLearn runs for
	 * 10 seconds before that answer.
	 */
	private TimeOutThread   TimeOutLearn;
	private TimeOutThread 	TimeOutPreLearn;
	private int 			key_id;
	private int 			code_type;
	/**
	 * code is the code being tested or saved; new_code holds the latest tuned code from an action
	 * 9 reply, which the tuning popup's test and save buttons use.
	 */
	private byte[]	 		code;
	private byte[]	 		new_code;
	private int 			time_stamp_id;
	private int 			factory_id;
	/**
	 * Base text of LearnDialog; each countdown tick appends the remaining seconds to it.
	 */
	private String 			DialogDesp;
	/**
	 * The temp_ fields keep ReadyToLearn's arguments for the popup buttons, which run after that
	 * method has returned.
	 */
	private int 			temp_key_id;
	private String 			temp_key_name;
	private boolean 		temp_is_add_key;
	/**
	 * Set to 1 by the press-to-learn way and to 2 by the way that fetches a code with action 7;
	 * after a successful test it decides which save dialog is shown.
	 */
	private int 			get_code_type;
	private boolean 		spport_forward;
	private boolean 		spport_tuning;
	private String 			method;
	private String 			str;
	/**
	 * Tuning step, reset in onStart and by the tuning save button, and kept within -max..max
	 * before it is sent.
	 */
	private int 			offset;
	private boolean 		isTuningTest	 	= false;
	private boolean 		isFirstTuningQuery 	= true;
	private boolean 		flag_gen 			= false;
	/**
	 * Tuning bound, read from the "timeout" field of an action 8 reply.
	 */
	private int 			max;
	
	/**
	 * Reads the launch extras before getViews, because getViews puts name into the title. The
	 * masterSn extra falls back to dispatchServer.serialNumber when it is absent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.controller_curtain);
        
        Intent intent = getIntent();   
        this.params = intent.getExtras();

        if (params != null) {
        	this.masterSn 		= params.getLong("masterSn",dispatchServer.serialNumber);
        	this.name 			= params.getString("name");
        	this.local_id 		= params.getInt("local_id");
        	this.States 		= (Map<Integer, Integer>) params.getSerializable("state");
        	this.isLearnPage 	= params.getBoolean("LearnPage", false);
        	this.time_stamp_id 	= params.getInt("time_stamp_id", 0);
        	this.factory_id 	= params.getInt("factory_id", 0);
        }

        getViews();
        
        // These preferences decide whether ReadyToLearn offers a choice of ways and whether a
        // first successful test asks about tuning.
        spport_forward = ihomePref.getBoolean("spport_forward", false);
		spport_tuning  = ihomePref.getBoolean("spport_tuning",  false);
        
		// When the state map has no entry for 16, the value 1 is sent. For example, a map {16→0}
		// sends 0, and an empty map sends 1.
		int Switch = (States.get(16)==null)?1:States.get(16);	
		RemoteState.add(proto.newRemoteState(16,Switch));

     }
	
	@Override
    public void onStart()
    {
        super.onStart();
        // Each time the screen starts, a key-list fetch begins; the key handlers cancel myTask
        // once a reply arrives.
        myTask.execute("getkey");
        offset = 0;
    }
	
	@Override
	protected void getData() 
	{
    	
		// Action 0 with no attributes asks for this device's whole key list; RemoteKeyHandler
		// stores the reply.
		RemoteKey(0, null);
	}	
	
	/**
	 * Looks up the views, sets the title from name and builds LearnDialog and the long-press
	 * menus.
	 */
	private void getViews(){
 	
		// Tapping the page background closes open popups; the tuning popup check sits inside the
		// mPop check, so it only runs once mPop exists.
		page = (View) findViewById(R.id.RelativeLayout_curtain);
        page.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
					if (mPop != null){
						if(mPop.isShowing()){
							mPop.dismiss();
						}
						if (mPop_tuning != null ){
							if( mPop_tuning.isShowing() ){
								mPop_tuning.dismiss();
							}
						}
				}
			}
		});        
        text_title = (TextView) findViewById(R.id.text_curtain_title);
        text_title.setText(name);
		
        image_open = (ImageView)findViewById(R.id.imageView_curtain_open);
        btn_save = (Button) findViewById(R.id.btn_curtain_save);
        // The save button is never shown on this screen.
        btn_save.setVisibility(View.GONE);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false).setMessage(getString(R.string.learn_start));
        LearnDialog = builder.create();
        
        view_open = findViewById(R.id.RelativeLayout_curtain_open);
        view_stop = findViewById(R.id.RelativeLayout_curtain_stop);
        view_close = findViewById(R.id.RelativeLayout_curtain_close);
			
        // A long press offers a one-item menu; choosing it sets isLearnPage so that onControlClick
        // takes the learning path for key 1. The stop and close handlers below do the same for
        // keys 3 and 2.
        view_open.setOnLongClickListener(new View.OnLongClickListener() { 
			 
            @Override
            public boolean onLongClick(View v) 
            {  
        		new AlertDialog.Builder(DeviceCurtainControlActivity.this)
    			.setIcon(null)
    			.setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[]{getString(R.string.device_btn_longac)},new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which){
    					if (which == 0) {
    						isLearnPage = true;
    						onControlClick(1,getString(R.string.open));
    					}else{
    						return;
    					}
    			
    				}
    			})
    			.show();    		
               // Returning true consumes the long press, so the view's click handling does not
               // also run when the finger lifts.
               return true;
            }
        }); 
        view_stop.setOnLongClickListener(new View.OnLongClickListener() { 
			 
            @Override
            public boolean onLongClick(View v) 
            {  
            	new AlertDialog.Builder(DeviceCurtainControlActivity.this)
    			.setIcon(null)
    			.setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[]{getString(R.string.device_btn_longac)},new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which){
    					if (which == 0) {
    						isLearnPage = true;
    						onControlClick(3,getString(R.string.stop));
    					}else{
    						return;
    					}
    			
    				}
    			})
    			.show();
               return true;
            }
        });
        view_close.setOnLongClickListener(new View.OnLongClickListener() { 
			 
            @Override
            public boolean onLongClick(View v) 
            {  
            	new AlertDialog.Builder(DeviceCurtainControlActivity.this)
    			.setIcon(null)
    			.setTitle(getString(R.string.device_btn_longtitle))
    			.setItems(new String[]{getString(R.string.device_btn_longac)},new DialogInterface.OnClickListener(){
    				public void onClick(DialogInterface dialog, int which){
    					if (which == 0) {
    						isLearnPage = true;
    						onControlClick(2,getString(R.string.close));
    					}else{
    						return;
    					}
    			
    				}
    			})
    			.show();
               return true;
            }

        });
 	
	} 
 
	/**
	 * The back button in the layout closes the screen directly, without the popup checks that
	 * onKeyDown makes.
	 */
	@Override
	public void onClickBk(View v) 
	{    
    	this.finish();  
	}

	@Override
	public void onDestroy()
	{
		// Stopping the countdowns keeps them from posting to myMessageHandler after the activity
		// is gone. The loop checks the flag each second, so each thread ends within about a
		// second.
		if( TimeOutPreLearn != null )
			TimeOutPreLearn.setStop(true);
		if( TimeOutLearn != null )
			TimeOutLearn.setStop(true);
		super.onDestroy();
	}
  
	public void onClickOpen(View v) 
	{  
		onControlClick(1,getString(R.string.open));
	} 
	
	public void onClickMid(View v) 
	{  
		onControlClick(3,getString(R.string.stop));
	} 
	
	public void onClickClose(View v) 
	{  
		onControlClick(2,getString(R.string.close));
	} 	
	
	/**
	 * Opens LearnGuideActivity with the device identity and the chosen key id and name.
	 */
	public void LearnKey(int key_id,String name)
	{	
 
		Intent intent = new Intent();
        Bundle bundle = new Bundle();    
        
		bundle.putLong("masterSn", masterSn);
    	bundle.putString(		"name", name);
		bundle.putInt(			"local_id",local_id);
		bundle.putInt( 			"factory_id",factory_id);
		bundle.putInt(			"type",129);
		bundle.putInt(			"key_id", key_id);	

		intent.setClass(DeviceCurtainControlActivity.this,LearnGuideActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // Clears learn mode so that the next click on this screen sends a command again.
        this.isLearnPage = false;
	}		 
 
	/**
	 * Key ids: 1 opens, 2 closes, 3 stops. A known valid key sends the command. In learn mode the
	 * key opens the learning guide, or only a notice on a shared device. Otherwise the user is
	 * asked whether to learn the key.
	 */
	private void onControlClick(final int key_id,final String name){
		boolean isFind = false;
		boolean isValid = false;
		
		// Linear search by key id; the first match decides isFind and isValid.
		for(int i=0;i<KeyAttri.size();i++){
			if( KeyAttri.get(i).key_id == key_id){
				isFind = true;
				isValid = KeyAttri.get(i).valid;
				String name_t = KeyAttri.get(i).name;
				break;
			} 
		}
		
		// Checked before the key lookup result, so learn mode on a shared device only shows the
		// notice, and it also leaves learn mode.
		if(isLearnPage && isPublic){
			isLearnPage = false;
			AlertToast.showAlert(DeviceCurtainControlActivity.this, getString(R.string.info_share_cannt_learn));
			return;
		}
		if (isFind){
			if( !isLearnPage &&isValid ){
				RemoteCtrl(key_id,RemoteState);
			}else if(isLearnPage){
 				LearnKey(key_id,name);
 			}else{
 				// The key exists but has no valid code: ask before learning. Answering no resets
 				// the tuning flags.
 				new AlertDialog.Builder(DeviceCurtainControlActivity.this)
				.setIcon(getResources().getDrawable(
                  android.R.drawable.ic_dialog_alert))
				.setTitle(getString(R.string.is_learn))
				.setMessage(getString(R.string.nocode_islearn).replace("X",name))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(isPublic){
							AlertToast.showAlert(DeviceCurtainControlActivity.this, getString(R.string.info_share_cannt_learn));
						}else{
 							LearnKey(key_id,name);
						}
					}
                  })
				.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Declining clears any tuning state left from an earlier flow.
						isFirstTuningQuery 	= true;
						isTuningTest 		= false;
						flag_gen 			= false;
					}
                  })
				.show();
 			}
		}else{
			if(isLearnPage){
				// An unknown key in learn mode is first registered as invalid with action 1.
				// LearnKey follows right after the packet is queued, without waiting for its
				// reply.
				RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id,local_id,false,name);
				RemoteKey(1, Attri);
 				LearnKey(key_id,name);
			}else{
				// An unknown key outside learn mode: on yes it is registered and learned, unless
				// the device is shared.
				new AlertDialog.Builder(DeviceCurtainControlActivity.this)
				.setIcon(getResources().getDrawable(
						android.R.drawable.ic_dialog_alert))
						.setTitle(getString(R.string.is_learn))
						.setMessage(getString(R.string.nocode_islearn).replace("X",name))
						.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(isPublic){
									AlertToast.showAlert(DeviceCurtainControlActivity.this, getString(R.string.info_share_cannt_learn));
								}else{
									RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id,local_id,false,name);
									RemoteKey(1, Attri);
									LearnKey(key_id,name);
								}
							}
						})
						.setNegativeButton(getString(R.string.no), null)
						.show();
			}
		}
		   
	}
	/**
	 * Same request as RemoteKey, but the reply goes to RemoteKeyAutoHandler, which after adding a
	 * key goes on to fetch its code with action 7.
	 */
	private void RemoteAutoKey(int action,RemoteKeyAttri Attri) 
	{

		// The handle is stored under this name on first use and reused by later calls.
		if ( getHandle("RemoteAutoKey") == null )
			pushHandle("RemoteAutoKey", getHandle());	
		
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteAutoKey").intValue(), RemoteKeyAutoHandler);
        if( pkt != null ){
        	sData = new Bundle();
        	
        	sData.putLong("mastersn", dispatchServer.serialNumber);		
        	sData.putInt(	 "action", action);
        	sData.putInt(	 "local_id", local_id);     	
        	// Without attributes, as in the action 0 list query, only action and local_id are
        	// packed.
        	if( Attri != null ){
        		sData.putInt(	 "key_id", Attri.key_id);
        		sData.putBoolean("valid", Attri.valid);
        		sData.putString( "name", Attri.name);
        	}
        	// A nonzero result means packing failed: the error is shown and nothing is queued.
        	if( pkt.makeSendBuffer(sData) != 0 ){
        		AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
        	}else{
        		rsThread.add(pkt);
        	}        	        	
        }  	
	} 
	
 
    /**
     * Sends a key-configuration request; action 0 asks for the key list and action 1 adds the key
     * described by Attri.
     */
    private void RemoteKey(int action,RemoteKeyAttri Attri) 
	{

		if ( getHandle("RemoteKey") == null )
			pushHandle("RemoteKey", getHandle());	
		
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey").intValue(), RemoteKeyHandler);
        if( pkt != null ){
        	sData = new Bundle();

        	sData.putLong("mastersn", dispatchServer.serialNumber);
   		
        	sData.putInt(	 "action", action);
        	sData.putInt(	 "local_id", local_id);     	
        	if( Attri != null ){
        		sData.putInt(	 "key_id", Attri.key_id);
        		sData.putBoolean("valid", Attri.valid);
        		sData.putString( "name", Attri.name);
        	}
        	if( pkt.makeSendBuffer(sData) != 0 ){
        		AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
        	}else{
        		rsThread.add(pkt);
        	}        	        	
        }  	
	}   
     
    /**
     * Handles key-configuration replies. On error it stops both countdowns, drops pending replies
     * and closes LearnDialog. On success it updates KeyAttri according to the action that was
     * sent.
     */
    private Handler RemoteKeyHandler = new  MyHandler()  {
		public void handleMessage(Message msg) {
 	
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceCurtainControlActivity.this, 
						getErrStr(errNo,getString(R.string.info_getusrerr)));
				
				if( TimeOutPreLearn != null ){
					if( ! TimeOutPreLearn.getStop())
						TimeOutPreLearn.setStop(true);
				}
				if( TimeOutLearn != null ){
					if( ! TimeOutLearn.getStop())
						TimeOutLearn.setStop(true);
				}
				
				rsThread.resetRcvList();
				LearnDialog.cancel();
	            
	        } else {

	        	ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>)rData.getSerializable("KeyAttri");
	        	
	        	// Action 0 replaces the whole list and caches it in GKeyList under local_id as a
	        	// string, then stores that map in gcfg. Action 1 appends, so a list of keys {1,2}
	        	// plus a reply with key 3 gives {1,2,3}.
	        	if( rData.getInt("action") == 0){
	        		KeyAttri =Key;
	        		
		            GKeyList.put(""+local_id, Key);
		            gcfg.put( "KeyList", GKeyList);	
	        	}else if(rData.getInt("action") == 1){
	        		for (int i=0;i<Key.size();i++){
	        			KeyAttri.add(Key.get(i));
	        		}
	        	}

	        	// Ends the loading task started in onStart once any successful reply arrives.
	        	if( !myTask.isCancelled() )
	        		myTask.setCancel(true);
	        }
			
		}
	};  
	
	/**
	 * Same as RemoteKeyHandler, except that an action 1 reply also starts the code fetch for the
	 * new key.
	 */
	private Handler RemoteKeyAutoHandler = new  MyHandler()  {
		public void handleMessage(Message msg) {
 	
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceCurtainControlActivity.this, 
						getErrStr(errNo,getString(R.string.info_getusrerr)));
				
				if( TimeOutPreLearn != null ){
					if( ! TimeOutPreLearn.getStop())
						TimeOutPreLearn.setStop(true);
				}
				if( TimeOutLearn != null ){
					if( ! TimeOutLearn.getStop())
						TimeOutLearn.setStop(true);
				}
				
				rsThread.resetRcvList();
				LearnDialog.cancel();
	            
	        } else {

	        	ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>)rData.getSerializable("KeyAttri");
	        	
	        	if( rData.getInt("action") == 0){
	        		KeyAttri =Key;
	        		
		            GKeyList.put(""+local_id, Key);
		            gcfg.put( "KeyList", GKeyList);	
	        	}else if(rData.getInt("action") == 1){
	        		for (int i=0;i<Key.size();i++){
	        			KeyAttri.add(Key.get(i));
	        		}
	        		
	        		// Relies on the reply holding at least one key; the first returned key's id is
	        		// the one sent with action 7.
	        		RemoteCode(7,Key.get(0).key_id,0, null,0);   		
	        	}

	        	if( !myTask.isCancelled() )
	        		myTask.setCancel(true);
	        }
			
		}
	};    
    
    /**
     * Sends one key press to the device, addressed by masterSn, with repeat 0 and the current
     * state list.
     */
    protected void RemoteCtrl(int key_id,ArrayList<RemoteState> RemoteState) 
	{
		
		if ( getHandle("RemoteCtrl") == null )
			pushHandle("RemoteCtrl", getHandle());	
		
		Packet pkt = Packet.clone("CmdRemoteCtrl", getHandle("RemoteCtrl").intValue(), RemoteCtrlHandler);
        if( pkt != null ){
        	sData = new Bundle();
        	        	
        	sData.putLong(			"mastersn", masterSn);
        	sData.putInt(			"local_id", local_id);
        	sData.putInt(			"key_id", key_id);
        	sData.putInt(			"repeat", 0);
           	sData.putSerializable(	"RemoteState", RemoteState);
        	      	
        	if( pkt.makeSendBuffer(sData) != 0 ){
        		AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
        	}else{
        		rsThread.add(pkt);       		
        	}        	        	
        }
  		
	} 

    /**
     * Only errors are reported; a successful control needs no further step.
     */
    protected Handler RemoteCtrlHandler = new  MyHandler()  {
		public void handleMessage(Message msg) {
 
			if (getError(msg) != 0) {
				AlertToast.showAlert(DeviceCurtainControlActivity.this, 
						getErrStr(errNo,getString(R.string.info_getusrerr)));
	        }
		}
	};	
      
    /**
     * Builds every code request. A timeout of 3 is always sent; for action 9 the tuning offset
     * travels in the "errno" field, so offset -2 is sent as errno -2. code_type and code go into
     * the packet only when code is not null.
     */
    private void RemoteCode(int action,int key_id,int code_type,byte[] code,int offset) 
	{

		if ( getHandle("RemoteCode") == null )
			pushHandle("RemoteCode", getHandle());	
		
		Packet pkt = Packet.clone("CmdRemoteCode", getHandle("RemoteCode").intValue(), RemoteCodeHandler);
        if( pkt != null ){
        	sData = new Bundle();
        	
        	sData.putLong("mastersn", dispatchServer.serialNumber);		
        	sData.putInt(	 "action", action);
        	sData.putInt(	 "local_id", local_id);
        	sData.putInt(	 "key_id", key_id);
        	sData.putInt(	 "timeout", 3);           	
        	
        	if (action == 9){
        		sData.putInt("errno", offset);  
        	}
        	
    		if( code != null ){      		
    			sData.putInt( "code_type", code_type);
            	sData.putByteArray( "code", code);
    		}
        	if( pkt.makeSendBuffer(sData) != 0 ){
        		AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
        	}else{
        		rsThread.add(pkt);
        	}        	        	
        }   	
	}     
 
    /**
     * Dispatches code replies by their action value. Each successful reply leads to the next step
     * of learning, testing, tuning or saving.
     */
    private Handler RemoteCodeHandler = new MyHandler() {
		public void handleMessage(Message msg) {
							
			// The way-choice popup is closed on every reply, whether it succeeded or failed.
			if(mPop != null){
				if(mPop.isShowing()){
					mPop.dismiss();
				}
			}

			if (getError(msg) != 0) { 
				// For error 55 the user is offered to save the key_id, code_type and code fields
				// already held, instead of seeing a failure toast.
				if( errNo == 55 ){
					showSaveCodeDialogHost(key_id,code_type,code);
				}else{
					AlertToast.showAlert(DeviceCurtainControlActivity.this, 
						getErrStr(errNo,getString(R.string.learn_fail)));
				}
				
				// The next successful test will ask about tuning again.
				isFirstTuningQuery = true;
				
				if( TimeOutPreLearn != null ){
					if( ! TimeOutPreLearn.getStop())
						TimeOutPreLearn.setStop(true);
				}
				if( TimeOutLearn != null ){
					if( ! TimeOutLearn.getStop())
						TimeOutLearn.setStop(true);
				}
				
				rsThread.resetRcvList();
				LearnDialog.cancel();
	            
	        } else {

	        	final int action = rData.getInt("action");
	        	 
	        	// The device is now waiting for a press: the 10-second countdown is stopped and a
	        	// 30-second one starts under the same dialog.
	        	if( action == 0){	// 预学取码
	        		DialogDesp = getString(R.string.press_key_in30s);
	               	LearnDialog.setMessage(DialogDesp);
	               	if( TimeOutPreLearn != null ){
	    				if( ! TimeOutPreLearn.getStop())
	    					TimeOutPreLearn.setStop(true);
	    			}
 	               	LearnDialog.show();	               	
	               	TimeOutLearn=new TimeOutThread(30);
	     			TimeOutLearn.start();        		

	        	}else if(action == 5){// 点试 正确
	        		// Learning captured a code. The reply's key, type and code are kept in fields
	        		// for the later steps, and the user chooses between a test with action 4 and
	        		// going straight to the save prompt.
	        		AlertToast.showAlert(DeviceCurtainControlActivity.this,getString(R.string.learn_key_sucess));
	        		
	        		if( TimeOutLearn != null ){
	        			TimeOutLearn.setStop(true);
	        		}
					LearnDialog.cancel();
					
					key_id  = rData.getInt( "key_id");
	 	        	code_type = rData.getInt( "code_type");
	 	        	code = rData.getByteArray( "code");

	 	        	new AlertDialog.Builder(DeviceCurtainControlActivity.this)
	 		           .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
	 		           .setTitle(getString(R.string.control_try))
	 		           .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	 		                public void onClick(DialogInterface dialog, int which) {
	 		                	RemoteCode(4,rData.getInt( "key_id"),code_type, code,0);
	 		                }
	 		              })
	 		              .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	 		                public void onClick(DialogInterface dialog, int which) {
	 		                	
	 		                	showSaveCodeDialogHost(rData.getInt( "key_id"),code_type, code);
	 		                	
	 		                }
	 		               })
	 		           .show(); 
	 	        						
	        	}else if(action == 6){ // time out

               	// The device reported that the learning request expired; only the dialog needs
               	// closing.
               	if (LearnDialog.isShowing()) {
    				LearnDialog.cancel();
    			}		
				
	        	}else if(action == 4){ // 点试成功
 

					// Which branch runs depends on flags set earlier. First: tuning is supported,
					// this is the first query and the code was learned by a press, so action 8 is
					// requested. Second: the test came from the tuning popup, so only a toast is
					// shown. Otherwise the save dialog for get_code_type is shown.
					key_id = rData.getInt( "key_id");	        		
	        		if( spport_tuning && isFirstTuningQuery && get_code_type==1){
	        			AlertToast.showAlert(context,getString(R.string.device_tuning_control_ok));	        			
	        			RemoteCode(8,key_id,code_type, code,0);  		

	        		}else if( isTuningTest ){	  
	        			AlertToast.showAlert(context, getString(R.string.device_tuning_control_ok));
	        			
	        		}else{
	        			
	        			// A code fetched with action 7 is kept; otherwise the code echoed in the
	        			// test reply is the one to save.
	        			if( !flag_gen )
	        				code = rData.getByteArray( "code");

	        			if( get_code_type == 1 )
	        				showSaveCodeDialogHost(rData.getInt( "key_id"),code_type, code);
	        			else if( get_code_type == 2 )
	        				showSaveCodeDialog(rData.getInt( "key_id"),code_type, code);
	        		}

	        	}else if(action == 7){ // 自动码库 取码成功    		
	 
	 
					// flag_gen keeps this fetched code from being replaced by later action 4
					// replies; the dialog offers a test with action 4.
					flag_gen = true;	        		

					key_id 		= rData.getInt( "key_id");
	        		code_type 	= rData.getInt( "code_type");
	        		code 		= rData.getByteArray( "code");
	        		
	        		if (code != null){
				        new AlertDialog.Builder(DeviceCurtainControlActivity.this)
				           .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
				           .setTitle(getString(R.string.device_learn_mode_title))
				           .setMessage(getString(R.string.device_learn_mode_msg))
				           .setPositiveButton(getString(R.string.device_learn_mode_ok), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	RemoteCode(4,key_id,code_type, code,0);   	
				                 }
				              })
				              .setNegativeButton(getString(R.string.device_learn_mode_cancel), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	isFirstTuningQuery  = true;
				                	isTuningTest 		= false;
				                	flag_gen 			= false;
				                }
				               })
				           .show(); 
	        		}
	        		
	        	}else if(action == 8){ // 点试成功后问 是否支持微调    		
	        		
	        		// Clearing the flag makes the next action 4 reply go to the save prompt
	        		// instead of back here. max, read from "timeout", bounds the tuning offset.
	        		isFirstTuningQuery  = false;
	        		key_id 		= rData.getInt( "key_id");
	        		code_type 	= rData.getInt( "code_type");
	        		code 		= rData.getByteArray( "code");
	        		max 		= rData.getInt("timeout");
	        		
				    new AlertDialog.Builder(DeviceCurtainControlActivity.this)
					.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_info))
					.setTitle(getString(R.string.device_tuning_save_title))
					.setMessage(getString(R.string.device_tuning_save_msg))
					.setPositiveButton(getString(R.string.device_tuning_save_again), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {
							 // Testing again sets the flag back, so its action 4 reply returns to
							 // this tuning question.
							 isFirstTuningQuery = true;
							 RemoteCode(4,key_id,code_type, code,0); 
						 } 
					 })
					.setNeutralButton(getString(R.string.device_tuning_save_ok), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {
							 saveCode(key_id,code_type, code);
						 }
					 })
					.setNegativeButton(getString(R.string.device_tuning_save_tuning), new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int whichButton) {
							 showTuningDialog(key_id,code_type, code ,max);
						 }
					 })
					.show();
	        		 
		        }else if(action == 9){ // 微调返回
		        	
		        	// The tuned code is kept apart from code. The popup is rebuilt with the
		        	// original code, so each offset is applied to that code and not to the last
		        	// tuned one.
		        	new_code = rData.getByteArray( "code");
		        	AlertToast.showAlert(context, getString(R.string.device_tuning_ok));
		        	
		        	showTuningDialog(key_id,code_type,code ,max);
		        	
		        }else if(action == 1 || action == 3){ // 保存成功 

					// A save succeeded, with action 1 or 3: the tuning popup is closed, the flags
					// are reset for the next flow, and the matching key is marked valid so that
					// clicks now send commands.
					if(mPop_tuning != null){
						if(mPop_tuning.isShowing()){
							mPop_tuning.dismiss();
						}
					}
	 	
					isFirstTuningQuery  = true;
					isTuningTest 		= false;
					flag_gen 			= false;
							        				
		            for(int i=0;i<KeyAttri.size();i++){
		        		if( KeyAttri.get(i).key_id == rData.getInt( "key_id")){
		        			KeyAttri.get(i).valid = true;
		        			break;
		        		}	        			
		        	}
		            
		            AlertToast.showAlert(DeviceCurtainControlActivity.this,getString(R.string.save_code)); 
	        	}

	        }		
		}
	};
	
	/**
	 * Receives countdown messages from TimeOutThread on the UI thread. 0x100 carries the remaining
	 * seconds in arg1; 0x101 means time has run out.
	 */
	Handler myMessageHandler=new Handler(){//创建Handler对象

        public void handleMessage(Message msg){//重载handleMessage方法

            switch(msg.what){//通过msg的不同值来分别处理
 
            case 0x100:{
        	
            	LearnDialog.setMessage(DialogDesp+"\n"+getString(R.string.remain_desp)+msg.arg1+" s");

            	break;

                    }

            case 0x101:{
            	// On expiry the registered handles and pending replies are cleared and the dialog
            	// is closed. Then action 6 is sent for the current key_id.
            	generalHandler.restruct();
				clearHandle();
				
				rsThread.resetRcvList();
				LearnDialog.cancel();
				
				AlertToast.showAlert(DeviceCurtainControlActivity.this,getString(R.string.learn_timeout));
 
				
				RemoteCode(6,key_id,0, null,0);        
            	break;  

                    }
 
            }
        }
	};

	/**
	 * A countdown of whole seconds. TimeOutThread(10) posts ticks with 10, 9, … 1 about one second
	 * apart, then a single 0x101 message, unless setStop is called first.
	 */
	public class TimeOutThread extends Thread {
		/**
		 * Volatile, so a stop set on the UI thread is seen by the loop on this thread.
		 */
		private volatile boolean stop = false;
		private int  time       = 0;
	
		public TimeOutThread(){
			this.time 		= 0;
 		}
		
		public TimeOutThread( int time){
			this.time 		= time; 			
		}
	
		public void setStop(boolean stop){
			this.stop 		= stop;
		}
	
		public boolean getStop(){		
			return this.stop;
		}

	
		public void setTime(int time){
			this.time 		= time;
		}
		
		public int getTime(){		
			return this.time;
		}
	
	
		public void run() {
			// Stopping during the sleep ends the loop after time is decremented, without posting
			// another message.
			while ( !this.stop ) {
				if (time <= 0) {
					Message m=new Message();//创建message对象

					m.what=0x101;

					myMessageHandler.sendMessage(m);//向Handler发送消息，更新UI
				
								
					return;
				}
			
				try {
				
				 	Message m=new Message();//创建message对象

	 				m.what=0x100;
	 				m.arg1=time;			
	 				
					myMessageHandler.sendMessage(m);//向Handler发送消息，更新UI

					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Restores the interrupt flag; the loop keeps counting until it is stopped or
					// reaches zero.
					Thread.currentThread().interrupt();
				}
				time--;
			}
		} 
	}
	
	/**
	 * Starts learning a key, either new (isAddKey) or already present. With spport_forward a popup
	 * offers two ways; otherwise the press-to-learn way runs at once.
	 */
	public void ReadyToLearn(int new_key_id,boolean isAddKey,String key_name) {
 
		temp_is_add_key = isAddKey;
		temp_key_id 	= new_key_id;
		temp_key_name 	= key_name;
				
		if( spport_forward ){
			// Each call inflates a new layout, but mPop is created only once, so it keeps the
			// layout from the first call. Its listeners read the temp_ fields, which hold the
			// latest arguments.
			root = getLayoutInflater().inflate(R.layout.pop_choose_learn_way, null);

			root.findViewById(R.id.relativelayout_pop_chooselearnway).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
						if(mPop.isShowing()){
							mPop.dismiss();
						}   
				}
			});

			root.findViewById(R.id.btn_way_1).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					
					// Press-to-learn way: shows the dialog with a 10-second countdown. A new key
					// is registered and its code requested, both queued without waiting for each
					// other's reply.
					get_code_type  = 1;
		        	DialogDesp = getString(R.string.learn_start);
		           	LearnDialog.setMessage(DialogDesp);
		           	LearnDialog.show();
		        	TimeOutPreLearn=new TimeOutThread(10);
		 			TimeOutPreLearn.start();
		 
		            if( temp_is_add_key ){
		            	RemoteKeyAttri Attri = proto.newRemoteKeyAttri(temp_key_id,local_id,false,temp_key_name);
		    			RemoteKey(1, Attri);   					 				
		    			RemoteCode(0,temp_key_id,0,null,0);
		 			}else{	 				 				
		 				RemoteCode(0,temp_key_id,0,null,0);	        
		 				
		 			}
		        	 
				}
			});

			root.findViewById(R.id.btn_way_2).setOnClickListener(new Button.OnClickListener(){
				public void onClick(View v) {
					
					// Fetch way: a new key goes through RemoteAutoKey, whose reply starts action
					// 7; a known key requests action 7 at once. No countdown runs on this path.
					get_code_type  = 2;

		 			if( temp_is_add_key ){
		 				RemoteKeyAttri Attri = proto.newRemoteKeyAttri(temp_key_id,local_id,false,temp_key_name);
		    			RemoteAutoKey(1, Attri);   	        				
		 			}else{	        				
		 				RemoteCode(7,temp_key_id,0,null,0);	            				
		 			}
				}
			});

			if (mPop == null){
				mPop = new PopupWindow(root, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			}
			mPop.showAtLocation(page, Gravity.CENTER, 0, 0);  
			
		}else{
			// Without spport_forward, learning always uses the press-to-learn way.
			get_code_type = 1;
        	DialogDesp = getString(R.string.learn_start);
           	LearnDialog.setMessage(DialogDesp);
           	LearnDialog.show();
         	TimeOutPreLearn=new TimeOutThread(10);
 			TimeOutPreLearn.start();
 
            if( temp_is_add_key ){
            	RemoteKeyAttri Attri = proto.newRemoteKeyAttri(temp_key_id,local_id,false,temp_key_name);
    			RemoteKey(1, Attri);
    			RemoteCode(0,temp_key_id,0,null,0);
 				 				
 			}else{	        				 				
 				RemoteCode(0,temp_key_id,0,null,0);	
        
 				
 			}
        	
		}

	}
	 
	/**
	 * Shows the tuning popup for one key. Each call inflates a new view and puts it into the same
	 * popup.
	 */
	private void showTuningDialog(final int key_id,final int code_type,final byte[] code ,final int max) {

		root_tuning = getLayoutInflater().inflate(R.layout.pop_tuning, null);

		root_tuning.findViewById(R.id.relativelayout_pop_tuning).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				if(mPop_tuning.isShowing()){
					mPop_tuning.dismiss();
				}   
			}
		});
		 
		root_tuning.findViewById(R.id.btn_tuning_save).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {

				offset = 0;
				// Saves the last tuned code, not the original one.
				saveCode(key_id,code_type, new_code);
			}
		});
		
		root_tuning.findViewById(R.id.btn_tuning_2).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
 
	        	offset -=1;
	        	
	        	// Example with max 3: pressing three times sends offsets -1, -2, -3; a fourth
	        	// press moves offset to -4 and sends nothing.
	        	if( offset >= 0 - max){
	        		RemoteCode(9,key_id,code_type, code,offset);  			
	        	}
			}
		});
		
		root_tuning.findViewById(R.id.btn_tuning_1).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
 
	        	// Marks this as a tuning test, so its action 4 reply only shows a toast.
	        	isTuningTest = true;
				RemoteCode(4,key_id,code_type, new_code,0);
			}
		});
		
		root_tuning.findViewById(R.id.btn_tuning_3).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
 
	        	offset +=1;
	        	
	        	if( offset <= max){
	        		RemoteCode(9,key_id,code_type, code,offset);  		
	        	}
			}
		});
		
		// The popup is created on the first call; later calls only swap its content.
		if (mPop_tuning == null){
			mPop_tuning = new PopupWindow(root_tuning, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		}else{
			mPop_tuning.setContentView(root_tuning);
		}
		mPop_tuning.showAtLocation(page, Gravity.CENTER, 0, 0);  
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key closes a visible popup before leaving. mPop is checked first, then
		// mPop_tuning; only when neither is showing does the activity finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			
			if(mPop != null && mPop.isShowing()){
				mPop.dismiss();
			}else if( mPop_tuning != null && mPop_tuning.isShowing()){
				mPop_tuning.dismiss();
			}else{
				finish();
			}
 
			
			result = true;
		} else {
			// Keys other than a first back press keep their default handling.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	/**
	 * Save prompt used after a fetched code, get_code_type 2, passes its test. It can save, test
	 * again with action 4, or cancel and reset the flags.
	 */
	private void showSaveCodeDialog(final int key_id,final int code_type,final byte[] code) {

	    new AlertDialog.Builder(DeviceCurtainControlActivity.this)
		.setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
		.setTitle(getString(R.string.device_save_mode_title))
		.setMessage(getString(R.string.device_save_mode_msg))
		.setPositiveButton(getString(R.string.device_save_mode_ok), new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int whichButton) {
				 
	        		boolean isExist = false;
	        		for( int i=0;i<KeyAttri.size();i++){
	        			if( KeyAttri.get(i).key_id == key_id && KeyAttri.get(i).valid){
	        				isExist = true;
	        				break;
	        			}
	        		}
	        		// A key that already has a valid code is saved with action 3; otherwise action
	        		// 1 is used, as in saveCode.
	        		if( isExist )
	        			RemoteCode(3,key_id,code_type, code,0);
	        		else
	        			RemoteCode(1,key_id,code_type, code,0); 
				 
			 } 
		 })
			.setNeutralButton(getString(R.string.device_save_mode_again), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
					
					RemoteCode(4,key_id,code_type, code,0);  
				 }
			 })
			.setNegativeButton(getString(R.string.device_save_mode_cancel), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int whichButton) {
					isFirstTuningQuery  = true;
					isTuningTest 		= false;
					flag_gen 			= false;
				 }
			 })
		.show();
	}
		
	/**
	 * Chooses the save action from KeyAttri. For example, key 2 present with valid set gives
	 * action 3; a key that is missing or invalid gives action 1.
	 */
	private void saveCode(int key_id,int code_type,byte[] code) {
		
		boolean isExist = false;
		for( int i=0;i<KeyAttri.size();i++){
			if( KeyAttri.get(i).key_id == key_id && KeyAttri.get(i).valid){
				isExist = true;
				break;
			}
		}
		if( isExist )
			RemoteCode(3,key_id,code_type, code,0);
		else
			RemoteCode(1, key_id,code_type, code,0); 
	}
	
	/**
	 * Save prompt used after a press-learned code: yes saves through saveCode, no resets the
	 * tuning flags.
	 */
	private void showSaveCodeDialogHost(final int key_id,final int code_type,final byte[] code) {
		new AlertDialog.Builder(DeviceCurtainControlActivity.this)
        .setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert))
        .setTitle(getString(R.string.learn_code_issave))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
            	 saveCode(key_id,code_type, code);
             }
           })
           .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
            	 isFirstTuningQuery  = true;
				 isTuningTest 		= false;
				 flag_gen 			= false;
             }
            })
        .show(); 

	}
 
}
