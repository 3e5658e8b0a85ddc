/*
 * Shows the "more" settings page as a grid of entries: rename user, change password, about page
 * and deactivate. Each entry is a map of icon, title and click listener, which the inner adapter
 * reads in `getView`. Rename and password changes are validated in dialogs, then sent as packets
 * queued on `rsThread`. The matching `MyHandler` subclasses handle each reply and update `gcfg`,
 * the cached `nickname` and the stored user record. `onStart` requests the current nickname and
 * email each time the page becomes visible, so the rename dialog can be filled in and the email
 * sent back with a rename.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.ActivityManagement;
import com.smarthome.proto.DsProtocol;
import com.smarthome.utils.MyCrypt;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds its menu from `mDataMore` and talks to the server through the request helpers and reply
 * handlers defined below.
 */
public class MoreActivity extends SlaveListActivity{
	
	private GridView GridViewMore;
	private List<Map<String, Object>> mDataMore;	
	private TextView text_title;	
	private MoreAdapter MoreAdapter;

	/**
	 * The last nickname and email returned by the server. They stay empty until the first
	 * `GetNickname` reply arrives, so a rename dialog opened before then starts blank and sends an
	 * empty email.
	 */
	private String nickname = "";
	private String newName = "";
	private String sEmail = "";
	private boolean Value = false;
	
	/**
	 * Set each time the password dialog opens. `passwordChangeHandler` later reads the new
	 * password from `edt_newpasswd`, so it relies on the most recently shown dialog.
	 */
	private EditText edt_oldpasswd;
	private EditText edt_newpasswd;
	private EditText edt_confirmpasswd;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle);
		
		// Views must come first, because `initMoreData` fills `mDataMore` and notifies the adapter
		// that `getViews` creates.
		getViews();
		initMoreData();		
	}
					
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on every start rather than once in `onCreate`, so the cached nickname and email are
		// refreshed whenever the page comes back into view.
		getNickname();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	
	/**
     * Back key exits the application
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		//exit activity
    		myStop = true;
    		// Sets `myStop` before asking `ActivityManagement` to exit, then still passes the key
    		// on to the default handling.
    		ActivityManagement.getInstance().exit(true);
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
	public void getViews() {
		GridViewMore = (GridView) findViewById(R.id.GridView_pagestyle_list);
				
		//init data
		mDataMore = new ArrayList<Map<String, Object>>();
		// The adapter reads `mDataMore` directly, so the list must exist before the grid asks for
		// a count.
		MoreAdapter = new MoreAdapter(this);
		GridViewMore.setAdapter(MoreAdapter);		
		
		text_title = (TextView) findViewById(R.id.TextView_pagestyle_title);
		text_title.setText(getString(R.string.menustyle_name_more));
	}	

	/**
	 * Rebuilds the four menu entries in display order. Each map holds an `img` drawable id, a
	 * `title` string and a `barclick` listener, which are the three keys the adapter reads.
	 */
	private void initMoreData(){		
		/***** clear */
		mDataMore.clear();
				
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("img", R.drawable.user_modifyname);
		map.put("title",getString(R.string.user_modify_name));
		// The dialog methods accept a view but ignore it, so null is passed.
		map.put("barclick", new OnClickListener(){
			@Override
			public void onClick(View v) {					
				showChangeNicknameDialog(null);
			}				
		});	
		mDataMore.add(map);
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("img", R.drawable.user_modifypwd);
		map1.put("title",getString(R.string.user_modify_pwd));
		map1.put("barclick", new OnClickListener(){
			@Override
			public void onClick(View v) {										
				showChangePasswordDialog(null);
			}				
		});	
		mDataMore.add(map1);				

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("img", R.drawable.more_about);
		map2.put("title",getString(R.string.more_about));
		map2.put("barclick", new OnClickListener(){
			@Override
			public void onClick(View v) {										
				Intent intent = new Intent();
				intent.setClass(MoreActivity.this, AboutPageActivity.class);
				startActivity(intent);
			}				
		});
		mDataMore.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("img", R.drawable.user_deactivate);
		map3.put("title",getString(R.string.user_modify_deactivate));
		map3.put("barclick", new OnClickListener(){
			@Override
			public void onClick(View v) {		
				// Records deactivation in `gcfg` as the string "true", marks the activity stopped
				// and closes it without sending any request from here.
				gcfg.put("deactivate", "true");
			    myStop = true;
			    finish();							
			}				
		});
		mDataMore.add(map3);		

				
		MoreAdapter.notifyDataSetChanged();
    	}
	
	
	/***
	 * Adapter
	 */
	private class MoreAdapter extends BaseAdapter {			
    	/**
    	 * Inflates the `menustyle` cell layout for each grid entry.
    	 */
    	private LayoutInflater mInflater;
	    private Context context;	    
	    
	    public MoreAdapter(Context context) {
	        this.context = context;		        
	        mInflater = LayoutInflater.from(context);
	    }
	    
		public int getCount() {
			return mDataMore.size();
		}                              

	    public Object getItem(int position) {  
	        return mDataMore.get(position);  
	    }

	    public long getItemId(int position) {  
	        return position;  
	    }
		
	    /**
	     * Uses the view-holder pattern: a new cell is inflated and its child views cached in a
	     * tag, while a recycled cell reuses the cached holder.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	ViewHolder holder;
	    	// An entry without `img` hides its icon and title and gets no click listener.
	    	// Otherwise the icon, title and listener come from that entry's map.
	    	if (convertView == null) {
	    		holder = new ViewHolder();
	    		
	    		convertView = mInflater.inflate(R.layout.menustyle, null);
	    		holder.img = (ImageView) convertView.findViewById(R.id.imageView_menustyle_img);
	    		holder.title = (TextView) convertView.findViewById(R.id.textView_menustyle_img);
	    		holder.bar = convertView.findViewById(R.id.RelativeLayout_menustyle_img);	    		
	    		convertView.setTag(holder);
	    	} else {
	    		holder = (ViewHolder) convertView.getTag();
	    	}
	    	
	    	//set bar status
	    	if (mDataMore.get(position).get("img") == null){
	    		holder.img.setVisibility(View.GONE);	    		
	    		holder.title.setVisibility(View.GONE);
	    	} else {
	    		holder.img.setVisibility(View.VISIBLE);	    		
	    		holder.title.setVisibility(View.VISIBLE);
	    		holder.img.setImageResource(
	    				(Integer) mDataMore.get(position).get("img"));
	    		holder.title.setText( (String) mDataMore.get(position).get("title"));
	    		// The listener goes on the whole bar, not only the icon, so a tap anywhere in the
	    		// cell runs the entry's action.
	    		holder.bar.setOnClickListener(
	    				(OnClickListener) mDataMore.get(position).get("barclick"));
	    	}
	    	
			return convertView;
		}		
	}
	
	
	/**
	 * Caches a cell's child views, stored as the cell's tag.
	 */
	public final class ViewHolder {
	    ImageView img;
	    TextView title;
	    ImageView status;
	    View bar;
	}
	
	
	/**
	 * Handles the `ChangePassword` reply. A non-zero `getError` shows an error toast built from
	 * `errNo`. Otherwise it compares the new password with the one cached in `gcfg`.
	 */
	private Handler passwordChangeHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(MoreActivity.this, getErrStr(errNo, getString(R.string.info_chgpwderr)));
			} else {
				String newpwd = edt_newpasswd.getText().toString(); 

            	if (gcfg.getString("pwd") != null) 
            	{
            		String oldpwd = gcfg.getString("pwd");  
            	
            		// An equal password is reported as unchanged, and nothing is stored.
            		if (newpwd.equals(oldpwd))
            			AlertToast.showAlert(MoreActivity.this, getString(R.string.info_samechg));                    					
            		else
            		{
            			AlertToast.showAlert(MoreActivity.this, getString(R.string.info_chgok));
            			
            			// The cache is updated first. The saved database user is rewritten only if
            			// that user chose to remember the password.
            			gcfg.put("pwd", newpwd);
                        //remembered password is stored encrypted
                        DsProtocol.User current_user = sqlite.get_curuser(MoreActivity.this);
            			if (current_user.remembpwd) 
            			{
                            // The password is encrypted with the device serial number before it is
                            // saved.
                            current_user.password = MyCrypt.encrypt_passwd(dispatchServer.serialNumber,
                                                                            newpwd);
            				sqlite.update_user(MoreActivity.this, current_user);
            			}
            				
            		}	
            	}
			}
		}
	};
	
	/**
	 * Handles the `GetNickname` reply by caching the returned nickname and email for the rename
	 * dialog and the next `ChangeNickName` request.
	 */
	private Handler getNicknameHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(MoreActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			} else {
				nickname = rData.getString("nickname");
				sEmail = rData.getString("email");
			}
		}
	};
	
	/**
	 * Handles the `ChangeNickName` reply. On success it updates the state only when `gcfg` already
	 * holds a user.
	 */
	private Handler nicknameChangeHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(MoreActivity.this, getErrStr(errNo, getString(R.string.info_chgnickerr)));
			} else {
			    if(gcfg.getString("user")!=null)
			    {
		            String user = gcfg.getString("user");
		            //synch the database
		            DsProtocol.User new_user = sqlite.get_curuser(MoreActivity.this.context);
					if (new_user.remembpwd) {
                        // Spaces are removed to match what was sent, so "Living Room" is stored as
                        // "LivingRoom". The database row is updated only for a remembered user.
                        new_user.username = newName.replace(" ", "");
						sqlite.update_user(MoreActivity.this.context, new_user);
					}
					// `gcfg` and the cached nickname are always updated, which makes the next
					// rename check against the new name.
					gcfg.put("user", newName.replace(" ",""));
					nickname = newName.replace(" ","");
					AlertToast.showAlert(MoreActivity.this, getString(R.string.info_chgnickok));
				}
			}
		}
	};
	
	
	/**
	 * Send message to get the nickname
	 * 
	 */
    private void getNickname() 
    {
    	// Stores one handle under the key the first time, so later requests of this kind reuse it.
    	if ( getHandle("getnickname") == null)
        	pushHandle("getnickname", getHandle());
    	
		// If `Packet.clone` returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("GetNickname", getHandle("getnickname"), 
				getNicknameHandler);
		if (pkt != null ) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			// A non-zero result from `makeSendBuffer` means the request could not be encoded. The
			// error is shown and the packet is not queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(MoreActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
			} else {				
				rsThread.add(pkt);
			}
		}   
    }   
    
    /**
	 * Send message to change the nickname
	 * 
	 */
    private void changeNickname(String newName,String email) 
    {
    	// Same handle-reuse pattern as `getNickname`, keyed by `change_nickname`.
    	if ( getHandle("change_nickname") == null)
        	pushHandle("change_nickname", getHandle());
    	
		Packet pkt = Packet.clone("ChangeNickName", getHandle("change_nickname"), 
				nicknameChangeHandler);
		if (pkt != null ) {
			sData = new Bundle();
			sData.putLong("devicesn", dispatchServer.serialNumber);
			// Spaces are removed before sending, while the email goes back unchanged from the last
			// `GetNickname` reply.
			sData.putString("nickname", newName.replace(" ", ""));		
			sData.putString("email", email);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(MoreActivity.this, getErrStr(pkt.getErrNo(),getString(R.string.info_chgnickerr)));
			} else {				
				rsThread.add(pkt);
			}
		}    	
    }
    
	/**
	 * Send message to change password
	 * 
	 */
	private void changePassword(String newpwd) 
	{
		//only with one handle to deal with the change password 
		//request. 
		if ( getHandle("change_password") == null)
			pushHandle("change_password", getHandle());

    	Packet pkt = Packet.clone("ChangePassword", getHandle("change_password"), 
    			passwordChangeHandler);
    	if (pkt != null ) {
    		sData = new Bundle();
    		// This request sends the serial number under `mastersn`, while the nickname requests
    		// use `devicesn`.
    		sData.putLong("mastersn", dispatchServer.serialNumber);
    		sData.putString("pwd", newpwd);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
					   getString(R.string.info_chgpwderr)));
			} else {				
				//send change password request
				rsThread.add(pkt);
			}
		}  
    }
	
    
	/**
	 * The dialog is not cancelable, so it closes only through Modify or Cancel. Each failed check
	 * shows a toast and sends nothing.
	 */
	private void showChangeNicknameDialog(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);
		
		TextView text = (TextView) layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);	
		edt_nickname.addTextChangedListener(new SnTextWatcher());
		text.setText(getString(R.string.info_chgnick));
		// Prefills the cached nickname and moves the cursor to its end.
		edt_nickname.setText(nickname);
		edt_nickname.setSingleLine();
		edt_nickname.setSelection(edt_nickname.getText().length());
		// The filter receives the starting text, which is the cached nickname.
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(getBaseContext(), edt_nickname.getText().toString()) });   
		
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {						
						
						newName = edt_nickname.getText().toString(); 	

						//test if the nickname is null
						if (newName.equals("")) {
							AlertToast.showAlert(MoreActivity.this, getString(R.string.info_nicknull) );
						} else {
						
							//test if it is the same nickname
							if (newName.equals(nickname)) {
								AlertToast.showAlert(MoreActivity.this, getString(R.string.info_samenick));		
							} else if(newName.replaceAll(" ", "").length() == 12 && newName.replaceAll(" ", "").matches("[0-9]+")) {
								// Rejects names that become exactly 12 digits once spaces are
								// removed, so "1234 5678 9012" fails. The equality check above
								// compares the raw text, spaces included.
								AlertToast.showAlert(MoreActivity.this, getString(R.string.info_illegal_nick));		
							} else{

							//test the max length of the nick name in bytes
							try {
								// The limit counts UTF-8 bytes, not characters. Sixteen ASCII
								// letters pass, but six three-byte characters (18 bytes) fail.
								if(newName.getBytes("UTF-8").length > 16)
								{
									AlertToast.showAlert(MoreActivity.this, getString(R.string.name_too_long));		
									return;
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// Also reached if UTF-8 is reported as unsupported, because the
							// exception is only printed.
							changeNickname(newName, sEmail);																																		
						}																						
					}																						
				}
		}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
		});				
		dbuilder.show();		
	}
    
	/**
	 * The three fields are stored on the activity so the reply handler can read the new password
	 * later.
	 */
	private void showChangePasswordDialog(View v) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changepwd, null);
		
		edt_oldpasswd = (EditText) layout.findViewById(R.id.text_old_passwd);	
		edt_newpasswd = (EditText) layout.findViewById(R.id.text_new_passwd);
		edt_confirmpasswd = (EditText) layout.findViewById(R.id.text_confirm_new_passwd);
		
		//disable to scroll
		edt_oldpasswd.setSingleLine();
		edt_newpasswd.setSingleLine();
		edt_confirmpasswd.setSingleLine();
		
		//Limit the enter
		edt_oldpasswd.setFilters(new InputFilter[] { 
				new PwdEditTextEnterFilter(
						getBaseContext(), edt_oldpasswd.getText().toString()) });
		// Each field gets its own `PwdEditTextEnterFilter`, built from that field's starting text.
		edt_newpasswd.setFilters(new InputFilter[] { 
				new PwdEditTextEnterFilter(
						getBaseContext(), edt_newpasswd.getText().toString()) });
		edt_confirmpasswd.setFilters(new InputFilter[] {
				new PwdEditTextEnterFilter(
						getBaseContext(), edt_confirmpasswd.getText().toString()) });	
		edt_confirmpasswd.clearFocus();
		
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);				
		dbuilder.setTitle(getString(R.string.user_modify_pwd));
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify),				//confirm modify password
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {	
						
						//test if old password matched
						if (!(gcfg.getString("pwd").equals(edt_oldpasswd.getText().toString()))) {
							// The old password is checked locally against the value cached in
							// `gcfg` under `pwd`, not by the server.
							AlertToast.showAlert(MoreActivity.this, getString(R.string.info_oldpwderr) );
						} else {
							//test if new password and confirmed password matched
							if (!(edt_newpasswd.getText().toString()).equals(edt_confirmpasswd.getText().toString())) {
								// New and confirmation must match exactly. Only then is a
								// `ChangePassword` request sent.
								AlertToast.showAlert(MoreActivity.this, getString(R.string.info_confirmerr));		
							} else {
							changePassword(edt_newpasswd.getText().toString());					
							}
						}
				}
		}).setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
		});				
		dbuilder.show();		
	}	
	

}
