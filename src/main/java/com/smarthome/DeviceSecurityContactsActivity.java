/*
 * Shows the alarm phone numbers stored on a device, labels each one with a matching name from the
 * phone's address book, and lets the user add, edit or delete entries. onStart first shows any
 * number array left in gcfg under "phone_num", then either runs myTask with "get_phone_list" or
 * sends an action 0 CmdAlarmConfigPhone request straight away. getData starts an asynchronous
 * contacts query; onQueryComplete fills ContactsData and then sends that same action 0 request.
 * The reply handler rebuilds mData and resets the adapter. Add and edit open
 * DeviceSecuritySelectContactActivity with the current numbers, and delete sends action 3 and
 * drops the row locally.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceSecurityContactsActivity extends MyActivity {
	/**
	 * In expression contexts this field hides the java.util.List type, so List.setAdapter reaches
	 * the ListView, while List in type positions such as mData's declaration still names the
	 * interface.
	 */
	private ListView List;
	private Button btn_title_right;
	/**
	 * Each row map holds "phone_num" and "text_contacts". The adapter reads this list directly, so
	 * every change to it is followed by a new adapter.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Maps a normalized phone number to a contact display name. It is empty until the contacts
	 * query completes, so rows built before then get blank labels.
	 */
	private Map<String, Object> ContactsData = new HashMap<String, Object>();
	private AsyncQueryHandler asyncQuery;
	/**
	 * Becomes true once getData runs or a reply arrives; later onStart calls then skip myTask and
	 * request the list directly.
	 */
	private boolean isTask = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle_safe_contacts);

		getViews();
		// Created before onStart so that a contacts query started from the first start has a
		// handler.
		asyncQuery = new MyAsyncQueryHandler(getContentResolver());
		List.setDivider(null);
		List.setAdapter(new MyListAdapter(this));		
	}

	@Override
	public void onStart() {
		super.onStart();
		// A number array stored under "phone_num" is shown at once and then removed, so a later
		// onStart does not apply it again.
		if(gcfg.get("phone_num") != null) {
			String phone_num[] = (String[])gcfg.get("phone_num");
			initData(phone_num);
			gcfg.remove("phone_num");
		}
		if(!isTask)
			myTask.execute("get_phone_list");
		else
			CmdAlarmConfigPhone(0, null, true);
	}
	
	/**
	 * Rebuilds mData from the given numbers, looking each one up in ContactsData by exact string.
	 * A null array leaves the current rows unchanged.
	 */
	private void initData(String phone_num[]) {
		if(phone_num != null){
			if(mData != null) {
				mData.clear();
			} else {
				mData = new ArrayList<Map<String, Object>>();
			}
			for(int i=0; i<phone_num.length;i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("phone_num", phone_num[i]);
				if(ContactsData != null && ContactsData.containsKey(phone_num[i]))
					map.put("text_contacts", ContactsData.get(phone_num[i]));
				else
					map.put("text_contacts", "");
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
	protected void getData() {
		// Set before the query so a restart during the load sends the request directly instead of
		// rerunning the task.
		isTask = true;
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;//联系人的Uri    
		String[] projection={   
		   ContactsContract.CommonDataKinds.Phone._ID,   
		   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,   
		   ContactsContract.CommonDataKinds.Phone.NUMBER,   
		   ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,   
		   ContactsContract.CommonDataKinds.Phone.CONTACT_ID   
		};
		//按照sort_key升序查詢    
		asyncQuery.startQuery(0, null, uri, projection, null, null,   
		        "sort_key COLLATE LOCALIZED asc");   
	}

	private class MyAsyncQueryHandler extends AsyncQueryHandler {   
    
        public MyAsyncQueryHandler(ContentResolver cr) {   
            super(cr);
        }   
    
        @Override   
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// The map is rebuilt on every query, so contacts deleted since the last query lose
			// their labels.
			if(ContactsData != null) {
				ContactsData.clear();
			} else {
				ContactsData = new HashMap<String, Object>();
			}	
        	if(null != cursor && 0 < cursor.getCount())
        	{
        		cursor.moveToFirst();	
                for (int j = 0; j < cursor.getCount(); j++)   
                {   
                    cursor.moveToPosition(j);   
                    String name = cursor.getString(1);   
                    String number = cursor.getString(2);
                    // Only spaces are removed, so a number stored with dashes will not match a
                    // device number. For example, "+86 123 4567" becomes "+861234567" here and is
                    // stored under "1234567".
                    number = number.replaceAll(" ", ""); 
                    // When two contacts share a number, the later row in sort order overwrites the
                    // earlier name.
                    if(number.startsWith("+86"))
                    	ContactsData.put(number.substring(3), name);
                    else
                    	ContactsData.put(number, name); 
                }
            }
        	if(cursor != null)
        		cursor.close();
        	// The device list is requested only after the names are loaded, so the reply handler
        	// can label every row.
        	CmdAlarmConfigPhone(0, null, true);
        }   
    }   
	
	private void getViews() {
		List = (ListView) findViewById(R.id.listview_pagestyleContacts_list);
		
		btn_title_right = (Button) findViewById(R.id.btn_pagestyleContacts_save);
		btn_title_right.setBackgroundResource(R.drawable.add);
	}

	// 单个手机号码增删改查
	private void CmdAlarmConfigPhone(int action, String[] phoneNum, boolean isshowwait) {
		if (getHandle("CmdAlarmConfigPhone") == null) {
			pushHandle("CmdAlarmConfigPhone", getHandle());
		}
		Packet pkt = Packet.clone("CmdAlarmConfigPhone", getHandle(
				"CmdAlarmConfigPhone").intValue(), CmdAlarmConfigPhoneHandler,
				isshowwait, 10);
		if (pkt != null) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putStringArray("phoneNum", phoneNum);
			// A nonzero result means the send buffer could not be built, so an alert is shown and
			// the packet is never queued.
			if (pkt.makeSendBuffer(sData) != 0)
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			else
				rsThread.add(pkt);
		}
	}

	private Handler CmdAlarmConfigPhoneHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// On error the pending packet is dropped from rsThread by msg.arg1 and the task is
			// marked cancelled, so the next onStart requests directly.
			if (getError(msg) != 0) {
				rsThread.remove(msg.arg1);
				if(myTask.isCancelled() == false)
				{
					isTask = true;
					myTask.setCancel(true);
				}
				AlertToast.showAlert(DeviceSecurityContactsActivity.this, getErrStr(
						errNo,getString(R.string.info_getusrerr)));
			}
			else
			{
				int action = rData.getInt("action");
				String phoneNum[] = rData.getStringArray("phoneNum");
				// Only action 0 replies update the list. An empty array shows the no-mobile
				// message and keeps the rows already on screen.
				if(action == 0 && phoneNum != null)
				{
					if(phoneNum.length > 0)
					{
						if(mData != null) {
							mData.clear();
						} else {
							mData = new ArrayList<Map<String, Object>>();
						}
						for(int i=0; i<phoneNum.length;i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("phone_num", phoneNum[i]);
							if(ContactsData != null && ContactsData.containsKey(phoneNum[i]))
								map.put("text_contacts", ContactsData.get(phoneNum[i]));
							else
								map.put("text_contacts", "");
							mData.add(map);
						}
						List.setAdapter(new MyListAdapter(DeviceSecurityContactsActivity.this));	
					}
					else
						AlertToast.showAlert(DeviceSecurityContactsActivity.this, getString(R.string.safecontact_no_mobile));	
				}
				// Cancelling here stops myTask after the first successful reply and switches later
				// starts to direct requests.
				if(myTask.isCancelled() == false)
				{
					isTask = true;
					myTask.setCancel(true);
				}
			}
		}
	};
		
	public void onClickBk(View v) {
		this.finish();
	}

	/**
	 * Action 1 opens the selection screen for adding, passing the current numbers along.
	 */
	public void onClickAdd(View v) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("action", 1);
		String phone_num[] = new String[mData.size()];
		for(int i=0; i<mData.size(); i++)
		{
			phone_num[i] = (String)mData.get(i).get("phone_num");
		}
		bundle.putStringArray("phone_num", phone_num);
		intent.setClass(DeviceSecurityContactsActivity.this, DeviceSecuritySelectContactActivity.class);		
		intent.putExtras(bundle);
		DeviceSecurityContactsActivity.this.startActivity(intent);
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		/**
		 * The adapter reads mData live rather than holding a copy.
		 */
		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final Holder holder;
			// Row views are recycled, so holder lookups run only when a view is first inflated.
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.liststyle_contacts,null);
				holder.btn_delete = (Button) convertView.findViewById(R.id.Button_contacts_delete);
				holder.btn_edit = (Button) convertView.findViewById(R.id.Button_contacts_edit);				
				holder.text_phonenum = (TextView) convertView.findViewById(R.id.text_contacts_title);
				holder.text_contacts = (TextView) convertView.findViewById(R.id.text_contacts_desp);
				holder.device_bar = (View) convertView.findViewById(R.id.RelativeLayout_list_contacts);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The first, middle and last rows get different backgrounds. With a single row no
			// background is set here, so it keeps whatever its view already had.
			if (mData.size() > 1) {
				if (position == 0)
					holder.device_bar.setBackgroundResource(R.drawable.first_link_selector1);
				else if (position == mData.size() - 1)
					holder.device_bar.setBackgroundResource(R.drawable.first_link_selector3);
				else
					holder.device_bar.setBackgroundResource(R.drawable.first_link_selector2);
			}
			holder.text_phonenum.setText((String) mData.get(position).get("phone_num"));
			holder.text_contacts.setText((String) mData.get(position).get("text_contacts"));
			// Listeners are attached again on every bind, because a recycled view must act on its
			// new position.
			addClickListener(holder, position);
			addLongClickListener(holder, position);
			holder.device_bar.setOnClickListener((View.OnClickListener) mData.get(position).get("click"));
			return convertView;
		}

		private void addClickListener(final Holder holder, final int position) {
			holder.btn_edit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Action 2 edits an entry; cur_phone names the number being replaced, and the
					// full list goes along with it.
					bundle.putInt("action", 2);
					bundle.putString("cur_phone", (String)mData.get(position).get("phone_num"));
					String phone_num[] = new String[mData.size()];
					for(int i=0; i<mData.size(); i++)
					{
						phone_num[i] = (String)mData.get(i).get("phone_num");
					}
					bundle.putStringArray("phone_num", phone_num);
					intent.setClass(DeviceSecurityContactsActivity.this, DeviceSecuritySelectContactActivity.class);		
					intent.putExtras(bundle);
					DeviceSecurityContactsActivity.this.startActivity(intent);
				}
			});
			
			holder.btn_delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(DeviceSecurityContactsActivity.this)
					.setTitle(R.string.prompt_latelyrecord)
					.setMessage(R.string.sure_delete_contact)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
							// The delete is sent without a wait dialog, and the row is removed
							// locally without waiting for the device's reply.
							String phoneNum[] = new String[1];
							phoneNum[0] = (String)mData.get(position).get("phone_num");
							CmdAlarmConfigPhone(3, phoneNum, false);
							mData.remove(position);
							List.setAdapter(new MyListAdapter(DeviceSecurityContactsActivity.this));
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface, int i) {
						}
					})
					.show();
				}
			});
		}
	}

	/**
	 * A long press offers modify (item 0) and delete (item 1). Both repeat the edit button's
	 * intent and the delete button's confirm dialog.
	 */
	public void addLongClickListener(final Holder holder, final int position) {
		holder.device_bar.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(DeviceSecurityContactsActivity.this)
				.setIcon((Drawable) null)
				.setTitle((String)mData.get(position).get("phone_num"))
				.setItems(new String[] {getString(R.string.long_modify_contact), getString(R.string.long_delete_contact)},
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 修改
								if (which == 0) {
									Intent intent = new Intent();
									Bundle bundle = new Bundle();
									bundle.putInt("action", 2);
									bundle.putString("cur_phone", (String)mData.get(position).get("phone_num"));
									String phone_num[] = new String[mData.size()];
									for(int i=0; i<mData.size(); i++)
									{
										phone_num[i] = (String)mData.get(i).get("phone_num");
									}
									bundle.putStringArray("phone_num", phone_num);
									intent.setClass(DeviceSecurityContactsActivity.this, DeviceSecuritySelectContactActivity.class);		
									intent.putExtras(bundle);
									DeviceSecurityContactsActivity.this.startActivity(intent);		
								}
								// 删除
								if (which == 1) {
									new AlertDialog.Builder(DeviceSecurityContactsActivity.this)
									.setTitle(R.string.prompt_latelyrecord)
									.setMessage(R.string.sure_delete_contact)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialoginterface, int i) {
											String phoneNum[] = new String[1];
											phoneNum[0] = (String)mData.get(position).get("phone_num");
											CmdAlarmConfigPhone(3, phoneNum, false);
											mData.remove(position);
											List.setAdapter(new MyListAdapter(DeviceSecurityContactsActivity.this));
										}
									})
									.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialoginterface, int i) {
										}
									})
									.show();
								}
								// The list dialog is dismissed after either choice; the delete
								// confirmation opens as its own dialog.
								dialog.dismiss();
							}
						})
						.show();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
	}
	
	/**
	 * Caches one row's views so getView avoids repeated findViewById calls on recycled rows.
	 */
	public class Holder {
		Button btn_delete, btn_edit;
		TextView text_phonenum, text_contacts;
		View device_bar;
	}
}
