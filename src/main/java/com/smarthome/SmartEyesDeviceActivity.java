/*
 * Lists public shared devices and lets the user collect or uncollect them. With launch extras the
 * list is fetched from the server for one category; without extras it comes from the local SQLite
 * collection. Tapping a row starts a login chain: LoginTask connects the dispatch server, starts
 * rsThread and queues UserAuth, authHandler answers with UserAuthK, and authKHandler fills gcfg
 * and then opens DeviceActivity, shows an update prompt, or shows an error. LoginTask and the
 * handlers share gcfg: the background wait ends only when authKHandler writes "devtype". The sData
 * and rData bundles carry each request and reply between steps, and scrollPos and scrollTop keep
 * the list position when the adapter is rebuilt.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.ClientType;
import com.smarthome.proto.DispatchServer;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyCrypt;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

public class SmartEyesDeviceActivity extends MyActivity {
	/**
	 * Login wait limit in seconds; doInBackground multiplies it by 1000 and compares it against
	 * elapsed milliseconds.
	 */
	public static final int LOGIN_TIMEOUT = 10;
	private TextView head_title;
	private ListView List;
	/**
	 * Backing list for MyListAdapter, which reads it on every getView, so replacing or shrinking
	 * it must be followed by a new adapter.
	 */
	private List<DsProtocol.PublicDevice> devList = new ArrayList();
	/**
	 * Local collection, used only to set the collected flag on fetched entries by matching sn.
	 */
	private List<DsProtocol.PublicDevice> devListColl = new ArrayList();
	private RelativeLayout tip_layout;
	/**
	 * Set on each row tap and read later by the login chain for master_sn, master_pwd, sn and
	 * type.
	 */
	private DsProtocol.PublicDevice cur_dev;
	private TextView tip_tex;
	/**
	 * When true, authKHandler stops with a not-VIP error for flags that have bit 2 set and bit 4
	 * clear.
	 */
	private boolean loginvip = false;
	int pid;
	int tid;
	int cid;
	/**
	 * Decides what the collect button does: "collection" removes the entry, any other value saves
	 * it. onStart overwrites it from the extras.
	 */
	String page_type = "collection";
	/**
	 * First visible row and its pixel offset, saved by the scroll listener and reapplied after
	 * each setAdapter so a rebuilt list does not jump back to the top.
	 */
	private int scrollPos;
	private int scrollTop;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classify);
		getViews();
		Intent inte = getIntent();
		// Only stores the extras here; loading happens in onStart, so the list is reloaded every
		// time the screen becomes visible again.
		this.params = inte.getExtras();
	}

	public void onStart() {
		super.onStart();
		// Extras mean a category page backed by the server; no extras means the local collection
		// page.
		if (this.params != null) {
			this.head_title.setText(this.params.getString("name"));
			this.page_type = this.params.getString("type");
			this.pid = this.params.getInt("pid", 0);
			this.tid = this.params.getInt("tid", 0);
			this.cid = this.params.getInt("cid", 0);
			getPublicDeviceList();
		} else {
			getCollectedDevice();
		}
		// Stops the packet thread each time the screen is shown; LoginTask starts it again before
		// any login.
		this.rsThread.stopThread();
		LogoDownload.setStop(true);
	}

	public void onResume() {
		super.onResume();
	}

	public void onStop() {
		super.onStop();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Refetches the server list with the current pid, tid and cid.
	 */
	protected void getData() {
		getPublicDeviceList();
	}

	public void onClickBk(View v) {
		finish();
	}

	private void getViews() {
		this.head_title = ((TextView) findViewById(R.id.text_pagestyle3_title));

		this.head_title.setText(R.string.collect);

		this.List = ((ListView) findViewById(R.id.listview_classify));
		this.tip_layout = ((RelativeLayout) findViewById(R.id.button_pagestyle3_tip));
		this.tip_tex = ((TextView) findViewById(R.id.button_pagestyle3_tip_text));

		this.List.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView listView,
					int scrollState) {
				// State 0 is SCROLL_STATE_IDLE, so the row index is recorded only once scrolling
				// stops, while the top offset is recorded on every state change.
				if (scrollState == 0) {
					SmartEyesDeviceActivity.this.scrollPos = SmartEyesDeviceActivity.this.List
							.getFirstVisiblePosition();
				}
				if (SmartEyesDeviceActivity.this.devList != null) {
					View firstView = SmartEyesDeviceActivity.this.List
							.getChildAt(0);
					// getTop of the first child is negative when that row is partly scrolled off;
					// 0 is used when no rows exist.
					SmartEyesDeviceActivity.this.scrollTop = (firstView == null ? 0
							: firstView.getTop());
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		this.List.setDivider(null);
		this.List.setSelectionFromTop(this.scrollPos, this.scrollTop);
	}

	private void getCollectedDevice() {
		// Reads the collection from SQLite; an empty or missing result shows the tip with the
		// collect_none text instead of a list.
		this.devList = this.sqlite.get_pub_dev(this.context);

		if ((this.devList == null) || (this.devList.size() == 0)) {
			this.tip_layout.setVisibility(0);
			this.tip_tex.setText(R.string.collect_none);
		} else {
			this.tip_layout.setVisibility(8);
			// A fresh adapter is set instead of notifying the old one, so the saved selection must
			// be restored right after.
			this.List.setAdapter(new MyListAdapter(this));
			this.List.setSelectionFromTop(this.scrollPos, this.scrollTop);
		}
	}

	/**
	 * Sends a GetPublicDevice request; the reply is handled asynchronously by
	 * getPublicDeviceListHandler.
	 */
	private void getPublicDeviceList() {
		HttpPacket pkt = HttpPacket.clone(this, "GetPublicDevice",
				this.getPublicDeviceListHandler);

		try {
			if (pkt != null) {
				// The request id is the MD5 of the decimal text of a random long seeded from the
				// clock.
				Random random = new Random(System.currentTimeMillis());
				String str_random = String.valueOf(random.nextLong());

				byte[] id = MyCrypt.encodeByMd5(str_random.getBytes(),
						str_random.getBytes().length);

				this.sData = new Bundle();
				this.sData.putByteArray("id", id);
				this.sData.putDouble("version", this.localVersion);
				// tid takes precedence over pid. For example, tid=5 and pid=3 sends only tid=5,
				// while tid=0 sends pid=3. cid is always sent, and is 0 when absent from the
				// extras.
				if (this.tid != 0)
					this.sData.putInt("tid", this.tid);
				else {
					this.sData.putInt("pid", this.pid);
				}
				this.sData.putInt("cid", this.cid);

				pkt.makeSendBuffer(this.sData);
				pkt.SendRequest("GET");
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Seconds since the epoch, truncated; for example, 5999 ms gives 5.
	 */
	public static int getCurrentUtcTime() {
		Date date = new Date();
		int utc = (int) (date.getTime() / 1000L);
		return utc;
	}

	/**
	 * Receives the time sync reply and uses only the default MyHandler handling.
	 */
	MyHandler timeHandler = new MyHandler() {
	};

	private void SendCurrentUtcTime() {
		// Stores the current handle under the name "timeHandler" only if none is stored yet, so
		// repeated syncs reuse it.
		if (getHandle("timeHandler") == null) {
			pushHandle("timeHandler", getHandle());
		}

		Packet pkt = Packet.clone("CmdTimeSync", 0, this.timeHandler);
		if (pkt != null) {
			this.sData = new Bundle();
			this.sData.putLong("devicesn", this.dispatchServer.serialNumber);
			this.sData.putInt("utc", getCurrentUtcTime());
			this.sData.putInt("err", 0);
			// A nonzero result means the packet could not be encoded; a toast is shown and nothing
			// is queued.
			if (pkt.makeSendBuffer(this.sData) != 0)
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(),
								getString(R.string.info_getdataerr)));
			else
				this.rsThread.add(pkt);
		}
	}

	/**
	 * Handles the GetPublicDevice reply, reading the device list from rData under "SharedDevice".
	 */
	private Handler getPublicDeviceListHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				SmartEyesDeviceActivity.this.devList = ((ArrayList) SmartEyesDeviceActivity.this.rData
						.getSerializable("SharedDevice"));

				SmartEyesDeviceActivity.this.devListColl = SmartEyesDeviceActivity.this.sqlite
						.get_pub_dev(SmartEyesDeviceActivity.this.context);

				if ((SmartEyesDeviceActivity.this.devList == null)
						|| (SmartEyesDeviceActivity.this.devList.size() == 0)) {
					// An empty or missing list only shows the tip layout; the previous adapter is
					// left in place.
					SmartEyesDeviceActivity.this.tip_layout.setVisibility(0);
				} else {
					SmartEyesDeviceActivity.this.tip_layout.setVisibility(8);

					// Marks each fetched device whose sn is also in the local collection. For
					// example, server sns [11, 22] and local [22] mark only the second entry.
					for (int i = 0; i < SmartEyesDeviceActivity.this.devList
							.size(); i++) {
						long dev_sn = SmartEyesDeviceActivity.this.devList
								.get(i).sn;
						for (int j = 0; j < SmartEyesDeviceActivity.this.devListColl
								.size(); j++) {
							if (dev_sn == SmartEyesDeviceActivity.this.devListColl
									.get(j).sn) {
								SmartEyesDeviceActivity.this.devList
										.get(i).collected = true;
							}
						}
					}

					SmartEyesDeviceActivity.this.List
							.setAdapter(new MyListAdapter(
									SmartEyesDeviceActivity.this));

					SmartEyesDeviceActivity.this.List.setSelectionFromTop(
							SmartEyesDeviceActivity.this.scrollPos,
							SmartEyesDeviceActivity.this.scrollTop);

					// Once the list is shown, the base class's myTask is cancelled if it is still
					// running.
					if (!SmartEyesDeviceActivity.this.myTask.isCancelled())
						SmartEyesDeviceActivity.this.myTask.setCancel(true);
				}
			}
		}
	};

	/**
	 * Maps a device type code to a list icon. Types 2 and 6 share one image, and any unlisted type
	 * returns 0.
	 */
	private int getDeviceImg(int devtype) {
		int ret = 0;
		if (devtype == 2) {
			ret = R.drawable.public_list_ij006;
		} else if (devtype == 3) {
			ret = R.drawable.public_list_ij003;
		} else if (devtype == 6) {
			ret = R.drawable.public_list_ij006;
		} else if (devtype == 0) {
			ret = R.drawable.public_list_ij007;
		} else if (devtype == 8) {
			ret = R.drawable.public_list_ij008;
		} else if (devtype == 201) {
			ret = R.drawable.public_list_ijcamera;
		}

		return ret;
	}

	/**
	 * Caches a row's subviews; it is stored as the row's tag so recycled rows skip the
	 * findViewById calls.
	 */
	private final class ViewHolder {
		ImageView title_img;
		ImageView coll_img;
		TextView title;
		TextView desp;
		View bar;
		TextView type;
		TextView addr;
		public TextView coll_tex;
		public RelativeLayout colled_layout;
		public RelativeLayout coll_layout;

		private ViewHolder() {
		}
	}

	/**
	 * Row count follows devList.size() directly, so rows and devList stay aligned only while a new
	 * adapter is set after each change.
	 */
	private class MyListAdapter extends BaseAdapter {
		private Context context;

		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.context = context;

			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return SmartEyesDeviceActivity.this.devList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0L;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			SmartEyesDeviceActivity.ViewHolder holder;
			// Inflates and looks up subviews only for new rows; recycled rows recover their holder
			// from the tag.
			if (convertView == null) {
				holder = new SmartEyesDeviceActivity.ViewHolder();
				convertView = this.mInflater.inflate(
						R.layout.liststyle_public_device, null);

				holder.coll_img = ((ImageView) convertView
						.findViewById(R.id.liststyle_public_img_collect));
				holder.title_img = ((ImageView) convertView
						.findViewById(R.id.liststyle_public_device_title_img));
				holder.title = ((TextView) convertView
						.findViewById(R.id.liststyle_public_device_title));

				holder.desp = ((TextView) convertView
						.findViewById(R.id.liststyle_public_device_desc));
				holder.bar = convertView
						.findViewById(R.id.RelativeLayout_liststyle_public_device);

				holder.type = ((TextView) convertView
						.findViewById(R.id.liststyle_public_device_style));

				holder.addr = ((TextView) convertView
						.findViewById(R.id.liststyle_public_device_place));
				holder.coll_tex = ((TextView) convertView
						.findViewById(R.id.TextView_coll_tex));
				holder.coll_layout = ((RelativeLayout) convertView
						.findViewById(R.id.liststyle_public_layout_collect));
				holder.colled_layout = ((RelativeLayout) convertView
						.findViewById(R.id.liststyle_public_layout_collected));
				convertView.setTag(holder);
			} else {
				holder = (SmartEyesDeviceActivity.ViewHolder) convertView
						.getTag();
			}

			holder.title_img
					.setImageResource(SmartEyesDeviceActivity.this.getDeviceImg(SmartEyesDeviceActivity.this.devList
							.get(position).type));

			holder.title
					.setText(SmartEyesDeviceActivity.this.devList
							.get(position).name);

			holder.desp.setText("描述："
					+ SmartEyesDeviceActivity.this.devList
							.get(position).desc);

			// The region text joins province and town with no separator between them.
			holder.addr.setText("地区："
					+ SmartEyesDeviceActivity.this.devList
							.get(position).province
					+ SmartEyesDeviceActivity.this.devList
							.get(position).town);
			holder.type.setText("分类："
					+ SmartEyesDeviceActivity.this.devList
							.get(position).category);
			// On the collection page the button text switches to the cancel-collection string;
			// other pages keep the layout's text.
			if (SmartEyesDeviceActivity.this.page_type
					.equals("collection"))
				holder.coll_tex
						.setText(SmartEyesDeviceActivity.this
								.getString(R.string.cancle_coll));
			// Both layouts are set on every bind because recycled rows may still carry the other
			// row's state.
			if (SmartEyesDeviceActivity.this.devList
					.get(position).collected) {
				holder.colled_layout.setVisibility(0);
				holder.coll_layout.setVisibility(8);
			} else {
				holder.colled_layout.setVisibility(8);
				holder.coll_layout.setVisibility(0);
			}
			// Listeners are attached again on every bind so they capture this row's current
			// position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(
				final SmartEyesDeviceActivity.ViewHolder holder,
				final int position) {
			// A row tap starts LoginTask with the formatted master_sn as its only parameter.
			holder.bar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SmartEyesDeviceActivity.this.cur_dev = SmartEyesDeviceActivity.this.devList
							.get(position);
					SmartEyesDeviceActivity.this.loginTask = new SmartEyesDeviceActivity.LoginTask();
					SmartEyesDeviceActivity.this.loginTask
							.execute(new String[] { SmartEyesDeviceActivity.this.proto
									.formatSn(Long.valueOf(SmartEyesDeviceActivity.this.cur_dev.master_sn)) });
				}
			});

			holder.coll_layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SmartEyesDeviceActivity.this.cur_dev = SmartEyesDeviceActivity.this.devList
							.get(position);
					// The collection page deletes by sn from SQLite and from devList, then
					// rebuilds. Other pages save the device and flip only this row's buttons.
					if (SmartEyesDeviceActivity.this.page_type
							.equals("collection")) {
						SmartEyesDeviceActivity.this.sqlite
								.remove_pub_dev(SmartEyesDeviceActivity.MyListAdapter.this.context,
										SmartEyesDeviceActivity.this.cur_dev.sn);
						SmartEyesDeviceActivity.this.devList.remove(position);
						SmartEyesDeviceActivity.this.List
								.setAdapter(new SmartEyesDeviceActivity.MyListAdapter(
										SmartEyesDeviceActivity.this));
						SmartEyesDeviceActivity.this.List
								.setSelectionFromTop(
										SmartEyesDeviceActivity.this.scrollPos,
										SmartEyesDeviceActivity.this.scrollTop);
						AlertToast
								.showAlert(
										SmartEyesDeviceActivity.MyListAdapter.this.context,
										"成功取消收藏！");
						// Reloads devList from SQLite, which also shows the empty tip once the
						// last entry has been removed.
						SmartEyesDeviceActivity.this.getCollectedDevice();
					} else {
						SmartEyesDeviceActivity.this.sqlite
								.update_pub_dev(SmartEyesDeviceActivity.MyListAdapter.this.context,
										SmartEyesDeviceActivity.this.cur_dev);
						holder.colled_layout.setVisibility(0);
						holder.coll_layout.setVisibility(8);
						AlertToast.showAlert(
								SmartEyesDeviceActivity.MyListAdapter.this.context,
								"收藏成功！");
					}
				}
			});
		}
	}

	/**
	 * Fills gcfg with the shared device's credentials, empty remote, key and camera lists, the
	 * public flag and the read-log ids, sends a time sync, then opens DeviceActivity with the
	 * share sn and type.
	 */
	public void loginFristPage() {
		this.gcfg.put("user", this.proto.formatSn(this.cur_dev.master_sn));
		this.gcfg.put("pwd", this.cur_dev.master_pwd);

		this.gcfg.put("RemoteList", new ArrayList());
		this.gcfg.put("KeyList", new HashMap());

		List list = new ArrayList();
		this.gcfg.put("CameraIpList", list);

		this.gcfg.put("public", Boolean.valueOf(true));
		new HashSet();

		// Looks up read-log ids by the dispatch server's serial number, so this needs a completed
		// connect from LoginTask.
		HashSet<Integer> read_logs_set = this.sqlite
				.get_uuids(this.context, this.dispatchServer.serialNumber);
		this.gcfg.put("read_logs_set", read_logs_set);
		SendCurrentUtcTime();
		Intent inte = new Intent();
		Bundle bundle = new Bundle();
		bundle.putLong("share_sn", this.cur_dev.sn);
		bundle.putInt("share_type", this.cur_dev.type);
		inte.setClass(this, DeviceActivity.class);
		inte.putExtras(bundle);
		startActivity(inte);
	}

	/**
	 * Cancels the login task and stops the packet thread before showing a dialog that cannot be
	 * cancelled; OK only closes it and the user stays on the list.
	 */
	private void showLoginError(String errStr) {
		if (this.loginTask != null) {
			this.loginTask.cancel(true);
		}

		this.rsThread.stopThread();

		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setIcon(getResources().getDrawable(
						android.R.drawable.ic_dialog_alert))
				.setTitle(errStr)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * A nonzero errNo shows a dialog with only "update now", which opens a web page, and no login
	 * follows. errNo 0 shows an optional prompt with a checkbox where both buttons continue into
	 * loginFristPage.
	 */
	private void showUpdate(String Str, final int errNo) {
		LayoutInflater inf = null;
		// "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
		inf = (LayoutInflater) getSystemService("layout_inflater");
		View view = inf.inflate(R.layout.update_dialog, null);
		TextView updateTitle = (TextView) view
				.findViewById(R.id.update_dialog_title);
		final CheckBox box = (CheckBox) view
				.findViewById(R.id.update_dialog_checkBox);
		updateTitle.setTextSize(18.0F);
		updateTitle.setText(Str);

		if (errNo != 0) {
			box.setVisibility(8);
			new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(
							android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update))
					.setCancelable(false)
					.setView(view)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Uri uri = Uri
											.parse("http://www.vendor.example/page/main_center.html?pageid=2");
									Intent in = new Intent(
											"android.intent.action.VIEW", uri);
									SmartEyesDeviceActivity.this
											.startActivity(in);
								}
							}).show();
		} else {
			box.setVisibility(0);
			new AlertDialog.Builder(this)
					.setIcon(getResources().getDrawable(
							android.R.drawable.ic_dialog_alert))
					.setTitle(getString(R.string.update))
					.setCancelable(false)
					.setView(view)
					.setPositiveButton(R.string.update_now,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// A checked box stores newVer under "no_remind", so
									// authKHandler skips this prompt for the same version next
									// time.
									if (box.isChecked()) {
										SmartEyesDeviceActivity.this.ihomePref
												.edit()
												.putString(
														"no_remind",
														SmartEyesDeviceActivity.this.newVer)
												.commit();
									}

									// binder is set by conn once UpdateService binds, and starting
									// it here begins the download.
									SmartEyesDeviceActivity.this.binder
											.start();
									dialog.dismiss();

									AlertToast
											.showAlert(
													SmartEyesDeviceActivity.this,
													SmartEyesDeviceActivity.this
															.getString(R.string.downloading_update));
									SmartEyesDeviceActivity.this.loginFristPage();
								}
							})
					.setNegativeButton(getString(R.string.remind_later),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (box.isChecked()) {
										SmartEyesDeviceActivity.this.ihomePref
												.edit()
												.putString(
														"no_remind",
														SmartEyesDeviceActivity.this.newVer)
												.commit();
									}
									dialog.dismiss();
									SmartEyesDeviceActivity.this
											.loginFristPage();
								}
							}).show();
		}
	}

	private LoginTask loginTask;

	class LoginTask extends MyAsyncTask {
		/**
		 * Code passed to doError: the dispatch server's errNo, the result of makeSendBuffer, 100
		 * if the thread fails to start, or 24 on timeout.
		 */
		private int err = 0;

		public LoginTask() {
			super(SmartEyesDeviceActivity.this, SmartEyesDeviceActivity.this
					.getResources().getString(R.string.info_logining));
		}

		protected Boolean doInBackground(String... params) {
			synchronized (this) {
				SmartEyesDeviceActivity.myStop = false;
				// Clearing gcfg ensures the "devtype" wait below ends only on this login's reply.
				SmartEyesDeviceActivity.this.gcfg.clear();

				SmartEyesDeviceActivity.this.authHandler.restruct();
				SmartEyesDeviceActivity.this.authKHandler.restruct();
				// Cancellation is checked between blocking steps so a cancelled task stops early.
				if (isCancelled())
					return Boolean.valueOf(false);
				// Expects exactly one parameter, the formatted master sn.
				if (params.length != 1)
					return Boolean.valueOf(false);
				String user = params[0];

				if (isCancelled())
					return Boolean.valueOf(false);
				SmartEyesDeviceActivity.this.dispatchServer = DispatchServer
						.getInstance();

				SmartEyesDeviceActivity.this.dispatchServer
						.setServerName(SmartEyesDeviceActivity.this.dispatchServerDns);
				SmartEyesDeviceActivity.this.dispatchServer
						.setPref(SmartEyesDeviceActivity.this.ihomePref);

				if (isCancelled())
					return Boolean.valueOf(false);
				// On a failed connect the dispatch server's errNo is kept for doError.
				if (!SmartEyesDeviceActivity.this.dispatchServer.connect(user,
						SmartEyesDeviceActivity.this.majorVer,
						SmartEyesDeviceActivity.this.minorVer)) {
					this.err = SmartEyesDeviceActivity.this.dispatchServer.errNo;

					return Boolean.valueOf(false);
				}

				if (isCancelled())
					return Boolean.valueOf(false);
				SmartEyesDeviceActivity.this.rsThread
						.setDispatchServer(SmartEyesDeviceActivity.this.dispatchServer);
				if (!SmartEyesDeviceActivity.this.rsThread.startThread()) {
					this.err = 100;

					return Boolean.valueOf(false);
				}
				// The UserAuth reply goes to authHandler, which continues the chain on the UI
				// thread.
				Packet pkt = Packet.clone("UserAuth",
						SmartEyesDeviceActivity.this.getHandle(),
						SmartEyesDeviceActivity.this.authHandler);
				if (pkt == null) {
					return Boolean.valueOf(false);
				}

				String localIp = SmartEyesDeviceActivity.this.rsThread
						.getLocalIp();

				SmartEyesDeviceActivity.this.sData = new Bundle();
				SmartEyesDeviceActivity.this.sData.putString("localip", localIp);
				this.err = pkt.makeSendBuffer(SmartEyesDeviceActivity.this.sData);

				if (this.err != 0) {
					return Boolean.valueOf(false);
				}
				SmartEyesDeviceActivity.this.rsThread.add(pkt);
				// Stored so that later screens reuse the same dispatch server connection.
				SmartEyesDeviceActivity.this.gcfg.put("dispatchServer",SmartEyesDeviceActivity.this.dispatchServer);
				long startTime = System.currentTimeMillis();
				long nowTime = System.currentTimeMillis();
				
				// Polls once per second until authKHandler writes "devtype" or the task is
				// cancelled, for example by showLoginError. startTime equals nowTime at first, so
				// with a 10 s limit the failure is usually detected after about 11 sleeps, when
				// the elapsed time first exceeds 10000 ms.
				while ((SmartEyesDeviceActivity.this.gcfg.get("devtype") == null) && ((!isCancelled()))) {
					if (nowTime - startTime > LOGIN_TIMEOUT * 1000) {
						this.err = 24;

						return Boolean.valueOf(false);
					}
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {
					}
					nowTime = System.currentTimeMillis();
					Log.d("LoginTimeoutCheck ....................................");
				}

				return Boolean.valueOf(true);
			}
		}

		/**
		 * Code 12 goes to showUpdate with a nonzero errNo, giving the update-only dialog; every
		 * other code goes to the plain error dialog.
		 */
		protected void doError() {
			SmartEyesDeviceActivity.this.rsThread.stopThread();

			if (this.err == 12)
				SmartEyesDeviceActivity.this.showUpdate(SmartEyesDeviceActivity.this.getErrStr(this.err, SmartEyesDeviceActivity.this.getString(R.string.loginfail)), this.err);
			else
				SmartEyesDeviceActivity.this.showLoginError(SmartEyesDeviceActivity.this.getErrStr(
						this.err, SmartEyesDeviceActivity.this.getString(R.string.loginfail)));
		}
	}

	private Bundle params;
	private String newVer;
	private UpdateService.DownloadBinder binder;
	/**
	 * On success it stores global_ip and sends UserAuthK; on any error it ends the login with a
	 * dialog.
	 */
	private MyHandler authHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				SmartEyesDeviceActivity.this
						.showLoginError(SmartEyesDeviceActivity.this
								.getErrStr(
										this.errNo,
										SmartEyesDeviceActivity.this
												.getString(R.string.loginfail)));
			} else {
				Packet pkt = Packet.clone("UserAuthK",
						SmartEyesDeviceActivity.this.getHandle(),
						SmartEyesDeviceActivity.this.authKHandler);

				if (pkt == null) {
					SmartEyesDeviceActivity.this
							.showLoginError(SmartEyesDeviceActivity.this
									.getString(R.string.loginfail));
				} else {
					SmartEyesDeviceActivity.this.gcfg.put("global_ip",
							SmartEyesDeviceActivity.this.rData
									.getInt("global_ip"));

					// Copies the UserAuth reply so its fields are echoed back in UserAuthK,
					// together with the device password, the serial number and isMd5 false.
					SmartEyesDeviceActivity.this.sData = new Bundle(
							SmartEyesDeviceActivity.this.rData);
					SmartEyesDeviceActivity.this.sData.putString("pwd",
							SmartEyesDeviceActivity.this.cur_dev.master_pwd);
					SmartEyesDeviceActivity.this.sData.putLong("devicesn",
							SmartEyesDeviceActivity.this.dispatchServer.serialNumber);

					SmartEyesDeviceActivity.this.sData.putBoolean("isMd5",
							false);
					if (pkt.makeSendBuffer(SmartEyesDeviceActivity.this.sData) != 0) {
						SmartEyesDeviceActivity.this.showLoginError(SmartEyesDeviceActivity.this
								.getErrStr(
										pkt.getErrNo(),
										SmartEyesDeviceActivity.this
												.getString(R.string.loginfail)));
					} else
						SmartEyesDeviceActivity.this.rsThread.add(pkt);
				}
			}
		}
	};

	/**
	 * Turns the UserAuthK reply into gcfg entries and then decides between opening the device,
	 * prompting for an update, or failing.
	 */
	private MyHandler authKHandler = new MyHandler() {
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				SmartEyesDeviceActivity.this
						.showLoginError(SmartEyesDeviceActivity.this
								.getErrStr(
										this.errNo,
										SmartEyesDeviceActivity.this
												.getString(R.string.loginfail)));
			} else {
				int devtype = SmartEyesDeviceActivity.this.rData
						.getInt("devtype");
				int devsubtype = SmartEyesDeviceActivity.this.rData
						.getInt("devsubtype");
				int dfflags = SmartEyesDeviceActivity.this.rData
						.getInt("dfflags");

				// Examples: dfflags=2 gives vip false, or an error if loginvip is set; dfflags=6
				// gives vip true; dfflags=10 gives vip false and belter true.
				if (((dfflags & 4) == 0) && ((dfflags & 2) != 0)) {
					if (SmartEyesDeviceActivity.this.loginvip) {
						SmartEyesDeviceActivity.this
								.showLoginError(SmartEyesDeviceActivity.this
										.getString(R.string.err_not_vip));
						return;
					}

					SmartEyesDeviceActivity.this.gcfg.put("vip", Boolean
							.valueOf(false));
				} else {
					SmartEyesDeviceActivity.this.gcfg.put("vip", Boolean
							.valueOf(true));
				}

				if ((dfflags & 0x8) != 0)
					SmartEyesDeviceActivity.this.gcfg.put("belter", Boolean
							.valueOf(true));
				else
					SmartEyesDeviceActivity.this.gcfg.put("belter", Boolean
							.valueOf(false));

				HashMap<Integer, String> values = (HashMap) SmartEyesDeviceActivity.this.rData
						.getSerializable("vervalues");

				// Writing "devtype" ends LoginTask's wait loop.
				SmartEyesDeviceActivity.this.gcfg.put("devtype", devtype);
				SmartEyesDeviceActivity.this.gcfg.put("devsubtype", devsubtype);
				SmartEyesDeviceActivity.this.gcfg.put("vervalues", values);
				SmartEyesDeviceActivity.this.gcfg.put("cfgurl", "http://"
						+ SmartEyesDeviceActivity.this
								.getString(R.string.server_dns));

				// Key 3 holds the newest version, key 6 the English description and key 7 the
				// other language's description.
				String maxVer = values.get(Integer.valueOf(3));

				String NewVerDesp;
				if (SmartEyesDeviceActivity.this.ihomePref.getString("language",
						"zh").equals("en")) {
					NewVerDesp = values.get(Integer.valueOf(6));
				} else {
					NewVerDesp = values.get(Integer.valueOf(7));
				}

				// A missing version entry fails the login.
				if (maxVer == null) {
					SmartEyesDeviceActivity.this
							.showLoginError(SmartEyesDeviceActivity.this
									.getString(R.string.loginfail));
				} else {
					SmartEyesDeviceActivity.this.newVer = maxVer;
					// maxVer must be decimal text for parseDouble to accept it.
					double maxver = Double.parseDouble(maxVer);
					// Only devtype 5 with a supported subtype continues; anything else shows the
					// newversion error. For example, localVersion 1.2 with maxVer "1.5" takes the
					// update path, while "1.2" opens the device directly.
					if ((devtype == 5)
							&& (ClientType.getInstance().isSupport(devsubtype)))
						if (SmartEyesDeviceActivity.this.localVersion < maxver) {
							// Skips the prompt when the user has already chosen not to be reminded
							// of this exact version.
							if ((SmartEyesDeviceActivity.this.ihomePref
									.getString("no_remind", "")).length() != 0
									&& SmartEyesDeviceActivity.this
											.ihomePref
											.getString("no_remind", "")
											.equals(
													SmartEyesDeviceActivity.this.newVer))
								SmartEyesDeviceActivity.this.loginFristPage();
							else if ((SmartEyesDeviceActivity.this.binder != null)
									&& ((SmartEyesDeviceActivity.this.binder == null) || (!SmartEyesDeviceActivity.this.binder
											.isCancelled())))
								SmartEyesDeviceActivity.this.loginFristPage();
							else {
								Intent intent = new Intent(
										SmartEyesDeviceActivity.this,
										UpdateService.class);
								// Flag 1 is BIND_AUTO_CREATE; conn then receives the binder, and
								// startService keeps the service running independently of the
								// binding.
								SmartEyesDeviceActivity.this.bindService(
										intent,
										SmartEyesDeviceActivity.this.conn, 1);
								SmartEyesDeviceActivity.this
										.startService(intent);
								SmartEyesDeviceActivity.this
										.showUpdate(
												SmartEyesDeviceActivity.this
														.getString(
																R.string.lowerversion)
														.replace(
																"%s",
																values
																		.get(Integer
																				.valueOf(3)))
														+ "\n"
														+ SmartEyesDeviceActivity.this
																.getString(R.string.lowerversion_desp)
														+ "\n" + NewVerDesp, 0);
							}
						} else
							SmartEyesDeviceActivity.this.loginFristPage();
					else
						SmartEyesDeviceActivity.this
								.showLoginError(SmartEyesDeviceActivity.this
										.getString(R.string.newversion)
										.replace(
												"%s",
												values.get(Integer
														.valueOf(3))));
				}
			}
		}
	};

	/**
	 * Stores the binder and gives it newVer, which authKHandler sets before binding.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			SmartEyesDeviceActivity.this.binder = ((UpdateService.DownloadBinder) service);
			SmartEyesDeviceActivity.this.binder
					.setVersion(SmartEyesDeviceActivity.this.newVer);
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};
}
