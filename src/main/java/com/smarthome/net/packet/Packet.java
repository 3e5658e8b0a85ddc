/*
 * Base for every request and reply pair. A subclass writes its request into the per-instance byte
 * buffer in makeSendBuffer, the sender takes those bytes with getSendBuffer, and each reply is fed
 * to recieveHandle. That method checks the role and the generic failure commands, passes other
 * replies to the subclass's processResult, then reports errNo and errMsg and, when a Handler is
 * set, posts a Message. The data bundle, errNo and errMsg are shared by these steps and are reset
 * at the start of each reply; instances are created by class name through clone.
 */
package com.smarthome.net.packet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.smarthome.proto.DispatchServer;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;

public abstract class Packet implements Comparable<Packet>{
	public static final int ERR_INTERNAL = -1;
	
	/**
	 * Set by clone and passed to each setHeader call in the subclasses.
	 */
	protected int handle;
    /**
     * 0 means success; 100 marks an I/O or parse failure and ERR_INTERNAL a bad local input. Other
     * values come from the server or from processResult.
     */
    protected int errNo = 0;
    protected String errMsg = null;
    protected Bundle data = null;
    protected int refresh_time;
    
    protected byte[] recvbuffer = null;
    /**
     * Five slots for extra commands; -100 marks an empty slot, as set in the constructor.
     */
    protected int[] associateCmds = new int[5];
    protected boolean refresh = false;
    private int send_count = 0;
    
    public void setRecvbuffer(byte[] recvbuffer) {
		this.recvbuffer = recvbuffer;
	}

	/**
	 * Every packet compares equal to every other, so a sorted or priority collection imposes no
	 * order among them.
	 */
	@Override
	public int compareTo(Packet another) {
		return 0;
	}

	protected Handler handler;
	protected ByteArrayOutputStream bytesOut;
	protected DataOutputStream dataOut;
	protected DsProtocol proto;
	protected DispatchServer dispatchServer;
	protected HashMap<String, Object> objects;
	protected long start_time;
	
	/**
	 * Each instance owns its output stream, so request bytes written by makeSendBuffer build up
	 * here until getSendBuffer copies them out. Calling makeSendBuffer twice on one instance
	 * appends a second request.
	 */
	public Packet() {
		bytesOut = new ByteArrayOutputStream();
		dataOut = new DataOutputStream(bytesOut);
		proto = DsProtocol.getInstance();
		data = new Bundle();
		for(int i = 0; i < associateCmds.length; ++i) associateCmds[i] = -100;
		dispatchServer = DispatchServer.getInstance();
		start_time = 0;
	}

	public abstract int makeSendBuffer(Bundle data);
	
    /**
     * Loads the named class from this package by reflection, so clsName is a simple class name
     * such as KeepAlive and the class needs a public no-argument constructor. A failure to find or
     * create it prints the trace and returns null.
     */
    public static Packet clone(String clsName, int handle, Handler handler) {
    	Packet pkt = null;
    	String pkg = Packet.class.getPackage().getName();
		try {
			pkt = (Packet) (Class.forName(pkg + "." + clsName).newInstance());
			pkt.setHandle(handle);
			pkt.setHandler(handler);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 
		return pkt;
    }
    public static Packet clone(String clsName, int handle, Handler handler,boolean refresh, int refresh_time) {
    	Packet pkt = clone(clsName, handle, handler);
    	pkt.refresh = refresh;
    	// Refresh time arrives in seconds and is kept in milliseconds: 5 becomes 5000.
    	pkt.refresh_time = refresh_time*1000;
    	return pkt;
    }
    
    public byte[] getSendBuffer() {
    	return bytesOut.toByteArray();
    }
    
    public void recieveHandle(byte role, short cmd, int length, int handle, int flags, long serialNumber, DataInputStream dataIn) throws IOException {
    	errNo = 0;
    	errMsg = "";
    	data.clear();
    	// A zero serial in the reply falls back to the dispatch server's serial, which is what
    	// devicesn then reports.
    	if(serialNumber == 0) serialNumber = dispatchServer.serialNumber;
    	// Any role other than 2 or 5 skips parsing and reports errNo 100 with the role in the
    	// message.
    	if( ((role != 2) && (role != 5))) {
    		errNo = 100;
			errMsg = "server role error:" + role;
    	} else if (cmd == 1) {// 系统层出错
    		// A body shorter than 4 bytes leaves errNo at 0 with an empty message.
    		if(length >= 4) {
    			try {
    				errNo = dataIn.readInt();
    				errMsg = "server answered (CMD_FAIL), errNo: " + errNo;
    			} catch (IOException e) {
    				errNo = 100;
    				fail(e);
    				throw new IOException(e.getClass().getName() + ": " + e.getMessage());
    			}	
    		}
    	} else if(cmd == 142) { // DIRECT_LINK层出错
    		if(length >= 4) {
    			try {
    				// The first 4 body bytes are skipped, and the error code is the int after
    				// them.
    				dataIn.skip(4);
    				errNo = dataIn.readInt();
    				errMsg = "server answered (CMD_DIRECT_LINK), errNo: " + errNo;
    			} catch (IOException e) {
    				errNo = 100;
    				fail(e);
    				throw new IOException(e.getClass().getName() + ": " + e.getMessage());
    			}	
    		}
    	} else {
			// An IOException is rethrown after errNo and errMsg are set, so no Message is posted
			// for it. A DsProtocolException is not rethrown and does reach the handler.
			try {
				processResult(role, cmd, length, handle, serialNumber, dataIn);
			} catch (IOException e) {
				errNo = 100;
				fail(e);
				throw new IOException(e.getClass().getName() + ": " + e.getMessage());
			} catch (DsProtocolException e) {
				// Status 3 keeps its own code. Otherwise a nonzero errNo already set by
				// processResult is kept, and only 0 becomes 100.
				if(e.getStatus() == 3)  {
					errNo = 3;
				} else if(errNo == 0) {
					errNo = 100;
				}
				fail(e);
			}
    	}
		
		// what carries the reply command, arg1 the handle and arg2 the role. The data bundle is
		// cleared at the start of every reply, so each message carries a copy of it: a screen
		// still reading one reply never sees the next one being filled in.
		if(handler != null) {
			Message msg = new Message();
			msg.what = cmd;
			msg.arg1 = handle;
			msg.arg2 = role;
			data.putInt("errno", errNo);
			data.putString("errmsg", errMsg);
			data.putLong("devicesn", serialNumber);
			msg.setData(new Bundle(data));
			
			handler.sendMessage(msg);
		}
		
    }

	/**
	 * Records the exception class and message as errMsg without touching errNo.
	 */
	protected void fail(Exception e) {
		errMsg = e.getClass().getName() + ": " + e.getMessage();
		e.printStackTrace();
	}
	
	protected abstract void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException;

	/**
	 * Used by makeSendBuffer implementations: it sets errNo to 100, so their return value reports
	 * the failure.
	 */
	protected void failIo(Exception e) {
		errNo =  100;
		fail(e);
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
		return refresh;
	}
	
	public int getRefreshTime() {
		return refresh_time;
	}
	
	/**
	 * Stored as given, without the seconds-to-milliseconds scaling that clone applies.
	 */
	public void setRefreshTime(int refresh_time) {
		this.refresh_time = refresh_time;
	}
	
	public long getStartTime() {
		return start_time;
	}
	
	public void setStartTime(long start_time) {
		this.start_time = start_time;
	}
	
	public void setHandle(int handle) {
		this.handle = handle;
	}
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * The map is created on first use, so getObject returns null for every key before that.
	 */
	public void setObject(String key, Object obj) {
		if(objects == null) objects = new HashMap<String, Object>();
		objects.put(key, obj);
	}
	
	public Object getObject(String key) {
		return (objects == null) ? null : objects.get(key);
	}

	/**
	 * A linear scan of the five slots. Because empty slots hold -100, asking about -100 matches
	 * while any slot is free.
	 */
	public boolean isAssociate(int cmd) {
		boolean ret = false;
		for(int c : associateCmds) {
			if(c == cmd) {
				ret = true;
				break;
			}
		}
		return ret;
	}


	/**
	 * Fills the first free slot; once all five are used, further commands are dropped silently.
	 */
	public void addAssociate(int cmd) {
		for(int i = 0; i < associateCmds.length; ++i) {
			if(associateCmds[i] == -100) {
				associateCmds[i] = cmd;
				break;
			}
		}
	}

	public int getSendCount() {
		return send_count;
	}

	public void setSendCount(int send_count) {
		this.send_count = send_count;
	}
}
