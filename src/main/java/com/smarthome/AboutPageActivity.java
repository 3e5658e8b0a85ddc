/*
 * Shows an about screen whose list holds a single row: the app version, plus the vendor's logo,
 * company name, domain, phone and description unless the build is public or the vendor id is
 * "nologo". Vendor data comes from the "vendor" entry cached in gcfg, or from a fresh object from
 * proto when that entry is absent. Tapping the logo starts a refresh chain. getVendorUrlCmd queues
 * a GetMisc request for the vendor id and URL, and its handler calls getVendorInfo. The reply to
 * that request fills vendor, writes it to sqlite and gcfg, starts a logo download when none is
 * running, and rebuilds the adapter; DownloadLogoHandler rebuilds it again after a successful
 * download. Bitmap_Logo keeps the most recently decoded logo so onDestroy can recycle it.
 */
package com.smarthome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutPageActivity extends MyActivity {

	private ListView List;
	/**
	 * One empty map is enough: getCount returns its size, so the list has exactly one row, and
	 * getView reads nothing from the map.
	 */
	private List<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
	/**
	 * Replaced each time getView decodes the logo file; only the latest bitmap is recycled in
	 * onDestroy.
	 */
	Bitmap Bitmap_Logo ;
    private DsProtocol.Vendor vendor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		
		List = (ListView) findViewById(R.id.listview_about);
		
		Map<String, Object> map = new HashMap<String, Object>();
		mData.add(map);
		List.setDivider(null);
		
		// 取出厂商信息 --- 里面有logo
		if (gcfg.get("vendor") != null) {
			// Reuses the vendor stored by an earlier vendor-info reply, so the row can be filled
			// without waiting for the network.
			vendor = (DsProtocol.Vendor)gcfg.get("vendor");
		} else {
			vendor = proto.new_Vendro();			
		}

		List.setAdapter(new MyListAdapter(this));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// 资源回收
		if (Bitmap_Logo != null && !Bitmap_Logo.isRecycled()) {
			Bitmap_Logo.recycle();
			Bitmap_Logo = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClickBk(View v) {
		finish();
	}
	
	// 到服务器取出最新的厂商信息（里面有logo）
	private void getVendorInfo(String url, String vendorid) {
		// Sends only when clone returns a packet. The request carries the vendor URL, the vendor
		// id and the current gateway serial number, and the reply goes to getVendorInfoHandler.
		HttpPacket pkt = HttpPacket.clone(this, "GetVendorInfo", getVendorInfoHandler);
		if (pkt != null) {
			sData = new Bundle();
			sData.putString("url", url);
			sData.putLong("sn", dispatchServer.serialNumber);
			sData.putString("vendorid", vendorid);
			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");				
		}								
	}
	
	// 向网关查询厂商ID和厂商信息的地址
	private void getVendorUrlCmd() {
		// Registers the "getVendorUrl" handle on the first tap only; later taps reuse it.
		if (getHandle("getVendorUrl") == null) {
			pushHandle("getVendorUrl", getHandle());
		}
		// getMisc
		Packet pkt = Packet.clone("GetMisc", getHandle("getVendorUrl"), getVendorUrlHandler);
		if (pkt != null) {
			// Asks for both misc types, the vendor id and the vendor URL, in one request.
			final int[] types = {proto.MT_VENDOR_ID, proto.MT_VENDOR_URL};
			sData = new Bundle();
			sData.putIntArray("types", types);
			// A nonzero result means the send buffer could not be built: the user sees the network
			// error text and nothing is queued. Otherwise rsThread sends the packet.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(), getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	// 获取本地的logo（如果下载失败，就找不到文件）
	private Bitmap getLogo(long serialNumber) {
		// Reads filesDir/Vendor/<formatted serial>.png, keyed by the same serial number that is
		// passed to LogoDownload. Any exception, such as a missing file after a failed download,
		// is printed and null is returned.
		Bitmap pic = null;
		try {
			String sn = DsProtocol.getInstance().formatSn(serialNumber);
			FileInputStream fis = new FileInputStream(getFilesDir() + "/Vendor/" + sn +".png");
			pic = BitmapFactory.decodeStream(fis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pic;
	}
	
	// 取到厂商ID和地址后，再取厂商信息（取不到时用默认地址）
	private Handler getVendorUrlHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				AlertToast.showAlert(context, getErrStr(this.errNo, getString(R.string.info_getdataerr)));
			} else {
				final String VendorId = rData.getString("VendorId");
				final String VendorUrl = rData.getString("VendorUrl");
				// When either value is missing from the reply, a fixed default URL with vendor id
				// "0" is used instead.
				if (VendorId != null && VendorUrl != null) {					
					getVendorInfo(VendorUrl, VendorId);
				} else {
					getVendorInfo("http://vendor.example/cgi-bin/vendor", "0");
				}
			}
		}
	};
	
	private Handler DownloadLogoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 下载logo成功后刷新list显示
			if (msg.what == 1193046) {
				List.setAdapter(new MyListAdapter(context));
			}						
		}
	};
	
	private Handler getVendorInfoHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {	
				AlertToast.showAlert(context, errMsgInner);
			} else {	
				vendor.vendor_id    = rData.getString("vendor_id");
				vendor.cn_company   = rData.getString("cn_company");
				vendor.en_company   = rData.getString("en_company"); 
				vendor.company_log  = rData.getString("company_log_url");
				// Each new vendor record starts with its logo marked as not downloaded.
				vendor.logo_downloaded = false;
				vendor.company_domain = rData.getString("company_domain");
				vendor.cn_desc       = rData.getString("cn_desc_phone");
				vendor.en_desc       = rData.getString("en_desc_phone");
				vendor.custom_phone  = rData.getString("custom_phone");
				
				
				// Inserts the record when none is stored for this gateway serial, and updates it
				// otherwise, so there is at most one row per gateway.
				DsProtocol.Vendor cur_vendor = sqlite.get_vendor(context, dispatchServer.serialNumber);		
				if (cur_vendor == null) {
					sqlite.insert_vendor(context, dispatchServer.serialNumber, vendor);
				} else {
					sqlite.update_vendor(context, dispatchServer.serialNumber, vendor);
				}				
				
				// Starts a download only when none is running, so repeated replies cannot start
				// overlapping downloads; the result is reported to DownloadLogoHandler.
				if (LogoDownload.getStop()) {
					LogoDownload.StartDownloadFile(vendor.company_log, dispatchServer.serialNumber, DownloadLogoHandler);
				}
				
				// Caching in gcfg lets the next onCreate show this vendor right away.
				gcfg.put("vendor", vendor);
				
				// Setting a new adapter redraws the row with the fields just received.
				List.setAdapter(new MyListAdapter(context));
			}
		}
	};
	
	/**
	 * Builds the one about row. Its view fields are overwritten on every getView call, so they
	 * only ever refer to the latest row.
	 */
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context context;
	
		public MyListAdapter(Context context) {
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}
	
		private ImageView  img_icon;
		private TextView  company_name;
		private TextView  company_domain;
		private TextView  company_phone;
		private TextView  version;
		private TextView  app_desc;
		
		private TextView  app_desc_title;
		private TextView  company_name_title;
		private TextView  company_domain_title;
		private TextView  company_phone_title;
		
		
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
			View view;
			// Inflates a fresh view on every call and ignores convertView.
			view = mInflater.inflate(R.layout.liststyle_about, null);
			img_icon = (ImageView)view.findViewById(R.id.ImageView_icon);
			company_name =(TextView)view.findViewById(R.id.textView_company_name);
			company_domain =(TextView)view.findViewById(R.id.textView_company_domain);
			company_phone =(TextView)view.findViewById(R.id.textView_company_phone);
			version =(TextView)view.findViewById(R.id.textView_version);
			app_desc =(TextView)view.findViewById(R.id.textView_app_desc);
			
			app_desc_title =(TextView)view.findViewById(R.id.textView_app_desc_title);
			company_name_title =(TextView)view.findViewById(R.id.textView_company_name_title);
			company_domain_title =(TextView)view.findViewById(R.id.textView_company_domain_title);
			company_phone_title =(TextView)view.findViewById(R.id.textView_company_phone_title);
			// For example, localVersion "2.0" with versionCode 5 is shown as "2.0 (5)".
			version.setText(localVersion + " (" + versionCode + ")");	
			
			// 如果是公共版本就隐藏某些数据（厂商为nologo时也隐藏）
			if (!DsProtocol.IS_PUBLIC  && !(vendor.vendor_id != null && vendor.vendor_id.equals("nologo")) ) {
				img_icon.setVisibility(View.VISIBLE);
				company_name_title.setVisibility(View.VISIBLE);
				company_name.setVisibility(View.VISIBLE);
				company_domain_title.setVisibility(View.VISIBLE);
				company_domain.setVisibility(View.VISIBLE);
				company_phone_title.setVisibility(View.VISIBLE);
				company_phone.setVisibility(View.VISIBLE);
				
				app_desc_title.setVisibility(View.VISIBLE);
				app_desc.setVisibility(View.VISIBLE);
				
				
				// logo
				Bitmap_Logo = getLogo(dispatchServer.serialNumber);
				if (Bitmap_Logo != null) {
					img_icon.setImageBitmap(Bitmap_Logo);
				}
				// domain
				if (vendor.company_domain.length() > 0) {
					company_domain.setText(vendor.company_domain);
				}
				// phone
				if (vendor.custom_phone.length() > 0) {
					company_phone.setText(vendor.custom_phone);
				}
				// en_company & cn_company
				if (ihomePref.getString("language", language).equals("en")) {
					if (vendor.en_company.length() > 0) {
						company_name.setText(vendor.en_company);
					}
					// desc
					if (vendor.en_desc.length() > 0) {
						app_desc.setText(vendor.en_desc);
					}
					
				} else if (ihomePref.getString("language", language).equals("zh")) {
					if (vendor.cn_company.length() > 0) {
						company_name.setText(vendor.cn_company);
					}
					// desc
					if (vendor.cn_desc.length() > 0) {
						app_desc.setText(vendor.cn_desc);
					}
				}
			}
			else
			{
				img_icon.setVisibility(View.GONE);
				company_name_title.setVisibility(View.GONE);
				company_name.setVisibility(View.GONE);
				company_domain_title.setVisibility(View.GONE);
				company_domain.setVisibility(View.GONE);
				company_phone_title.setVisibility(View.GONE);
				company_phone.setVisibility(View.GONE);
				
				app_desc_title.setVisibility(View.GONE);
				app_desc.setVisibility(View.GONE);
			}
				
			// Tapping the logo refreshes vendor info only in non-public builds, and only while no
			// logo download is running.
			img_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!DsProtocol.IS_PUBLIC) {
						if (LogoDownload.getStop()) {
							getVendorUrlCmd();
						}						
					}
				}
			});

			return view;
		}
	}
	
}
