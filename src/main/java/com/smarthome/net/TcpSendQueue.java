/*
 * Singleton client that keeps one non-blocking TCP connection to a dispatch server and one UDP
 * socket for camera detection traffic. Callers queue outgoing packets with add or addUdp.
 * SocketThread runs a selector loop: when the channel is writable it sends one queued packet and
 * records it in recvList as awaiting a reply. When the channel is readable it rebuilds frames from
 * a 12-byte head, an optional 12-byte version-2 extension and a parameter block, then hands each
 * frame to the waiting packet that matches by handle or associated command. UdpThread alternates
 * between sending one queued detection and waiting up to a second for a datagram.
 * setDispatchServer and setErrHandler must be called before startThread, which connects if needed
 * and starts both threads; stopThread joins them and closes the sockets.
 */
package com.smarthome.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.smarthome.net.packet.CameraDetection;
import com.smarthome.net.packet.Packet;
import com.smarthome.proto.DispatchServer;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.proto.UdpSocket;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class TcpSendQueue {
	/** default buffer size */
	private int buffersize = 30 * 1024;

	private String serverIp;
	private int serverPort;
	private String localIp;
	private int localPort;
	private volatile int count;
	private ByteBuffer sendBuffer = ByteBuffer.allocate(buffersize);
	private ByteBuffer receiveBuffer = ByteBuffer.allocate(buffersize);
	private Selector selector = null;
	private SocketChannel channel = null;
	private boolean socketError = false;
	private volatile boolean stop;
	/**
	 * Time in milliseconds when the last keep-alive was queued; RefreshData compares it against
	 * alive_fefresh, which is 30000 ms, so a keep-alive goes out about every 30 seconds.
	 */
	private long alive_start;
	private int alive_fefresh = 30000;
	private Thread socketThread;
	private Handler errHandler;
	/**
	 * Framing state shared across recvData calls: needed_size is the number of bytes still to read
	 * for the current frame, param_size is the parameter length once a head with parameters is
	 * parsed (0 while only the head or its extension is pending), and read_size counts the frame
	 * bytes already copied into receiveBuffer.
	 */
	private int needed_size = 0;
	private int param_size = 0;
	private int read_size = 0;
	private DispatchServer dispatchServer;

	/**
	 * The priority queue hands out packets by their own ordering, not by arrival, so the next
	 * packet sent need not be the oldest; 1024 is only the initial capacity, because the queue
	 * grows as needed.
	 */
	private PriorityBlockingQueue<Packet> sendQ = new PriorityBlockingQueue<Packet>(
			1024);
	private PriorityBlockingQueue<CameraDetection> UdpSendQ = new PriorityBlockingQueue<CameraDetection>(
			1024);
	/**
	 * Holds sent packets that wait for replies; incoming frames are matched against it, and
	 * entries stay until remove, clear or resetRcvList drops them, so refreshable entries keep
	 * being resent.
	 */
	private LinkedList<Packet> recvList = new LinkedList<Packet>();// wait for
																	// response
																	// packet
																	// list
	private LinkedList<CameraDetection> UdpRecvList = new LinkedList<CameraDetection>();
	/**
	 * Handles that resetRcvList must keep in recvList.
	 */
	private LinkedList<Integer> DetectionList = new LinkedList<Integer>();
	/**
	 * Refresh period in seconds; RefreshData multiplies it by 1000 for packets whose refresh time
	 * is not set yet.
	 */
	private int RefreshTime = 15;
	private UdpSocket udpSocket;
	private Thread udpThread;
	private static TcpSendQueue _instance;

	/**
	 * Creates the single instance on the first call; every caller then shares its queues, lists
	 * and threads.
	 */
	public static TcpSendQueue getInstance() {
		if (_instance == null)
			_instance = new TcpSendQueue();
		return _instance;
	}

	/**
	 * Starts a non-blocking connect and registers the channel for OP_CONNECT; the connection is
	 * completed later by SocketThread through finishConnect. On any failure the channel and the
	 * selector are closed and nulled, so the next startThread tries to connect again.
	 */
	public void connect(String serverIp, short serverPort) throws IOException {
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.stop = false;
		// A new connection starts at a frame boundary: a frame left half read on the last one is
		// dropped, or its remainder would swallow this connection's first replies.
		needed_size = param_size = read_size = 0;

		if (sendBuffer == null)
			sendBuffer = ByteBuffer.allocate(buffersize);

		if (receiveBuffer == null)
			receiveBuffer = ByteBuffer.allocate(buffersize);

		// A fresh selector per connection; stopThread closes it along with every channel
		// registered on it.
		selector = Selector.open();
		channel = null;
		boolean connected = false;
		try {
			channel = SocketChannel.open();
			channel.configureBlocking(false);
			channel.connect(new InetSocketAddress(serverIp, serverPort));
			channel.register(selector, SelectionKey.OP_CONNECT);
			localIp = channel.socket().getLocalAddress().getHostAddress();
			localPort = channel.socket().getLocalPort();
			connected = true;
		} finally {
			if (!connected) {
				if (channel != null)
					channel.close();
				selector.close();
				channel = null;
				selector = null;
			}
		}
	}

	/**
	 * The new time only reaches packets whose refresh time is still 0 or negative, because
	 * RefreshData does not overwrite times that are already set.
	 */
	public void setFreshTime(int time) {
		this.count = 0;
		this.RefreshTime = time;
	}

	public void add(Packet packet) {
		synchronized (sendQ) {
			sendQ.add(packet);
		}
	}

	public void addUdp(CameraDetection packet) {
		synchronized (UdpSendQ) {
			UdpSendQ.add(packet);
		}
	}

	public void addDetection(int handle) {
		synchronized (DetectionList) {
			DetectionList.add(handle);
		}
	}

	/**
	 * Drops every waiting packet with this handle, so no reply will be routed to it afterwards.
	 */
	public void remove(int handle) {
		synchronized (recvList) {
			ListIterator<Packet> itr = recvList.listIterator(0);
			while (itr.hasNext()) {
				Packet pkt = itr.next();
				if (handle == pkt.getHandle()) {
					itr.remove();
				}
			}
		}
	}

	public void removeUdp(int handle) {
		synchronized (UdpRecvList) {
			ListIterator<CameraDetection> itr = UdpRecvList.listIterator(0);
			while (itr.hasNext()) {
				CameraDetection pkt = itr.next();
				if (handle == pkt.getHandle()) {
					itr.remove();
				}
			}
		}
	}

	public void clear() {
		Log.v("clear recieve list.");
		synchronized (recvList) {
			recvList.clear();
		}
	}

	public void clearUdpList() {
		Log.i("clear udp recieve list.");
		synchronized (UdpRecvList) {
			UdpRecvList.clear();
		}
	}

	/**
	 * Linear scan of the whole list. resetRcvList calls it while holding recvList, so the locks
	 * are taken in the order recvList, then DetectionList.
	 */
	private boolean isInDetectionList(int handle) {
		boolean isFound = false;
		synchronized (DetectionList) {
			ListIterator<Integer> itr = DetectionList.listIterator(0);
			while (itr.hasNext()) {
				Integer h = itr.next();
				if (handle == h)
					isFound = true;
			}
		}
		return isFound;
	}

	/**
	 * Empties recvList except for packets whose handles are registered through addDetection and
	 * the packet with handle 291.
	 */
	public void resetRcvList() {
		Log.i("Reset recieve list.");
		synchronized (recvList) {
			ListIterator<Packet> itr = recvList.listIterator(0);
			while (itr.hasNext()) {
				Packet pkt = itr.next();
				// packets in the detection list and handle 291 are kept
				if (!isInDetectionList(pkt.getHandle()) && pkt.getHandle() != 291) {
					itr.remove();
				}
			}
		}
	}

	/**
	 * Returns false without starting anything if the dispatch server or the error handler is
	 * missing, or if connecting fails. A failure to create the UDP socket is only printed, and
	 * both threads still start.
	 */
	public boolean startThread() {
		boolean ret = false;
		Log.i("START RS THREAD CMD!");
		if (dispatchServer == null || errHandler == null) {
			return ret;
		}
		this.stop = false;
		socketError = false;

		// The selector is null before the first run, after stopThread and after a failed connect,
		// so a connection is made only in those cases.
		if (selector == null) {
			try {
				connect(dispatchServer.devServerIpStr,
						dispatchServer.devServerPort);
			} catch (Exception e) {
				e.printStackTrace();
				return ret;
			}
		}

		// create udpSocket
		if (udpSocket == null) {
			try {
				udpSocket = new UdpSocket();
				udpSocket.init(-1);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}

		// A thread is created only when its field is null, so a second call while the threads run
		// does not start duplicates.
		if (socketThread == null) {
			socketThread = new SocketThread();
			socketThread.start();
		}
		if (udpThread == null) {
			udpThread = new UdpThread();
			udpThread.start();
		}
		ret = true;
		return ret;
	}

	/**
	 * Each loop checks stop once per pass, and its waits are bounded by one second, so join
	 * returns after about a second. If a join is interrupted, the rest is skipped and the fields
	 * keep their old values.
	 */
	public void stopThread() {
		Log.i("STOP RS THREAD CMD!");
		this.stop = true;
		try {
			if (socketThread != null)
				socketThread.join();
			if (udpThread != null)
				udpThread.join();
			// Closes every channel registered on the selector, including the TCP channel, before
			// the selector itself is closed.
			if (selector != null && selector.isOpen()) {
				for (SelectionKey key : selector.keys()) {
					try {
						(key).channel().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				selector.close();
			}
			// close udp socket
			if (udpSocket != null) {
				Log.v("Camera udp socket closed.");
				udpSocket.close();
			}
			channel = null;
			selector = null;
			socketThread = null;
			udpSocket = null;
			udpThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public DispatchServer getDispatchServer() {
		return dispatchServer;
	}

	public void setDispatchServer(DispatchServer dispatchServer) {
		this.dispatchServer = dispatchServer;
	}

	public Handler getErrHandler() {
		return errHandler;
	}

	/**
	 * 该方法返回与服务器通信使用的本地IP地址。
	 * 
	 * @return IP
	 */
	public String getLocalIp() {
		return localIp;
	}

	public void setErrHandler(Handler errHandler) {
		this.errHandler = errHandler;
	}

	/**
	 * Builds the error bundle: errno is 101 when socketError is set and 0 otherwise. Only a
	 * nonzero errno is posted to the handler as a message with what = -1, so protocol errors are
	 * only logged by the callers, who read errmsg from the returned bundle.
	 */
	private android.os.Bundle sendIoError(Exception e) {
		Message msg = new Message();
		msg.what = -1;
		Bundle data = new Bundle();
		if (socketError) {
			data.putInt("errno", 101);
		} else {
			data.putInt("errno", 0);
		}
		data.putString("errmsg", (new StringBuilder(e.getClass().getName())
				.append(": ").append(e.getMessage())).toString());
		msg.setData(data);
		// Because errno is 0 in this case, only connection failures reach the error handler.
		if ((errHandler != null) && (data.getInt("errno") != 0)) {
			errHandler.sendMessage(msg);
		}
		return data;
	}

	/**
	 * Records the detection in UdpRecvList, once per handle, so replies can be matched before the
	 * datagram is sent.
	 */
	private void SendUdpPacket(CameraDetection pkt) throws IOException {
		// add pkt into recieve list.
		boolean hasFound = false;
		synchronized (UdpRecvList) {
			ListIterator<CameraDetection> itr = UdpRecvList.listIterator(0);
			while (itr.hasNext()) {
				CameraDetection tmppkt = itr.next();
				if (pkt.getHandle() == tmppkt.getHandle()) {
					Log.w("send packet AREADY IN recieve list");
					hasFound = true;// AREADY IN recvList
					break;
				}
			}
			if (!hasFound) {
				Log.v("send packet ADD to recieve list");
				UdpRecvList.add(pkt);
			}
		}

		// The datagram goes out even when the handle was already waiting, so a repeated addUdp
		// sends again.
		udpSocket.send(pkt.getPeerip(), pkt.getPeerport(), pkt.getSendBuffer());
		Log.i("Send a udp camera detectio to " + pkt.getPeerip() + ":"
				+ pkt.getPeerport());
	}

	/**
	 * Parses one datagram head in place: a version byte, a role byte, a 2-byte cmd, a 4-byte
	 * paramlen and a 4-byte handle make up 12 bytes. Version 2 adds a 4-byte flag and an 8-byte
	 * sn.
	 */
	private void recvUdpPacket(DataInputStream dataIn) throws IOException,
			DsProtocolException {
		int head_len = 12;
		int flag = 0;
		long sn = 0;
		int paramlen = 0;
		int handle = 0;
		byte roleType = 0;
		short cmd = 0;
		int protoVer = 0;

		// Only versions 1 and 2 are accepted; any other first byte raises DsProtocolException,
		// which UdpThread logs before it goes on.
		byte firstByte = dataIn.readByte();
		protoVer = DsProtocol.getInstance().getVersion(firstByte);

		switch (protoVer) {
		case 1:
		case 2:
			break;
		default:
			throw new DsProtocolException("check recieved version failed:"
					+ firstByte);
		}

		roleType = dataIn.readByte();
		cmd = dataIn.readShort();
		paramlen = dataIn.readInt();
		handle = dataIn.readInt();

		if (protoVer == 2) {
			flag = dataIn.readInt();
			sn = dataIn.readLong();
			head_len += 12;
		}
		// A datagram with no parameters is dropped here and reaches no waiting packet.
		if (paramlen > 0) {

			if (paramlen > 20480) {
				throw new DsProtocolException("too many memory need:"
						+ paramlen);
			}
			Log.i("Recieve a udp V" + protoVer + " packet. cmd = " + cmd
					+ ", roleType = " + roleType + ", paramlen = " + paramlen
					+ ", handle = " + handle);
			recieveUdpHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
		}
	}

	/**
	 * Routes a datagram to the first waiting detection that matches by handle or claims the
	 * command; a datagram with no match is dropped.
	 */
	private void recieveUdpHandle(byte roleType, short cmd, int paramlen,
			int handle, int flag, long sn, DataInputStream dataIn) {

		CameraDetection pkt = null;

		synchronized (UdpRecvList) {
			ListIterator<CameraDetection> itr = UdpRecvList.listIterator(0);
			while (itr.hasNext()) {
				CameraDetection tmppkt = itr.next();
				// The match stops at the first hit, so when several entries claim the same cmd,
				// the earliest added one gets the datagram.
				if (handle == tmppkt.getHandle() || tmppkt.isAssociate(cmd)) {
					pkt = tmppkt;
					break;
				}
			}
		}

		if (pkt != null) {
			pkt.setRecvbuffer(udpSocket.getRecvBuffer());
			pkt.recieveHandle(roleType, cmd, paramlen, handle, flag, sn, dataIn);
		}
	}

	/**
	 * Routes a complete TCP frame to the first waiting packet that matches by handle or associated
	 * command; dataIn is already positioned at the parameters.
	 */
	private void recieveHandle(byte roleType, short cmd, int paramlen,
			int handle, int flag, long sn, DataInputStream dataIn) {

		Packet pkt = null;

		synchronized (recvList) {
			ListIterator<Packet> itr = recvList.listIterator(0);
			while (itr.hasNext()) {
				Packet tmppkt = itr.next();
				if (handle == tmppkt.getHandle() || tmppkt.isAssociate(cmd)) {
					pkt = tmppkt;
					break;
				}
			}
		}

		// cmd 146 with handle 0 is handled by a new CmdAlarmLog packet
		if (pkt != null || (handle == 0 && 146 == cmd)) {
			// A frame with cmd 146 and handle 0 gets a new packet built through Packet.clone, even
			// when a waiting packet matched.
			if (handle == 0 && 146 == cmd) {
				pkt = Packet.clone("CmdAlarmLog", handle, errHandler);
			}
			// The packet receives the shared receiveBuffer array, which the next frame overwrites.
			pkt.setRecvbuffer(receiveBuffer.array());
			try {
				pkt.recieveHandle(roleType, cmd, paramlen, handle, flag, sn,
						dataIn);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Incremental frame reader. It reads at most needed_size bytes per call, so a read never takes
	 * bytes of the next frame. Example: for a version-2 frame with paramlen 100, the first call
	 * reads 12 bytes and sets needed_size to 12+100=112 and param_size to 100. A later call that
	 * gets all 112 bytes brings read_size to 124, and the parameters are parsed from offset 24
	 * with length 100.
	 */
	private void recvData(SocketChannel client, SelectionKey key)
			throws IOException, DsProtocolException {

		int rcv_len = 0;

		// needed_size > 0 means a frame is partly read; otherwise a new frame starts with its
		// 12-byte head.
		if (needed_size > 0) {
			// The buffer is sized to the missing bytes, which keeps the read inside the current
			// frame.
			ByteBuffer temp_buff = ByteBuffer.allocate(needed_size);
			rcv_len = client.read(temp_buff);

			if (rcv_len <= 0) {
				socketError = true;
				throw new IOException("Server disconnected");
			}

			read_size += rcv_len;
			receiveBuffer.put(temp_buff.array(), 0, rcv_len);

			// param_size > 0 means the head was already parsed and only the extension and the
			// parameters remain.
			if (param_size > 0) {
				// for head and param
				needed_size -= rcv_len;

				if (needed_size > 0) {
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				} else {
					int head_len = 12;
					int flag = 0;
					long sn = 0;
					int paramlen = 0;
					int handle = 0;
					short cmd = 0;
					byte roleType = 0;
					int protoVer = 0;

					// The head is parsed again from the start of receiveBuffer, because it was not
					// kept from the earlier call.
					DataInputStream dataIn = new DataInputStream(
							new ByteArrayInputStream(receiveBuffer.array(), 0,
									read_size));

					byte firstByte = dataIn.readByte();
					protoVer = DsProtocol.getInstance().getVersion(firstByte);

					switch (protoVer) {
					case 1:
					case 2:
						break;
					default:
						throw new DsProtocolException(
								"check recieved version failed:" + firstByte);
					}

					roleType = dataIn.readByte();

					cmd = dataIn.readShort();
					paramlen = dataIn.readInt();
					handle = dataIn.readInt();

					if (protoVer == 2) {
						flag = dataIn.readInt();
						sn = dataIn.readLong();
						head_len += 12;
					}

					if (paramlen > 20480) {
						throw new DsProtocolException("too many memory need:"
								+ paramlen);
					}

					// The parameters start after the 12-byte head, or after 24 bytes for version
					// 2.
					dataIn = new DataInputStream(new ByteArrayInputStream(
							receiveBuffer.array(), head_len, paramlen));
					Log.i("Recieve a V" + protoVer + " packet. cmd = " + cmd
							+ ", roleType = " + roleType + ", paramlen = "
							+ paramlen + ", handle = " + handle);
					recieveHandle(roleType, cmd, paramlen, handle, flag, sn,
							dataIn);
					needed_size = 0;
					param_size = 0;
					read_size = 0;
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				}
			} else {
				// Here the head itself, or a version-2 extension with no parameters, is still
				// incomplete. Example: a first read of 5 bytes leaves needed_size at 7, and this
				// branch finishes the head once exactly 7 more bytes arrive.
				if (rcv_len != needed_size) {
					needed_size -= rcv_len;
				} else {
					int protoVer = 0;
					DataInputStream dataIn = new DataInputStream(
							new ByteArrayInputStream(receiveBuffer.array(), 0,
									read_size));

					byte firstByte = dataIn.readByte();
					protoVer = DsProtocol.getInstance().getVersion(firstByte);

					switch (protoVer) {
					case 1:
					case 2:
						break;
					default:
						throw new DsProtocolException(
								"check recieved version failed:" + firstByte);
					}

					byte roleType = dataIn.readByte();
					short cmd = dataIn.readShort();
					int paramlen = dataIn.readInt();
					int handle = dataIn.readInt();
					int flag = 0;
					long sn = 0;
					param_size = 0;
					needed_size = 0;

					if (paramlen > 20480) {
						throw new DsProtocolException("too many memory need:"
								+ paramlen);
					}

					if (protoVer == 2) {
						// With read_size still 12, the version-2 extension has not arrived, so 12
						// more bytes are requested. When this branch runs again with read_size 24,
						// flag and sn are read.
						if (read_size < 24) {
							needed_size = 12;
						} else {
							flag = dataIn.readInt();
							sn = dataIn.readLong();
						}
					}

					// A nonzero paramlen switches the next call to the parameter branch by setting
					// param_size.
					if (paramlen > 0) {
						param_size = paramlen;
						needed_size += paramlen;

						Log.i("Recieve a V" + protoVer + " head. cmd = " + cmd
								+ ", roleType = " + roleType + ", paramlen = "
								+ paramlen + ", handle = " + handle);
					}

					// Only a frame with nothing left to read is dispatched at once.
					if (needed_size == 0) {
						recieveHandle(roleType, cmd, paramlen, handle, flag,
								sn, dataIn);
					}
					key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				}
			}
		} else {
			// Start of a new frame: receiveBuffer is cleared so the frame starts at offset 0 of
			// the array.
			ByteBuffer temp_buff = ByteBuffer.allocate(12);
			receiveBuffer.clear();
			rcv_len = client.read(temp_buff);

			if (rcv_len <= 0) {
				socketError = true;
				throw new IOException("Server disconnected");
			}

			read_size = rcv_len;
			receiveBuffer.put(temp_buff.array(), 0, rcv_len);
			// A short read keeps param_size at 0, so the next call lands in the head branch.
			if (rcv_len < 12) {
				// head is not complete yet
				needed_size = 12 - rcv_len;
				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			} else {
				int protoVer = 0;

				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(receiveBuffer.array(), 0,
								read_size));

				byte firstByte = dataIn.readByte();
				protoVer = DsProtocol.getInstance().getVersion(firstByte);

				switch (protoVer) {
				case 1:
				case 2:
					break;
				default:
					throw new DsProtocolException(
							"check recieved version failed:" + firstByte);
				}

				byte roleType = dataIn.readByte();
				short cmd = dataIn.readShort();
				int paramlen = dataIn.readInt();
				int handle = dataIn.readInt();
				boolean isComplete = true;
				param_size = 0;
				needed_size = 0;

				if (paramlen > 20480) {
					throw new DsProtocolException("too many memory need:"
							+ paramlen);
				}

				// A version-2 head always needs its 12-byte extension before dispatch, even when
				// paramlen is 0.
				if (protoVer == 2) {
					isComplete = false;
					needed_size = 12;
				}

				if (paramlen > 0) {
					param_size = paramlen;
					needed_size += paramlen;
					isComplete = false;

					Log.i("Recieve a V" + protoVer + " head. cmd = " + cmd
							+ ", roleType = " + roleType + ", paramlen = "
							+ paramlen + ", handle = " + handle);
				}

				// Only a version-1 frame with no parameters is complete after 12 bytes; its flag
				// and sn are passed as 0.
				if (isComplete) {
					recieveHandle(roleType, cmd, paramlen, handle, 0, 0,
							dataIn);
				}
				key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			}
		}
	}

	/**
	 * Runs before each send attempt. It queues a keep-alive with handle 123456 once alive_fefresh
	 * has elapsed, then resends refreshable waiting packets. Example: with RefreshTime 15, a
	 * packet is stamped on its first pass, queued again once 15000 ms have passed, and stamped
	 * again.
	 */
	private void RefreshData() {
		synchronized (recvList) {
			long cur_time = System.currentTimeMillis();
			ListIterator<Packet> itr = recvList.listIterator(0);

			// The keep-alive goes through add like any packet, so sendData also places it in
			// recvList under its handle.
			if (cur_time - alive_start >= alive_fefresh) {
				Log.i("send a keep alive packet.");
				alive_start = cur_time;

				Packet pkt = Packet.clone("KeepAlive", 123456, null);
				pkt.makeSendBuffer(null);
				add(pkt);
				System.gc();
			}

			// add is called while recvList is held, so the locks are taken in the order recvList,
			// then sendQ.
			while (itr.hasNext()) {
				Packet pkt = itr.next();

				// A start time of 0 marks a packet not seen yet; it is only stamped then, so its
				// first resend comes one full period later.
				if (pkt.getRefresh()) {
					if (pkt.getRefreshTime() <= 0) {
						pkt.setRefreshTime(RefreshTime * 1000);
					}
					if (pkt.getStartTime() > 0) {
						if (cur_time - pkt.getStartTime() >= pkt
								.getRefreshTime()) {
							Log.i("Resend packet, handle:" + pkt.getHandle()
									+ ", recvList size:" + recvList.size());

							pkt.setStartTime(cur_time);

							// send
							add(pkt);
						}
					} else {
						// first
						pkt.setStartTime(cur_time);
					}
				}
			}
		}
	}

	/**
	 * Called whenever the channel is writable; it sends at most one packet per call, and
	 * RefreshData runs before it on each call.
	 */
	private void sendData(SocketChannel client, SelectionKey key)
			throws IOException, DsProtocolException {
		RefreshData();

		// poll does not block, so an empty queue just ends the call.
		Packet pkt = sendQ.poll();
		if (pkt != null) {
			// A packet whose handle is already waiting is not added twice, but it is still sent,
			// which is how refresh resends go out.
			boolean hasFound = false;
			// add pkt into recieve list.
			synchronized (recvList) {
				ListIterator<Packet> itr = recvList.listIterator(0);
				while (itr.hasNext()) {
					Packet tmppkt = itr.next();
					if (pkt.getHandle() == tmppkt.getHandle()) {
						Log.w("send packet AREADY IN recieve list");
						hasFound = true;// AREADY IN recvList
						break;
					}
				}
				if (!hasFound) {
					Log.v("send packet ADD to recieve list");
					recvList.add(pkt);
				}
			}

			if (Log.DEBUG) {
				// print send packet
				int paramlen = 0;
				int handle = 0;
				short cmd = 0;
				byte roleType = 0;
				int protoVer = 0;

				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(pkt.getSendBuffer(), 0,
								pkt.getSendBuffer().length));

				byte firstByte = dataIn.readByte();

				protoVer = DsProtocol.getInstance().getVersion(firstByte);

				roleType = dataIn.readByte();
				cmd = dataIn.readShort();
				paramlen = dataIn.readInt();
				handle = dataIn.readInt();

				Log.i("Send a V" + protoVer + " packet. cmd = " + cmd
						+ ", roleType = " + roleType + ", paramlen = "
						+ paramlen + ", handle = " + handle);

			}
			// The packet bytes are copied into the reusable 30 KB sendBuffer and flipped for
			// writing.
			sendBuffer.clear();
			sendBuffer.put(pkt.getSendBuffer());
			sendBuffer.flip();

			int len = pkt.getSendBuffer().length;

			// send_count is not used.
			int send_count = 0;
			// A non-blocking write may accept only part of the buffer, so write is repeated
			// until the whole packet is sent.
			while (sendBuffer.hasRemaining() && !stop) {
				client.write(sendBuffer);
			}
			// Data is left over only when stop interrupted the write loop.
			if (sendBuffer.hasRemaining())
				Log.e("send packet error.");

			key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		}
	}

	/**
	 * Selector loop for the TCP connection. It handles one of connect, read or write per key and
	 * pass; because of the else-if chain, a key that is both readable and writable is read first.
	 */
	private class SocketThread extends Thread {
		public void run() {
			// The keep-alive timer starts when the thread starts, so the first keep-alive comes 30
			// s later.
			alive_start = System.currentTimeMillis();

			// The one-second select timeout makes sure stop is checked at least once a second.
			while (!stop) {
				try {
					// 得到可使用的Channels
					if (selector.select(1000) < 1)
						continue;

					// 取得选择器上的Channels
					Set<SelectionKey> keys = selector.selectedKeys();

					for (SelectionKey key : keys) {
						// After finishConnect succeeds, the key switches to read and write
						// interest; until then, connect readiness is the only thing handled.
						if (key.isConnectable()) {
							if (channel.finishConnect()) {
								Log.i("Finish connect!");
								key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
							}
						} else if ((key.isValid()) && key.isReadable()) {
							// recvData may leave a frame half read; the state in needed_size,
							// param_size and read_size carries it over to the next readable event.
							SocketChannel client = (SocketChannel) key.channel();
							recvData(client, key);
						} else if (key.isValid() && key.isWritable()) {
							SocketChannel client = (SocketChannel) key.channel();
							sendData(client, key);
						}

						// 删除当前已读取的Key值
						keys.remove(key);
					}
				} catch (IOException e) {
					// An I/O failure marks a socket error, which posts errno 101 to the handler,
					// and the channel is closed; the loop keeps running until stop is set.
					socketError = true;
					Log.e(sendIoError(e).getString("errmsg"));
					try {
						channel.close();
					} catch (IOException ce) {
						ce.printStackTrace();
					}
				} catch (DsProtocolException e) {
					// A protocol error is only logged, and the connection stays open.
					socketError = false;
					Log.e(sendIoError(e).getString("errmsg"));
				}
			}
			Log.i("SocketThread stop.");
		}
	}

	/**
	 * Loop for the UDP socket: on each pass it sends at most one queued detection and then waits
	 * up to 1000 ms for a datagram.
	 */
	public class UdpThread extends Thread {
		public void run() {
			while (!stop) {
				try {
					// poll does not block, so a pass with nothing to send goes straight to
					// receiving.
					CameraDetection pkt = UdpSendQ.poll();
					if (pkt != null) {
						SendUdpPacket(pkt);
					}

					// A return of 0 from recv is taken as a received datagram, which is then
					// parsed through getDataIn.
					if (udpSocket.recv(1000) == 0) {
						DataInputStream dataIn = udpSocket.getDataIn();
						recvUdpPacket(dataIn);
					}

				} catch (IOException e) {
					socketError = true;
					Log.e(sendIoError(e).getString("errmsg"));
				} catch (DsProtocolException e) {
					socketError = false;
					Log.e(sendIoError(e).getString("errmsg"));
				}
			}
		}
	}
}
