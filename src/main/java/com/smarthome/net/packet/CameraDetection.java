/*
 * Builds a request carrying a device serial number, an IPv4 address, a port and two one-byte
 * fields, then handles the server's reply to it. recieveHandle checks the sender role and the
 * command, turns failures into errNo and errMsg, and hands any other command to processResult. For
 * command 176 the reply updates the "CameraIpList" held in ObjectMap: the entry for the echoed
 * device and address gets its reply count raised and, from the third reply on, a rate worked out
 * from the time since its first reply.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.ObjectMap;
import com.smarthome.proto.DispatchServer;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.IpTools;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CameraDetection implements Comparable<CameraDetection> {
	
	public static final int ERR_INTERNAL = -1;
	
	protected int handle;
	protected HashMap<String, Object> objects;
	protected int[] associateCmds;
	protected int errNo = 0;
	protected String errMsg = null;
	protected Bundle data = null;
	protected ByteArrayOutputStream bytesOut;
	protected DataOutputStream dataOut;
	protected byte[] recvbuffer = null;

	protected DsProtocol proto;

	protected DispatchServer dispatchServer;
	
	protected String peerip;
	protected int peerport;
	
	protected int refresh_time;
	protected boolean refresh = false;
	protected long start_time;
	
	public CameraDetection() {
		this.proto = DsProtocol.getInstance();
		this.bytesOut = new ByteArrayOutputStream();
		this.dataOut = new DataOutputStream(this.bytesOut);
		this.data = new Bundle();
		// Five slots, each set to -100 to mark it free; addAssociate fills them in order and
		// isAssociate searches them.
		this.associateCmds = new int[5];
		for (int i = 0; i < this.associateCmds.length; i++)
			this.associateCmds[i] = -100;
		this.dispatchServer = DispatchServer.getInstance();
		this.start_time = 0;
	}
	
	public void setRecvbuffer(byte[] recvbuffer) {
		this.recvbuffer = recvbuffer;
	}
	
	public int compareTo(CameraDetection pkt) {

		return 0;
	}

	public byte[] getSendBuffer() {
		return this.bytesOut.toByteArray();
	}
	
	public int makeSendBuffer(Bundle data) {
		this.errNo = 0;
		
		// Without a devicesn entry the dispatch server's own serial number is used; the "type" and
		// "priority" entries go out as the last two bytes.
		long devsn = data.getLong("devicesn", dispatchServer.serialNumber);
		String ip = data.getString("ip");
		int port = data.getInt("port", 0);
		int family = data.getInt("type", 0);
		int socktype = data.getInt("priority", 0);
		
		try {
			// Payload length 16 is the body written below: 8-byte serial, 4-byte address, 2-byte
			// port and two single bytes. bytesOut is not reset here, so each call appends after
			// whatever earlier calls wrote.
			this.proto.setHeader2(this.dataOut, (short) 175, 0+16, this.handle, 0, devsn);
			this.dataOut.writeLong(devsn);
			this.dataOut.writeInt(IpTools.getInstance().ipToInt(ip));
			this.dataOut.writeShort(port);
			this.dataOut.writeByte(family);
			this.dataOut.writeByte(socktype);
			this.dataOut.flush();
		} catch (IOException e) {
			this.failIo(e);
		}
		return this.errNo;
	}
	
	public void recieveHandle(byte cmdType, short cmd, int cmdLen, int cmdHandle, int cmdStatus, long cmdSerialNumber, DataInputStream dataIn) {
		this.errNo = 0;
		this.errMsg = "";
		this.data.clear();
		// Only replies whose role byte is 2 or 5 are read; any other role sets errNo 100 and
		// leaves the body unread.
		if (cmdType != 2 && cmdType != 5) {
			this.errNo = 100;
			this.errMsg = "server role error:" + cmdType;
		} else {
			if (cmd == 1) {
				// A body shorter than 4 bytes leaves errNo at 0, so the reply counts as success.
				if (cmdLen >= 4) {
					try {
						this.errNo = dataIn.readInt();
						this.errMsg = "server answered (CMD_FAIL), errNo: " + this.errNo;
					} catch (IOException e) {
						this.errNo = 100;
						this.fail(e);
					}
				}
			} else if (cmd == 142) {
				if (cmdLen >= 4) {
					try {
						// The first 4 bytes of this reply are passed over; the status is the int
						// after them.
						dataIn.skip(4);
						int n = dataIn.readInt();
						this.errNo = n;
						this.errMsg = "server answered (CMD_DIRECT_LINK), errNo: " + this.errNo;
					} catch (IOException e) {
						this.errNo = 100;
						this.fail(e);
					}
				}
			} else {
				try {
					processResult(cmdType, cmd, cmdLen, cmdHandle,
							cmdSerialNumber, dataIn);
				} catch (IOException e) {
					this.errNo = 100;
					this.fail(e);
				} catch (DsProtocolException e) {
					// Exception status 3 is passed through as errNo 3; otherwise a nonzero errNo
					// already set by processResult is kept, and only a zero one becomes 100.
					if (e.getStatus() == 3) {
						this.errNo = 3;
					} else {
						if (this.errNo == 0)
							this.errNo = 100;
					}
					this.fail(e);
				}
			}
		}
	}
	
	protected void processResult(byte cmdType, short cmd, int cmdLen,
			int cmdHandle, long cmdSerialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		Log.d("cmd = " + cmd);
		if (cmd != 176) {
			throw new DsProtocolException("response command error.");
		} else {
			// The body has the same layout as the request; only the serial and the address are
			// kept for the lookup below.
			long devsn = dataIn.readLong();
			int ip_int = dataIn.readInt();
		    String ip = IpTools.getInstance().intToIp(ip_int);
		    // port, type and priority are not used
			dataIn.readUnsignedShort();
		    dataIn.readUnsignedByte();
		    dataIn.readUnsignedByte();
		    
		    // If the list is missing, or the device or the address is not in it, nothing is
		    // counted, but the reply still logs OK.
		    ArrayList<DsProtocol.CameraIpList> cameraIpList = (ArrayList<DsProtocol.CameraIpList>) ObjectMap.getInstance().get("CameraIpList");
		    DsProtocol.CameraIpList cameraIp = null;
		    if (cameraIpList != null) {
			    for (int i = 0; i < cameraIpList.size(); i++) {
			    	if (cameraIpList.get(i).devSn == devsn) {
			    		cameraIp = cameraIpList.get(i);
			    		break;
			    	}
			    }
			    if (cameraIp != null) {
			    	for (int i = 0; i < cameraIp.IpList.size(); i++) {
			    		if (cameraIp.IpList.get(i).ip.equals(ip)) {
			    			// The first reply for an address stamps its start time, and later
			    			// replies measure from it.
			    			if (cameraIp.IpList.get(i).start_time == 0 && cameraIp.IpList.get(i).recv_count == 0) {
			    				cameraIp.IpList.get(i).start_time = System.nanoTime();
			    			}
			    			cameraIp.IpList.get(i).recv_count++;
			    			System.out.println(cameraIp.IpList.get(i).ip + "----" + ">" + "recv_count: " + cameraIp.IpList.get(i).recv_count);
			    			// The rate is refreshed only from the third reply on; with fewer
			    			// replies it is not touched.
			    			if (cameraIp.IpList.get(i).recv_count > 2) {
			    				cameraIp.IpList.get(i).rate = getRate(cameraIp.IpList.get(i).start_time, cameraIp.IpList.get(i).recv_count);
			    				System.out.println(cameraIp.IpList.get(i).ip + "----" + ">" + "rate: " + cameraIp.IpList.get(i).rate);
			    			}
			    			break;
			    		}
			    	}
			    }
		    }
			Log.v("PROTO:(CMD_NETWORK_DETECT_Q) OK");
		}
	}
	/**
	 * Elapsed seconds come from nanoTime; for example, 3 replies after 0.5 s give 3*24/0.5*8/1000
	 * = 1.152.
	 */
	private double getRate(long start_time, int recv_count) {
		double rate;
		double dt = (System.nanoTime() - start_time)/(1000.0*1000.0*1000.0);
		rate = (recv_count*24)/dt*8/1000;
		return rate;
	}
	/**
	 * Sets only errMsg, from the exception's class name and message, so callers set errNo
	 * themselves.
	 */
	protected void fail(Exception e) {
		this.errMsg = (e.getClass().getName() + ": " + e.getMessage());
		e.printStackTrace();
	}
	
	protected void failIo(Exception e) {
		this.errNo = 100;
		this.fail(e);
	}
	
	public int getHandle() {
		return handle;
	}

	public int getErrNo() {
		return errNo;
	}

	public String getErrMsg() {
		return errMsg;
	}
	
	public boolean getRefresh() {
		return this.refresh;
	}
	
	public int getRefreshTime() {
		return this.refresh_time;
	}
	
	public void setRefreshTime(int time) {
		this.refresh_time = time;
	}
	
	public long getStartTime() {
		return this.start_time;
	}
	
	public void setStartTime(long time) {
		this.start_time = time;
	}

	public void setHandle(int handle) {
		this.handle = handle;
	}
	
	/**
	 * The map is created on first use; until then getObject returns null for any key.
	 */
	public void setObject(String key, Object obj) {
		if (this.objects == null)
			this.objects = new HashMap<String, Object>();
		this.objects.put(key, obj);
	}
	
	public Object getObject(String key) {
		return this.objects == null ? null : this.objects.get(key);
	}

	public boolean isAssociate(int cmd) {
		boolean isAssociate = false;
		for (int c : this.associateCmds) {
			if (c == cmd) {
				isAssociate = true;
				break;
			}
		}
		return isAssociate;
	}
	
	/**
	 * Fills the first free slot; once all five hold commands, further calls do nothing.
	 */
	public void addAssociate(int cmd){
		for(int i=0;i<associateCmds.length;i++){
			if(associateCmds[i]==-100){
				associateCmds[i]=cmd;
				break;
			}
		}
	}
	
	public void setPeerip(String ip) {
		this.peerip = ip;
	}
	
	public String getPeerip() {
		return this.peerip;
	}
	public void setPeerport(int peerport) {
		this.peerport = peerport;
	}
	
	public int getPeerport() {
		return this.peerport;
	}
}
