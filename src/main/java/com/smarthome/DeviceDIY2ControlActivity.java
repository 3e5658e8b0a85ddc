/*
 * Shows a device's custom remote keys as a grid and lets the user add, rename, delete, learn or
 * send them. Key changes go through RemoteKey, which packs an action code (0 query, 1 add, 2
 * modify, 3 delete) into a CmdRemoteKeyConfig packet and queues it on rsThread; the reply reaches
 * RemoteKeyHandler, which updates the shared lists KeyAttri and mData. The grid adapter reads both
 * lists and matches rows to attributes by key_id, so the two lists must stay in step on key_id.
 * Tapping a learned key sends CmdRemoteCtrl through RemoteCtrl, while unlearned keys go to
 * LearnGuideActivity through LearnKey.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol.RemoteKeyAttri;
import com.smarthome.proto.DsProtocol.RemoteState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDIY2ControlActivity extends MyActivity {
	/**
	 * Defaults to dispatchServer.serialNumber when the extra is absent; sent with control packets
	 * and passed on to the learn page.
	 */
	private long masterSn;
	private Bundle params;
	private String name;
	/**
	 * Identifies the device in every key and control packet, and its decimal text is the key under
	 * which learned keys are stored in GKeyList.
	 */
	private int local_id;
	private int type;
	private int ways = 1;
	/**
	 * Key attributes as returned by the server; valid marks a key whose code has been learned,
	 * which decides both its button style and what a click does.
	 */
	private ArrayList<RemoteKeyAttri> KeyAttri = new ArrayList<RemoteKeyAttri>();

	private GridView gridview; // DIY按键网格
	/**
	 * One map per grid cell holding "name" and "key_id"; the cell position is the index into this
	 * list.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	private MyDiyControlAdapter MyAdapter;
	private Button btn_add_diy;
	/**
	 * Passed unchanged as the RemoteState payload of every control packet sent from a grid click.
	 */
	private ArrayList<RemoteState> RemoteState = new ArrayList<RemoteState> ();
	/**
	 * Set true only by the long-press "learn" item just before LearnKey, which sets it back to
	 * false after starting the learn page, so it is only true briefly.
	 */
	private boolean isLearnPage = false;

	/**
	 * Last name entered in the add dialog, with spaces removed.
	 */
	private String strNewDIYName = "";


	/**
	 * @brief 当页面被创建时被调用
	 * @return 无
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.controller_diy);

		Intent intent = this.getIntent();
		params = intent.getExtras();
		// Without extras the fields keep their defaults: masterSn 0, name null, local_id 0, type
		// 0.
		if(params != null){
			this.masterSn = params.getLong("masterSn", dispatchServer.serialNumber);
			this.name = params.getString("name");
			this.local_id = params.getInt("local_id");
			this.type = params.getInt("type", 0);
		}

		// Must run after setContentView, since it looks up views in that layout.
		this.getViews();
	}

	/**
	 * @brief 当页面启动时调用
	 * @return  无
	*/
	@Override
	public void onStart(){
		super.onStart();
		// getData below sends the action-0 query whose reply fills the grid; any successful reply
		// in RemoteKeyHandler cancels myTask.
		myTask.execute("getkey");
	}

	/**
	 * @brief 点击返回按钮
	 * @param v 点击到的控件
	 * @return 无
	*/
	@Override
	public void onClickBk(View v){
		this.finish();
	}

	/**
	 * @brief 点击添加DIY控制按钮
	 * @param v 点击到的控件
	 * @return 无
	*/
	public void onClickAddDIY(View v){

		ShowDialogNewName();
	}

	/**
	 * @brief 获取数据
	 * @return 无
	*/
	@Override
	protected void getData() {
		// A null attribute means only mastersn, action and local_id go into the query.
		RemoteKey(0, null);
	}

	/**
	 * @brief 显示添加的dialog
	 * @return 无
	*/
	private void ShowDialogNewName(){
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);
		TextView textName = (TextView) layout.findViewById(R.id.text_device_chgnick);
		textName.setText(getString(R.string.diycontrol_input_desp));
		final EditText editName = (EditText) layout.findViewById(R.id.edt_device_nickname);
		editName.setHint(getString(R.string.diycontrol_input_hint));
		editName.setSelection(editName.getText().length());
		editName.addTextChangedListener(new DeviceNameTextWatcher());
		editName.setFilters(new InputFilter[] { new EditTextEnterFilter(this.getBaseContext(), editName.getText().toString()) });
		editName.setSingleLine();

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Spaces are removed before the empty check, so a name made only of spaces sends
				// nothing.
				strNewDIYName = editName.getText().toString().replace(" ", "");
				if(strNewDIYName.length() != 0){
					/* 新键值ID取大于0x100的已有最大ID加一 */
					int max_id = 0x100;
					for(int i=0; i<KeyAttri.size(); i++){
						if(max_id < KeyAttri.get(i).key_id)
							max_id = KeyAttri.get(i).key_id;
					}
					RemoteKeyAttri Attri = proto.newRemoteKeyAttri(max_id + 1, local_id, false, strNewDIYName);
					// The new key starts unlearned (valid false); the grid only gains the cell
					// when the action-1 reply arrives in RemoteKeyHandler.
					RemoteKey(1, Attri);
				}
			}
		})
		.setNegativeButton(getString(R.string.cancel), null)
		.show();
	}

	/**
	 * @brief 设置数据以完成任务
	 * @param 无
	 * @return 无
	*/
	@Override
	protected void doTaskOk(){
		// Redraws the grid from the current contents of mData.
		MyAdapter.notifyDataSetChanged();
	}



	/**
	 * @brief 初始化页面元素
	 * @return 无
	*/
	private void getViews(){
		TextView text_title = (TextView) findViewById(R.id.text_controller_diy_title);
		text_title.setText(this.name);
		gridview = (GridView) findViewById(R.id.GridView_control_diy);
		btn_add_diy = (Button) findViewById(R.id.btn_control_diy_add);
		new AlertDialog.Builder(this).setCancelable(false).setMessage(
				getString(R.string.learn_start));
		MyAdapter = new MyDiyControlAdapter(this);
		gridview.setAdapter(MyAdapter);
	}

	/**
	 * @brief 键值配置（查询、添加、修改、删除）
	 * @param action 0-查询; 1-添加; 2-修改; 3-删除
	 * @param Attri 键值属性值（可为null）
	 * @return 无
	*/
	private void RemoteKey(int action, RemoteKeyAttri Attri){
		Packet pkt;

		/* 第一次发送数据，预先配置handle值 */
	    if(this.getHandle("RemoteKey") == null){
	    	// The first call registers the current handle under "RemoteKey" and later calls reuse
	    	// it, so all key config packets share one handle.
	    	this.pushHandle("RemoteKey", this.getHandle());
	    }

		// When clone returns null nothing is sent and no message is shown.
		pkt = Packet.clone("CmdRemoteKeyConfig", this.getHandle("RemoteKey"), this.RemoteKeyHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			// Key fields are only added when an attribute is given, that is for add, modify and
			// delete.
			if(Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}

			// A nonzero result means the send buffer could not be built; the error is shown and
			// the packet is not queued.
			if(pkt.makeSendBuffer(sData) != 0){
	        	AlertToast.showAlert(DeviceDIY2ControlActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				return;
			}
    		rsThread.add(pkt);
		}
	}
	/* 键值配置（查询、添加、修改、删除）回调函数定义 */
	private Handler RemoteKeyHandler = new MyHandler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg){
			// On error only a toast is shown; local changes already made by rename or delete stay
			// in place.
			if(getError(msg) != 0){
				AlertToast.showAlert(DeviceDIY2ControlActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}else{
				ArrayList<RemoteKeyAttri> Key = (ArrayList<RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// A query replaces KeyAttri and rebuilds mData in the same order, so right after a
				// query row i matches KeyAttri entry i.
				if(rData.getInt("action") == 0){
					ArrayList<RemoteKeyAttri> LearnedKeyAttri = new ArrayList<RemoteKeyAttri>();
					KeyAttri = Key;
					if(mData != null)
						mData.clear();
					for(int i=0; i<KeyAttri.size(); i++){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", KeyAttri.get(i).name);
						map.put("key_id", KeyAttri.get(i).key_id);
						mData.add(map);
						// Only learned keys are kept; e.g. for local_id 7 the list is stored in
						// GKeyList under "7", and GKeyList is then saved in gcfg as "KeyList".
						if(KeyAttri.get(i).valid){
							LearnedKeyAttri.add(KeyAttri.get(i));
						}
					}
					GKeyList.put("" + local_id, LearnedKeyAttri);
					gcfg.put("KeyList", GKeyList);
				}else if(rData.getInt("action") == 1){
					for(int i=0; i<Key.size(); i++)
						KeyAttri.add(Key.get(i));
					for(int i=0; i<Key.size(); i++){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("name", Key.get(i).name);
						map.put("key_id", Key.get(i).key_id);
						mData.add(map);
					}
					MyAdapter.notifyDataSetChanged();
				}
				// Any successful reply stops the background task if it is still running.
				if(!myTask.isCancelled()){
					myTask.setCancel(true);
				}
				MyAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * @brief 遥控控制
	 * @param key_id 键值ID
	 * @param RemoteState 遥控状态
	 * @return 无
	*/
	protected void RemoteCtrl(int key_id, ArrayList<RemoteState> RemoteState){
		Packet pkt;

	    // Same handle registration as RemoteKey, kept under its own "RemoteCtrl" name.
	    if(this.getHandle("RemoteCtrl") == null){
	    	this.pushHandle("RemoteCtrl", this.getHandle());
	    }
		pkt = Packet.clone("CmdRemoteCtrl", this.getHandle("RemoteCtrl"), this.RemoteCtrlHandler);
		if(pkt != null){
			sData = new Bundle();
			sData.putLong("mastersn", masterSn);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			// Repeat is always 0 for a grid click.
			sData.putInt("repeat", 0);
			sData.putSerializable("RemoteState", RemoteState);

			if(pkt.makeSendBuffer(sData) != 0){
	        	AlertToast.showAlert(DeviceDIY2ControlActivity.this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
				return;
			}
    		rsThread.add(pkt);
		}
	}
	/* 遥控控制回调 */
	protected Handler RemoteCtrlHandler = new MyHandler(){
		@Override
		public void handleMessage(Message msg){
			// Only failures are handled; a successful control reply changes nothing on screen.
			if(getError(msg) != 0){
				AlertToast.showAlert(DeviceDIY2ControlActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};
	
	/* DIY控制网格适配器 */
	public class MyDiyControlAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;

		/**
		 * Count and items come straight from mData, and the item id is just the position.
		 */
		public MyDiyControlAdapter(Context context) {
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// img and bar both point to the same RelativeLayout_diybtn view, so its background and
			// listeners are set on one view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.diybtnstyle,
						null);
				holder.img = (View) convertView.findViewById(R.id.RelativeLayout_diybtn);
				holder.name = (TextView) convertView
						.findViewById(R.id.text_diybtn_desp);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_diybtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.name.setText((String) mData.get(position).get("name"));
			boolean isValid = false;
			boolean isFind = false;
			// Linear search by key_id; a row with no matching attribute leaves isFind and isValid
			// false and gets the default style.
			for(int i=0; i<KeyAttri.size(); i++){
				if(KeyAttri.get(i).key_id == (Integer)mData.get(position).get("key_id")){
					isValid = KeyAttri.get(i).valid;
					isFind = true;
					break;
				}
			}
			if(isValid){
				holder.img.setBackgroundResource(R.drawable.remoter_btn_diy_selector2);
			}else{
				holder.img.setBackgroundResource(R.drawable.remoter_btn_diy_selector);
			}
			// Listeners are attached again on each call because a recycled view still carries the
			// previous row's listeners, and setting new ones replaces them.
			addOnClickListener(isFind, isValid, holder, (Integer)mData.get(position).get("key_id"), position);
			return convertView;
		}


		private void addOnClickListener(boolean isFind, boolean isValid, final ViewHolder holder, final int key_id, final int position){
			// Three click cases: a key missing from KeyAttri is added and then learned, a learned
			// key outside learn mode is sent as a command, and anything else goes straight to
			// learning.
			if(!isFind){
				holder.bar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isLearnPage) {
							RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, (String)mData.get(position).get("name"));
							// The add request is queued and the learn page opened at once, without
							// waiting for the add reply.
							RemoteKey(1, Attri);
							LearnKey(key_id, (String)mData.get(position).get("name"));
						} else {
							// Confirmation dialog whose message has its "X" replaced by the name
							// shown on the button.
							new AlertDialog.Builder(DeviceDIY2ControlActivity.this)
							.setIcon(
									getResources()
											.getDrawable(
													android.R.drawable.ic_dialog_alert))
									.setTitle(getString(R.string.is_learn))
									.setMessage(
											getString(R.string.nocode_islearn)
													.replace("X", holder.name.getText().toString()))
									.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Learning is refused on a shared (isPublic) device;
											// only a toast is shown.
											if(isPublic){
												AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.info_share_cannt_learn));
											}else{
												RemoteKeyAttri Attri = proto.newRemoteKeyAttri(key_id, local_id, false, (String)mData.get(position).get("name"));
												RemoteKey(1, Attri);
												LearnKey(key_id, (String)mData.get(position).get("name"));
											}
										}
									})
									.setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}else if(!isLearnPage && isValid){
				// A learned key outside learn mode sends its code to the device.
				holder.bar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						RemoteCtrl(key_id, RemoteState);
					}
				});
			}else{
				// The key already exists in KeyAttri but is unlearned (or learn mode is on), so no
				// add is sent, only the learn page is opened.
				holder.bar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isLearnPage) {
							LearnKey(key_id, (String)mData.get(position).get("name"));
						} else {
							new AlertDialog.Builder(DeviceDIY2ControlActivity.this)
							.setIcon(
									getResources()
											.getDrawable(
													android.R.drawable.ic_dialog_alert))
									.setTitle(getString(R.string.is_learn))
									.setMessage(
											getString(R.string.nocode_islearn)
													.replace("X", holder.name.getText().toString()))
									.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
                                            if(isPublic){
												AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.info_share_cannt_learn));
											}else{
						                        LearnKey(key_id, (String)mData.get(position).get("name"));
											}
										}
									})
									.setNegativeButton(getString(R.string.no), null).show();
						}
					}
				});
			}
			// A long press opens a rename, learn or delete menu; on a shared device the press is
			// consumed and no menu appears.
			holder.bar.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if(isPublic){
						return true;
					}
					new AlertDialog.Builder(DeviceDIY2ControlActivity.this)
							.setTitle(holder.name.getText().toString())
							.setItems(new String[] { getString(R.string.rename_device),
													 getString(R.string.device_btn_longac),
													 getString(R.string.delete_device_key) },
													 new DialogInterface.OnClickListener() {
														  public void onClick(DialogInterface dialog, int which) {
																if (which == 0) { // 改名
																	// Attribute and grid row are both found by key_id
																	// rather than by position; pos stays 0 if no row
																	// matches.
																	RemoteKeyAttri rename_key = null;
																	int pos = 0;
																	for (int i = 0; i < KeyAttri.size(); i++) {
																		if (KeyAttri.get(i).key_id == key_id) {
																			rename_key = KeyAttri.get(i);
																			break;
																		}
																	}
																	for (int i = 0; i < mData.size(); i++) {
																		if ((Integer)mData.get(i).get("key_id") == key_id) {
																			pos = i;
																			break;
																		}
																	}
																	showChangeKeyName(rename_key, pos);
																} else if (which == 1) { // 学习
																	// Puts the page in learn mode for this call only,
																	// since LearnKey clears the flag again.
																	isLearnPage = true;
																	LearnKey(key_id, (String)mData.get(position).get("name"));
																} else if (which == 2) { // 删除
																	// The key is removed from KeyAttri before the delete
																	// is sent; if none matches, del is null and the
																	// packet carries no key fields.
																	RemoteKeyAttri del = null;
																	for (int i = 0; i < KeyAttri.size(); i++) {
																		if (KeyAttri.get(i).key_id == key_id) {
																			del = KeyAttri.get(i);
																			KeyAttri.remove(i);
																			break;
																		}
																	}
																	RemoteKey(3, del);
																	// Only the first row with this key_id is removed,
																	// then the grid is redrawn without waiting for the
																	// reply.
																	for (int i = 0; i < mData.size(); i++) {
																		if ((Integer)mData.get(i).get("key_id") == key_id) {
																			mData.remove(i); break;
																		}
																	}
																	MyAdapter.notifyDataSetChanged();
																}
														  }
													  }
											).show();
					// Returning true consumes the long press, so releasing the finger does not
					// also run the click listener.
					return true;
				}
			});
		}
	}

	/**
	 * @brief 设备学习
	 * @param key_id 键值ID
	 * @param name 控制命令名称
	 * @return 无
	*/
	public void LearnKey(int key_id, String name) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Hands the device and key identity to LearnGuideActivity; factory_id is always 4 here.
		bundle.putLong("masterSn", masterSn);
		bundle.putString("name", name);
		bundle.putInt("local_id", local_id);
		bundle.putInt("type", type);
		bundle.putInt("key_id", key_id);
		bundle.putInt("factory_id", 4);
		intent.setClass(this, LearnGuideActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
		// startActivity returns without waiting for the learn page, so the flag is cleared right
		// away.
		isLearnPage = false;
	}

	/* 显示改名对话框 */
	private void showChangeKeyName(final RemoteKeyAttri key, final int position){
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View layout = inflater.inflate(R.layout.changenick, null);

		TextView text = (TextView)layout.findViewById(R.id.text_device_chgnick);
		final EditText edt_nickname = (EditText) layout.findViewById(R.id.edt_device_nickname);
		text.setText(getString(R.string.changenick_input_title));
		edt_nickname.setText(key.name);
		edt_nickname.setSelection(edt_nickname.getText().length());
		edt_nickname.setFilters(new InputFilter[] { new EditTextEnterFilter(this.getBaseContext(), edt_nickname.getText().toString()) });
		edt_nickname.addTextChangedListener(new DeviceNameTextWatcher());
		edt_nickname.setSingleLine();

		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newName = edt_nickname.getText().toString();
				// Checks run in order: empty, unchanged, then all digits; e.g. "1234 5678 9012"
				// becomes "123456789012", 12 digits, and is rejected, while an 11-digit name
				// passes.
				if(newName.equals("")){
					AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.device_no_name));
				}else if(newName.equals(key.name)){
					AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.info_samenick));
				}else if(newName.replaceAll(" ", "").length() == 12 && newName.replaceAll(" ", "").matches("[0-9]+")){
					AlertToast.showAlert(DeviceDIY2ControlActivity.this, getString(R.string.info_illegal_nick));
				}else{
					// The name is stored with its spaces kept, and both the attribute and the grid
					// row change before the modify reply arrives; an error reply does not undo
					// them.
					key.name = edt_nickname.getText().toString();
					RemoteKey(2, key);
					mData.get(position).put("name", edt_nickname.getText().toString());
					MyAdapter.notifyDataSetChanged();
				}
			}
		}).setNegativeButton(getString(R.string.cancel), null).show();
	}

	/**
	 * Cached views of one grid cell, kept in the cell's tag so a recycled view skips the lookups.
	 */
	public final class ViewHolder {
		TextView name;
		View img;
		View bar;
	}
}
