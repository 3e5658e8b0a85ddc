/*
 * Lets the user learn and save infrared codes for each channel of a wireless plug or light, and
 * add named DIY buttons. getData sends a key-attribute query whose reply fills KeyAttri. A channel
 * click either learns an existing key directly or first creates the key and learns after the
 * reply. RemoteCodeHandler then walks the device's reply actions: 0 enter learning, 5 code
 * received, 4 code sent, 1 saved. TimeOutThread instances count down in the background and post to
 * myMessageHandler, which updates or cancels the shared LearnDialog. Requests and replies pass
 * through the sData and rData bundles.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditWifiDeviceActivity extends MyActivity {
	private GridView gridview;
	private ListView list_ways;
	/**
	 * Device type from the intent extras; initWays treats 132 as a wireless plug and 133 as a
	 * wireless light.
	 */
	private int type;

	/**
	 * Number of channel rows that initWays builds.
	 */
	private int ways;
	/**
	 * Sent as "local_id" in every RemoteKey and RemoteCode request.
	 */
	private int local_id;
	/**
	 * Each entry holds "name", the DIY button label, and "barclick", its click listener;
	 * MyGridViewAdapter reads both.
	 */
	private List<Map<String, Object>> mGridViewData = new ArrayList<Map<String, Object>>();
	/**
	 * Each entry holds "title" and "key_id", where key_id is the 1-based channel number.
	 */
	private List<Map<String, Object>> mListViewData = new ArrayList<Map<String, Object>>();
	private Bundle params;
	private String strNewDIYName = "";

	/**
	 * Stays null until the first successful RemoteKeyHandler reply, and channel clicks are ignored
	 * until then.
	 */
	private ArrayList<DsProtocol.RemoteKeyAttri> KeyAttri; // 遥控器按键的属性

	private String learnLabel;
	private String DialogDesp;

	private AlertDialog LearnDialog;

	private boolean isLearn = false;

	TimeOutThread TimeOutPreLearn;
	TimeOutThread TimeOutLearn;

	/**
	 * Created with the activity on the UI thread, so TimeOutThread posts here instead of touching
	 * LearnDialog from its own thread.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 定时刷新剩余时间
			case 256:
				// For example, arg1 = 30 shows DialogDesp, a line break, the remaining-time label
				// and "30 s".
				LearnDialog.setMessage(DialogDesp + "\n"+getString(R.string.remoter_remain_time) + msg.arg1 + " s");
				break;
			// 学习超时
			case 257:
				// what 257 means the countdown reached zero without being stopped, so the pending
				// learn is abandoned.
				LearnDialog.cancel();
				AlertToast.showAlert(EditWifiDeviceActivity.this, EditWifiDeviceActivity.this.getString(R.string.learn_timeout));
				break;
			default:
				break;
			}
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learn_light);

		Intent intent = getIntent();
		params = intent.getExtras();
		// Without extras, type, ways and local_id stay 0, so initWays adds no rows.
		if (params != null) {
			// 获得设备类型
			type = params.getInt("type");
			// 获得设备路数
			ways = params.getInt("ways");
			// 插排id
			local_id = params.getInt("local_id");
		}
		// getViews must run first because list_ways is used below, and initWays must fill
		// mListViewData before the adapter is attached.
		getViews();
		initWays();
		list_ways.setDivider(null);
		list_ways.setAdapter(new MyListViewAdapter(this));
	}

	public void onStart() {
		super.onStart();
		myTask.execute("getkey");
	}

	protected void getData() {
		// Action 0 with no attributes sends only mastersn, action and local_id, which asks for the
		// existing key list.
		RemoteKey(0, null);
	}

	private void getViews() {
		gridview = (GridView) findViewById(R.id.GridView_learnlight_diy);
		list_ways = (ListView) findViewById(R.id.listview_learnlight_list);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable by the user: only the handlers close it. The same dialog is reused for
		// the pre-learn and press-key phases.
		builder.setCancelable(false).setMessage(getString(R.string.learn_start));
		LearnDialog = builder.create();
	}

	// 点击返回按钮
	public void onClickBk(View v) {
		finish();
	}

	@Override
	public void onDestroy() {
		// Stops the countdowns so they post no more messages; each thread sees the flag only after
		// its current one-second sleep.
		if (TimeOutPreLearn != null)
			TimeOutPreLearn.setStop(true);
		if (TimeOutLearn != null)
			TimeOutLearn.setStop(true);
		super.onDestroy();
	}

	// 点击添加按钮
	public void onClickAddDIY(View v) {
		ShowDialogNewName();
	}

	// 弹出输入按键名提示框
	private void ShowDialogNewName() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.changenick, null);
		TextView textName = (TextView) layout.findViewById(R.id.text_device_chgnick);
		textName.setText(getString(R.string.diycontrol_input_desp));
		final EditText editName = (EditText) layout.findViewById(R.id.edt_device_nickname);
		editName.setHint(getString(R.string.diycontrol_input_hint));
		// 弹出对话框
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout);
		dbuilder.setCancelable(false);
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 剔除按键名中的空格
				strNewDIYName = editName.getText().toString().replace(" ", "");
				// A name that is empty after removing spaces adds no button.
				if (strNewDIYName.length() == 0) {
					return;
				}
				initData();
				// A new adapter is set so the grid shows the newly added entry.
				gridview.setAdapter(new MyGridViewAdapter(EditWifiDeviceActivity.this));
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dbuilder.show();
	}

	// 初始化遥控按钮
	public void initData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("name", strNewDIYName);
		// Shows the start message and starts a 10 s countdown with key_id 0; if nothing stops it,
		// the 257 message closes the dialog with a timeout toast.
		map.put("barclick", new View.OnClickListener() {
			public void onClick(View v) {
				// 设置描述
				learnLabel = getString(R.string.remoter_diy_name);
				ReadyToLearn();
				TimeOutPreLearn = new TimeOutThread(10, 0);
				TimeOutPreLearn.start();
			}
		});
		mGridViewData.add(map);
	}

	// 初始化路数
	private void initWays() {
		String DeviceBaseName = "";
		// Any other type leaves the base name empty, so rows are titled just "1", "2", and so on.
		switch (type) {
		// 无线插排
		case 132: {
			DeviceBaseName = getString(R.string.device_remote_plug);
			break;
		}
		// 无线灯
		case 133: {
			DeviceBaseName = getString(R.string.device_remote_light);
			break;
		}
		default:
		}
		// Example: ways = 3 gives titles base+"1", base+"2" and base+"3", with key_id values 1, 2
		// and 3.
		for (int i = 0; i < ways; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", DeviceBaseName + (i + 1));
			map.put("key_id", i + 1);
			mListViewData.add(map);
		}
	}

	// 获取或修改设备红外按键属性
	private void RemoteKey(int action, DsProtocol.RemoteKeyAttri Attri) {
		// The handle is registered once under "RemoteKey" and reused by later requests.
		if (getHandle("RemoteKey") == null) {
			pushHandle("RemoteKey", getHandle());
		}
		// If clone returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("CmdRemoteKeyConfig", getHandle("RemoteKey"), RemoteKeyHandler);

		if (null != pkt) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			// Attributes are included only when creating or changing a key (action 1).
			if (Attri != null) {
				sData.putInt("key_id", Attri.key_id);
				sData.putBoolean("valid", Attri.valid);
				sData.putString("name", Attri.name);
			}
			// A nonzero result means the buffer could not be built; the error is shown and the
			// packet is not queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler RemoteKeyHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				ArrayList<DsProtocol.RemoteKeyAttri> Key = (ArrayList<DsProtocol.RemoteKeyAttri>) rData.getSerializable("KeyAttri");
				// The first reply becomes the list; later replies are appended without removing
				// duplicates.
				if (KeyAttri == null) {
					KeyAttri = Key;
				} else {
					for (int i = 0; i < Key.size(); i++) {
						KeyAttri.add(Key.get(i));
					}
				}
				for (int i = 0; i < KeyAttri.size(); i++) {
					System.out.println("key_id:" + KeyAttri.get(i).key_id + ", name: " + KeyAttri.get(i).name);
				}

				// The first successful reply ends the loading task started in onStart.
				if (!myTask.isCancelled()) {
					myTask.setCancel(true);
				}

				// 修改按键属性成功后进入学习
				if (rData.getInt("action") == 1) {
					RemoteCode(0, Key.get(0).key_id, 0, null);
					TimeOutPreLearn = new TimeOutThread(10, Key.get(0).key_id);
					TimeOutPreLearn.start();
				}
			} else {
				AlertToast.showAlert(EditWifiDeviceActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};

	// 红外操作
	private void RemoteCode(int action, int key_id, int code_type, byte[] code) {
		if (getHandle("RemoteCode") == null) {
			pushHandle("RemoteCode", getHandle());
		}
		Packet pkt = Packet.clone("CmdRemoteCode", getHandle("RemoteCode"), RemoteCodeHandler);

		if (null != pkt) {
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", local_id);
			sData.putInt("key_id", key_id);
			// Every code request carries timeout 3.
			sData.putInt("timeout", 3);
			// code_type and the code bytes are sent only when a code is given, which happens for
			// actions 4 and 1.
			if (code != null) {
				sData.putInt("code_type", code_type);
				sData.putByteArray("code", code);
			}
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	private Handler RemoteCodeHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				int action = rData.getInt("action");

				// 0: 进入学习, 5: 收到码, 6: 取消, 4: 发送码, 1: 保存
				if (action == 0) {

					DialogDesp = getString(R.string.press_key_in30s);
					LearnDialog.setMessage(DialogDesp);
					// Stopping it keeps its later 257 message from cancelling the dialog that is
					// shown next. Every RemoteCode(0) call in this class sets this field before
					// its reply can arrive.
					TimeOutPreLearn.setStop(true);
					LearnDialog.show();
					TimeOutLearn = new TimeOutThread(30, rData.getInt("key_id"));
					TimeOutLearn.start();

				} else if (action == 5) {
					AlertToast.showAlert(EditWifiDeviceActivity.this, getString(R.string.learn_key_sucess));
					// A code arrived: the 30 s timer stops, the dialog closes and the user is
					// asked whether to try the code.
					TimeOutLearn.setStop(true);
					LearnDialog.cancel();

					new AlertDialog.Builder(EditWifiDeviceActivity.this).setIcon(getResources().getDrawable(android.R.drawable.ic_dialog_alert)).setTitle(getString(R.string.control_try)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							if (rData.getByteArray("code") != null) {
								System.out.println("code len: " + rData.getByteArray("code").length);
								System.out.println("code: " + rData.getByteArray("code").toString());
							} else {
								System.out.println("code is null");
							}
							// Sends the received code back with action 4; the reply to that
							// request triggers the save below.
							RemoteCode(4, rData.getInt("key_id"), rData.getInt("code_type"), rData.getByteArray("code"));
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							return;
						}
					}).show();
				} else if (action == 6) {
					if (LearnDialog.isShowing()) {
						LearnDialog.cancel();
					}
				} else if (action == 4) {
					AlertToast.showAlert(EditWifiDeviceActivity.this, getString(R.string.send_code));
					// Action 4 succeeded, so the same key_id, code_type and code are saved with
					// action 1, completing the chain 0, 5, 4, 1.
					RemoteCode(1, rData.getInt("key_id"), rData.getInt("code_type"), rData.getByteArray("code"));
				} else if (action == 1) {
					AlertToast.showAlert(EditWifiDeviceActivity.this, getString(R.string.save));
				}
			} else {
				AlertToast.showAlert(EditWifiDeviceActivity.this, getErrStr(errNo, getString(R.string.info_getusrerr)));
			}
		}
	};

	/**
	 * Resets the shared dialog to the start text, because the press-key phase changes its message.
	 */
	public void ReadyToLearn() {
		DialogDesp = getString(R.string.learn_start);
		LearnDialog.setMessage(DialogDesp);
		LearnDialog.show();
	}

	// Gridview适配器
	public class MyGridViewAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyGridViewAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mGridViewData.size();
		}

		public Object getItem(int position) {
			return mGridViewData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled views keep their holder in the tag, so the views are looked up only once
			// per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.diybtnstyle, null);
				holder.name = (TextView) convertView.findViewById(R.id.text_diybtn_desp);
				holder.bar = convertView.findViewById(R.id.RelativeLayout_diybtn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText((String) mGridViewData.get(position).get("name"));
			// The listener is set on every bind because a recycled row may have held a different
			// button.
			holder.bar.setOnClickListener((View.OnClickListener) mGridViewData.get(position).get("barclick"));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView name;
		public View bar;
	}

	// 无DIY路数适配器
	public class MyListViewAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater mInflater;

		public MyListViewAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mListViewData.size();
		}

		public Object getItem(int position) {
			return mListViewData.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ListViewHolder holder = null;
			if (convertView == null) {
				holder = new ListViewHolder();
				convertView = mInflater.inflate(R.layout.learnlight_itemstyle, null);
				holder.close = (Button) convertView.findViewById(R.id.btn_learnlight_close);
				holder.title = (TextView) convertView.findViewById(R.id.text_learnlight_title);
				convertView.setTag(holder);
			} else {
				holder = (ListViewHolder) convertView.getTag();
			}
			holder.title.setText((String) mListViewData.get(position).get("title"));
			// The listener is attached on every bind so that a recycled row captures the current
			// position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(final ListViewHolder holder, final int position) {
			holder.close.setOnClickListener(new View.OnClickListener() {

				// 点击遥控器事件
				public void onClick(View v) {
					boolean isFind = false;
					if (KeyAttri == null) {
						return;
					}
					// Checks whether this row's key_id, which is position + 1, is already in
					// KeyAttri.
					for (int i = 0; i < KeyAttri.size(); i++) {
						if (KeyAttri.get(i).key_id == (Integer) mListViewData.get(position).get("key_id")) {
							isFind = true;
						}
					}
					// Not found: create the key with id position + 1, valid false and the row
					// title as its name. Learning starts in RemoteKeyHandler when the action-1
					// reply arrives.
					if (!isFind) {
						isLearn = false;
						DsProtocol.RemoteKeyAttri Attri = proto.newRemoteKeyAttri(position + 1, local_id, false, holder.title.getText().toString());
						RemoteKey(1, Attri);
						ReadyToLearn();
					} else {
						// Found: enter learning directly, with a 10 s countdown that ends if the
						// device's action-0 reply stops it.
						isLearn = true;
						ReadyToLearn();
						RemoteCode(0, (Integer) mListViewData.get(position).get("key_id"), 0, null);
						TimeOutPreLearn = new TimeOutThread(10, 0);
						TimeOutPreLearn.start();
					}
				}
			});
		}
	}
	
	// 点击DIY按键学习添加事件
	public void onclickLearnDIY(View v) {
		learnLabel = getString(R.string.remoter_diy_name);
		Learn();
	}

	// 学习二次确认
	public void Learn() {
		AlertDialog.Builder dailog_learn = new AlertDialog.Builder(this);
		// The first dialog has no buttons and is not kept, so nothing here dismisses it.
		dailog_learn.setCancelable(false).setTitle(getString(R.string.editwifi_learn_desp1) + ways + learnLabel + getString(R.string.editwifi_learn_desp2)).setMessage(getString(R.string.editwifi_learn_desp3) + learnLabel + getString(R.string.editwifi_learn_desp4)).show();

		// After 1000 ms a second dialog appears, and either of its buttons finishes the activity.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog_learn_end = new AlertDialog.Builder(EditWifiDeviceActivity.this);
				dialog_learn_end.setCancelable(false).setTitle(getString(R.string.editwifi_learn_desp1) + ways + learnLabel + getString(R.string.editwifi_learn_desp2)).setMessage(getString(R.string.editwifi_learn_desp5) + learnLabel + getString(R.string.editwifi_learn_desp6)).setPositiveButton(getString(R.string.trying), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						finish();
					}
				}).setNegativeButton(getString(R.string.not_try), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialoginterface, int i) {
						finish();
					}
				}).show();
			}
		}, 1000);
	}

	
	public final class ListViewHolder {
		public Button close;

		public TextView title;
	}
	
	/**
	 * Counts down in whole seconds on its own thread and reports to myMessageHandler; key_id is
	 * carried in arg2.
	 */
	public class TimeOutThread extends Thread {

		/**
		 * Volatile so a stop set from the UI thread is seen by the loop.
		 */
		private volatile boolean stop = false;

		private int time;
		private int key_id;

		public void setStop(boolean stop) {
			this.stop = stop;
		}

		public boolean getStop() {
			return this.stop;
		}

		public void setTime(int time) {
			this.time = time;
		}

		public int getTime() {
			return this.time;
		}

		public TimeOutThread() {
			this.time = 0;
		}

		public TimeOutThread(int time, int key_id) {
			this.time = time;
			this.key_id = key_id;
		}

		/**
		 * Example: time = 10 posts 256 with arg1 = 10, 9, and so on down to 1, one second apart,
		 * then posts 257 once and ends. If stop is set first, it ends without posting 257.
		 */
		public void run() {
			while (true) {
				if (!this.stop) {
					if (this.time > 0) {

						try {
							Message msg = new Message();
							msg.what = 256;
							msg.arg1 = this.time;
							msg.arg2 = key_id;
							myMessageHandler.sendMessage(msg);
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// This restores the interrupt flag; the next sleep then throws at
							// once, so the remaining count runs down without waiting.
							Thread.currentThread().interrupt();
						}

						this.time--;
						continue;
					}

					Message msg = new Message();
					msg.what = 257;
					msg.arg2 = key_id;
					myMessageHandler.sendMessage(msg);
					break;
				}

				// Reached only when stop is set, ending the thread without a timeout message.
				break;
			}
		}
	}
}
