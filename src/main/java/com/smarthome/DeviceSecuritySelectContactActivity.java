/*
 * Lets the user pick or type a phone number, checks it, and sends it in a CmdAlarmConfigPhone
 * packet. onStart loads the phone contacts once through an asynchronous query. Each contact gets a
 * digit string built from its name, so the T9 adapter can filter the list as the dial-pad text
 * changes. The adapter is built by whichever comes first, a text change or the query result.
 * Saving starts myTask and sends the packet; the reply handler cancels myTask, updates the
 * "phone_num" entry in gcfg and closes the screen.
 */
package com.smarthome;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.smarthome.net.packet.Packet;
import com.smarthome.utils.MyUtils;
import com.smarthome.utils.ToPinYin;

import java.util.ArrayList;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class DeviceSecuritySelectContactActivity extends  MyActivity{
	private AsyncQueryHandler asyncQuery;
	private ArrayList<ContactBean> ciList=new ArrayList<ContactBean>();	
	private ListView ContactList;
	private T9Adapter t9Adapter;
	private LinearLayout DialPad;
	private LinearLayout ToolBar;
	private Button phone_view;
	/**
	 * Taken from the "action" extra, and 0 when absent; only 1 and 2 lead to a save, and the value
	 * is sent in the packet and read back from the reply.
	 */
	private int action;
	private Bundle params;
	/**
	 * Numbers passed in the "phone_num" extra; isExist rejects a new number equal to any of them,
	 * and null means nothing is checked.
	 */
	private String[] phone_num;
	/**
	 * Sent ahead of the new number when action is 2.
	 */
	private String cur_phone;
	/**
	 * Makes onStart run the contacts query only on the first start, since ciList is never cleared
	 * and a second query would add every contact again.
	 */
	private boolean isFirst = true;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contacts);
        getViews();
        Intent intent = getIntent();
        params = intent.getExtras();
        if (params != null) {
	        action = params.getInt("action", 0);
	        phone_num = params.getStringArray("phone_num");
	        cur_phone= params.getString("cur_phone");
        }
        asyncQuery = new MyAsyncQueryHandler(getContentResolver());
	}
	private void getViews(){
		ContactList = (ListView) findViewById(R.id.ListView_select_contacts_list);
		DialPad = (LinearLayout) findViewById(R.id.LinearLayout_select_contacts_dial);
		ToolBar = (LinearLayout) findViewById(R.id.LinearLayout_select_contacts_keyboard_tool);
		phone_view = (Button) findViewById(R.id.Button_select_contacts_phone);
		phone_view.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
                // The contacts query may not have finished yet, so the first text change builds
                // the adapter over whatever ciList holds; onQueryComplete does the same setup only
                // when no adapter exists yet.
                if (t9Adapter == null) {
                	t9Adapter = new T9Adapter(DeviceSecuritySelectContactActivity.this);
                	t9Adapter.setHandler(T9Handler);
                	t9Adapter.assignment(ciList);
        			ContactList.setAdapter(t9Adapter);
        			ContactList.setTextFilterEnabled(true);
        			ContactList.setOnScrollListener(new OnScrollListener(){

        				@Override
        				public void onScroll(AbsListView view, final int firstVisibleItem, int visibleItemCount,
        						int totalItemCount) {
        				}

        				@Override
        				public void onScrollStateChanged(AbsListView view, int scrollState) {
        	                // Touch-scrolling the list hides the dial pad and shows the tool bar
        	                // in its place.
        	                if(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState ){
        	                	if(DialPad.getVisibility() == View.VISIBLE){
        	                		DialPad.setVisibility(View.GONE);
        	                		ToolBar.setVisibility(View.VISIBLE);
        	                	}
        	                }
        				}
        			});
        			t9Adapter.getFilter().filter(s);
        		}else{
        			t9Adapter.getFilter().filter(s);
        		}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@SuppressLint("NewApi")
	@Override
	public void onStart() {
		super.onStart();
		if(isFirst){
			Uri uri = Phone.CONTENT_URI;
	        String[] projection = { Phone._ID, Phone.DISPLAY_NAME,
	        			Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
	        			Phone.CONTACT_ID };
	        // onQueryComplete reads the columns by position (1 name, 2 number, 4 contact id), so
	        // this projection order must stay as is.
	        asyncQuery.startQuery(0, null, uri, projection, null, null,"sort_key COLLATE LOCALIZED asc");
	        isFirst = false;
		}
	}
	@Override
	protected void getData() {
		
	}
	@Override
	public void onResume(){
		super.onResume();
	}
    public void onClickSave(View v) {
    	// Spaces are removed before any check, so "138 0000 0000" is validated and sent as
    	// "13800000000".
    	String input_phone = phone_view.getText().toString().replaceAll(" ", "");
		if (input_phone.length() <= 0) {
    		AlertToast.showAlert(context,
					getString(R.string.safecontact_no_mobile));
		}else if (MyUtils.isPhoneNumber(input_phone)) {
			
			// Only actions 1 and 2 do anything with a valid number; action 1 sends just the new
			// number, and action 2 sends the current number followed by the new one.
			if (action == 1) {
				if (isExist(input_phone)) {
					AlertToast.showAlert(context,
							getString(R.string.safe_moblie_exit));
				} else {
					// myTask is started before the packet goes out and is cancelled by
					// CmdAlarmConfigPhoneHandler when the reply arrives.
					myTask = new MyTask(this, getString(R.string.myactivty_get_data));
					myTask.execute(new String[] {
							"getphone" });
					String[] phone_num = { input_phone };
					CmdAlarmConfigPhone(action, phone_num);
				}
			}else if(action == 2){
				if (isExist(input_phone)) {
					AlertToast.showAlert(context,
							getString(R.string.safe_moblie_exit));
				} else {
					myTask = new MyTask(this, getString(R.string.myactivty_get_data));
					myTask.execute(new String[] {
							"getphone" });
					String[] phone_num = { cur_phone,input_phone };
					CmdAlarmConfigPhone(action, phone_num);
				}
			}
		}else {
			AlertToast.showAlert(context,
					getString(R.string.safe_not_moblie));
		}
    }
    @Override
    public void onClickBk(View v){
		this.finish();
    }
    /**
     * Compares the input exactly against each passed-in number and returns on the first match;
     * returns false when phone_num is null or empty.
     */
    private boolean isExist(String input_phone) {
		boolean isFind = false;
		if (phone_num != null) {
			String[] phone_num_save = new String[phone_num.length + 1];
			for (int i = 0; i < phone_num.length; i++) {
				phone_num_save[i] = phone_num[i];
				if (phone_num[i].equals(input_phone)) {
					isFind = true;
					return true;
				}
			}
		}
		return isFind;
	}
    public void onClickDialKeyboardShow(View v){
    	if(DialPad.getVisibility() == View.VISIBLE){
    		DialPad.setVisibility(View.GONE);
    		ToolBar.setVisibility(View.VISIBLE);
    	}else{
    		DialPad.setVisibility(View.VISIBLE);
    		// INVISIBLE rather than GONE keeps the tool bar's space while the pad is shown.
    		ToolBar.setVisibility(View.INVISIBLE);
    	}
    }
    public void onClickDialPad(View v){
    	switch(v.getId()){
    		case R.id.Button_select_contacts_delete:
    			delete();
    			break;
    		case R.id.Button_select_contacts_dial_Num1:
    			// Every key except delete appends its view tag only while the text is under 12
    			// characters, so typed input stops at 12.
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;
    		case R.id.Button_select_contacts_dial_Num2:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;
    		case R.id.Button_select_contacts_dial_Num3:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num4:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num5:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num6:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num7:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num8:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num9:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_star:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_Num0:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;    		
    		case R.id.Button_select_contacts_dial_hash:
    			if(phone_view.getText().length() < 12)
    				input(v.getTag().toString());
    			break;
    	}
    }
    /**
     * The handle for this command name is registered once and then reused; the packet is cloned
     * with it and bound to CmdAlarmConfigPhoneHandler for the reply.
     */
    private void CmdAlarmConfigPhone(int action, String[] phoneNum) {
		if (getHandle("CmdAlarmConfigPhone") == null)
			pushHandle("CmdAlarmConfigPhone", getHandle());
		Packet pkt = Packet.clone("CmdAlarmConfigPhone",
				getHandle("CmdAlarmConfigPhone").intValue(), CmdAlarmConfigPhoneHandler);

		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putStringArray("phoneNum", phoneNum);

			// A nonzero return means the send buffer could not be built; the error is shown and
			// the packet is not queued to rsThread.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),
						getString(R.string.info_getusrerr)));
			} else
				rsThread.add(pkt);
		}
	}
    private Handler CmdAlarmConfigPhoneHandler = new MyHandler() {

		public void handleMessage(Message msg) {
			// On error the stored "phone_num" entry is removed from gcfg, and the screen closes
			// after the alert.
			if (this.getError(msg) != 0) {
				if (gcfg.get("phone_num") != null)
					gcfg.remove("phone_num");
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				AlertToast.showAlert(DeviceSecuritySelectContactActivity.this, DeviceSecuritySelectContactActivity.this.getErrStr(errNo, getString(R.string.info_getusrerr)));
				finish();
			} else {
				int action = rData.getInt("action");
				String[] phoneNum = rData.getStringArray("phoneNum");
				if (!myTask.isCancelled())
					myTask.setCancel(true);
				// On success the numbers from the reply replace gcfg's "phone_num"; for any other
				// action only myTask is cancelled and the screen stays open.
				if (action == 1) {
					gcfg.put("phone_num", phoneNum);
					finish();
				} else if (action == 2) {
					gcfg.put("phone_num", phoneNum);
					finish();
				}
			}
		}
	};
	private class MyAsyncQueryHandler extends AsyncQueryHandler {
 
        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }
 
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			String tmp;
			int contactId;
			// A null or empty result leaves ciList and the adapter untouched; the cursor is still
			// closed below.
			if (cursor != null && cursor.getCount() > 0) {
				try {
					cursor.moveToFirst();
					int len = cursor.getCount();
					for (int i = 0; i < len; i++) {
						cursor.moveToPosition(i);
						tmp = cursor.getString(1);
						String num = cursor.getString(2);
						num = num.replaceAll(" ", "");
						contactId = cursor.getInt(4);
						
						ContactBean dto = new ContactBean();
						dto.setContactId(contactId);
						// A leading "+86" is dropped after spaces are removed, so "+86 139 1234
						// 5678" becomes "13912345678".
						if(num.startsWith("+86")){
							dto.setPhoneNum(num.substring(3));
						}else {
							dto.setPhoneNum(num);
						}
						dto.setDisplayName(tmp);
						// Contacts without a display name are listed under their number.
						if (dto.getDisplayName() == null) {
							dto.setDisplayName(dto.getPhoneNum());
						}
						// The digit string and the ToPinYin result are stored on each entry for
						// the T9 adapter's filter.
						dto.setFormattedNumber(getNameNum(dto.getDisplayName()));
						dto.setPinyin(ToPinYin.getPinYin(dto.getDisplayName()));
						ciList.add(dto);
					}
					if (t9Adapter == null) {
						t9Adapter = new T9Adapter(DeviceSecuritySelectContactActivity.this);
						t9Adapter.setHandler(T9Handler);
						t9Adapter.assignment(ciList);
						ContactList.setAdapter(t9Adapter);
						ContactList.setTextFilterEnabled(true);
						ContactList.setOnScrollListener(new OnScrollListener() {

									@Override
									public void onScroll(
											AbsListView view,
											final int firstVisibleItem,
											int visibleItemCount,
											int totalItemCount) {
									}

									@Override
									public void onScrollStateChanged(
											AbsListView view, int scrollState) {
										if (OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
											if (DialPad.getVisibility() == View.VISIBLE) {
												DialPad.setVisibility(View.GONE);
												ToolBar.setVisibility(View.VISIBLE);
											}
										}
									}
								});
						// Applies the current text right away, so typing done before the query
						// finished still filters the new list.
						t9Adapter.getFilter().filter(phone_view.getText().toString());
					} else {
						t9Adapter.getFilter().filter(phone_view.getText().toString());
					}
					if (!myTask.isCancelled())
						myTask.setCancel(true);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					e.printStackTrace();
				}
			}
			if (cursor != null)
				cursor.close();
		}
	}
	/**
	 * Replaces the whole text, which fires onTextChanged and so refilters the list.
	 */
	private void input(String digit){
		String p = phone_view.getText().toString();
		phone_view.setText(p+digit);
	}
	/**
	 * Removes the last character; empty text is left as it is.
	 */
	private void delete(){
		String p = phone_view.getText().toString();
		if(p.length() > 0){
			phone_view.setText(p.substring(0, p.length()-1));
		}
	}
	 public static final int T9MsgWhat = 1193046;
		/**
		 * Given to the adapter in both setup paths; a message whose what equals T9MsgWhat puts its
		 * string into phone_view, which refilters the list through the text watcher.
		 */
		private Handler T9Handler = new Handler(){
		    public void handleMessage(Message msg) {
		    	if(msg.what == T9MsgWhat){
		    		String input_phone=(String)msg.obj;
		    		phone_view.setText(input_phone);
		    	}
		    }
		};
	/**
	 * Builds one digit per character of the name. For position i it takes ToPinYin.getPinYin of
	 * the rest of the name from i, lowercases that and maps its first character through
	 * getOneNumFromAlpha. The result is as long as the name; a null or empty name, or a ToPinYin
	 * failure, gives null.
	 */
	private String getNameNum(String name) {
		try {
			if (name == null || name.length() == 0)
				return null;
			int len = name.length();
			char[] nums = new char[len];
			for (int i = 0; i < len; i++) {
				String tmp = name.substring(i);
				nums[i] = getOneNumFromAlpha(ToPinYin
						.getPinYin(tmp).toLowerCase().charAt(0));
			}
			return new String(nums);
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return null;
	}

	// Maps a letter to the digit of its T9 keypad key ('0' for anything else).
	private char getOneNumFromAlpha(char firstAlpha) {
		int i;
		switch (firstAlpha) {
		case 'a':
		case 'b':
		case 'c':
			i = 50;
			break;
		case 'd':
		case 'e':
		case 'f':
			i = 51;
			break;
		case 'g':
		case 'h':
		case 'i':
			i = 52;
			break;
		case 'j':
		case 'k':
		case 'l':
			i = 53;
			break;
		case 'm':
		case 'n':
		case 'o':
			i = 54;
			break;
		case 'p':
		case 'q':
		case 'r':
		case 's':
			i = 55;
			break;
		case 't':
		case 'u':
		case 'v':
			i = 56;
			break;
		case 'w':
		case 'x':
		case 'y':
		case 'z':
			i = 57;
			break;
		default:
			i = 48;
			break;
		}
		// The int is a character code: 50 through 57 are '2' through '9' and 48 is '0', so 'p'
		// comes back as '7'.
		return (char) i;
	}
}
