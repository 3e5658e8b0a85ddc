/*
 * Shows a security device's alarm phone numbers as a checkable list and labels each number with
 * its matching address-book name. On the first start, the contacts are read asynchronously into a
 * number-to-name map. Only after that does the activity ask the device for its number list (action
 * 0) and rebuild the rows from the reply. Ticking a box sends the whole checked set, either as a
 * phone binding or as an SMS recipient configuration, chosen by the launching class passed in the
 * extras. Long-press offers modify or delete, and onStart picks up any number array left in the
 * shared gcfg map under "phone_num".
 */
package com.smarthome;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSecurityContactsListActivity extends MyActivity{

	private ListView List;
	/**
	 * Row model behind the adapter. Each map holds "phone_num" (String), "text_contacts" (name or
	 * empty string) and "isChecked" (Boolean). getView casts all three without null checks, so
	 * every row must carry every key.
	 */
	private List<Map<String,Object>> mData = new ArrayList<Map<String,Object>>();
    private TextView title;
	/**
	 * Number-to-name lookup filled by onQueryComplete. Keys are numbers with spaces removed and a
	 * leading "+86" dropped. A row whose number has no key gets an empty name.
	 */
	private Map<String,Object> ContactsData = new HashMap<String, Object>();
	/**
	 * Row views are cached in the inflated row's tag, so a recycled row skips the findViewById
	 * calls.
	 */
	public class Holder{
    	View device_bar;
    	TextView text_phonenum;
    	TextView text_contacts;
    	CheckBox check_num;
    }
	private AsyncQueryHandler asyncQuery;
	private Bundle params;
	private String from_class;
	private int local_id;
	/**
	 * Numbers treated as selected when the device list is rebuilt. They start from the "phone_num"
	 * extra and are replaced by the list a BindPhone reply returns.
	 */
	private String[] phone_num;
	/**
	 * Target serial for CmdAlarmConfigPhone and SMSContactConfig. It falls back to
	 * dispatchServer.serialNumber when the extras lack "sn", and stays 0 when there are no extras
	 * at all.
	 */
	private long devicesn;
	private String sms_content;
	/**
	 * Becomes true once getData starts the contacts query or a CmdAlarmConfigPhone reply cancels
	 * myTask. After that, onStart skips the task and re-fetches the device list directly.
	 */
	private boolean isTask = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_safe_contacts);
		getViews();
		
		Intent intent = getIntent();
		params = intent.getExtras();
		if(params != null){
			from_class = params.getString("class");
			local_id = params.getInt("local_id");
			phone_num = params.getStringArray("phone_num");
			devicesn = params.getLong("sn",dispatchServer.serialNumber);
			sms_content = params.getString("sms_content");
		}
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());
		List.setDivider(null);
		List.setAdapter(new MyListAdapter(this));
	}
	
	@Override
    public void onStart() {
		super.onStart();
		// A number array left in gcfg (the checkbox listener stores the checked set there) is
		// shown at once and then removed, so it is applied only once. The device reply that
		// follows replaces these rows.
		if(gcfg.get("phone_num") != null){
			String[] phone_num = (String[])gcfg.get("phone_num");
			initData(phone_num);
			gcfg.remove("phone_num");
		}
		if(!isTask){
			// The task path reads contacts first and queries the device only afterwards, so names
			// are ready when the rows are built.
			myTask.execute("get_phone_list");
		}else{
			// Later starts reuse the ContactsData already loaded and only refresh the device list.
			CmdAlarmConfigPhone(0, null, false);
		}
	}
	
    /**
     * Rebuilds mData from the given numbers, taking names from ContactsData. The inner loop checks
     * each number against the same array it came from, so it matches at the latest at j == i and
     * every row ends up checked. A null array leaves the list untouched.
     */
    private void initData(String[] phone_num){
    	if(phone_num != null){
			if(mData != null){
				mData.clear();
			}else{
				mData = new ArrayList<Map<String,Object>>();
			}
			for(int i=0;i<phone_num.length;i++){
    			Map<String, Object> map = new HashMap<String, Object>();
        		map.put("phone_num", phone_num[i]);
        		if(ContactsData != null && ContactsData.containsKey(phone_num[i])){
        			map.put("text_contacts", ContactsData.get(phone_num[i]));
        		}else{
        			map.put("text_contacts", "");
        		}
        		map.put("isChecked", false);
    			for(int j=0;j<phone_num.length;j++){
    				if(phone_num[j].equals(phone_num[i])){
    					map.put("isChecked", true);
    					break;
    				}
    			}
        		mData.add(map);
    		}	
			List.setAdapter(new MyListAdapter(this));
		}
    }
	@Override
    public void onResume() {
		super.onResume();
	}
	@SuppressLint("NewApi")
	@Override
	protected void getData() {
		isTask = true;
		final Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// Order matters: onQueryComplete reads column 1 as the display name and column 2 as the
		// number, so reordering this array changes what goes into ContactsData.
		final String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID, };
		// With no selection, all phone rows come back, ordered by the localized sort key.
		asyncQuery.startQuery(0, null, uri, projection, null, null, "sort_key COLLATE LOCALIZED asc");
	}
	public class MyListAdapter extends BaseAdapter{
		private Context context;
	    private LayoutInflater mInflater;
	    public MyListAdapter(Context context) {
	        this.context = context;
	        this.mInflater = LayoutInflater.from(this.context);
	    }
		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.liststyle_select_contacts, null);
				holder.check_num = (CheckBox)convertView.findViewById(R.id.check_select_numbers);
				holder.text_phonenum = (TextView)convertView.findViewById(R.id.text_contacts_title);
				holder.text_contacts = (TextView)convertView.findViewById(R.id.text_contacts_desp);
				holder.device_bar = (View)convertView.findViewById(R.id.RelativeLayout_list_contacts);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// Backgrounds are chosen by position. With four rows, position 0 gets the first style,
			// positions 1 to 2 the middle style and position 3 the last style. A single row gets
			// no background from this code.
			if(mData.size() > 1){
				if(position == 0){
					holder.device_bar.setBackgroundResource(R.drawable.first_link_selector1);
				}else if(position == (mData.size() - 1)){
					holder.device_bar.setBackgroundResource(R.drawable.first_link_selector3);
				}else{
					holder.device_bar.setBackgroundResource(R.drawable.first_link_selector2);
				}
			}
			holder.text_phonenum.setText((String)mData.get(position).get("phone_num"));
			holder.text_contacts.setText((String)mData.get(position).get("text_contacts"));
			holder.check_num.setChecked((Boolean) mData.get(position).get("isChecked"));
			// Listeners are attached again on every bind because a recycled view still carries the
			// listener for its previous position.
			addClickListener(holder,position);
			addLongClickListener(holder,position);
			return convertView;
		}
		private void addClickListener(Holder holder,final int position){
			holder.check_num.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// By this point the click has already toggled the box, so its new state is
					// written back to the row before the checked set is collected.
					boolean isChecked = ((CheckBox)v).isChecked();
					mData.get(position).put("isChecked", isChecked);
					// Two passes: the first counts checked rows to size the array, the second
					// copies their numbers in list order. For example, rows A (checked), B and C
					// (checked) give ["A","C"]. With nothing checked, an empty array is sent.
					int count = 0;
					for(int i=0;i<mData.size();i++){
						if((Boolean) mData.get(i).get("isChecked")){
							count++;
						}
					}
					String[] phones = new String[count];
					int pos=0;
					for(int i=0;i<mData.size();i++){
						if((Boolean) mData.get(i).get("isChecked")){
							phones[pos]=(String)mData.get(i).get("phone_num");
							pos++;
						}
					}
					// Kept in gcfg so the next onStart shows this selection straight away.
					gcfg.put("phone_num", phones);
					// When launched from DeviceSecurityActivity, the set is bound with action 2.
					// Otherwise it configures SMS recipients using sms_content from the extras.
					// from_class must have come in the extras.
					if(from_class.equals(DeviceSecurityActivity.class.getName())){
						BindPhone(2,phones);
					}else{
						SMSContactConfig(1,sms_content,phones);
					}
				}
			});
		}
		
		public void addLongClickListener(Holder holder,final int position){
			holder.device_bar.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					new AlertDialog.Builder(DeviceSecurityContactsListActivity.this)
					.setIcon(null)
					.setTitle((String)mData.get(position).get("phone_num"))
					.setItems(new String[]{getString(R.string.long_modify_contact),getString(R.string.long_delete_contact)}, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if(which == 0){
										Intent intent = new Intent();
										Bundle b = new Bundle();
										b.putInt("action", 2);// modify
										b.putString("cur_phone", (String)mData.get(position).get("phone_num"));
										// The modify screen receives every current number along
										// with the one being changed.
										String[] PhoneNum = new String[mData.size()];
										for(int i=0;i<mData.size();i++){
											PhoneNum[i] = (String)mData.get(i).get("phone_num");
										}
										b.putStringArray("phone_num", PhoneNum);
										intent.setClass(DeviceSecurityContactsListActivity.this, DeviceSecuritySelectContactActivity.class);
										intent.putExtras(b);
										DeviceSecurityContactsListActivity.this.startActivity(intent);
									}else if(which == 1){
										new AlertDialog.Builder(DeviceSecurityContactsListActivity.this)
	    		                        .setTitle(R.string.prompt_latelyrecord)      
	    		                        .setMessage(R.string.sure_delete_contact)      
	    		                        .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener(){

											@Override
											public void onClick(
													DialogInterface dialoginterface,
													int i) {
												// Deletion goes to the device as action 3, and the
												// row is dropped locally right away without waiting
												// for the reply.
												String[] phone_num = new String[]{(String)mData.get(position).get("phone_num")};
												CmdAlarmConfigPhone(3,phone_num, false);
												mData.remove(position);
												List.setAdapter(new MyListAdapter(DeviceSecurityContactsListActivity.this));
											}
	    		                        }) 
	    		                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
											@Override
											public void onClick(
													DialogInterface dialoginterface,
													int i) {	    		                        	
											}	    		                        	
	    		                        })      
	    		                        .show();
									}
									// Closes the options dialog after either choice. The delete
									// confirmation is a separate dialog.
									dialog.dismiss();
								}
						})
					.show();
					// Returning false reports the long press as not consumed.
					return false;
				}
			});
		}
	}
	private void getViews(){	
		List = (ListView)findViewById(R.id.listview_pagestyleContacts_list);
		title = (TextView)findViewById(R.id.text_pagestyleContacts_title);
		title.setText(getString(R.string.safe_select_contact));
		
	}
	
	// Maps the phone numbers of the address book to contact names
    private class MyAsyncQueryHandler  extends AsyncQueryHandler{
    	public MyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Cleared on each completion so contacts from an earlier query don't linger.
			if(ContactsData != null)
    			ContactsData.clear();
    		else
    			ContactsData = new HashMap<String, Object>();
			if(cursor == null || cursor.getCount() <= 0)
    		{
    				
    		}else{
				cursor.moveToFirst();
				// A later row overwrites an earlier one with the same normalized number, so among
				// duplicates the name last in sort order wins. For example, "+86 12 34" becomes
				// "+861234", which is stored under the key "1234".
				for (int i = 0, count = cursor.getCount(); i < count; i++) {                        
					cursor.moveToPosition(i);                        
					String strName = cursor.getString(1);                  
					String strPhoneNumber = cursor.getString(2).replaceAll(" ","");
					// strip the China country code
					if(strPhoneNumber.startsWith("+86")){
						ContactsData.put(strPhoneNumber.substring(3), strName);
					}else{
						ContactsData.put(strPhoneNumber, strName);
					}
				}
    		}
			if(cursor != null){
				cursor.close();
			}
			// The device list is requested once the lookup map is ready, even when no contacts
			// were found.
			CmdAlarmConfigPhone(0,null, false);
		}
		
    }
    /**
     * Builds and queues a CmdAlarmConfigPhone request for devicesn. The packet handle is
     * registered once under the command name and reused after that. Action 0 fetches the list with
     * a null phoneNum, and action 3 deletes the given numbers. A null clone returns silently, and
     * a buffer error shows a toast instead of queueing.
     */
    private void CmdAlarmConfigPhone(int action,String[] phoneNum, boolean isauto)
	{
		if(getHandle("CmdAlarmConfigPhone") == null){
			pushHandle("CmdAlarmConfigPhone",getHandle());
		}
		Packet pkt = Packet.clone("CmdAlarmConfigPhone", getHandle("CmdAlarmConfigPhone").intValue(),
				CmdAlarmConfigPhoneHandler, isauto, 10);
		if(pkt == null){
			return;
		}
		// sData is a shared field rebuilt for each request, so it holds only this request's values
		// when makeSendBuffer reads it.
		sData = new Bundle();
		sData.putLong("mastersn",devicesn);
		sData.putInt("action", action);
		sData.putStringArray("phoneNum", phoneNum);
		if(pkt.makeSendBuffer(sData) != 0){
			AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
		}else{
			rsThread.add(pkt);
		}
	}
	
	private Handler CmdAlarmConfigPhoneHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) {
			// On failure, the pending packet (msg.arg1) is removed from rsThread and myTask is
			// cancelled so loading ends.
			if(getError(msg) != 0){
				rsThread.remove(msg.arg1);
				if(!myTask.isCancelled()){
					isTask = true;
					myTask.setCancel(true);
				}
				AlertToast.showAlert(DeviceSecurityContactsListActivity.this,getErrStr(errNo,getString(R.string.info_getusrerr)));
			}else{
				// Only an action-0 reply carrying a number array rebuilds the rows. A row is
				// ticked when its number appears in the phone_num field.
				int action = rData.getInt("action");
				String[] phoneNum = rData.getStringArray("phoneNum");
				if(action == 0 && phoneNum != null){
					if(phoneNum.length > 0){
						if(mData != null){
							mData.clear();
						}else{
							mData = new ArrayList<Map<String,Object>>();
						}
						for(int i=0;i<phoneNum.length;i++){
			    			Map<String, Object> map = new HashMap<String, Object>();
			        		map.put("phone_num", phoneNum[i]);
			        		if(ContactsData != null && ContactsData.containsKey(phoneNum[i])){
			        			map.put("text_contacts", ContactsData.get(phoneNum[i]));
			        		}else{
			        			map.put("text_contacts", "");
			        		}
			        		map.put("isChecked", false);
			    			for(int j=0;j<phone_num.length;j++){
			    				if(phone_num[j].equals(phoneNum[i])){
			    					map.put("isChecked", true);
			    					break;
			    				}
			    			}
			        		mData.add(map);
			    		}	
						List.setAdapter(new MyListAdapter(DeviceSecurityContactsListActivity.this));
					}else{
						// The "no mobile" toast appears only while isTask is still false.
						if(!isTask){
							AlertToast.showAlert(DeviceSecurityContactsListActivity.this,getString(R.string.safecontact_no_mobile));
						}
					}
				}
				// Any successful reply ends the task and sets isTask, so later starts refresh
				// directly.
				if(!myTask.isCancelled()){
					isTask = true;
					myTask.setCancel(true);
				}
			}
		}
	};
	
	
	
	/**
	 * Sends CmdVideoControlAlarmCfg to devicesn with the message text and recipient numbers, using
	 * the same handle registration and error handling as CmdAlarmConfigPhone.
	 */
	private void SMSContactConfig(int action,String msg, String[] phone_list)
	{
		if(getHandle("CmdVideoControlAlarmCfg") == null){
			pushHandle("CmdVideoControlAlarmCfg",getHandle());
		}
		Packet pkt = Packet.clone("CmdVideoControlAlarmCfg", getHandle("CmdVideoControlAlarmCfg").intValue(),
				SMSContactConfigHandler);
		if(pkt == null){
			return;
		}
		sData = new Bundle();
		sData.putLong("devSn",devicesn);
		sData.putInt("action", action);
		sData.putString("msg", msg);
		sData.putStringArray("phone_list", phone_list);
		if(pkt.makeSendBuffer(sData) != 0){
			AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getdataerr)));
		}else{
			rsThread.add(pkt);
		}
	}
	
	private Handler SMSContactConfigHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0){
				AlertToast.showAlert(DeviceSecurityContactsListActivity.this.context,getErrStr(errNo,getString(R.string.info_getdataerr)));
			}else{
				int action = rData.getInt("action",0);
				String result = rData.getString("msg");
				String[] phone_list = rData.getStringArray("phone_list");
				// Only an action-1 reply produces the success toast.
				if(action == 1){
					AlertToast.showAlert(DeviceSecurityContactsListActivity.this,getString(R.string.safe_contact_ok));
				}
			}
		}
	};
	
	/**
	 * Binds numbers under dispatchServer.serialNumber rather than devicesn, passing the local_id
	 * received in the extras.
	 */
	private void BindPhone(int webaction,String[] phoneNum)
	{
		if(getHandle("BindPhone") == null){
			pushHandle("BindPhone",getHandle());
		}
		Packet pkt = Packet.clone("CmdAlarmBindPhone", getHandle("BindPhone").intValue(),
				BindPhoneHandler);
		if(pkt == null){
			return;
		}
		sData = new Bundle();
		sData.putLong("mastersn",dispatchServer.serialNumber);
		sData.putInt("action", webaction);
		sData.putInt("local_id",local_id);
		sData.putStringArray("phoneNum", phoneNum);
		if(pkt.makeSendBuffer(sData) != 0){
			AlertToast.showAlert(this,getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
		}else{
			rsThread.add(pkt);
		}
	}

	private Handler BindPhoneHandler = new MyHandler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			if(getError(msg) != 0){
				AlertToast.showAlert(DeviceSecurityContactsListActivity.this,getErrStr(errNo,getString(R.string.learn_fail)));
			}else{
				int action = rData.getInt("action");
				// The reply's numbers replace phone_num, which decides the ticks the next time the
				// device list is rebuilt.
				phone_num = rData.getStringArray("phoneNum");
				if(action == 2){
					AlertToast.showAlert(DeviceSecurityContactsListActivity.this,getString(R.string.safe_contact_ok));
				}

			}
			
		}
			
	};
	
	@Override
	public void onClickBk(View v) {
		DeviceSecurityContactsListActivity.this.finish();
	}
	
	/**
	 * Opens contact selection in add mode (action 1), passing all numbers currently listed.
	 */
	public void onClickAdd(View v){
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("action", 1);// add
		String[] PhoneNum = new String[mData.size()];
		for(int i1=0;i1<mData.size();i1++){
			PhoneNum[i1] = (String)mData.get(i1).get("phone_num");
		}
		b.putStringArray("phone_num", PhoneNum);
		i.setClass(this, DeviceSecuritySelectContactActivity.class);
		i.putExtras(b);
		DeviceSecurityContactsListActivity.this.startActivity(i);
	}
}
