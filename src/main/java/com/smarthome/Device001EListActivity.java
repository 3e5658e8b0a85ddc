/*
 * Lists the remote devices bound to the serial number passed in as "sn" and opens a control screen
 * for the one tapped. onStart sends a CmdRemoteConfig packet with action 0 through rsThread.
 * RemoteConfigHandler stores the returned list in RemoteList and calls gotSlaveDev, which keeps
 * the entries whose bind_sn equals sn, puts them into mData and sets a fresh adapter, restoring
 * the scroll offset saved by the scroll listener. A reply to any other action only shows a
 * confirmation toast. MyListAdapter starts one of four activities chosen by the tapped remote's
 * dev_type.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Device001EListActivity extends MyActivity {

	private ListView List;
	private TextView text_title;
	private List<Map<String, Object>> mData;
	private Bundle params;
	/**
	 * Stays 0 when the intent has no extras or no "sn" key; gotSlaveDev then shows only remotes
	 * whose bind_sn is 0.
	 */
	private long sn;
	/**
	 * scrollPos and scrollTop are written by the scroll listener and read by gotSlaveDev, so
	 * rebuilding the adapter puts the list back at the same row and pixel offset.
	 */
	private int scrollPos;
	private int scrollTop;
	/**
	 * When set, gotSlaveDev drops the first received remote with the same time_stamp_id and
	 * local_id and then clears this field.
	 */
	protected DsProtocol.RemoteAttri DelRemote;
	protected ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	private boolean isFirstData = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		Intent intent = getIntent();
		params = intent.getExtras();
		if (params != null) {
			sn = params.getLong("sn", 0);
		}
		getViews();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A request with action 0 and a new blank RemoteAttri asks for the remote list; the
		// reply's "ctrldev" list is handled in RemoteConfigHandler.
		RemoteConfig(0, proto.newRemoteAttri());
		rsThread.setFreshTime(10);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void getViews() {
		text_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		text_title.setText(this.getString(R.string.device001elist_title));
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		List.setDivider(null);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// scrollPos is updated only when scrolling settles, while scrollTop is updated on
				// every state change once data exists; with no visible child, scrollTop is 0.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (mData != null) {
					View v = List.getChildAt(0);
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}
		});
	}

	protected void RemoteConfig(int action, DsProtocol.RemoteAttri ctrldev) {
		// The "RemoteConfig" handle is allocated once and reused by every later request, so all
		// replies reach the same RemoteConfigHandler.
		if (getHandle("RemoteConfig") == null) {
			pushHandle("RemoteConfig", getHandle());
		}
		// If Packet.clone returns null, nothing is sent and no message is shown.
		Packet pkt = Packet.clone("CmdRemoteConfig",
				getHandle("RemoteConfig").intValue(), RemoteConfigHandler);
		if (pkt != null) {
			// Most fields are copied from ctrldev; version is fixed at 1, model_name is empty, and
			// bind_sn is this screen's sn.
			sData = new Bundle();
			sData.putLong("mastersn", dispatchServer.serialNumber);
			sData.putInt("action", action);
			sData.putInt("local_id", ctrldev.local_id);
			sData.putInt("dev_type", ctrldev.dev_type);
			sData.putInt("area_id", ctrldev.area_id);
			sData.putInt("ability", ctrldev.ability);
			sData.putInt("ir_id", ctrldev.ir_id);
			sData.putInt("factory_id", ctrldev.factory_id);
			sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
			sData.putString("name", ctrldev.name);
			sData.putInt("ir_addr", ctrldev.ir_addr);
			sData.putInt("version", 1);
			sData.putString("model_name", "");
			sData.putLong("bind_sn", sn);
			sData.putInt("alarm_flag", ctrldev.alarm_flag);
			sData.putSerializable("State", ctrldev.States);
			// A non-zero result from makeSendBuffer shows the packet's error text; only a packet
			// that was built is queued on rsThread.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this,
						getErrStr(pkt.getErrNo(), getString(R.string.info_getusrerr)));
			} else {
				rsThread.add(pkt);
			}
		}
	}

	protected Handler RemoteConfigHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply error is shown as a toast unless its number is 13, which passes silently.
			if (0 != this.getError(msg)) {
				if (13 != errNo) {
					AlertToast.showAlert(Device001EListActivity.this,
							getErrStr(errNo, getString(R.string.info_getusrerr)));
				}
			} else {
				synchronized (this) {
					if (rData.getInt("action") == 0) {
						// The received list replaces RemoteList wholesale before the display is
						// rebuilt from it.
						RemoteList = (ArrayList<DsProtocol.RemoteAttri>) rData
								.getSerializable("ctrldev");
						gotSlaveDev();
					} else {
						AlertToast.showAlert(context, getString(R.string.belter_info_config_ok));
					}
				}
			}
		}
	};

	protected void gotSlaveDev() {
		// mData is created on the first reply and cleared on later ones, so the adapter's backing
		// list keeps the same object.
		if (mData == null) {
			mData = new ArrayList<Map<String, Object>>();
		} else {
			mData.clear();
		}
		// drop the remote that is pending deletion from the received list
		if (RemoteList != null && DelRemote != null) {
			// Only the first entry matching both time_stamp_id and local_id is removed.
			for (int i = 0; i < RemoteList.size(); i++) {
				if (RemoteList.get(i).time_stamp_id == DelRemote.time_stamp_id
						&& RemoteList.get(i).local_id == DelRemote.local_id) {
					RemoteList.remove(i);
					DelRemote = null;
					break;
				}
			}
		}

		// The list is built only while the inherited isPublic is false; otherwise mData stays
		// empty and the empty branch below runs.
		if (RemoteList != null && !isPublic) {
			for (int i = 0; i < RemoteList.size(); ++i) {
				Map<String, Object> map = new HashMap<String, Object>();
				DsProtocol.RemoteAttri Attri = RemoteList.get(i);
				if (DelRemote != null
						&& Attri.time_stamp_id == DelRemote.time_stamp_id
						&& Attri.local_id == DelRemote.local_id) {
					DelRemote = null;
				} else if (Attri.bind_sn != sn) {
					continue;
				} else {
					// For dev_type 134 the image is picked from factory_id by
					// getRemoteDeviceSecurityImg; the others go through getRemoteDeviceImg, where,
					// for example, dev_type 254 with factory_id 4 gives infr_remote_controll.
					if (Attri.dev_type == 134) {
						map.put("img",
								getRemoteDeviceSecurityImg(Attri.factory_id));
					} else {
						map.put("img", getRemoteDeviceImg(Attri.dev_type,
								RemoteList.get(i).factory_id));
					}
					map.put("title", Attri.name);
					map.put("dev", RemoteList.get(i));
					mData.add(map);
				}
			}
		}

		// Both branches set a new adapter. The notice appears only on the first empty result for
		// this activity instance, and the saved scroll position is restored only when there are
		// rows.
		if (mData.size() == 0) {
			List.setAdapter(new MyListAdapter(this));
			if (isFirstData) {
				AlertToast.showAlert(context, "尚未关联其他设备！");
				isFirstData = false;
			}
		} else {
			List.setAdapter(new MyListAdapter(this));
			List.setSelectionFromTop(scrollPos, scrollTop);
		}
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;

		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.liststyle_deviceoperate, null);
				holder.img_device = (ImageView) convertView
						.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName = (TextView) convertView
						.findViewById(R.id.text_deviceOperate_list_title);
				holder.device_bar = convertView
						.findViewById(R.id.RelativeLayout_list_deviceOperate);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The "img" value is the drawable id from the lookup methods, which return 0 for codes
			// they do not list.
			holder.img_device.setImageResource((Integer) mData.get(position)
					.get("img"));
			holder.text_deviceName.setText((String) mData.get(position).get(
					"title"));
			// The listener is reattached on each bind, so a recycled row opens the remote at its
			// current position.
			addClickListener(holder, position);
			return convertView;
		}

		private void addClickListener(final Holder holder, final int position) {
			holder.device_bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mData
							.get(position).get("dev");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putLong("masterSn", dispatchServer.serialNumber);
					bundle.putString("name", remote_dev.name);
					bundle.putInt("local_id", remote_dev.local_id);
					bundle.putInt("ir_id", remote_dev.ir_id);
					bundle.putInt("factory_id", remote_dev.factory_id);
					bundle.putInt("ability", remote_dev.ability);
					bundle.putInt("area_id", remote_dev.area_id);
					bundle.putInt("time_stamp_id", remote_dev.time_stamp_id);
					bundle.putInt("ir_addr", remote_dev.ir_addr);
					bundle.putInt("alarm_flag", remote_dev.alarm_flag);
					bundle.putInt("type", remote_dev.dev_type);
					// The state list is flattened into a map keyed by state_id; if a state_id
					// repeats, the later value wins.
					Map<Integer, Integer> state = new HashMap<Integer, Integer>();
					for (int i = 0; i < remote_dev.States.size(); i++) {
						state.put(remote_dev.States.get(i).state_id,
								remote_dev.States.get(i).state_value);
					}
					bundle.putSerializable("state", (Serializable) state);
					// Only dev_type 10 to 13 open a control screen; a tap on any other type, such
					// as 254 or 134, does nothing.
					switch (remote_dev.dev_type) {
					case 10:
						intent.setClass(context,
								DeviceInfraredTV2Activity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						break;
					case 11:
						intent.setClass(context,
								DeviceInfraredTVBoxActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						break;
					case 12:
						intent.setClass(context,
								DeviceInfraredAir2Activity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						break;
					case 13:
						intent.putExtras(bundle);
						intent.setClass(context,
								DeviceDIY2ControlActivity.class);
						startActivity(intent);
						break;
					default:
						break;
					}
				}
			});
		}
	}

	/**
	 * Maps codes 1 to 7 and 100 to security-sensor drawables and returns 0 for any other code;
	 * gotSlaveDev passes factory_id here.
	 */
	protected int getRemoteDeviceSecurityImg(int devtype) {
		int ret = 0;
		if (devtype == 1) {
			ret = R.drawable.device_safe_smoke;
		} else if (devtype == 2) {
			ret = R.drawable.device_safe_coal;
		} else if (devtype == 3) {
			ret = R.drawable.device_safe_infr;
		} else if (devtype == 4) {
			ret = R.drawable.device_safe_door;
		} else if (devtype == 5) {
			ret = R.drawable.device_safe_window;
		} else if (devtype == 6) {
			ret = R.drawable.device_safe_lock;
		} else if (devtype == 7) {
			ret = R.drawable.device_safe_help;
		} else if (devtype == 100) {
			ret = R.drawable.device_003;
		}
		return ret;
	}

	/**
	 * Maps a remote's dev_type to a drawable. For type 254, factory_id picks the image: codes 1 to
	 * 4 each have their own, and any other code falls back to device_diy. Unlisted types return 0.
	 */
	protected int getRemoteDeviceImg(int devtype, int factory_id) {
		int ret = 0;
		if (devtype == 1) {
			ret = R.drawable.device_tv;
		} else if (devtype == 2) {
			ret = R.drawable.device_settopbox;
		} else if (devtype == 3) {
			ret = R.drawable.device_aircondition;
		} else if (devtype == 129) {
			ret = R.drawable.device_curtain;
		} else if (devtype == 130) {
			ret = R.drawable.device_door;
		} else if (devtype == 131) {
			ret = R.drawable.device_window;
		} else if (devtype == 133) {
			ret = R.drawable.device_light;
		} else if (devtype == 132) {
			ret = R.drawable.device_plug1;
		} else if (devtype == 254) {
			if (factory_id == 1) {
				ret = R.drawable.device_tv;
			} else if (factory_id == 2) {
				ret = R.drawable.device_settopbox;
			} else if (factory_id == 3) {
				ret = R.drawable.device_aircondition;
			} else if (factory_id == 4) {
				ret = R.drawable.infr_remote_controll;
			} else {
				ret = R.drawable.device_diy;
			}
		} else if (devtype == 10) {
			ret = R.drawable.device_tv;
		} else if (devtype == 11) {
			ret = R.drawable.device_settopbox;
		} else if (devtype == 12) {
			ret = R.drawable.device_aircondition;
		} else if (devtype == 13) {
			ret = R.drawable.infr_remote_controll;
		}
		return ret;
	}

	/**
	 * Cached child views of one list row, stored in the row's tag by MyListAdapter.getView.
	 */
	public class Holder {
		View device_bar;
		ImageView img_device;
		TextView text_deviceName;
		View imgup;
	}
}
