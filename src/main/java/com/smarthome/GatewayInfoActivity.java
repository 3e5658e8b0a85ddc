/*
 * Shows status details for one gateway, chosen by the serial number passed in the starting intent.
 * onCreate reads that serial, onStart empties the row lists, and onResume sends a "GetMisc"
 * request through getInteligentCenterInfo. The reply reaches the InteligentCenterInfo handler,
 * which rebuilds mData as a flat list of row maps in a fixed order (serial, CPU, RAM, versions,
 * times, wireless, interfaces, clients). It then installs a fresh ListAdapter and restores the
 * scroll position that the scroll listener saved. Tapping a row whose style is not 0 fills
 * MoreInfoData from the row's "data" object, and a dialog backed by MoreInfoAdapter lists those
 * details.
 */
package com.smarthome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GatewayInfoActivity extends MyActivity {
	
	
	private Button btn_add;
	private TextView title;
	private View view_main;
	private ListView List;
	/**
	 * Rows for the main list, each a map with "style", "title", "content_title", "content_desp"
	 * and, for tappable rows, "data". Style 0 means the row has no details, and a non-empty
	 * "title" opens a new section header.
	 */
	private List<Map<String, Object>> mData;	
	/**
	 * Detail rows holding only "title" and "desp". The row click handler clears and refills this
	 * list, and MoreInfoAdapter reads it live.
	 */
	private List<Map<String, Object>> MoreInfoData;	
	private PopupWindow mPopupWindow;
	private ListView popList;
	private String cpu_usage=null;
	private String mem_usage=null;
	/**
	 * First visible row index and its pixel offset, saved by the scroll listener and passed to
	 * setSelectionFromTop after each rebuild so a refresh keeps the user's place.
	 */
	private int scrollPos;
	private int scrollTop;
	private Bundle params;
	/**
	 * Serial read from the "sn" extra. It is sent as "devicesn" in the request and shown, grouped,
	 * in the first row.
	 */
	private Long devicesn;
	
	//添加UI
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pagestyle2_list);
		getViews();
		Intent intent = getIntent();
		// The extras may be absent. In that case devicesn keeps its previous value.
		params = intent.getExtras();
		if (null != params) {
			devicesn = params.getLong("sn");
		}
		/*removeDivid*/
		List.setDivider(null);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A new list is assigned each start. An adapter left from a previous visit reads the mData
		// field at call time, so the notify makes it show zero rows until the next reply arrives.
		mData = new ArrayList<Map<String, Object>>();
		if (List.getAdapter() != null) {
			((BaseAdapter) List.getAdapter()).notifyDataSetChanged();
		}
		MoreInfoData = new ArrayList<Map<String, Object>>();
		initPopwindow();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The request is sent on every resume, so the page refreshes whenever the user comes back
		// to it.
		getInteligentCenterInfo();
	}
	
	
	private void getViews() {
		title = (TextView)findViewById(R.id.text_pagestyle2list_title);
		title.setText(getString(R.string.gateway_info));
		view_main = findViewById(R.id.RelativeLayout_pagestyle2list_list);
		view_main.setBackgroundResource(0);
		btn_add = (Button)findViewById(R.id.btn_pagestyle2list_save);
		btn_add.setVisibility(View.GONE);
		List = (ListView)findViewById(R.id.listview_pagestyle2list_list);
		List.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The row index is taken only when scrolling stops. The offset is the top of the
				// first child, which is 0 or negative when that row is partly scrolled off, and 0
				// when the list has no children.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)  {
					scrollPos = List.getFirstVisiblePosition(); 
				}
				if (mData != null) {
					View v = List.getChildAt(0); 
					scrollTop = (v == null) ? 0 : v.getTop();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClickBk(View v) {
		finish();
	}
	
	/*创建对话框*/
	public void showRechargeDialog(View v) {
		// Builds a new dialog on each call around a fresh MoreInfoAdapter, so it shows whatever
		// MoreInfoData holds at that moment. The view argument is not read, and the row click
		// handler passes null.
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout_gateway_detail_info = factory.inflate(R.layout.pop_gateway_detail, null);
		popList = (ListView)layout_gateway_detail_info.findViewById(R.id.pop_gateway_detail_listview);
		popList.setDivider(null);
		popList.setAdapter(new MoreInfoAdapter(this));
		AlertDialog.Builder dbuilder = new AlertDialog.Builder(this);
		dbuilder.setView(layout_gateway_detail_info);
		dbuilder.setTitle(R.string.intelcenter_detail_info);
		dbuilder.setIcon(R.drawable.intelcenter_down);
		// The listener does nothing. Pressing the button only closes the dialog, which AlertDialog
		// does by default.
		dbuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dbuilder.show();
	}

	private void initPopwindow() {
		LayoutInflater inflater = (LayoutInflater) GatewayInfoActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mMenuView = inflater.inflate(R.layout.pop_gateway_detail, null);
		// Reassigns popList to the list inside this popup. showRechargeDialog later points popList
		// at the list inside its own dialog.
		popList = (ListView)mMenuView.findViewById(R.id.pop_gateway_detail_listview);
		mPopupWindow = new PopupWindow(mMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setFocusable(true);
		// ARGB color with alpha 0xB0, a partly transparent black behind the popup content.
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		mPopupWindow.setBackgroundDrawable(dw);
		mPopupWindow.setAnimationStyle(android.R.style.Animation_Toast);
	}
	
	private void showpopwindow() {
		// Toggles the popup: a second call while it is showing dismisses it instead of reopening
		// it.
		if(mPopupWindow.isShowing()){
			mPopupWindow.dismiss();
		} else {
			popList.setAdapter(new MoreInfoAdapter(this));
			mPopupWindow.showAtLocation((View) findViewById(R.id.RelativeLayout_inteligent_center_page), Gravity.TOP, 0, 0);
		}
	}

	
	private Handler InteligentCenterInfo = new MyHandler() {
		public void handleMessage(Message msg) {
			// A nonzero result from getError leaves mData and the list as they were and shows an
			// error toast. For message type 142 with error 42, the queued packet identified by
			// arg1 is also removed from rsThread.
			if (getError(msg) != 0) {
				AlertToast.showAlert(GatewayInfoActivity.this, getErrStr(errNo, getString(R.string.info_getdataerr)));
				if (msg.what == 142 && errNo == 42) {
					rsThread.remove(msg.arg1);
				}
			} else {
				mData.clear();
				// The device reports usage in hundredths of a percent. For example 1234 gives
				// 1234/100 = 12.34, shown as "12.34%", and 5000 gives "50.0%" because
				// Double.toString keeps one decimal.
				cpu_usage = Double.toString((double)rData.getInt("cpu_usage")/100) + "%";
				mem_usage = Double.toString((double)rData.getInt("mem_usage")/100) + "%";
				if (cpu_usage != null && mem_usage != null) {
					String id = ""+proto.formatSn(devicesn);
					String fid = new String();
					// group the serial number into blocks of four characters
					int cnt = id.length()/4;
					if (id.length()%4 > 0)
						cnt ++;
					for (int i=0; i<cnt; i++) {
						if ((i+1) < cnt)
							fid = fid + id.substring(i*4, i*4+4)+ " ";
						else
							fid += id.substring(i*4);
					}
					Map<String, Object> sn = new HashMap<String, Object>();
					sn.put("style", 0);
					sn.put("title", getString(R.string.intelcenter_sys_info));
					sn.put("content_title", getString(R.string.intelcenter_sys_sn));
					sn.put("content_desp", fid);
					mData.add(sn);
					
					Map<String, Object> sys = new HashMap<String, Object>();
					sys.put("style", 0);
					sys.put("title", "");
					sys.put("content_title", getString(R.string.intelcenter_cpu_info));
					sys.put("content_desp", cpu_usage);
					mData.add(sys);
					
					sys = new HashMap<String, Object>();
					sys.put("style", 0);
					sys.put("title", "");
					sys.put("content_title", getString(R.string.intelcenter_ram_info));
					sys.put("content_desp", mem_usage);
					mData.add(sys);
				}
				
				
				// Version rows appear only when the reply carries both strings. If either is
				// missing, both rows are left out.
				String str_soft_version = rData.getString("SoftVersion");
				String str_upgrade_version = rData.getString("UpgradeVersion");
				if (str_soft_version != null && str_upgrade_version != null) {
					Map<String, Object> Version = new HashMap<String, Object>();
					Version.put("style", 0);
					Version.put("title", "");
					Version.put("content_title", getString(R.string.gateway_sofe_version));
					Version.put("content_desp", str_soft_version);
					mData.add(Version);
					
					Version = new HashMap<String, Object>();
					Version.put("style", 0);
					Version.put("title", "");
					Version.put("content_title", getString(R.string.gateway_upgrade_version));
					Version.put("content_desp", str_upgrade_version);
					mData.add(Version);
				}
				
				int run_time = rData.getInt("run_time");	
				int online_time = rData.getInt("online_time");
				int connect_time = rData.getInt("connect_time");
				// All three times must be nonzero for any of the three rows to appear. Each value
				// is passed to TimeFormat.durationFormatSecond to build its text.
				if (run_time != 0 && online_time != 0 && connect_time != 0) {
					Map<String, Object> run = new HashMap<String, Object>();
					run.put("style", 0);
					run.put("title", "");
					run.put("content_title", getString(R.string.gateway_online_time));
					run.put("content_desp", TimeFormat.getInstance(GatewayInfoActivity.this).durationFormatSecond(run_time));
					mData.add(run);
					
					Map<String, Object> online = new HashMap<String, Object>();
					online.put("style", 0);
					online.put("title", "");
					online.put("content_title", getString(R.string.gateway_connect_time));
					online.put("content_desp", TimeFormat.getInstance(GatewayInfoActivity.this).durationFormatSecond(online_time));
					mData.add(online);
					
					Map<String, Object> connect = new HashMap<String, Object>();
					connect.put("style", 0);
					connect.put("title", "");
					connect.put("content_title", getString(R.string.gateway_wan_time));
					connect.put("content_desp", TimeFormat.getInstance(GatewayInfoActivity.this).durationFormatSecond(connect_time));
					mData.add(connect);
				}
				
				// Only the first row of each section carries the section title. Later rows get "",
				// so the adapter hides their header bar. The flag is reset before each section.
				boolean first = true;
				ArrayList<DsProtocol.WirelessInfo> wirelessList= (ArrayList<DsProtocol.WirelessInfo>) rData.getSerializable("wirelessList");
				if (wirelessList != null) {
					for (int i = 0; i < wirelessList.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						if (first) {
							first=false;
							map.put("title", getString(R.string.intelcenter_wireless_net));
						} else {
							map.put("title", "");
						}
						// This style marks the row as tappable with SSID/password details. "data"
						// keeps the whole WirelessInfo object for the click handler.
						map.put("style", proto.MT_DEV_SSIDPW);
						map.put("content_title", "SSID:");
						map.put("content_desp", wirelessList.get(i).ssid);
						map.put("data",wirelessList.get(i));
						mData.add(map);
					}
				}
				
				first = true;
				ArrayList<DsProtocol.NetworkInterface> nikList= (ArrayList<DsProtocol.NetworkInterface>) rData.getSerializable("nikList");
				if (nikList != null) {
					for (int i=0; i<nikList.size(); i++) {
						Map<String, Object> gatewayinfo = new HashMap<String, Object>();
						// skip wireless interfaces other than a connected ra0
						if (false == nikList.get(i).name.contains("ra") || (nikList.get(i).name.contains("ra0") && nikList.get(i).connection)) {
							if (first) {
								first=false;
								gatewayinfo.put("title", getString(R.string.intelcenter_net_interface_info));
							} else {
								gatewayinfo.put("title", "");
							}
							gatewayinfo.put("style", proto.MT_DEV_NI);
							gatewayinfo.put("content_title", getString(R.string.intelcenter_interface_name));
							// The label is chosen in order: a name containing "ra0" is labelled as
							// the wireless port, otherwise the wan flag picks outside over inside
							// port.
							if (nikList.get(i).name.contains("ra0"))
								gatewayinfo.put("content_desp", getString(R.string.intelcenter_wireless_port));
							else if (nikList.get(i).wan)
								gatewayinfo.put("content_desp", getString(R.string.intelcenter_outside_port));
							else {
								gatewayinfo.put("content_desp", getString(R.string.intelcenter_inside_port));
							}
							gatewayinfo.put("data", nikList.get(i));
							mData.add(gatewayinfo);
						}
					}
				}
				
				first = true;
				ArrayList<DsProtocol.ClientInfo> clineList= (ArrayList<DsProtocol.ClientInfo>) rData.getSerializable("clineList");
				if (clineList!= null) {
					for (int i=0; i<clineList.size(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();
						if (first) {
							first=false;
							map.put("title", getString(R.string.intelcenter_user_info));
						} else {
							map.put("title", "");
						}
						map.put("style", proto.MT_DEV_CLIENT);
						map.put("content_title", getString(R.string.intelcenter_computer_name));
						// An empty client name falls back to the client's IP address, so the row
						// is never left blank.
						if (clineList.get(i).name.length()>0)
							map.put("content_desp", clineList.get(i).name);
						else
							map.put("content_desp", clineList.get(i).ip_addr);
						map.put("data", clineList.get(i));
						mData.add(map);
					}
				}
				
				// Setting a new adapter sends the list back to the top. The following call
				// restores the saved row and offset.
				List.setAdapter(new ListAdapter(GatewayInfoActivity.this));
				List.setSelectionFromTop(scrollPos, scrollTop);
			}
		}
	};
	
	public final class ViewHolder{
		View title_bar;
		TextView title;
		TextView content_title;
		TextView content_desp;
		View bar;
		ImageView right_arrow;
	}

	/**
	 * Binds mData rows to list items, reading the field each time, so it shows whatever list mData
	 * points to at that moment. getItem and getItemId return fixed values.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context context;
		public ListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled views carry their ViewHolder as a tag, so findViewById runs only when a
			// view is first inflated.
			if (convertView == null) {

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.liststyle_gatewayinfo, null);
				holder.title_bar = convertView.findViewById(R.id.RelativeLayout_list_title);
				holder.title = (TextView) convertView.findViewById(R.id.list_gatewayinfo_title);
				holder.content_title = (TextView) convertView.findViewById(R.id.list_gatewayinfo_content_title);
				holder.content_desp = (TextView) convertView.findViewById(R.id.list_gatewayinfo_content_desp);
				holder.bar= convertView.findViewById(R.id.RelativeLayout_list_gatewayinfo_content);
				holder.right_arrow = (ImageView) convertView.findViewById(R.id.list_gatewayinfo_right_arrow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The arrow appears only on rows that open details, meaning any style other than 0.
			if ((Integer)mData.get(position).get("style")==0)
				holder.right_arrow.setVisibility(View.GONE);
			else
				holder.right_arrow.setVisibility(View.VISIBLE);	
			// Every row map must hold a String under "title", even if it is empty. A missing title
			// would fail on the cast or on length().
			if (((String)mData.get(position).get("title")).length() > 0) {
				holder.title.setText((String) mData.get(position).get("title"));
				holder.title_bar.setVisibility(View.VISIBLE);
			} else {
				holder.title_bar.setVisibility(View.GONE);
			}
			
			holder.content_title.setText((String) mData.get(position).get("content_title"));
			holder.content_desp.setText((String) mData.get(position).get("content_desp"));
			// The listener is set again on every bind because a recycled view would otherwise keep
			// the position of the row it last showed.
			addClickListener(holder,position);
			return convertView;
		}

		private void addClickListener(ViewHolder hd,final int position) {
			hd.bar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Style 0 rows ignore taps. Each known style fills MoreInfoData with its own
					// rows, and any other style returns before the dialog is shown.
					if ((Integer)mData.get(position).get("style")!=0) {
						if ((Integer)mData.get(position).get("style")==proto.MT_DEV_NI) {
							MoreInfoData.clear();
							DsProtocol.NetworkInterface network_interface = (DsProtocol.NetworkInterface)mData.get(position).get("data");
							// The pattern gives exactly two decimals. For example 1536/1024 = 1.5
							// is shown as "1.50".
							DecimalFormat df = new DecimalFormat("#.00");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("title", (String) mData.get(position).get("content_title"));
							map.put("desp", (String) mData.get(position).get("content_desp"));
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_ip_addr));
							map.put("desp", network_interface.ip_addr );
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_connect_stat));
							if (network_interface.connection)
								map.put("desp", getString(R.string.intelcenter_connect_stat_on));
							else
								map.put("desp", getString(R.string.intelcenter_connect_stat_off));
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", "MTU:");
							map.put("desp", "" + network_interface.mtu);
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_bytes_packetrecept));
							// Byte counts are put into one of three disjoint ranges, so exactly
							// one "desp" is stored. Values below 1024 show as bytes, for example
							// "900 Bytes". Values below 1048576 show as KB, for example 1536 gives
							// "1.50 KB". Larger values show as M, for example 3145728 gives "3.00
							// M".
							if(network_interface.RX_bytes < 1024 )
								map.put("desp", ""+network_interface.RX_bytes+ " Bytes");
							if(network_interface.RX_bytes >=1024 && network_interface.RX_bytes < 1024*1024 ) 
								map.put("desp", ""+df.format((float)network_interface.RX_bytes/1024)+ " KB");
							else if(network_interface.RX_bytes >=1024*1024) 
								map.put("desp", ""+df.format((float)network_interface.RX_bytes/(1024*1024))+ " M");
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_bytes_packetsend));
							if(network_interface.TX_bytes < 1024 )
								map.put("desp", ""+network_interface.TX_bytes+ " Bytes");
							// Sent bytes use the same three ranges and units as received bytes
							// above.
							if(network_interface.TX_bytes >=1024 && network_interface.TX_bytes < 1024*1024 )
								map.put("desp", ""+df.format((float)network_interface.TX_bytes/1024)+ " KB");
							else if(network_interface.TX_bytes >=1024*1024)
								map.put("desp", ""+df.format((float)network_interface.TX_bytes/(1024*1024))+ " M");
							MoreInfoData.add(map);
						} else if ((Integer)mData.get(position).get("style") == proto.MT_DEV_CLIENT) {
							MoreInfoData.clear();
							DsProtocol.ClientInfo Client_info = (DsProtocol.ClientInfo)mData.get(position).get("data");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("title", (String) mData.get(position).get("content_title"));
							map.put("desp", (String) mData.get(position).get("content_desp"));
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_ip_addr));
							map.put("desp", Client_info.ip_addr);
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_mac_addr));
							map.put("desp", Client_info.mac_addr);
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_access_way));
							if(Client_info.wireless)
								map.put("desp", getString(R.string.intelcenter_access_way_wireless));
							else
								map.put("desp", getString(R.string.intelcenter_access_way_wire));
							MoreInfoData.add(map);
						} else if ((Integer)mData.get(position).get("style") == proto.MT_DEV_SSIDPW) {
							MoreInfoData.clear();
							DsProtocol.WirelessInfo wireless_info =(DsProtocol.WirelessInfo)mData.get(position).get("data");
							Map<String, Object> map = new HashMap<String, Object>();
							map.put("title", "SSID:");
							map.put("desp", wireless_info.ssid);
							MoreInfoData.add(map);
							
							map = new HashMap<String, Object>();
							map.put("title", getString(R.string.intelcenter_access_way_wireless_password));
							map.put("desp", wireless_info.passwd);
							MoreInfoData.add(map);
						} else {
							return;
						}
						// MoreInfoData is filled before this call, and the dialog's new adapter
						// reads it.
						showRechargeDialog(null);
					}
				}
			});
		}
	}
	
	public final class MoreInfoViewHolder {
		TextView title;
		TextView desp;
	}
	
	/**
	 * Binds MoreInfoData rows to the dialog's list, reading the shared field at call time. As in
	 * ListAdapter, views are recycled through a holder tag.
	 */
	public class MoreInfoAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context context;
		public MoreInfoAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return MoreInfoData != null ? MoreInfoData.size() : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			final MoreInfoViewHolder holder;
			if (convertView == null) {
				holder = new MoreInfoViewHolder();
				convertView = mInflater.inflate(R.layout.gateway_detail, null);
				holder.title = (TextView) convertView.findViewById(R.id.gateway_detail_title);
				holder.desp = (TextView) convertView.findViewById(R.id.gateway_detail_desp);
				convertView.setTag(holder);
			} else {
				holder = (MoreInfoViewHolder) convertView.getTag();
			}
			holder.title.setText((String) MoreInfoData.get(position).get("title"));
			holder.desp.setText((String) MoreInfoData.get(position).get("desp"));
			return convertView;
		}
	}
	
	/**
	 * The "getinteligentcenterinfo" handle is registered once and reused on later calls. A packet
	 * clone is created with InteligentCenterInfo as its reply handler. Its body lists the device
	 * serial and the info types wanted. If the buffer cannot be built, a connection error toast is
	 * shown. Otherwise the packet is queued on rsThread, and the reply arrives later in the
	 * handler.
	 */
	protected void getInteligentCenterInfo() {
		int[] types = null;
		
		if (getHandle("getinteligentcenterinfo") == null) {
			pushHandle("getinteligentcenterinfo", getHandle());
		}
		Packet pkt = Packet.clone("GetMisc",
				getHandle("getinteligentcenterinfo"), InteligentCenterInfo, true, 20);
		if (pkt != null) {
			int[] types_of_request = {
					proto.MT_DEV_CPU,
					proto.MT_DEV_MEM,
					proto.MT_DEV_CLIENT,
					proto.MT_DEV_NI,
					proto.MT_DEV_SSIDPW,
					proto.MT_DEV_VERSION,
					proto.MT_DEV_RUN_TIME,
					proto.MT_DEV_ONLINE_TIME,
					proto.MT_DEV_CONNECT_INTERNET_TIME,
			};
			types = types_of_request;
			sData = new Bundle();
			sData.putLong("devicesn", devicesn);
			sData.putIntArray("types", types);
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Does the same as onClickBk: both just finish the activity.
	 */
	public void onClickBack(View v) {
		finish();
	}
}
