/*
 * Fetches the sub-devices of the master device whose serial is dispatchServer.serialNumber and
 * turns each device and its modules into one flat list of rows, with online rows sorted first.
 * getSlaveDevList sends a GetMisc request, and its reply reaches slaveDevHandler. That handler may
 * put in a placeholder row through VirtualDevice and refreshes vendor info, which is cached in
 * sqlite for three days or else fetched with getVendorUrlCmd and getVendorInfo. It then flattens
 * the list with getDevList and calls the gotSlaveDev hook. getDevList also publishes flags in
 * gcfg, starts remote-control queries through RemoteConfig and starts camera address checks
 * through getCameraIpList. The remaining methods map type, state and button codes to drawables,
 * strings or bitmaps.
 */
package com.smarthome;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.smarthome.net.http.HttpPacket;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.Log;

import java.util.ArrayList;
import java.util.List;

public class SlaveListActivity extends MyActivity{
	public static final int IJ_REMOTE_PLUG = 0x000000ab;
	public static final int IJ_PLUG = 0x000000a1;
	protected ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
	/**
	 * Buffer that is reused by each sort pass; devList ends up referring to it.
	 */
	protected ArrayList<DsProtocol.SubDevice> devSortList = new ArrayList<DsProtocol.SubDevice>();
	/**
	 * Remote-control entries. RemoteConfigHandler replaces this list when a query (action 0) is
	 * answered, and slaveDevHandler empties it whenever the placeholder device is used.
	 */
	protected ArrayList<DsProtocol.RemoteAttri> RemoteList = new ArrayList<DsProtocol.RemoteAttri>();
	protected DsProtocol.RemoteAttri DelRemote;
	/**
	 * Set from a GetMisc reply in getVendorUrlHandler and then used as the vendor id for the HTTP
	 * lookup.
	 */
	protected String VendorId;
	/**
	 * Set together with VendorId; it is used as the lookup URL only when both values are present.
	 */
	protected String VendorUrl;
	
	/**
	 * True after getDevList has seen module id 281 on any online device; it is reset at the start
	 * of each call that has a non-null list.
	 */
	boolean hasRemote;
	/**
	 * True only when module 281 belongs to the master itself and the master's sub_type is not 1.
	 */
	boolean dev_hasRemote;
	/**
	 * Sent with every RemoteConfig request. getDevList sets it to 1 when bit 6 of a module-281
	 * flag is set.
	 */
	protected int version=0;
	/**
	 * Set true by getDevList from module-281 flags (bit 0) or from the master's own remote module;
	 * getDevList never sets it back to false.
	 */
	boolean spport_rf = false;
	boolean spport_ir = false;
	
	/**
	 * Empty hook that subclasses can override. It runs after the row list is rebuilt and again
	 * after a remote-control query reply arrives.
	 */
	protected void gotSlaveDev()
	{
		
	}
	
	protected void gotMiscValue()
	{
		
	}
	
	/**
	 * Handles the reply to getSlaveDevList: it replaces devList, refreshes vendor info, flattens
	 * the rows and sorts the online rows first.
	 */
	protected Handler slaveDevHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) {
			// A zero result is the success path, and rData is read only on that path.
			if (getError(msg) == 0) {
				// This locks the handler instance itself, so it does not exclude
				// RemoteConfigHandler, which locks its own instance.
				synchronized (this) {
					if (devList!=null)
					{
						devList.clear();
					}
					
					devList = (ArrayList<DsProtocol.SubDevice>) rData.getSerializable("subdevices");
					// gcfg receives the server's list as it came, before getDevList flattens it.
					gcfg.put("devList", devList);
					// A missing or non-positive online time counts as the master being offline. In
					// that case a placeholder row stands in for the master, the remote list is
					// emptied and vendor info is fetched with the default id "0" unless the cache
					// is fresh.
					if(rData.getInt("dev_online_minute",0)<=0)
					{
						VirtualDevice();
						if (RemoteList!=null)
						{
							RemoteList.clear();
						}
						DsProtocol.Vendor vendor = sqlite.get_vendor(context, dispatchServer.serialNumber);
						if (vendor == null) 
						{
							getVendorInfo("http://www.vendor-server.example/cgi-bin/vendor", "0");
						}
						else
						{
							// cached vendor info is valid for three days
							if ((System.currentTimeMillis() - vendor.update_time) >= 3*24*60*60*1000)
							{
								getVendorInfo("http://www.vendor-server.example/cgi-bin/vendor", "0");
							}else{
								gcfg.put("vendor",vendor);
							}
						}	
					}else{
						// Master is online: getVendorUrl uses the cache or first asks the device
						// for its own vendor id and URL.
						getVendorUrl();
						// A reply without a subdevices list falls back to the placeholder row. If
						// gcfg lacks devtype or devsubtype, VirtualDevice leaves devList null, and
						// getDevList then returns an empty list.
						if (devList == null) 
						{
							VirtualDevice();
							if (RemoteList!=null)
							{
								RemoteList.clear();
							}
						}
					}
					
					// getDevList never returns null, so the loops below are safe even when the
					// reply had no list.
					devList = getDevList(devList);
					devSortList.clear();
					// Two passes make a stable partition: first every status-2 row in its original
					// order, then all others. For example, statuses [3,2,0,2] come out as the rows
					// at indexes 1,3,0,2.
					for (int i = 0; i < devList.size(); i++) {
						if (devList.get(i).status == 2) {
							devSortList.add(devList.get(i));
						}
					}
					for (int i = 0; i < devList.size(); i++) {
						if (devList.get(i).status != 2) {
							devSortList.add(devList.get(i));
						}
					}
					devList = devSortList;
					gotSlaveDev();
				}
			}else{
				AlertToast.showAlert(SlaveListActivity.this, getErrStr(errNo,getString(R.string.info_getdataerr)));
				// For this message code with this error code, the pending request whose handle is
				// in msg.arg1 is removed from rsThread. Every other error only shows the toast.
				if (msg.what == 142
						&& errNo == 42) {
					rsThread.remove(msg.arg1);
				}				
			}
		}
	};
	
	/**
	 * Builds a new row list from the server's sub-devices. Device rows are inserted at a running
	 * index, position, so they stay in a front block, while most module rows are appended after
	 * them. It returns an empty list for null input. Its side effects are setting gcfg flags,
	 * hasRemote, dev_hasRemote, spport_ir, spport_rf, version and host_type, and sending
	 * RemoteConfig and camera address requests. Each device must have at least module_count
	 * entries in modules, because modules.get(j) is indexed up to module_count.
	 */
	protected ArrayList<DsProtocol.SubDevice> getDevList(ArrayList<DsProtocol.SubDevice> SlaveList)
	{
		ArrayList<DsProtocol.SubDevice> devList = new ArrayList<DsProtocol.SubDevice>();
		if(SlaveList != null)
		{
			int position = 0;
			hasRemote = false;
			dev_hasRemote = false;
			// Only these three gcfg keys are reset for each call. The other flags set below, such
			// as isSupportScence or spport_forward, stay in gcfg once they are set.
			if(gcfg.get("spport_001E") != null)
			{
				gcfg.remove("spport_001E");
			}
			if(gcfg.get("has001E") != null)
			{
				gcfg.remove("has001E");
			}
			if(gcfg.get("isIndependent") != null)
			{
				gcfg.remove("isIndependent");
			}
			for(int i=0;i<SlaveList.size();i++)
			{
				// The master's own entry with sub_type 3, 6, 0, 8 or 1 always gets a device row,
				// whatever its status, and host_type records that sub_type.
				if((SlaveList.get(i).sn == dispatchServer.serialNumber)
						&&((SlaveList.get(i).sub_type == 3)
						||(SlaveList.get(i).sub_type == 6)
						||(SlaveList.get(i).sub_type == 0)
						||(SlaveList.get(i).sub_type == 8)
						||(SlaveList.get(i).sub_type == 1)))
				{
					host_type = SlaveList.get(i).sub_type;
					DsProtocol.SubDevice dev = proto.newSubDevice();
					dev.name = SlaveList.get(i).name;
					dev.sn = SlaveList.get(i).sn;
					dev.Exflag = SlaveList.get(i).Exflag;
					dev.type = SlaveList.get(i).type;
					dev.sub_type = SlaveList.get(i).sub_type;
					dev.status = SlaveList.get(i).status;
					// Device rows carry no module data; modules become rows of their own.
					dev.module_count = 0;
	
					devList.add(position++, dev);
					if(SlaveList.get(i).sub_type == 1)
					{
						gcfg.put("has001E", "true");
						gcfg.put("isIndependent", "true");
					}
					
				}
				
				if(SlaveList.get(i).status != 2)
				{
					if(SlaveList.get(i).status == 3 && SlaveList.get(i).sub_type == 1)
					{
						gcfg.put("has001E", "true");
					}
					if(SlaveList.get(i).sn != dispatchServer.serialNumber)
					{
						DsProtocol.SubDevice dev = proto.newSubDevice();
						dev.name = SlaveList.get(i).name;
						dev.sn = SlaveList.get(i).sn;
						dev.type = SlaveList.get(i).type;
						dev.Exflag = SlaveList.get(i).Exflag;
						dev.sub_type = SlaveList.get(i).sub_type;
						dev.status = SlaveList.get(i).status;
						dev.module_count = 0;
						devList.add(position++, dev);
					}
					
					// In this branch only modules 280 and 100 on the master produce rows; every
					// other module is skipped.
					for(int j = 0;j < SlaveList.get(i).module_count;j++)
					{				
						DsProtocol.SubDevice module = proto.newSubDevice();
						int moduleid = SlaveList.get(i).modules.get(j).id;
						if((moduleid == 280)&&(SlaveList.get(i).sn == dispatchServer.serialNumber))//belter
						{
							module.name = getString(R.string.belter_device_name);
							module.sub_type = 204;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
						}
						else if((moduleid == 100)&&(SlaveList.get(i).sn == dispatchServer.serialNumber))//爱玩
						{
							module.name = getString(R.string.function_education);
							module.sub_type = 203;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
						}
						else
						{
							continue ;
						}
						module.sn = SlaveList.get(i).sn;
						module.type = SlaveList.get(i).type;
						// Module rows are forced to status 2, so the sort in slaveDevHandler puts
						// them in the front block even though their device is not at status 2.
						module.status = 2;
						module.module_id = moduleid;
						module.module_count = 0;
						devList.add(module);
					}
					
				}else{
					// Online devices other than the master get a device row only when their
					// sub_type is 1. Other devices appear only through their module rows.
					if((SlaveList.get(i).sn != dispatchServer.serialNumber) &&(SlaveList.get(i).sub_type == 1))
					{
						DsProtocol.SubDevice dev = proto.newSubDevice();
						dev.name = SlaveList.get(i).name;
						dev.sn = SlaveList.get(i).sn;
						dev.type = SlaveList.get(i).type;
						dev.Exflag = SlaveList.get(i).Exflag;
						dev.sub_type = SlaveList.get(i).sub_type;
						dev.status = SlaveList.get(i).status;
						dev.module_count = 0;
						dev.module_id = 0;
						devList.add(position++, dev);
						gcfg.put("has001E", "true");
					}				
					// The device's own row, where it has one: device rows stand before position.
					DsProtocol.SubDevice own = null;
					// With several matches the last one wins, and only the device rows below
					// position are searched.
					for(int k = 0;k < position;k++)
						if(devList.get(k).sn == SlaveList.get(i).sn) own = devList.get(k);
					
					for(int j = 0;j < SlaveList.get(i).module_count;j++)
					{		
						DsProtocol.SubDevice module = proto.newSubDevice();
						int moduleid = SlaveList.get(i).modules.get(j).id;
						// Modules 284 and 285 only set gcfg flags and produce no row, because they
						// fall through to the final else branch.
						if(moduleid == 284)
						{
							gcfg.put("isSupportScence", "true");
						}
						//地区id
						if(moduleid == 285)
						{
							gcfg.put("isSupportArea", "true");
						}
						//重启
						if(moduleid == 287 && own != null)
						{
							own.supportReboot = true;
						}
						//区域模块
						if(moduleid == 286 && own != null)
						{
							own.area_id = SlaveList.get(i).modules.get(j).flag;
							own.supportArea = true;
						}
						// Unlike the offline branch, module 280 produces a row here for any
						// device, not only the master.
						if(moduleid == 280)//belter
						{
							module.name = getString(R.string.belter_device_name);
							module.sub_type = 204;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
						}
						else if((moduleid == 100)&&(SlaveList.get(i).sn == dispatchServer.serialNumber))//爱玩
						{
							module.name = getString(R.string.function_education);
							module.sub_type = 203;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
						}
						else if((moduleid >= 1)&&(moduleid <= 10))//摄像头
						{
							module.name = SlaveList.get(i).modules.get(j).name;
							module.sub_type = 201;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
							
							if((module.flag&0x01) != 0 
									&& (isSendDetection(SlaveList.get(i).sn) == false)) //摄像头网络检测
							{
								getCameraIpList(SlaveList.get(i).sn);
							}
							
						}
						else if(moduleid >= 11 && moduleid <= 50)//插座
						{
							module.sub_type = 8;
							module.flag = SlaveList.get(i).modules.get(j).flag;
							module.sn = SlaveList.get(i).sn;
							module.type = SlaveList.get(i).type;
							module.status = SlaveList.get(i).status;
							module.module_count = 0;
							module.module_id = moduleid;
							if((SlaveList.get(i).sn == dispatchServer.serialNumber) &&(SlaveList.get(i).sub_type == 8)){
								module.name = SlaveList.get(i).modules.get(j).name;
								// Plug modules of a sub_type 8 host go in at position, just after
								// the device rows so far and before the appended module rows. Plugs
								// of other devices are appended and take the owning device's name.
								devList.add(position,module);
							}else{
								module.name = SlaveList.get(i).name;
								devList.add(module);
							}
							
							continue;
						}
						else if(moduleid == 281)//遥控器id
						{	
							// Flag bits: bit 1 sets IR support, bit 0 sets RF support, bits 3 to 5
							// set gcfg keys, and bit 6 sets version 1 and spport_001E. For
							// example, flag 0x43 sets rf, ir, version 1 and spport_001E.
							hasRemote = true;
							boolean isFound = false;
							int flag = SlaveList.get(i).modules.get(j).flag;
							
							// The master's own remote module counts as both IR and RF, whatever
							// its flag bits are.
							if((SlaveList.get(i).sn == dispatchServer.serialNumber) &&(SlaveList.get(i).sub_type != 1)){
								dev_hasRemote = true;
								spport_ir = true;
								spport_rf = true;
							}
							if((flag & 0x02) != 0)
							{
								spport_ir = true;
							}
							if((flag & 0x01) != 0)
							{
								spport_rf = true;
							}
							if((flag & 0x1<<3) != 0)
							{
								gcfg.put("spport_forward", "true");
							}
							if((flag & 0x1<<4) != 0)
							{
								gcfg.put("spport_tuning", "true");
							}
							if((flag & 0x1<<5) != 0)
							{
								gcfg.put("spport_pulse", "true");
							}
							if((flag & 0x1<<6) != 0)
							{
								version = 1;
								gcfg.put("spport_001E", "true");
							}
							
							for(int k = 0;k < devList.size();k++)
							{
								if(devList.get(k).sub_type ==  281)
								{
									isFound = true;
									devList.remove(k);
									break;
								}
							}
							module.name = SlaveList.get(i).modules.get(j).name;
							module.sub_type = 281;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
							if(isFound == false)
							{
								RemoteConfig(0,proto.newRemoteAttri());
							}
						}
						else if(moduleid == 283)//遥控器id
						{
							// Module 283 also becomes a sub_type 281 row, but only when flag bit 0
							// is set. It queries remotes only when bit 2 is set and no earlier
							// remote row existed, and it does not set hasRemote.
							boolean isFound = false;
							int flag = SlaveList.get(i).modules.get(j).flag;
							if((flag & 0x01) == 0)
							{
								continue;
							}
							
							for(int k = 0;k < devList.size();k++)
							{
								if(devList.get(k).sub_type ==  281)
								{
									isFound = true;
									devList.remove(k);
									break;
								}
							}
							module.name = SlaveList.get(i).modules.get(j).name;
							module.sub_type = 281;
							module.module_id = 283;
							module.flag = SlaveList.get(i).modules.get(j).flag;
							if((flag & 0x04) != 0 && isFound == false)
							{
								RemoteConfig(0,proto.newRemoteAttri());
							}
						}
						else if(moduleid == 282)//安防
						{
							module.name = SlaveList.get(i).modules.get(j).name;
							module.sub_type = 282;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
						}
						else if((moduleid >= 101)&&(moduleid <= 120))//分享摄像头(101-120)
						{
							// Unlike cameras 1–10, this range requests addresses without checking
							// any flag bit.
							if((isSendDetection(SlaveList.get(i).sn) == false)) //摄像头网络检测
							{
								getCameraIpList(SlaveList.get(i).sn);
							}
							
							
							// On the master, these modules only stamp their id and flag onto the
							// first row with the master's sn and produce no row. For other devices
							// they become sub_type 3 rows that take the device's name.
							if(SlaveList.get(i).sn == dispatchServer.serialNumber) //判断主机
							{
								for(int k = 0;k < devList.size();k++)
								{
									if(devList.get(k).sn == dispatchServer.serialNumber)
									{
										devList.get(k).module_id = moduleid;
										devList.get(k).flag = SlaveList.get(i).modules.get(j).flag;
										break;
									}
								}
								
								continue;
							}
							
							
							module.name = SlaveList.get(i).name;
							module.sub_type = 3;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
							
						}
						else if((moduleid >= 121)&&(moduleid <= 140))//分享摄像头（121-140）
						{
							
							// Same handling as the range 101–120.
							if((isSendDetection(SlaveList.get(i).sn) == false)) //摄像头网络检测
							{
								getCameraIpList(SlaveList.get(i).sn);
							}
							
							
							if(SlaveList.get(i).sn == dispatchServer.serialNumber) //判断主机
							{
								for(int k = 0;k < devList.size();k++)
								{
									if(devList.get(k).sn == dispatchServer.serialNumber)
									{
										devList.get(k).module_id = moduleid;
										devList.get(k).flag = SlaveList.get(i).modules.get(j).flag;
										break;
									}
								}
								
								continue;
							}
							
							
							module.name = SlaveList.get(i).name;
							module.sub_type = 3;
							module.module_id = moduleid;
							module.flag = SlaveList.get(i).modules.get(j).flag;
							
						}
						else
						{
							continue;
						}
						
						// This shared tail is reached by modules 280, 100, 1–10, 281, 283, 282 and
						// the other-device cases of 101–140. Each row shares the device's modules
						// list.
						module.sn = SlaveList.get(i).sn;
						module.type = SlaveList.get(i).type;
						module.status = SlaveList.get(i).status;
						module.module_count = SlaveList.get(i).module_count;
						module.modules=SlaveList.get(i).modules;
						
						// supportE is cleared once here, so any module entry can set it.
						module.supportE=false;
						// This scan covers the device's whole module list, so supportReboot,
						// supportArea and supportE reflect the entire device and not the single
						// module.
						for(int m = 0;m < module.module_count;m++)
						{
							if(module.modules.get(m).id == 287){
								module.supportReboot = true;
							}
							//(区域)
							if(module.modules.get(m).id == 286){
								module.supportArea = true;
								module.area_id = module.modules.get(m).flag;
							}
							int flag=module.modules.get(m).flag;
							// Remote module 281 with bit 0 or bit 1 set marks the row as supportE
							// and sets the gcfg flag.
							if((module.modules.get(m).id == 281) && (((flag & 0x01) != 0) || ((flag & 0x02) != 0))){
								module.supportE=true;
								gcfg.put("spport_001E", "true");
							}
						}
						
						// Camera rows without flag bit 0 are dropped here, after their fields were
						// filled.
						if((moduleid >= 1)&&(moduleid <= 10))//摄像头类型
						{
							if((module.flag & 0x01) != 0)
							{
								devList.add(module);
							}
						}
						else
						{
							devList.add(module);
						}
					}
					
				}
			}
		}
		return devList;
	}
	
	/**
	 * Asks the device for its vendor id and URL. The handle is registered once under
	 * "getVendorUrl" and reused after that, and the reply goes to getVendorUrlHandler.
	 */
	protected void getVendorUrlCmd()
	{
		if (null == getHandle("getVendorUrl")) {
			pushHandle("getVendorUrl", getHandle());
		}
		Packet pkt = Packet.clone("GetMisc",
				getHandle("getVendorUrl").intValue(), getVendorUrlHandler);
		if (pkt != null) {
			
			int[] types = {proto.MT_VENDOR_ID, proto.MT_VENDOR_URL} ;
			sData = new Bundle();
			sData.putIntArray("types", types);
			// A non-zero result means no send buffer was built: the error is shown and nothing is
			// queued.
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	
	/**
	 * Uses the device's own vendor id and URL only when both are present; otherwise it uses the
	 * default lookup with id "0".
	 */
	protected Handler getVendorUrlHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) == 0) {
				VendorId = rData.getString("VendorId");
				VendorUrl = rData.getString("VendorUrl");
				
				if(VendorId != null && VendorUrl != null){
					getVendorInfo(VendorUrl,VendorId);
				}else{
					getVendorInfo("http://www.vendor-server.example/cgi-bin/vendor", "0");
				}
				
			}else{
				AlertToast.showAlert(SlaveListActivity.this, getErrStr(errNo,getString(R.string.info_getdataerr)));				
			}
		}
	};
	
	/**
	 * Sends an HTTP GET carrying the URL, the master serial and the vendor id;
	 * getVendorInfoHandler receives the reply.
	 */
	protected void getVendorInfo(String url, String vendorid)
	{
		HttpPacket pkt = HttpPacket.clone(this, "GetVendorInfo",
				getVendorInfoHandler);
		if (pkt != null) {				
			
			sData = new Bundle();
			sData.putString("url", url );
			sData.putLong("sn", dispatchServer.serialNumber);
			sData.putString("vendorid", vendorid);

			pkt.makeSendBuffer(sData);
			pkt.SendRequest("GET");
		}
	}

	 /**
	  * On success, stores the vendor record for the master serial, inserting it the first time and
	  * updating it afterwards. It then starts the logo download and publishes the record in gcfg.
	  * Failures show no toast.
	  */
	 protected Handler getVendorInfoHandler = new MyHandler() { 
     	@Override
 		public void handleMessage(Message msg) {
     		if (getError(msg) == 0) {
     			DsProtocol.Vendor vendor = proto.new_Vendro();
     			vendor.vendor_id = rData.getString("vendor_id");
     			vendor.cn_company = rData.getString("cn_company");
     			vendor.en_company = rData.getString("en_company");
     			vendor.company_log = rData.getString("company_log_url");
     			// Starts as false so that getVendorUrl can resume an unfinished logo download
     			// later.
     			vendor.logo_downloaded = false;
     			vendor.company_domain = rData.getString("company_domain");
     			vendor.cn_desc = rData.getString("cn_desc_phone");
     			vendor.en_desc = rData.getString("en_desc_phone");
				vendor.custom_phone = rData.getString("custom_phone");
     			DsProtocol.Vendor cur_vendor = sqlite.get_vendor(context,dispatchServer.serialNumber);
     			if (cur_vendor == null) {
     				sqlite.insert_vendor(context, dispatchServer.serialNumber, vendor);	
     			} else {
     				sqlite.update_vendor(context, dispatchServer.serialNumber, vendor);
     			}
     			LogoDownload.StartDownloadFile(vendor.company_log, dispatchServer.serialNumber);
     			gcfg.put("vendor", vendor);
     		}
     	} 
     };
     
 	/**
 	 * Receives RemoteConfig replies. Error code 13 is left without a toast. An action-0 reply
 	 * replaces RemoteList and calls gotSlaveDev again; any other action only confirms with a
 	 * toast.
 	 */
 	protected Handler RemoteConfigHandler = new MyHandler()
	{
		@Override
		public void handleMessage(Message msg) {
			if (getError(msg) != 0) {
				if (13 !=  errNo) {
					AlertToast.showAlert(SlaveListActivity.this, getErrStr(errNo,getString(R.string.info_getusrerr)));
				}
			}else{
				synchronized (this) {
					int action = rData.getInt("action");
					if (action == 0) {
						RemoteList = (ArrayList<DsProtocol.RemoteAttri>) rData.getSerializable("ctrldev");
						gcfg.put("RemoteList", RemoteList);
						gotSlaveDev();
					}else{
						AlertToast.showAlert(context, getString(R.string.belter_info_config_ok));				
					}
				}
			}
		}
	};
	
	/**
	 * Uses the same three-day freshness rule as slaveDevHandler. A fresh cache is published right
	 * away; a missing or stale one goes through the device query in getVendorUrlCmd.
	 */
	protected void getVendorUrl()
	{
		DsProtocol.Vendor vendor = sqlite.get_vendor(context,dispatchServer.serialNumber);
		if(vendor == null)
		{
			Log.d("Vendor cache does not exist.");
			getVendorUrlCmd();
		}
		else
		{
			if ((System.currentTimeMillis() - vendor.update_time) >= 3*24*60*60*1000)
			{
				Log.d("Vendor cache has expired.");
				getVendorUrlCmd();
			}else{
				gcfg.put("vendor",vendor);
				// Restarts the logo download only when the cached record says it did not finish
				// and LogoDownload.getStop() reports that no download is running.
				if(!vendor.logo_downloaded && LogoDownload.getStop())
				{
					Log.d("Logo download does not complete last time, continue to download.");
					LogoDownload.StartDownloadFile(vendor.company_log, dispatchServer.serialNumber);
				}
			}
		}		
	}
	
	/**
	 * Starting request for the flow. Its handle is stored under "first_stat" and reused, and
	 * slaveDevHandler receives the reply.
	 */
	protected void getSlaveDevList()
	{		
		if (null == getHandle("first_stat")) {
			pushHandle("first_stat", getHandle());
		}
		Packet pkt = Packet.clone("GetMisc",
				getHandle("first_stat").intValue(), slaveDevHandler, true, 10);
		if (pkt != null) {		
			
			int[] types = {proto.MT_AD, proto.MT_DEV_ONLINE, proto.MT_CHILD_ONLINE, proto.MT_SLAVE_LIST, proto.MT_REMAIN_TIME} ;
			sData = new Bundle();
			sData.putIntArray("types", types);
			sData.putLong("mastersn", dispatchServer.serialNumber);
			
			if (pkt.makeSendBuffer(sData) != 0) {
				AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
			} else {
				rsThread.add(pkt);
			}
		}
	}
	 
	 /**
	  * Sends one remote-control command for the master. getDevList calls it with action 0 and a
	  * blank entry to query the list; other actions are treated as configuration, and their
	  * replies only confirm with a toast.
	  */
	 protected void RemoteConfig(int action,DsProtocol.RemoteAttri ctrldev)
	 {
			if (null == getHandle("RemoteConfig")) {
				pushHandle("RemoteConfig", getHandle());
			}
			Packet pkt = Packet.clone("CmdRemoteConfig",
					getHandle("RemoteConfig").intValue(), RemoteConfigHandler);
			if (pkt != null) {					
				sData = new Bundle();
				sData.putLong("mastersn",dispatchServer.serialNumber);
				sData.putInt("action", action);
				sData.putInt("local_id",ctrldev.local_id);
				sData.putInt("dev_type", ctrldev.dev_type);
				sData.putInt("area_id", ctrldev.area_id);
				sData.putInt("ability", ctrldev.ability);
				sData.putInt("ir_id", ctrldev.ir_id);
				sData.putInt("factory_id", ctrldev.factory_id);
				sData.putInt("time_stamp_id", ctrldev.time_stamp_id);
				sData.putString("name", ctrldev.name);
				sData.putInt("ir_addr",ctrldev.ir_addr);
				sData.putInt("alarm_flag", ctrldev.alarm_flag);
				sData.putSerializable("State", ctrldev.States);
				sData.putInt("version",version);
				// A null module_name is sent as an empty string under the key "model_name".
				if (ctrldev.module_name == null) {
					sData.putString("model_name", "");
				}else{
					sData.putString("model_name", ctrldev.module_name);
				}

				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.info_getusrerr)));
				} else {
					rsThread.add(pkt);
				}
			}
	}
	 
	 /**
	  * Replaces devList with a single placeholder row for the master, built from gcfg "devtype"
	  * and "devsubtype". If either is missing, devList is not changed. rData must still hold the
	  * current reply because it supplies the online time.
	  */
	 protected void VirtualDevice()
	 {
		 DsProtocol.SubDevice dev =  proto.newSubDevice();
		 dev.sn = dispatchServer.serialNumber;
		 if(gcfg.get("devtype")!= null)
			{
				dev.type =  (Integer) gcfg.get("devtype");
				if(gcfg.get("devsubtype")!= null)
				{
					dev.sub_type =  (Integer) gcfg.get("devsubtype");
		
					// Status 3 when offline and 2 when online, the same codes that getBindState
					// and getStateImg use.
					if(rData.getInt("dev_online_minute") <= 0)
					{
						dev.status = 3;
					}else{
						dev.status = 2;
					}
					
					dev.virtualdevice = true;
					switch(dev.sub_type)
					{
						case 1:
							dev.name = getString(R.string.slavelist_sub_type_001e);
						break;
						
						case 3:
							dev.name = getString(R.string.slavelist_sub_type_003);
						break;
						
						case 6:
							dev.name = getString(R.string.slavelist_sub_type_006);
						break;
						
						case 0:
							dev.name = getString(R.string.slavelist_sub_type_007);
						break;
						
						case 8:
							dev.name = getString(R.string.slavelist_sub_type_008);
						break;
						
						default:
							dev.name = getString(R.string.slavelist_sub_type_unknown);
						break;
					}
					
					// The fake modules let getDevList produce the usual rows. For example,
					// sub_type 0 while offline with "belter" true gets modules [1,100,280], and
					// getDevList then turns this into the master row followed by rows for 100 and
					// 280.
					if((dev.sub_type == 0)||
							(dev.sub_type == 6)||
							(dev.sub_type == 3))
					{
						dev.modules.add(proto.newModule(1, 1,getString(R.string.camera)));
					}
					else if(dev.sub_type == 8)
					{
						dev.modules.add(proto.newModule(11, 0,getString(R.string.plug)));
					}
					
					if((dev.sub_type == 0)||(dev.sub_type == 6))
					{
						dev.modules.add(proto.newModule(100, 0,""));
					}
					// When status is 3, the unboxing needs gcfg to hold a Boolean under "belter".
					if((dev.status == 3)&&(Boolean)gcfg.get("belter"))
					{
						dev.modules.add(proto.newModule(280, 0,getString(R.string.belter_device_name)));
					}
					
					dev.module_count = dev.modules.size();	
					devList =  new ArrayList<DsProtocol.SubDevice>();
					devList.add(dev);
				}
			}
	 }
	 
	 /**
	  * Handles camera address replies. On error it drops the pending request and records an entry
	  * with no addresses, so isSendDetection then stops getDevList from asking again. On success
	  * it passes the list to sendCameraDetection. The sn is read under "devicesn" on error and
	  * under "devSn" on success.
	  */
	 protected Handler getCameraIpHandler = new MyHandler() {
		    @Override
			public void handleMessage(Message msg) {
				if (getError(msg) != 0) {
					rsThread.remove(msg.arg1);
					DsProtocol.CameraIpList IpList = proto.new_CameraIpList();
					IpList.devSn = rData.getLong("devicesn");
					
					if(isSendDetection(IpList.devSn))
					{
						int pos = 0;
						for(int i = 0; i < CameraIpList.size(); i++)
						{
							if(CameraIpList.get(i).devSn == IpList.devSn)
							{
								pos = i;
								break;
							}
						}
						// An existing entry is replaced and the new one is appended at the end.
						CameraIpList.remove(pos);
						CameraIpList.add(IpList);
					}
					else
					{
						CameraIpList.add(IpList);		
					}
					
				}else{
					DsProtocol.CameraIpList IpList = proto.new_CameraIpList();
					IpList.devSn = rData.getLong("devSn");
					IpList.IpList = (ArrayList<DsProtocol.CameraIp>) rData.getSerializable("IpList");
					sendCameraDetection(IpList);
				}
			}
	    };
	    
	    /**
	     * Each device gets its own handle key, "getCameraIpList" plus the formatted sn. The
	     * device's sn is sent both as devicesn and as mastersn, and the handle is registered with
	     * addDetection before the packet is queued.
	     */
	    protected void getCameraIpList(long devSn)
	    {
	    	
	    	if (null == getHandle("getCameraIpList"+proto.formatSn(devSn))) {
				pushHandle("getCameraIpList"+proto.formatSn(devSn), getHandle());
			}
			Packet pkt = Packet.clone("GetMisc",
					getHandle("getCameraIpList"+proto.formatSn(devSn)).intValue(), getCameraIpHandler,true,10);
			if (pkt != null) {		
					
				int[] types = {proto.MT_VIDEO_IP_LIST} ;
				sData = new Bundle();
				sData.putLong("devicesn", devSn);
				sData.putIntArray("types", types);
				sData.putLong("mastersn", devSn);
				
				if (pkt.makeSendBuffer(sData) != 0) {
					AlertToast.showAlert(this, getErrStr(pkt.getErrNo(),getString(R.string.netconnectfail)));
				} else {
					rsThread.addDetection(pkt.getHandle());
					rsThread.add(pkt);
				}
			}
	    }
	    
	    /**
	     * Linear search of CameraIpList by sn. An entry exists once any reply, success or error,
	     * has been recorded.
	     */
	    private boolean isSendDetection(long devSn)
	    {
	    	boolean isFound = false;
	    	for(int i = 0; i < CameraIpList.size(); i++)
			{
				if(CameraIpList.get(i).devSn == devSn)
				{
					isFound = true;
					break;
				}
			}
	    	
	    	return isFound;
	    }
	    
	    /**
	     * A new device is added and every address it has is checked. A known device is checked
	     * again only when isIpChanged reports a difference, and its entry then moves to the end of
	     * the list. A known device that has not changed triggers nothing.
	     */
	    protected void sendCameraDetection(DsProtocol.CameraIpList IpList)
	    {
	    	
	    	if(CameraIpList!=null)
	    	{
	    		boolean isFound = false;
	    		for(int i = 0; i < CameraIpList.size(); i++)
				{
					if(CameraIpList.get(i).devSn == IpList.devSn)
					{
						isFound = true;
						if(isIpChanged(CameraIpList.get(i).IpList,IpList.IpList))
						{
							CameraIpList.remove(i);
							CameraIpList.add(IpList);
							for(int k = 0;k < IpList.IpList.size();k++)
							{
								CameraIpDetection(IpList.devSn,IpList.IpList.get(k));
							}
						}
						
						break;
					}
				}
				
				if((!isFound)&&(IpList!=null)&&(IpList.IpList!=null))
				{
					CameraIpList.add(IpList);
					for(int k = 0;k < IpList.IpList.size();k++)
					{
						CameraIpDetection(IpList.devSn,IpList.IpList.get(k));
					}
				}
	    	}
	    }
	    
	    /**
	     * Returns true only when some entry of src, compared by ip string and port, is missing
	     * from dest. Entries found only in dest do not count. For example, src [A:80] against dest
	     * [A:80,B:81] gives false, while src [A:80,B:81] against dest [A:80] gives true. An empty
	     * src gives false.
	     */
	    protected boolean isIpChanged(List<DsProtocol.CameraIp> src_ipList, List<DsProtocol.CameraIp> dest_ipList)
	    {
	    	boolean isChanged = false;
	    	boolean isFound = false;
	    	
	    	for(int i = 0; i < src_ipList.size(); i++)
			{
	    		isFound=false;
	    		for(int j = 0; j < dest_ipList.size();j++)
	    		{
	    			if((src_ipList.get(i).ip.equals(dest_ipList.get(j).ip))&&(src_ipList.get(i).port == dest_ipList.get(j).port)) 
	    			{
	    				isFound = true;
	    				break;
	    			}
	    		}
	    		
	    		if(isFound == false)
	    		{
	    			isChanged = true;
	    			break;
	    		}
	    		
			}
	    	return isChanged;
	    }
	    
		/**
		 * The argument is tested against sub_type codes: 201 or 3 gives the camera drawable, 202
		 * or 8 gives the plug drawable, and anything else gives 0.
		 */
		protected int getModuleImg(int moduleId,int stateId)
	    {
	    	int ret=0;
	    	if(isCamera(moduleId))
	    	{
	    		ret= R.drawable.device_camera;
	    	}else if(isPlug(moduleId)){
	    		ret=R.drawable.device_008;
	    	}
	    	return ret;
	    }
	    
		/**
		 * Maps device sub_types and the module row codes 201–204 and 214. Unknown codes fall back
		 * to the drawable used for 0, so it never returns 0.
		 */
		protected int getDeviceImg(int devtype)
		{
			int ret = 0;			
			if(devtype == 1)
			{
				ret = R.drawable.device_001e;
			}
			else if(devtype == 2)
			{
				ret = R.drawable.device_006;
			}
			else if(devtype == 3)
			{
				ret = R.drawable.device_003;
			}
			else if(devtype == 6)
			{
				ret = R.drawable.device_006;
			}
			else if(devtype == 0)
			{
				ret = R.drawable.device_007;
			}
			else if(devtype == 8)
			{
				ret = R.drawable.device_008;
			}
			else if(devtype == 201)
			{
				ret = R.drawable.device_camera;
			}
			else if(devtype == 202)
			{
				ret = R.drawable.device_plug1;
			}
			else if(devtype == 203)
			{
				ret = R.drawable.function_education;
			}
			else if(devtype == 204)
			{
				ret = R.drawable.device_belter;
			}
			else if(devtype == 214)
			{
				ret = R.drawable.device_settopbox;
			}
			else
			{
				ret = R.drawable.device_007;	
			}
			
			return ret;
		}
	    
	    /**
	     * For type 254 the drawable is chosen by factory_id, with device_diy for unknown
	     * factories. Types 10–12 match types 1–3, and unmapped types return 0.
	     */
	    protected int getRemoteDeviceImg(int devtype,int factory_id)
		{
			int ret = 0;
			if(devtype == 1)
			{
				ret = R.drawable.device_tv;
			}
			else if(devtype == 2)
			{
				ret =R.drawable.device_settopbox;
			}
			else if(devtype == 3)
			{
				ret = R.drawable.device_aircondition;
			}
			else if(devtype == 129)
			{
				ret = R.drawable.device_curtain;
			}
			else if(devtype == 130)
			{
				ret = R.drawable.device_door;
			}
			else if(devtype == 131)
			{
				ret = R.drawable.device_window;
			}
			else if(devtype == 133)
			{
				ret = R.drawable.device_light;
			}
			else if(devtype == 132)
			{
				ret = R.drawable.device_plug1;
			}
			else if(devtype == 254)
			{
				if(factory_id == 1)
				{
					ret = R.drawable.device_tv;
				}
				else if(factory_id == 2)
				{
					ret = R.drawable.device_settopbox;
				}
				else if(factory_id == 3)
				{
					ret = R.drawable.device_aircondition;
				}
				else if(factory_id == 4)
				{
					ret = R.drawable.infr_remote_controll;
				}
				else
				{
					ret = R.drawable.device_diy;
				}
			}
			else if(devtype == 10)
			{
				ret = R.drawable.device_tv;
			}
			else if(devtype == 11)
			{
				ret =R.drawable.device_settopbox;
			}
			else if(devtype == 12)
			{
				ret = R.drawable.device_aircondition;
			}
			else if(devtype == 13)
			{
				ret = R.drawable.infr_remote_controll;
			}
			return ret;
		}
	    
	    /**
	     * Same scheme as getRemoteDeviceImg but with the electric-style drawables. Types 130 and
	     * 131 are not mapped here, so they return 0.
	     */
	    protected int getDeviceIcon(int devtype,int factory_id)
		{
			int ret = 0;
			if(devtype == 132)
			{
				ret = R.drawable.device_electric_plug1;
			}
			else if(devtype == 1)
			{
				ret = R.drawable.device_electric_tv;
			}
			else if(devtype == 2)
			{
				ret = R.drawable.device_electric_settopbox;
			}
			else if(devtype == 3)
			{
				ret =R.drawable.device_electric_air;
			}
			
			else if(devtype == 129)
			{
				ret =R.drawable.device_electric_windowmid;
			}
			else if(devtype == 133)
			{
				ret = R.drawable.device_electric_light;
			}
			else if(devtype == 254)
			{
				if(factory_id == 1)
				{
					ret = R.drawable.device_electric_tv;
				}
				else if(factory_id == 2)
				{
					ret = R.drawable.device_electric_settopbox;
				}
				else if(factory_id == 3)
				{
					ret = R.drawable.device_electric_air;
				}
				else
				{
					ret = R.drawable.device_electric_diy;
				}
			}
			else if(devtype == 10)
			{
				ret = R.drawable.device_electric_tv;
			}
			else if(devtype == 11)
			{
				ret =R.drawable.device_electric_settopbox;
			}
			else if(devtype == 12)
			{
				ret = R.drawable.device_electric_air;
			}
			else if(devtype == 13)
			{
				ret = R.drawable.device_electric_diy;
			}
			return ret;
		}
	    
	    /**
	     * Only types 1–4 are mapped; every other type returns 0.
	     */
	    protected int getRemoteDeviceInfrImg(int devtype)
		{
			int ret = 0;
			if(devtype == 1)
			{
				ret = R.drawable.device_tv;
			}
			else if(devtype == 2)
			{
				ret =R.drawable.device_settopbox;
			}
			else if(devtype == 3)
			{
				ret = R.drawable.device_aircondition;
			}
			else if(devtype == 4)
			{
				ret = R.drawable.infr_remote_controll;
			}
			return ret;
		}
	    
	    /**
	     * Types 1–7 and 100 are mapped; every other type returns 0.
	     */
	    protected int getRemoteDeviceSecurityImg(int devtype)
		{
			int ret = 0;
			if(devtype == 1)
			{
				ret = R.drawable.device_safe_smoke;
			}
			else if(devtype == 2)
			{
				ret =R.drawable.device_safe_coal;
			}
			else if(devtype == 3)
			{
				ret = R.drawable.device_safe_infr;
			}
			else if(devtype == 4)
			{
				ret = R.drawable.device_safe_door;
			}
			else if(devtype == 5)
			{
				ret = R.drawable.device_safe_window;
			}
			else if(devtype == 6)
			{
				ret = R.drawable.device_safe_lock;
			}
			else if(devtype == 7)
			{
				ret = R.drawable.device_safe_help;
			}
			else if(devtype == 100)
			{
				ret = R.drawable.device_003;
			}
			return ret;
		}
	    
	    /**
	     * Uses the same codes 1–7 as getRemoteDeviceSecurityImg, without the 100 case; every other
	     * code returns 0.
	     */
	    protected int getDeviceSecurityIcon(int devtype)
		{
			int ret = 0;
			if(devtype == 1)
			{
				ret = R.drawable.device_safe_smoke_icon;
			}
			else if(devtype == 2)
			{
				ret =R.drawable.device_safe_coal_icon;
			}
			else if(devtype == 3)
			{
				ret = R.drawable.device_safe_infr_icon;
			}
			else if(devtype == 4)
			{
				ret = R.drawable.device_safe_door_icon;
			}
			else if(devtype == 5)
			{
				ret = R.drawable.device_safe_window_icon;
			}
			else if(devtype == 6)
			{
				ret = R.drawable.device_safe_lock_icon;
			}
			else if(devtype == 7)
			{
				ret = R.drawable.device_safe_help_icon;
			}
			return ret;
		}
	    
	    /**
	     * Uses the status codes 0–3 that rows carry; any other value gives an empty string.
	     */
	    protected String getBindState(int stateId)
		{
			String bindState = "";
			switch(stateId)
			{
				case 0:
					bindState = getString(R.string.unbind);
				break;
				
				case 1:
					bindState = getString(R.string.binding);
				break;
				
				case 2:
					bindState = getString(R.string.bind_online);
				break;
				
				case 3:
					bindState = getString(R.string.bind_offline);
				break;
				
				default:
				break;
			}
			
			return bindState;
		}
	    
	    /**
	     * Status 2 gives 0, the same as an unknown status, so callers cannot tell these two apart.
	     */
	    protected int getStateImg(int stateId)
		{
			int ret = 0;
			switch(stateId)
			{
				case 0:
					ret = R.drawable.device_unbind;
				break;
				
				case 1:
					ret = R.drawable.device_binding;
				break;
				
				case 2:
					ret = 0;
				break;
				
				case 3:
					ret = R.drawable.device_bound_offline;
				break;
				
				default:
				break;
			}
			
			return ret;
		}
	    
	    protected boolean isCamera(int sub_type)
		{
			boolean ret = false;
			if((sub_type == 201) || (sub_type == 3))
				ret = true;
			return ret;
		}
		
	    protected boolean isPlug(int sub_type)
		{
			boolean ret = false;
			if((sub_type == 202) || (sub_type == 8))
				ret = true;
			return ret;
		}
	    
	    /**
	     * TV and set-top types share the TV button set, air types use the air set, and unknown
	     * types or factories get the generic button. Button ids that are not listed give 0.
	     */
	    protected int getRemoteImg(int type,int id,int factory_id) {
			
			int ret = 0; 
			if(type == 1 || type == 10)
			{
				ret = showTVIcon(id);
				
			}else if(type == 2 || type == 11){
				ret = showTVIcon(id);
				
			}else if(type == 3 || type == 12){
				ret = showAirIcon(id);
			}else if(type == 254){
				if(factory_id == 1){
					ret = showTVIcon(id);
				}else if(factory_id == 2){
					ret = showTVIcon(id);
				}else if(factory_id == 3){
					ret = showAirIcon(id);
				}else{
					ret = R.drawable.device_diy_btn;
				}
			}else{
				ret = R.drawable.device_diy_btn;
			}			
			return ret;
		}

	    /**
	     * Only ids 24, 25 and 32–39 are mapped; every other id gives 0.
	     */
	    private int showAirIcon(int id){
	    	int ret = 0;
	    	switch(id){
			case 24: ret = R.drawable.controlicon_aircondition_temper_plus; break;
			case 25: ret = R.drawable.controlicon_aircondition_temper_minus; break;
			case 32: ret = R.drawable.controlicon_aircondition_mode_warm; break;
			case 33: ret = R.drawable.controlicon_aircondition_mode_code; break;
			case 34: ret = R.drawable.controlicon_aircondition_close; break;
			case 35: ret = R.drawable.controlicon_aircondition_open; break;
			case 36: ret = R.drawable.controlicon_aircondition_wind_hi; break;
			case 37: ret = R.drawable.controlicon_aircondition_wind_mid; break;
			case 38: ret = R.drawable.controlicon_aircondition_wind_low; break;
			case 39: ret = R.drawable.controlicon_aircondition_wind_auto; break;
	    	}
	    	return ret;
	    }

	    /**
	     * Ids 32–45 are mapped, with 37 and 40 sharing the menu drawable; every other id gives 0.
	     */
	    private int showTVIcon(int id){
	    	int ret = 0;
	    	switch(id)
	    	{
	    	case 32: ret = R.drawable.tvbox_chanup; break; 
			case 33 : ret = R.drawable.tvbox_chand; break;
			case 34 : ret = R.drawable.tvbox_volp; break;
			case 35 : ret = R.drawable.tvbox_volm; break;
			case 36 : ret = R.drawable.tvbox_mute; break;
			case 37 : ret = R.drawable.tvbox_menu; break;
			case 38 : ret = R.drawable.tvbox_power; break;
			case 39 : ret = R.drawable.tvbox_back; break;
			case 40 : ret = R.drawable.tvbox_menu; break;
			case 41 : ret = R.drawable.tvbox_ok; break;
			case 42 : ret = R.drawable.tvbox_up; break;
			case 43 : ret = R.drawable.tvbox_down; break;
			case 44 : ret = R.drawable.tvbox_left; break;
			case 45 : ret = R.drawable.tvbox_right; break;
	    	}
	    	return ret;
	    }
		
		/**
		 * Checks in order: with no stored filename it picks a built-in image by image_id; with
		 * createTime 0 it uses the generic image; otherwise it reads the file under
		 * "ihome/scence_imgs/". When the file cannot be read it falls back to the built-in image.
		 * For example, image_id 2 with an unreadable file gives scence_leave. Bytes that cannot be
		 * decoded make the result null.
		 */
		protected Bitmap ScenceImg(int image_id,int createTime){
			
			int ret = 0;
			Bitmap bm = null;
	    	byte[] data = null;
	    	String filePath = "ihome/scence_imgs/";
			String filename =sqlite.get_scence_img(context, dispatchServer.serialNumber, createTime);
			
			if(filename != null )
			{
				
				if(createTime == 0)
				{
					ret = R.drawable.scence_img;
				}
				else{
					FileHelper fileHelper = new FileHelper(this);
					filePath = filePath+filename;
					data = fileHelper.readSDFile(filePath);
					if(data == null)
					{
						if(image_id == 1){//回家
							ret = R.drawable.scence_gohome;
						}else if(image_id == 2){//离家
							ret = R.drawable.scence_leave;
						}else if(image_id == 3){//布防
							ret = R.drawable.one_key_portec;
						}else if(image_id == 4){//撤防
							ret = R.drawable.one_key_unportec;
						}else{
							ret = R.drawable.scence_img;
						}						
					}else{
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				}
			}
			else
			{
				if(image_id == 1){ //回家
					ret = R.drawable.scence_gohome;
				}else if(image_id == 2){//离家
					ret = R.drawable.scence_leave;
				}else if(image_id == 3){//布防
					ret = R.drawable.one_key_portec;
				}else if(image_id == 4){//撤防
					ret = R.drawable.one_key_unportec;
				}else{
					ret = R.drawable.scence_img;
				}
			}
			// ret stays 0 only when the file was read, so the decoded file bitmap is never
			// overwritten.
			if(ret != 0)
			{
				bm = BitmapFactory.decodeResource(getResources(), ret);
			}
			
			return bm;
		}
		/**
		 * Follows the same order as ScenceImg, using the same sqlite filename lookup, the
		 * "ihome/area_imgs/" folder and the built-in area images 1–6.
		 */
		protected Bitmap AreaImg(int image_id,int createTime){
			
			int ret = 0;
			Bitmap bm = null;
	    	byte[] data = null;
	    	String filePath = "ihome/area_imgs/";
			String filename = sqlite.get_scence_img(context, dispatchServer.serialNumber, createTime);
			
			if(filename != null )
			{
				
				if(createTime == 0)
				{
					ret = R.drawable.img_area;
				}
				else{
					FileHelper fileHelper = new FileHelper(this);
					filePath = filePath+filename;
					data = fileHelper.readSDFile(filePath);
					if(data == null)
					{
						if(image_id == 1){//客厅
							ret = R.drawable.area_parlor;
						}else if(image_id == 2){//厨房
							ret = R.drawable.area_kitchen;
						}else if(image_id == 3){//阳台
							ret = R.drawable.area_balcony;
						}else if(image_id == 4){//主卧
							ret = R.drawable.area_master_lie;
						}else if(image_id == 5){//卧室
							ret = R.drawable.area_livingroom;
						}else if(image_id == 6){//儿童房
							ret = R.drawable.area_child;
						}else{
							ret = R.drawable.img_area;
						}						
					}else{
						bm = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				}
			}
			else
			{
				if(image_id == 1){ //客厅
					ret = R.drawable.area_parlor;
				}else if(image_id == 2){//厨房
					ret = R.drawable.area_kitchen;
				}else if(image_id == 3){//阳台
					ret = R.drawable.area_balcony;
				}else if(image_id == 4){//主卧
					ret = R.drawable.area_master_lie;
				}else if(image_id == 5){//卧室
					ret = R.drawable.area_livingroom;
				}else if(image_id == 6){//儿童房
					ret = R.drawable.area_child;
				}else{
					ret = R.drawable.img_area;
				}
			}
			if(ret != 0)
			{
				bm = BitmapFactory.decodeResource(getResources(), ret);
			}
			
			return bm;
		}
}
