/*
 * Finds a device server through dispatch servers over UDP. init turns the host into addresses: a
 * literal IP is used directly; otherwise cached addresses from preferences under "dns" are used at
 * once while a background thread resolves the name and refreshes both the cache and
 * NewDispatchAddrs. With no cache, init waits for that resolution. connect sends command 9 with
 * the user name and version to every address each round, retries on recv result -2, and switches
 * to freshly resolved addresses after three such results. A command 10 reply fills the device
 * server fields, while errNo records the server's error or 100.
 */
package com.smarthome.proto;

import android.content.SharedPreferences;

import com.smarthome.utils.IpTools;

import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

//定义一个Socket
public class DispatchServer extends UdpSocket{
	
	/**
	 * Every lookup goes to this UDP port on each dispatch address.
	 */
	protected static final short serverPort  = 1180;
	protected String serverName = null;
	private static DispatchServer _instance = null;
	DsProtocol proto = null;
	/**
	 * 0 on success, the server's error number when it replies with command 1, otherwise 100 after
	 * any failure.
	 */
	public int errNo = 0;
	private String[] dispatchAddrs = null;
	/**
	 * Written by the resolver thread and read by connect, both under the lock on this instance.
	 */
	private String[] NewDispatchAddrs = null;
	private SharedPreferences ihomePref;

	
	public static DispatchServer getInstance()
	{
		if(_instance==null)
		{
			_instance = new DispatchServer();
		}
		return _instance;
	}
	
	// Created variables
	public long serialNumber;
	public int devServerIp;
	public String devServerIpStr;
	public int devServerId;
	public short devServerPort;
	public byte clientMajorVer;
	public byte clientMinorVer;
	private String user;
	private byte majorVer;
	private byte minorVer;
	
	/**
	 * init also needs serverName and, for host names, the preferences set through the setters.
	 */
	public DispatchServer() {
		proto = DsProtocol.getInstance();
	}
	
	public DispatchServer(String srv, SharedPreferences ihomePref) {
		this.serverName = srv;
		proto = DsProtocol.getInstance();
		this.ihomePref = ihomePref;
	}

	public void setServerName(String srv) {
		serverName = srv;
	}
	
	public void setPref(SharedPreferences ihomePref) {
		this.ihomePref = ihomePref;
	}
	
	public void init() throws SocketException, UnknownHostException {
		super.init(-1);
		if(IpTools.getInstance().isIp(serverName)) {
			dispatchAddrs = new String[1];
			dispatchAddrs[0] = serverName;
		}
		// Addresses left from an earlier init are reused; connect(user, major, minor) clears them
		// to force a new lookup.
		if(dispatchAddrs == null) {
			
			String addrs = new String();
				// The cache is stored as "a|b|"; split drops the trailing empty entry.
				addrs = ihomePref.getString("dns", "");
			
			Thread dns_analytic = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						
						InetAddress[] address = InetAddress.getAllByName(serverName);
						String addrs = new String();
						if(address.length > 0) {
							synchronized(DispatchServer.this) {
								NewDispatchAddrs = new String[address.length];
								for(int i = 0; i < address.length; i++) {
									NewDispatchAddrs[i] = address[i].getHostAddress();
									addrs += address[i].getHostAddress() + "|";
								}
							}
							ihomePref.edit().putString("dns", addrs).commit();
						}
					} catch(Exception e) {
						
						Log.v(e.getMessage());
					}
				}
			});
			dns_analytic.start();
			// With a cached list, connect goes ahead without waiting; the fresh result is only
			// used after three timeouts.
			if(!addrs.equals("")) {
				dispatchAddrs = addrs.split("\\|");
			} else {
				try {
					dns_analytic.join();
					// If resolution failed this may be null, and connect then reports
					// "dispatchAddrs is null.".
					dispatchAddrs = NewDispatchAddrs;
				} catch (InterruptedException e) {
				
					e.printStackTrace();
				}
			}
			
		}
		
		
	}
	
	public boolean connect(String user, byte major, byte minor) {
		this.user = user;
		majorVer = major;
		minorVer = minor;
		dispatchAddrs = null;
		
		return connect();
	}
	
	public boolean connect() {
		try{
			
			errNo = 0;
			init();
			// The UTF-8 name is cut or zero-padded to exactly 16 bytes.
			byte[] userName = new byte[16];
			byte[] u = user.getBytes("UTF-8");
			for(int i = 0; i < 16; i++){
				if(i < u.length)
					userName[i] = u[i];
				else
					userName[i] = 0;
				}
			
				int send_count = 0; 

				// send to dispacth server in turn
				if(dispatchAddrs == null) {
					throw new Exception("dispatchAddrs is null.");
				}
				// Each round sends to every address and then waits once; result 0 ends the loop
				// with the reply ready, -2 counts a round, and any other result repeats the round
				// without counting.
				while(send_count < 6) {
				
					for(int i = 0; i < dispatchAddrs.length; i++) {
						
						// The parameter length is 20: 16 name bytes plus four single bytes.
						proto.setHeader(dataOut,
							(short)9,
							userName.length+4, 0);
						dataOut.write(userName);
						dataOut.writeByte(majorVer);
						dataOut.writeByte(minorVer);
						dataOut.writeByte(1);
						dataOut.writeByte(0);//not use
						dataOut.flush();
						Log.v("Lookup dispatchServer: " + dispatchAddrs[i] + " port:" + serverPort + " total server:" + dispatchAddrs.length + " current:" + i );
						send(dispatchAddrs[i], serverPort);		
						
					}
				
					// get the send results
					switch(recv(5000)) {
						case 0:
							send_count = 6;
							break;
						case -2:
							send_count++;
							// On the third timeout, an unchanged resolver list ends the attempt; a
							// different non-null list replaces the current one, and up to three
							// more rounds follow before the limit of 6.
							if(send_count == 3) {
								String[] newAddrs;
								synchronized(this) {
									newAddrs = NewDispatchAddrs;
								}
								if(Arrays.equals(dispatchAddrs, newAddrs)) {
									throw new Exception("time out.");
								} else if(newAddrs != null) {
									dispatchAddrs = newAddrs;
									continue;
								}
							}
							if(send_count >= 6)
								throw new Exception("time out.");
							break;
						default:
							break;
					}
				}
				// 检查协议版本和包类型
				if(proto.getVersion(getDataIn().readByte()) != 1){
					throw new Exception("check recieved version failed.");
				}
				byte roleType = getDataIn().readByte();
				if(roleType != 1 && roleType != 5) {
					
					throw new Exception("server role error.");
				}
				// 获取命令字
				short cmd = getDataIn().readShort();
				if(cmd == 1) {
					int paramlen = getDataIn().readInt();
					@SuppressWarnings("unused")
					int msgId = getDataIn().readInt();
					if(paramlen > 0) {
						errNo = getDataIn().readInt();
					}
					throw new Exception("server answered, told command fail.errNo = " + errNo);
				}
				
				if(cmd != 10) {
					throw new Exception("response command error.");
				}

				int paramlen = getDataIn().readInt();
				@SuppressWarnings("unused")
				int msgId = getDataIn().readInt();
				// 22 = 8 (serial) + 4 (id) + 4 (IP) + 2 (port) + 1 + 1 (version) + 2 padding
				// bytes.
				if(paramlen != 22) {
					throw new Exception("wrong response length.");
				}
				serialNumber = getDataIn().readLong();
				devServerId = getDataIn().readInt();
				devServerIp = getDataIn().readInt();
				devServerPort = getDataIn().readShort();
				clientMajorVer = getDataIn().readByte();
				clientMinorVer = getDataIn().readByte();
				//skip the notuse[2]
				getDataIn().skip(2);
				devServerIpStr = IpTools.getInstance().intToIp(devServerIp);
				Log.v("dispatch server connected. ip:" + devServerIpStr);
				
		}catch(Exception e)
		{
			Log.v(e.getMessage());
			// The socket is closed on failure as well as on success.
			close();
			
			if(errNo==0)
				errNo = 100;
			
			return false;
		}
		close();
		return true;
	}
	
	
}
