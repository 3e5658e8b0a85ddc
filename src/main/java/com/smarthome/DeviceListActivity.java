/*
 * Lists devices that can be picked when adding an event, then returns the picked device and key
 * data to the activity that started it. onStart asks for the slave list and remote attributes, and
 * gotSlaveDev rebuilds mData from devList and RemoteList before resetting the adapter and scroll
 * position. Tapping a row opens ChooseKeyActivity for a result. A result code of 1 is repacked
 * into a new bundle and returned with code 1, while the back key returns code 0 with send set to
 * ERROR.
 */
package com.smarthome;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.proto.DsProtocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListActivity extends SlaveListActivity {
	private TextView text_title;
	private int[] key_id_array;
	private String[] key_id_name;
	/**
	 * One map per row with keys img, title, status, type and dev; type 1 holds a
	 * DsProtocol.SubDevice and type 2 a DsProtocol.RemoteAttri, which the click handler relies on
	 * when casting dev.
	 */
	private List<Map<String, Object>> mData;
	private Bundle params;
	private int scence_id;
	private String scence_name;
	private int event_num = 0;

	private int image_id;
	/**
	 * First visible row and its pixel offset, saved while scrolling so that gotSlaveDev can
	 * restore them after it replaces the adapter.
	 */
	private int scrollPos, scrollTop;
	private ListView List;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.pagestyle2_list);
		getViews();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// An empty or missing cached list builds the rows at once. In every case the slave list
		// and remote attributes are then requested.
		devList = (ArrayList<DsProtocol.SubDevice>) gcfg.get("devList");
		if (devList == null || devList.size() == 0) {
			gotSlaveDev();
		}
		getSlaveDevList();
		RemoteConfig(0, proto.newRemoteAttri());
		rsThread.setFreshTime(10);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	// 初始化Views
	private void getViews()
	{
		text_title = (TextView) findViewById(R.id.text_pagestyle2list_title);
		text_title.setText("添加事件");
		List = (ListView) findViewById(R.id.listview_pagestyle2list_list);
		// 滑动listview前保存滑动前的数据
		List.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				int top = 0;
				// 获取当前listview滑动位置
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					scrollPos = List.getFirstVisiblePosition();
				}
				if (mData != null)
				{
					View firstView = List.getChildAt(0);
					if (firstView != null)
					{
						// 获取当前listview距顶距离
						top = firstView.getTop();
					}
					scrollTop = top;
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// The caller receives result code 0 with send set to ERROR, which tells a cancelled pick
		// apart from the code 1 result set in onActivityResult.
		Intent i = new Intent(this, SceneEditActivity.class);
		Bundle m = new Bundle();
		m.putString("send", "ERROR");
		i.putExtras(m);
		this.setResult(0, i);
		this.finish();
	}

	@Override
	protected void gotSlaveDev()
	{
		// Every call rebuilds all rows from scratch, so a device that no longer qualifies drops
		// out of the list.
		if (mData == null) {
			mData = new ArrayList<Map<String, Object>>();
		} else {
			mData.clear();
		}

		for (int i = 0; devList != null && i < devList.size(); i++)
		{
			DsProtocol.SubDevice dev = devList.get(i);
			// Slave devices are listed only when isPublic is false and status equals 2. A device
			// of sub_type 3 is added when flag bit 0x1 or 0x4 is set. A device for which isPlug is
			// true is added when it hangs off the master (same serial number) with a nonzero flag,
			// or, under another gateway, whatever its flag.
			if (isPublic == false && dev.status == 2)
			{
				if (dev.sub_type == 3)
				{
					if ((dev.flag & 1) != 0)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", getDeviceImg(dev.sub_type));
						map.put("title", dev.name);
						map.put("status", getStateImg(dev.status));
						map.put("type", 1);
						map.put("dev", dev);
						mData.add(map);
					} else if ((dev.flag & 4) != 0)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", getDeviceImg(dev.sub_type));
						map.put("title", dev.name);
						map.put("status", getStateImg(dev.status));
						map.put("type", 1);
						map.put("dev", dev);
						mData.add(map);
					}
				}
				// 判断是否为master下挂的设备
				if (dev.sn == dispatchServer.serialNumber)
				{
					if (isPlug(dev.sub_type) && dev.flag != 0)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", getDeviceImg(dev.sub_type));
						map.put("title", dev.name);
						map.put("status", getStateImg(dev.status));
						map.put("type", 1);
						map.put("dev", dev);
						mData.add(map);
					}
				} else
				{// 协议网关下挂设备
					// 检测是否为可控的智能插座
					if (isPlug(dev.sub_type))
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("img", getDeviceImg(dev.sub_type));
						map.put("title", dev.name);
						map.put("status", getStateImg(dev.status));
						map.put("type", 1);
						map.put("dev", dev);
						mData.add(map);
					}
				}
			}
		}

		// 空中设备
		if (RemoteList != null && DelRemote != null) {
			for (int j = 0; j < RemoteList.size(); j++) {
				if (RemoteList.get(j).time_stamp_id == DelRemote.time_stamp_id
						&& RemoteList.get(j).local_id == DelRemote.local_id) {
					RemoteList.remove(j);
					DelRemote = null;
					break;
				}
			}
		}
		if (RemoteList != null && isPublic == false) {
			for (int index = 0; index < RemoteList.size(); index++)
			{
				DsProtocol.RemoteAttri Attri = RemoteList.get(index);
				if (DelRemote != null) {
					if (Attri.time_stamp_id == DelRemote.time_stamp_id
							&& Attri.local_id == DelRemote.local_id) {
						DelRemote = null;
						continue;
					}
				}
				// Only remotes with ability bit 0x2 get a row; dev_type 134 takes its image from
				// getRemoteDeviceSecurityImg by factory_id, every other type from
				// getRemoteDeviceImg by type and factory_id.
				if ((Attri.ability & 0x2) != 0)
				{
					Map<String, Object> map = new HashMap<String, Object>();
					if (Attri.dev_type == 134)
					{
						map.put("img", getRemoteDeviceSecurityImg(Attri.factory_id));
					} else {
						map.put("img", getRemoteDeviceImg(Attri.dev_type, RemoteList.get(index).factory_id));
					}
					map.put("title", Attri.name);
					map.put("type", 2);
					map.put("dev", RemoteList.get(index));
					mData.add(map);
				}
			}
		}

		List.setDivider(null);
		// Replacing the adapter resets the list position, which is why the saved scroll state is
		// applied right after.
		List.setAdapter(new MyListAdapter(this));
		// 当有数据改变时，保持之前的listview状态
		List.setSelectionFromTop(scrollPos, scrollTop);
	}

	// 点击事件实现的监听函数
	@Override
	public void onClickBk(View v)
	{
		this.finish();
	}

	public class Holder
	{
		TextView text_deviceName;
		ImageView img_device;
		View device_bar;
		View imgup;
	}

	public class MyListAdapter extends BaseAdapter
	{
		// 成员变量
		private LayoutInflater mInflater;
		private Context context;

		// 构造方法
		public MyListAdapter(Context context)
		{
			this.context = context;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// mData is created in gotSlaveDev before any adapter exists, so it is non-null here.
			return mData.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int index, View view, ViewGroup viewgroup)
		{
			Holder holder = null;
			// Row views are recycled: a new row is inflated only when none is given, and its
			// Holder is stored as the tag for reuse.
			if (view == null)
			{
				holder = new Holder();
				view = mInflater.inflate(R.layout.liststyle_deviceoperate, null);

				holder.img_device = (ImageView) view.findViewById(R.id.img_deviceOperate_list_title);
				holder.text_deviceName = (TextView) view.findViewById(R.id.text_deviceOperate_list_title);
				holder.device_bar = view.findViewById(R.id.RelativeLayout_list_deviceOperate);
				view.setTag(holder);
			} else
			{
				holder = (Holder) view.getTag();
			}
			holder.img_device.setImageResource((Integer) mData.get(index).get("img"));
			holder.text_deviceName.setText((String) mData.get(index).get("title"));
			// The click listener is set again on every bind, because a recycled row may now show a
			// different position.
			addClickListener(holder, index);
			return view;
		}

		private void addClickListener(final Holder holder, final int position)
		{
			holder.device_bar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putBoolean("isAddPage", true);
					// Any type other than 1 is handled as a remote device; its state list is
					// copied into a HashMap keyed by state_id, which can go into the bundle as a
					// Serializable. For example, states (1,0) and (2,5) become {1=0, 2=5}.
					if ((Integer) mData.get(position).get("type") != 1)
					{
						DsProtocol.RemoteAttri remote_dev = (DsProtocol.RemoteAttri) mData.get(position).get("dev");
						bundle.putLong("masterSn", dispatchServer.serialNumber);
						bundle.putString("name", remote_dev.name);
						bundle.putInt("local_id", remote_dev.local_id);
						bundle.putInt("dev_type", remote_dev.dev_type);
						bundle.putInt("deviceType", 2);
						Map<Integer, Integer> state = new HashMap<Integer, Integer>();
						for (int i = 0; i < remote_dev.States.size(); i++)
						{
							state.put(remote_dev.States.get(i).state_id, remote_dev.States.get(i).state_value);
						}
						bundle.putSerializable("state", (Serializable) state);
					} else
					{
						// Sub devices are passed under ij_-prefixed keys, and deviceType 1 tells
						// the next screen which set to read.
						DsProtocol.SubDevice ij_dev = (DsProtocol.SubDevice) mData.get(position).get("dev");
						bundle.putLong("ij_sn", ij_dev.sn);
						bundle.putString("ij_name", ij_dev.name);
						bundle.putInt("ij_moduleid", ij_dev.module_id);
						bundle.putInt("ij_flag", ij_dev.flag);
						bundle.putInt("deviceType", 1);
					}
					intent.putExtras(bundle);
					intent.setClass(context, ChooseKeyActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent;
		Bundle bundle_intent;
		// Only result code 1 is handled; other codes leave this screen open. data must then carry
		// extras, since bundle is read without a null check.
		if (resultCode == 1)
		{
			intent = new Intent();
			bundle_intent = new Bundle();
			Bundle bundle = data.getExtras();
			bundle_intent.putBoolean("isAddPage", true);
			bundle_intent.putBoolean("isKeyPage", true);
			if (bundle.getInt("deviceType") == 1)
			{
				// Missing values fall back to defaults: ij_sn to the master's serial number,
				// ij_moduleid and ij_flag to 0, ij_action to false.
				bundle_intent.putLong("ij_sn", bundle.getLong("ij_sn", dispatchServer.serialNumber));
				bundle_intent.putString("ij_name", bundle.getString("ij_name"));
				bundle_intent.putString("key_name", bundle.getString("key_name"));
				bundle_intent.putInt("ij_moduleid", bundle.getInt("ij_moduleid", 0));
				bundle_intent.putInt("ij_flag", bundle.getInt("ij_flag", 0));
				bundle_intent.putInt("deviceType", 1);
				bundle_intent.putBoolean("ij_action", bundle.getBoolean("ij_action", false));
			} else
			{
				int key_id_num = bundle.getInt("key_id_num", 0);
				key_id_array = new int[key_id_num];
				key_id_name = new String[key_id_num];
				// The key id and name arrays come straight from the returned bundle and are passed
				// on unchanged, along with the master serial number.
				key_id_array = bundle.getIntArray("key_id_array");
				key_id_name = bundle.getStringArray("key_id_name");
				bundle_intent.putLong("masterSn", dispatchServer.serialNumber);
				bundle_intent.putString("name", bundle.getString("name"));
				bundle_intent.putInt("local_id", bundle.getInt("local_id"));
				bundle_intent.putIntArray("key_id_array", key_id_array);
				bundle_intent.putStringArray("key_id_name", key_id_name);
				bundle_intent.putInt("deviceType", 2);
			}
			intent.putExtras(bundle_intent);
			// Result code 1 with isAddPage and isKeyPage set reports a completed pick to the
			// caller of this activity.
			this.setResult(1, intent);
			this.finish();
		}
	}
}
