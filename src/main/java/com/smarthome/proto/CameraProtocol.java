/*
 * Client for one camera link: it connects to the device over TCP and falls back to a UDP socket
 * when no usable peer address is set or the connect does not complete in time, then runs one
 * receive thread for whichever transport was chosen. Each incoming packet is a 12-byte header
 * (version byte, role byte, 16-bit command, 32-bit parameter length, handle) plus a body, and is
 * dispatched by command: single-packet frames go straight to the UI Handler, windowed frames to a
 * CameraRecieve, audio to an AudioRecieve, and hellos get an answer. Outgoing hello, ack, nack,
 * audio and pan packets go straight out on UDP when isTcpTimeOut is set, or else into sendQ, which
 * the TCP thread drains when the channel is writable. Helper threads resend hellos and post
 * periodic statistics, and every thread stops on the shared volatile stopRun flag. init is
 * expected before startThread, because it sets the Handler, the local UDP port and the password
 * digest the threads use.
 */
package com.smarthome.proto;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.smarthome.ObjectMap;
import com.smarthome.utils.IpTools;
import com.smarthome.utils.MyCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

public class CameraProtocol {
	/**
	 * Message.what codes posted to the Handler: sendJpgMsg posts JPG_DATA, the echo thread posts
	 * JPG_FPS, sendError posts ERR_INFO and sendWait posts ERR_WAIT.
	 */
	public static final int JPG_DATA = 1;
	public static final int JPG_FPS = 2;
	public static final int ERR_INFO = 3;
	public static final int ERR_NONE = 4;
	public static final int ERR_WAIT = 5;
	/**
	 * Direction values held in video_roll. The echo thread turns each one except CENTER into a
	 * two-byte step: LEFT gives 0x01,0x00, RIGHT gives 0xff,0x00, TOP gives 0x00,0x01 and BOTTOM
	 * gives 0x00,0xff.
	 */
	public static final byte LEFT = 1;
	public static final byte RIGHT = 2;
	public static final byte TOP = 3;
	public static final byte BOTTOM = 4;
	public static final byte CENTER = 5;
	public static final int CLIENT_NUM = 6;

	/**
	 * In milliseconds. It is the selector poll slice, the UDP receive wait in version 0 mode and
	 * the starting value of timeout, which grows to 16 * 1000 = 16000 once the first media packet
	 * arrives.
	 */
	public static final int INTERVAL = 1000;
	/**
	 * Count of single-packet frames received since the last ack. sendAck reports it and sets it
	 * back to zero.
	 */
	private short jpgcount;
	/**
	 * Bytes received since the last statistics message. Each video packet adds paramlen + 12, the
	 * 12 being the header, and the echo thread sets it back to zero after each report.
	 */
	private int jpg_total_len;
	private int sequence;
	/**
	 * Sequence number of the video packet before the current one. sendAck uses the step between
	 * the two.
	 */
	private int last_sequence;
	private long devSn;
	public int callbackId;
	public int callback_ip;
	public int callback_port;
	private int version;
	private int quality;
	private int rate;
	private int format;
	private int client_id;
	private int cur_client_id;
	private int client_num;
	private int channel;
	private int bit;
	public int handle;
	/**
	 * Receive wait used in version 1 mode. It starts at INTERVAL and is multiplied by 16 exactly
	 * once, on the first audio or video packet, because the check only matches while it still
	 * equals INTERVAL.
	 */
	private int timeout;
	public int globalIp;
	public int globalPort;
	public int localIp;
	public int localPort;
	public Handler handler = null;
	public boolean init_H264 = false;
	public long deviceSerialNumber;
	public String password;
	/**
	 * Either the hex-decoded pwd or the MD5 of pwd, depending on the "public" flag. It is the
	 * shared secret behind calc_key, calc_auth_digest and calc_syna_digest.
	 */
	private byte[] password_digests;
	public byte[] authrand;
	public byte[] keycode;
	/**
	 * Selects the payload layout and decryption in getJpgData and getVoiceData, and also selects
	 * the echo thread's pacing.
	 */
	public byte encrypt;
	public byte ackPeriodOrWin;
	public byte clientId;
	public int errNo;
	/**
	 * Session key produced by calc_key. sendAudio passes it to aes_ecb_encrypt, so calc_key is
	 * expected to have run before any audio is sent.
	 */
	private byte[] key = null;
	/**
	 * Current pan direction. While it is CENTER, the echo thread sends no move packets.
	 */
	private byte video_roll;
	private ByteArrayOutputStream bytesOutRoll;
	private DataOutputStream dataOutRoll;
	private boolean support_sensit;
	
	/**
	 * A new instance starts centred, unmuted and outside SynA mode. The 1024 is only the starting
	 * capacity of the PriorityBlockingQueue, which grows as needed.
	 */
	public CameraProtocol(boolean support_sensit) {
		this.support_sensit = support_sensit;
		proto = DsProtocol.getInstance();
		this.random = new Random();
		this.bytesOutRoll = new ByteArrayOutputStream();
		this.dataOutRoll = new DataOutputStream(bytesOutRoll);
		this.video_roll = CENTER;
		this.mute = false;
		this.isSynA = false;
		this.sendQ = new PriorityBlockingQueue<CameraProtocol.CameraPaacket>(1024);
	}
	
	/**
	 * port is static, so this random value, in the range 2000..4999 from nextInt(3000) + 2000, is
	 * shared by every instance and replaced by each init call. When the "public" flag is set, pwd
	 * is taken as a hex string of the digest itself; otherwise the MD5 of the password bytes is
	 * computed here.
	 */
	public void init(long devsn, String pwd, Handler handler)
			throws SocketException, NoSuchAlgorithmException {
		this.deviceSerialNumber = devsn;
		this.password = pwd;
		this.handler = handler;
		port = (short) (random.nextInt(3000) + 2000);
		boolean is_public = (Boolean) ObjectMap.getInstance().get("public");
		if (is_public)
			this.password_digests = MyCrypt.hex2byte(pwd);
		else
			this.password_digests = MyCrypt.encodeByMd5(this.password.getBytes(), this.password.getBytes().length);
	}

	/**
	 * Any earlier threads are stopped before the transport is chosen. An empty, malformed or
	 * portless peer address goes straight to UDP. Otherwise a TCP connect to peerport + clientId -
	 * 1 is tried for 3000 ms; with peerport 5000 and clientId 3, that is port 5003.
	 */
	public void startThread() throws SocketException {
		stopThread();
		this.isTcpTimeOut = false;
		this.stopRun = false;
		if (peerip == null || peerip.length() <= 0 || 
				!IpTools.getInstance().isIp(peerip) ||peerport <= 0) {
			isTcpTimeOut = true;
		}
		if ((selector == null) && !isTcpTimeOut) {
			try {
				this.connect(peerip, (peerport + clientId - 1), 3000);
				System.out.println("connect");
			} catch (IOException e) {
				Log.i("Tcp camera connect time out.ip:" + peerip + ", port:"
						+ (peerport + clientId - 1));
				System.out.println("Tcp camera connect time out.ip:" + peerip + ", port:"
						+ (peerport + clientId - 1));
				isTcpTimeOut = true;
			}
		}
		// UDP mode binds the local socket on the random port picked in init.
		if (isTcpTimeOut && udpSocket == null) {
			udpSocket = new UdpSocket();
			udpSocket.init(port);
		}
		if ((tcpThread == null) && !isTcpTimeOut) {
			// The queue is cleared only when a fresh TCP thread starts, so packets queued for an
			// earlier session are not sent on the new channel.
			sendQ.clear();
			tcpThread = new TcpCameraThread();
			tcpThread.start();
		}
		if ((udpThread == null) && isTcpTimeOut) {
			udpThread = new UdpCameraThread();
			udpThread.start();
		}
	}

	/**
	 * Both receive threads check stopRun at least once per INTERVAL, so each join returns within
	 * about a second. Channels and the UDP socket are closed only after the joins, so no thread is
	 * still using them at that point.
	 */
	public void stopThread() {
		Log.v("STOP CAMERA THREAD CMD!");
		stopRun = true;
		try {
			if (tcpThread != null) {
				tcpThread.join();
				tcpThread = null;
			}
			if (udpThread != null) {
				udpThread.join();
				udpThread = null;
			}
			if ((this.selector != null) && this.selector.isOpen()) {
				Set<SelectionKey> keys = this.selector.keys();
				Iterator<SelectionKey> keyIterator = keys.iterator();
				while (keyIterator.hasNext()) {
					try {
						SelectionKey key = keyIterator.next();
						key.channel().close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				this.selector.close();
			}
			if (udpSocket != null) {
				Log.v("Camera udp socket closed.");
				udpSocket.close();
				udpSocket = null;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The channel is non-blocking and registered for OP_CONNECT, and the selector is polled in
	 * INTERVAL slices until timeout ms have passed. A timeout of 3000 allows about three 1000 ms
	 * polls.
	 */
	public void connect(String serverIp, int serverPort, int timeout) throws IOException {
		long start_time, cur_time;
		boolean isisConnect = false;
		if (sendBuffer == null) {
			sendBuffer = ByteBuffer.allocate(buffersize);
		}
		if (receiveBuffer == null) {
			receiveBuffer = ByteBuffer.allocate(buffersize);
		}
		this.selector = Selector.open();
		this.socket_channel = SocketChannel.open();
		this.socket_channel.configureBlocking(false);
		System.out.println(serverIp + ":" + serverPort);
		this.socket_channel.connect(new InetSocketAddress(serverIp, serverPort));
		this.socket_channel.register(this.selector, SelectionKey.OP_CONNECT);
		start_time = System.currentTimeMillis();
		cur_time = start_time;
		while ((cur_time - start_time) < timeout) {
			if (selector.select(INTERVAL) < 1) {
				cur_time = System.currentTimeMillis();
				continue;
			}
			Set<SelectionKey> keys = selector.selectedKeys();
			Iterator<SelectionKey> keyIte = keys.iterator();
			while (keyIte.hasNext()) {
				SelectionKey key = keyIte.next();
				System.out.println("SelectionKey");
				// As soon as the connect completes, the key is switched to read and write interest
				// so the TCP thread sees both events, and the method returns. Reaching the end of
				// the loop means the connect never completed, and an IOException is thrown.
				if (key.isConnectable() && this.socket_channel.finishConnect()) {
					Log.i("Camera tcp finish connect!");
					System.out.println("Camera tcp finish connect!");
					key.interestOps(SelectionKey.OP_READ
							| SelectionKey.OP_WRITE);
					return;
				}
				keyIte.remove();
			}
			cur_time = System.currentTimeMillis();
		}
		if (!isisConnect) {
			throw new IOException("Tcp connect time out.");
		}
	}
	
	/**
	 * Filled by every sender on the TCP path (hello, echo, ack, nack, audio). The TCP thread takes
	 * one packet from it per writable event.
	 */
	private PriorityBlockingQueue<CameraPaacket> sendQ;
	
	/**
	 * Holds one fully encoded packet, header included, with size set to its length. Every packet
	 * compares as equal, so the queue ranks none ahead of another by content.
	 */
	public class CameraPaacket implements Comparable<CameraPaacket> {
		byte[] realData;
		int size;
		@Override
		public int compareTo(CameraPaacket another) {
			return 0;
		}
		public int getSize() {
			return size;
		}
		public void setSize(int size) {
			this.size = size;
		}

		public byte[] getRealData() {
			return realData;
		}
		public void setRealData(byte[] realData) {
			this.realData = realData;
		}
	}
	
	/**
	 * Only the TCP path queues packets here; on the UDP path each sender writes to the socket
	 * directly.
	 */
	public void addToSendQ(CameraPaacket packet) {
		synchronized(sendQ) {
			sendQ.add(packet);
		}
	}

	/**
	 * Runs the selector loop for the TCP transport. Reads are handled before writes, so a reply
	 * queued while a read is processed can go out in the same pass when the key was also ready for
	 * writing.
	 */
	private class TcpCameraThread extends Thread {

		@Override
		public void run() {
			Set<SelectionKey> keys;
			Iterator<SelectionKey> keyIterator;
			SocketChannel client;
			while (!stopRun) {
				try {
					int now = selector.select(INTERVAL);
					if (now >= 1) {
						keys = selector.selectedKeys();
						keyIterator = keys.iterator();
	
						while (keyIterator.hasNext()) {
							SelectionKey key = keyIterator.next();
	
							if (key.isValid() && key.isReadable()) {
								client = (SocketChannel) key.channel();
								recvData(client, key);
							}
							
							if (key.isValid() && key.isWritable()) {
								client = (SocketChannel) key.channel();
								sendData(client, key);
							}
							keyIterator.remove();
						}
					}
				} catch (IOException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					sendError();
				} catch (DsProtocolException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					sendError();
				} catch (ClosedSelectorException e) {
					Log.e(e.getMessage());
					e.printStackTrace();
					sendError();
				}
			}
			// On exit, the hello and echo threads are stopped through their flags and joined
			// before the channels and selector are closed.
			stopRun = true;
			winRecv = null;
			try {
				if (sendHelloThread != null) {
					stopHello = true;
					sendHelloThread.join();
				}
				if (echoThread != null) {
					stopEcho = true;
					echoThread.join();
				}
			} catch (Exception e) {
				e.printStackTrace();
				if ((selector != null) && selector.isOpen()) {
					try {
						Set<SelectionKey> key_close = selector.keys();
						Iterator<SelectionKey> keyIterator_close;
						keyIterator_close = key_close.iterator();
						while (keyIterator_close.hasNext()) {
							SelectionKey key = keyIterator_close.next();
							key.channel().close();
						}
						selector.close();
					} catch (IOException error) {
						error.printStackTrace();
					}
				}
			}
			if ((selector != null) && selector.isOpen()) {
				try {
					Set<SelectionKey> key_close = selector.keys();
					Iterator<SelectionKey> keyIterator_close;
					keyIterator_close = key_close.iterator();
					while (keyIterator_close.hasNext()) {
						SelectionKey key = keyIterator_close.next();
						key.channel().close();
					}
					selector.close();
				} catch (IOException error) {
					error.printStackTrace();
				}
			}
			Log.i("camera tcp thread stoped!!! " + port);
		}

	}

	/**
	 * Receives on UDP, with two modes picked by the version nibble of the last media packet. In
	 * version 0 mode, consecutive 1000 ms waits are counted. In version 1 mode, the wait is
	 * timeout, and a silence ends the thread only under the SynA rules.
	 */
	public class UdpCameraThread extends Thread {

		@Override
		public void run() {
			byte fst_byte;
			short cmd;
			int paramlen;
			DataInputStream dataIn;
			int protoVer;
			byte ver_qty;
			byte total;
			byte index;
			byte padlen;
			int timestamp;
			byte[] jpgdata;
			int timeout_cnt = 0;
			// All per-stream state is reset here, so a restarted thread does not carry counters or
			// format data from an earlier stream.
			jpgcount = 0;
			jpg_total_len = 0;
			version = 0;
			quality = 0;
			timeout = INTERVAL;
			winRecv = null;
			stopRun = false;
			rate = 0;
			format = 0;
			client_id = 0;
			client_num = 0;
			channel = 0;
			bit = 0;
			
			Log.i("start camera udp thread... " + port);
			
			try {
				while (!stopRun) {
					if (version == 0) {
						// A non-zero result from recv counts as a timeout. In SynA mode, 20 in a
						// row (about 20 s) post ERR_INFO and end the thread; otherwise the limit
						// is 50 (about 50 s). Any received packet sets the count back to zero.
						if (udpSocket.recv(INTERVAL) != 0) {
							if (isSynA) {
								if (timeout_cnt >= 20) {
									sendError();
									Log.d("Version 0 timeout. Stop thread!!!");
									break;
								}
							} else {
								if (timeout_cnt >= 50) {
									sendError();
									Log.d("Version 0 timeout. Stop thread!!!");
									break;
								}
							}
							timeout_cnt++;
							Log.v("timeout count: " + timeout_cnt);
							continue;
						}
						timeout_cnt = 0;
					} else if (version == 1) {
						// With SynA set, a silence while the windowed receiver is still buffering
						// ends the thread at once. Once it is showing frames, a silence ends the
						// thread only when timeout has reached 16000 ms, which it does after the
						// first media packet.
						if (udpSocket.recv(Math.abs(timeout)) != 0) {
							if (isSynA) {
								if (!winRecv.isShowtime()) {
									// buffer mode timeout
									sendError();
									Log.e("Version 1 buffer mode timeout. Stop thread!!!");
									break;
								} else {
									// show time, play mode timeout.
									if (Math.abs(timeout) >= INTERVAL * 16) {
										sendError();
										Log.e("Version 1 buffer mode timeout in Showtime. Stop thread!!!");
										break;
									}
								}
							}
						}
					}

					dataIn = udpSocket.getDataIn();
					fst_byte = dataIn.readByte();
					protoVer = proto.getVersion(fst_byte);
					// The UDP path accepts only protocol version 1 headers. Any other first byte
					// drops the packet without ending the thread.
					if (protoVer == 1) {
						// role type
						dataIn.readByte();
					} else {
						Log.e("check version failed.");
						continue;
					}
					// The sender of the latest packet becomes the peer, so acks, nacks and audio
					// are sent back to whoever sent last.
					peerip = udpSocket.getPeerAddr();
					peerport = udpSocket.getPeerPort();
					cmd = dataIn.readShort();
					paramlen = dataIn.readInt();
					// The body must be 0..20480 bytes. Anything outside that range is logged and
					// the packet is skipped.
					if (paramlen < 0 || paramlen > 20 * 1024) {
						Log.e("invalid paramlen: " + paramlen);
						continue;
					}
					// handle
					dataIn.readInt();
					// The handle word has already been read and discarded. The audio and video
					// branches both mirror recieveHandle, and a CMD_FAIL reply throws, which the
					// outer catch turns into ERR_INFO and the end of this thread.
					switch (cmd) {
						case 197:
							if (timeout == INTERVAL) {
								timeout *= 16;
							}
							// The audio sub-header is 16 bytes: sequence (2), pad length, version
							// and rate byte, total, index, format, client id, channel, bits, 2
							// skipped bytes and a 4-byte timestamp. getVoiceData relies on that
							// size.
							sequence = dataIn.readUnsignedShort();
							padlen = dataIn.readByte();
							ver_qty = dataIn.readByte();
							// The high nibble is the mode and the low nibble the rate, so 0x13
							// gives version 1 and rate 3. An audio packet also switches the
							// receive loop's mode.
							version = ver_qty >> 4;
							rate = ver_qty & 0x0f;
							total = dataIn.readByte();
							index = dataIn.readByte();
							format = dataIn.readUnsignedByte();
							client_id = dataIn.readUnsignedByte();
							channel = dataIn.readUnsignedByte();
							bit = dataIn.readUnsignedByte();
							dataIn.skip(2);
							timestamp = dataIn.readInt();
							jpgdata = getVoiceData(dataIn, paramlen, padlen, index);

							// The audio receiver is created once, on the first audio packet, and
							// the client id of that packet is remembered in cur_client_id.
							if (AudioRecv == null) {
								cur_client_id = client_id;
								AudioRecv = new AudioRecieve(ackPeriodOrWin, CameraProto);
								if (Log.DEBUG && outFile != null) {
									CameraProtoRecord record = new CameraProtoSaveFile(outFile);
									AudioRecv.setRecord(record);
								}
								AudioRecv.init(sequence, timestamp, total,
										ackPeriodOrWin, index, jpgdata, rate,
										format, channel, bit);
								Log.d("Init AudioRecv object, win: "
										+ ackPeriodOrWin);
							}
							AudioRecv.audioPacket(sequence, timestamp, total,
									index, jpgdata);
							break;
						case 65:
							Log.v("recv CMD_VIDEO_HELLO: " + cmd);
							responseHelloAck(dataIn, paramlen);
							break;
						case 66:
							if (timeout == INTERVAL) {
								timeout *= 16;
							}
							// The old sequence is saved before the new one is read, so sendAck can
							// measure the step between the last two video packets.
							last_sequence = sequence;
							sequence = dataIn.readUnsignedShort();
							padlen = dataIn.readByte();
							ver_qty = dataIn.readByte();
							version = ver_qty >> 4;
							quality = ver_qty & 0x0f;
							// In version 0, each packet carries a whole frame behind a 4-byte
							// sub-header. It is posted to the Handler at once, any windowed
							// receiver is dropped, and the echo thread that sends acks is started
							// if it is not running.
							if (version == 0) {
								Log.i("recv CMD_VIDEO_JPG:  version: 0 serial: "
										+ sequence);
								if (winRecv != null) {
									winRecv = null;
								}
								jpgdata = getJpgData(dataIn, paramlen, padlen, 0);
								sendJpgMsg(sequence, jpgdata);
								startEcho();
								jpgcount++;
							} else if (version == 1) {
								// The version 1 sub-header is 12 bytes in total: sequence, pad,
								// version and quality, total, index, client count, one skipped
								// byte and a 4-byte timestamp.
								total = dataIn.readByte();
								index = dataIn.readByte();
								client_num = dataIn.readUnsignedByte();
								dataIn.skip(1);
								timestamp = dataIn.readInt();
								jpgdata = getJpgData(dataIn, paramlen, padlen, index);
								
								// The first windowed packet posts ERR_WAIT, creates the receiver
								// seeded with that packet and starts the echo thread. Later
								// packets are only fed to jpegPacket.
								if (winRecv == null) {
									sendWait();
									winRecv = new CameraRecieve(ackPeriodOrWin, CameraProto);
									if (Log.DEBUG && outFile != null) {
										CameraProtoRecord record = new CameraProtoSaveFile(outFile);
										winRecv.setRecord(record);
									}
									winRecv.init(sequence, timestamp, total,
											ackPeriodOrWin, index, jpgdata);
									startEcho();
									Log.d("Init winRecv object, win: " + ackPeriodOrWin);
								} else {
									winRecv.jpegPacket(sequence, timestamp, total, index, jpgdata);
								}
							}
							// The statistics counter includes the 12-byte header; for example, a
							// packet with a 1000-byte body adds 1012.
							jpg_total_len += (paramlen + 12);
							break;
						case 1:
							Log.e("recv CMD_FAIL: " + cmd);
							// The error code is read only when the body has room for it; otherwise
							// errNo keeps its previous value.
							if (paramlen >= 4) {
								errNo = dataIn.readInt();
							}
							throw new Exception("device answered failed: "+ Integer.toString(errNo));
						default:
							break;
					}
				}
			} catch (SocketException e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			} catch (IOException e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			} catch (NoSuchAlgorithmException e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			} catch (Exception e) {
				Log.e(e.getMessage());
				e.printStackTrace();
				sendError();
			}
			// Runs after a break as well as after an exception: the helper threads are stopped and
			// joined, then the socket is closed.
			stopRun = true;
			winRecv = null;
			try {
				if (sendHelloThread != null) {
					stopHello = true;
					sendHelloThread.join();
				}
				if (echoThread != null) {
					stopEcho = true;
					echoThread.join();
				}
			} catch (Exception e) {
				e.printStackTrace();
				udpSocket.close();
			}
			udpSocket.close();
			Log.i("camera udp thread stoped!!! " + port);
		}
	}

	/**
	 * Local UDP port. It is static, so every instance shares it, and init replaces it with a
	 * random value.
	 */
	public static short port = 2000;
	private volatile boolean mute;
	public boolean isSynA;
	/**
	 * 30 KiB holds the largest accepted frame: a 20480-byte body plus the 24-byte version 2 header
	 * is 20504 bytes.
	 */
	private int buffersize = 30*1024;
	private ByteBuffer sendBuffer = ByteBuffer.allocate(buffersize);
	private ByteBuffer receiveBuffer = ByteBuffer.allocate(buffersize);
	private Selector selector = null;
	private SocketChannel socket_channel = null;
	private DsProtocol proto;
	private CameraRecieve winRecv;
	private AudioRecieve AudioRecv;
	public FileOutputStream outFile;
	private CameraProtocol CameraProto = this;
	/**
	 * TCP reassembly state kept between recvData calls. needed_size is the number of bytes still
	 * owed, param_size is the body length once the header has been parsed, and read_size is the
	 * number of bytes gathered so far in receiveBuffer.
	 */
	private int needed_size = 0;
	private int param_size = 0;
	private int read_size = 0;
	private boolean isTcpTimeOut = false;
	private volatile boolean stopRun;
	private Thread tcpThread;
	private Thread udpThread;
	private String peerip;
	private int peerport;
	private UdpSocket udpSocket;
	private volatile HelloThread sendHelloThread = null;
	private volatile boolean stopHello;
	private EchoThread echoThread = null;
	private volatile boolean stopEcho;
	private Random random;

	/**
	 * Dispatches one reassembled TCP packet with the same rules as the UDP thread. Exceptions are
	 * caught here, so a bad packet posts ERR_INFO while the TCP loop keeps running. Commands other
	 * than 197, 65, 66 and 1 are ignored.
	 */
	private void recieveHandle(byte roleType, short cmd, int paramlen,
			int handle, int flag, long sn, DataInputStream dataIn) {
		try {
			byte ver_qty;
			byte total;
			byte index;
			byte padlen;
			int timestamp;
			byte[] jpgdata;
			switch (cmd) {
				case 197:
					if (timeout == INTERVAL) {
						timeout *= 16;
					}
					sequence = dataIn.readUnsignedShort();
					padlen = dataIn.readByte();
					ver_qty = dataIn.readByte();
					version = ver_qty >> 4;
					rate = ver_qty & 0x0f;
					total = dataIn.readByte();
					index = dataIn.readByte();
					format = dataIn.readUnsignedByte();
					client_id = dataIn.readUnsignedByte();
					channel = dataIn.readUnsignedByte();
					bit = dataIn.readUnsignedByte();
					dataIn.skip(2);
					timestamp = dataIn.readInt();
					jpgdata = getVoiceData(dataIn, paramlen, padlen, index);

					if (AudioRecv == null) {
						cur_client_id = client_id;
						AudioRecv = new AudioRecieve(ackPeriodOrWin, CameraProto);
						if (Log.DEBUG && outFile != null) {
							CameraProtoRecord record = new CameraProtoSaveFile(outFile);
							AudioRecv.setRecord(record);
						}
						AudioRecv.init(sequence, timestamp, total,
								ackPeriodOrWin, index, jpgdata, rate,
								format, channel, bit);
						Log.d("Init AudioRecv object, win: "
								+ ackPeriodOrWin);
					}
					AudioRecv.audioPacket(sequence, timestamp, total,
							index, jpgdata);
					break;
				case 65:
					Log.v("recv CMD_VIDEO_HELLO: " + cmd);
					responseHelloAck(dataIn, paramlen);
					break;
				case 66:
					if (timeout == INTERVAL) {
						timeout *= 16;
					}
					last_sequence = sequence;
					sequence = dataIn.readUnsignedShort();
					padlen = dataIn.readByte();
					ver_qty = dataIn.readByte();
					version = ver_qty >> 4;
					quality = ver_qty & 0x0f;
					if (version == 0) {
						Log.i("recv CMD_VIDEO_JPG:  version: 0 serial: "
								+ sequence);
						if (winRecv != null) {
							winRecv = null;
						}
						jpgdata = getJpgData(dataIn, paramlen, padlen, 0);

						sendJpgMsg(sequence, jpgdata);

						startEcho();
						jpgcount++;
					} else if (version == 1) {
						total = dataIn.readByte();
						index = dataIn.readByte();
						client_num = dataIn.readUnsignedByte();
						dataIn.skip(1);
						timestamp = dataIn.readInt();
						jpgdata = getJpgData(dataIn, paramlen, padlen, index);

						if (winRecv == null) {
							sendWait();
							winRecv = new CameraRecieve(ackPeriodOrWin, CameraProto);
							if (Log.DEBUG && outFile != null) {
								CameraProtoRecord record = new CameraProtoSaveFile(outFile);
								winRecv.setRecord(record);
							}
							winRecv.init(sequence, timestamp, total,
									ackPeriodOrWin, index, jpgdata);
							startEcho();
							Log.d("Init winRecv object, win: " + ackPeriodOrWin);
						} else {
							winRecv.jpegPacket(sequence, timestamp, total, index, jpgdata);
						}
					}
					jpg_total_len += (paramlen + 12);
					break;
				// A CMD_FAIL reply is reported through sendError by the catch below, not rethrown
				// to the TCP thread.
				case 1:
					Log.e("recv CMD_FAIL: " + cmd);
					if (paramlen >= 4) {
						errNo = dataIn.readInt();
					}
					throw new Exception("device answered failed: "
							+ Integer.toString(errNo));
			}
		} catch (IOException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			sendError();
		} catch (DsProtocolException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			sendError();
		} catch (NoSuchAlgorithmException e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			sendError();
		} catch (Exception e) {
			Log.e(e.getMessage());
			e.printStackTrace();
			sendError();
		}
	}

	/**
	 * Reassembles frames from a stream that may split them anywhere. Each read asks for at most
	 * the bytes still owed, so bytes of the next frame stay in the socket. A read of 0 or -1 bytes
	 * is treated as a disconnect.
	 */
	private void recvData(SocketChannel client, SelectionKey key) throws IOException, DsProtocolException {
		if (needed_size > 0) {
			ByteBuffer temp_buff = ByteBuffer.allocate(needed_size);
			int rcv_len = client.read(temp_buff);
			if (rcv_len <= 0) {
				throw new IOException("Server disconnected");
			}
			read_size += rcv_len;
			receiveBuffer.put(temp_buff.array(), 0, rcv_len);
			// Body phase: the header is already known. With paramlen 100 under version 1,
			// needed_size starts at 100, and a read of 60 leaves 40 for the next event.
			if (param_size > 0) {
				needed_size -= rcv_len;
				if (needed_size > 0) {
					key.interestOps(SelectionKey.OP_READ
							| SelectionKey.OP_WRITE);
				} else {
					// The frame is complete, so the header is parsed again from the start of the
					// buffer. The body begins after 12 bytes, or after 24 under version 2, whose
					// header adds a 4-byte flag and an 8-byte serial number.
					DataInputStream dataIn = new DataInputStream(
							new ByteArrayInputStream(receiveBuffer.array(), 0,
									read_size));
					byte firstByte = dataIn.readByte();
					int protoVer = DsProtocol.getInstance().getVersion(
							firstByte);
					if (protoVer < 1 || protoVer > 2) {
						throw new DsProtocolException(
								"check recieved version failed:" + firstByte);
					}
					byte roleType = dataIn.readByte();
					short cmd = dataIn.readShort();
					int paramlen = dataIn.readInt();
					int handle = dataIn.readInt();
					int flag = 0;
					long sn = 0;
					int head_len = 12;
					if (protoVer == 2) {
						flag = dataIn.readInt();
						sn = dataIn.readLong();
						head_len += 12;
					}
					if (paramlen > 20 * 1024) {
						throw new DsProtocolException("too many memory need:"
								+ paramlen);
					}
					DataInputStream bodyIn = new DataInputStream(
							new ByteArrayInputStream(receiveBuffer.array(),
									head_len, paramlen));
					recieveHandle(roleType, cmd, paramlen, handle, flag, sn,
							bodyIn);
					// reset parse state
					needed_size = 0;
					param_size = 0;
					read_size = 0;
					key.interestOps(SelectionKey.OP_READ
							| SelectionKey.OP_WRITE);
				}
			} else {
				// Header phase after a short first read. The parse below runs only once all owed
				// bytes have arrived.
				if (rcv_len < needed_size) {
					needed_size -= rcv_len;
				} else {
					DataInputStream dataIn = new DataInputStream(
							new ByteArrayInputStream(receiveBuffer.array(), 0,
									read_size));
					byte firstByte = dataIn.readByte();
					int protoVer = DsProtocol.getInstance().getVersion(
							firstByte);
					if (protoVer < 1 || protoVer > 2) {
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
					// When a version 2 header has only 12 of its 24 bytes, 12 more are requested
					// while param_size stays 0. The next read then comes back into this branch and
					// parses all 24 bytes.
					if (protoVer == 2) {
						if (read_size < 24) {
							needed_size = 12;
						} else {
							flag = dataIn.readInt();
							sn = dataIn.readLong();
						}
					}
					if (paramlen > 20 * 1024) {
						throw new DsProtocolException("too many memory need:"
								+ paramlen);
					}
					if (paramlen > 0) {
						param_size = paramlen;
						needed_size += paramlen;
					}
					// A header-only frame with no body is dispatched right away.
					if (needed_size == 0) {
						recieveHandle(roleType, cmd, paramlen, handle, flag,
								sn, dataIn);
						needed_size = 0;
						param_size = 0;
						read_size = 0;
					}
					key.interestOps(SelectionKey.OP_READ
							| SelectionKey.OP_WRITE);
				}
			}
		} else {
			// Fresh frame: the buffer is cleared and up to 12 header bytes are read. If fewer than
			// 12 arrive, the rest is owed; for example, a read of 5 leaves needed_size at 7.
			ByteBuffer temp_buff = ByteBuffer.allocate(12);
			receiveBuffer.clear();
			int rcv_len = client.read(temp_buff);
			if (rcv_len <= 0) {
				throw new IOException("Server disconnected");
			}
			read_size = rcv_len;
			receiveBuffer.put(temp_buff.array(), 0, rcv_len);
			if (rcv_len < 12) {
				needed_size = 12 - rcv_len;
				// receive data from incomplete protocol head
				key.interestOps(SelectionKey.OP_READ
						| SelectionKey.OP_WRITE);
			} else {
				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(receiveBuffer.array(), 0,
								read_size));
				byte firstByte = dataIn.readByte();
				int protoVer = DsProtocol.getInstance().getVersion(firstByte);
				if (protoVer < 1 || protoVer > 2) {
					throw new DsProtocolException(
							"check recieved version failed:" + firstByte);
				}
				byte roleType = dataIn.readByte();
				short cmd = dataIn.readShort();
				int paramlen = dataIn.readInt();
				int handle = dataIn.readInt();
				int flag = 0;
				long sn = 0;
				boolean isComplete = true;
				param_size = 0;
				needed_size = 0;
				// Version 2 needs 12 more header bytes before the frame is complete. With a body
				// of 100, needed_size becomes 12 + 100 = 112.
				if (protoVer == 2) {
					needed_size = 12;
					isComplete = false;
				}
				if (paramlen > 20 * 1024) {
					throw new DsProtocolException("too many memory need:"
							+ paramlen);
				}
				// Version 2 with an empty body leaves param_size at 0. The remaining 12 bytes are
				// therefore collected through the header-phase branch, which re-parses the full
				// 24-byte header.
				if (paramlen > 0) {
					param_size = paramlen;
					needed_size += paramlen;
					isComplete = false;
				}
				if (isComplete) {
					recieveHandle(roleType, cmd, paramlen, handle, flag, sn,
							dataIn);
					// complete DsProtocol
					needed_size = 0;
					param_size = 0;
					read_size = 0;
				}
				key.interestOps(SelectionKey.OP_READ
						| SelectionKey.OP_WRITE);
			}
		}
	}
	
	private void sendData(SocketChannel client, SelectionKey key) throws IOException, DsProtocolException {
		// Sends at most one queued packet per writable event. poll returns null when the queue is
		// empty, and then nothing is written.
		CameraPaacket pkt = sendQ.poll();
		if (pkt != null) {
			// In debug builds, only the leading 12 header fields are decoded, for logging.
			if (Log.DEBUG) {
				DataInputStream dataIn = new DataInputStream(
						new ByteArrayInputStream(pkt.getRealData(), 0, pkt
								.getSize()));
				byte firstByte = dataIn.readByte();
				int protoVer = DsProtocol.getInstance().getVersion(firstByte);
				byte roleType = dataIn.readByte();
				short cmd = dataIn.readShort();
				int paramlen = dataIn.readInt();
				int handle = dataIn.readInt();
				Log.i("Send a V" + protoVer + " packet. cmd = " + cmd
						+ ", roleType = " + roleType + ", paramlen = "
						+ paramlen + ", handle = " + handle);
			}
			sendBuffer.clear();
			sendBuffer.put(pkt.getRealData());
			sendBuffer.flip();
			int len = pkt.getSize();
			int send_count = 0;
			// Writes repeatedly until the whole packet is out. If stopRun is set first, the
			// remainder is logged as an error and dropped.
			while (sendBuffer.hasRemaining() && !stopRun) {
				client.write(sendBuffer);
			}
			if (sendBuffer.hasRemaining()) {
				Log.e("send packet error.");
			}
			key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
		}
	}

	/**
	 * The session key is the keycode decrypted under the password digest, and it is then handed to
	 * aes_ecb_init. The one-argument decrypt calls in getJpgData and getVoiceData pass no key of
	 * their own.
	 */
	public void calc_key() throws Exception {
		this.key = MyCrypt.aes_ecb_decrypt(this.password_digests, this.keycode);
		MyCrypt.aes_ecb_init(key);
	}

	public void setPeerip(String peerip) {
		this.peerip = peerip;
	}

	public void setPeerport(int p) {
		this.peerport = p;
	}

	/**
	 * Besides posting ERR_INFO, this routes all later sends over UDP. handler must already be set
	 * by init.
	 */
	public void sendError() {
		if (!this.isTcpTimeOut)
			this.isTcpTimeOut = true;
		Message msg = new Message();
		msg.what = ERR_INFO;
		handler.sendMessage(msg);
	}

	public void sendWait() {
		Message msg = new Message();
		msg.what = ERR_WAIT;
		handler.sendMessage(msg);
	}

	/**
	 * Any running hello thread is stopped and joined first, so calls to this method leave at most
	 * one hello thread running.
	 */
	public void sendHello() throws IOException {
		if (sendHelloThread != null) {
			stopHello = true;
			try {
				sendHelloThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		stopHello = false;
		sendHelloThread = new HelloThread();
		sendHelloThread.setName("sendHelloThread");
		sendHelloThread.start();
	}

	/**
	 * Builds the hello packet once and sends it up to 20 times, one second apart, until stopRun or
	 * stopHello is set. The thread clears sendHelloThread when it ends.
	 */
	private class HelloThread extends Thread {
		@Override
		public void run() {
			int send_count = 0;
			Log.i("sendhello thread start...");
			try {
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bytesOut);
				String sGlobalIp = IpTools.getInstance().intToIp(globalIp);
				String sLocalIp = IpTools.getInstance().intToIp(localIp);
				// In SynA mode the body is 44 bytes with handle 0; otherwise it is 28 bytes with
				// the current handle. The 28 are 8 + 4 + 4 + 2 + 2 + 4 + 1 + 1 + 1 + 1, and the
				// digest adds 16.
				byte[] auth_digest = calc_auth_digest();
				if (auth_digest != null) {
					proto.setHeader(dataOut, (short) 65, 44, 0);
				} else {
					proto.setHeader(dataOut, (short) 65, 28, handle);
				}
				dataOut.writeLong(deviceSerialNumber);
				dataOut.writeInt(callbackId);
				dataOut.writeInt(callback_ip);
				dataOut.writeShort(callback_port);
				dataOut.writeShort(0);
				dataOut.writeInt(0);
				dataOut.writeByte(clientId);
				dataOut.writeByte(isSynA ? 1 : 0);
				// The last fixed byte, at body offset 27, is the digest length: 0 or 16.
				dataOut.writeByte(0);
				if (auth_digest == null)
					dataOut.writeByte(0);
				else {
					dataOut.writeByte(16);
					dataOut.write(calc_auth_digest());
				}
				dataOut.flush();
				byte[] buffer = bytesOut.toByteArray();
				while ((send_count++ < 20) && !stopRun && !stopHello) {
					// On TCP each round queues a copy. On UDP it is sent to the global address,
					// and also to the local address when that is set and differs from the global
					// one.
					if (!isTcpTimeOut) {
						CameraPaacket pkt = new CameraPaacket();
						pkt.realData = buffer;
						pkt.size = buffer.length;
						CameraProtocol.this.addToSendQ(pkt);
						Log.d("send tcp hello:" + sGlobalIp + " " + globalPort
								+ " handle:" + handle);
					} else {
						Log.d("send udp hello:" + sGlobalIp + " " + globalPort
								+ " handle:" + handle);
						udpSocket.send(sGlobalIp, globalPort, buffer);
						if (localIp != 0 && localPort != 0
								&& !sGlobalIp.equals(sLocalIp)) {
							udpSocket.send(sLocalIp, localPort, buffer);
						}
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendHelloThread = null;
			Log.i("sendhello thread stoped!!! stopRun=" + stopRun
					+ " stopHello=" + stopHello);
		}
	}

	/**
	 * Answers the device's hello by echoing its body with the client's fields filled in. The
	 * offsets match HelloThread's layout: 8 + 4 + 4 + 2 + 2 + 4 = 24 puts clientId at byte 24, the
	 * SynA flag at 25 and the digest length at 27.
	 */
	private void responseHelloAck(DataInputStream dataIn, int paramlen)
			throws IOException, NoSuchAlgorithmException {
		// A body shorter than 28 bytes cannot hold offset 27, so it is rejected before any index
		// is written.
		if (paramlen < 28 || paramlen > 20 * 1024) {
			throw new IOException("invalid hello paramlen: " + paramlen);
		}
		byte[] buf = new byte[paramlen];
		dataIn.read(buf);
		buf[24] = clientId;
		buf[25] = 0x01;
		byte[] auth_digest = calc_auth_digest();
		// With authentication, the length byte becomes 16 and the header length grows by 16 for
		// the digest appended after the echoed body; for example, 28 becomes 44.
		if (auth_digest != null) {
			buf[27] = 0x10;
			paramlen += 16;
		}
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 65, paramlen, 0);
		dataOut.write(buf);
		if (isSynA)
			dataOut.write(auth_digest);
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		// The reply goes to peerip and peerport, which the UDP thread updates from the sender of
		// each packet.
		if (isTcpTimeOut) {
			udpSocket.send(peerip, peerport, buffer);
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			CameraProtocol.this.addToSendQ(pkt);
		}
		if (auth_digest == null) {
			Log.i("send dev hello ack:" + peerip + " " + peerport
					+ " without auth_md5, clientId:" + clientId);
		} else {
			Log.i("send dev hello ack:" + peerip + " " + peerport
					+ " auth_md5:" + auth_digest.length + " clientId:"
					+ clientId);
		}
	}

	/**
	 * Returns the frame bytes according to encrypt. Value 0 reads plaintext after a 4-byte
	 * sub-header, and -128 reads plaintext after a 12-byte one, both minus padlen. The AES cases
	 * decrypt the whole rest of the body, which must be a multiple of 16, then drop padlen
	 * trailing bytes. Any other value returns null.
	 */
	public byte[] getJpgData(DataInputStream dataIn, int paramlen, int padlen, int index) 
			throws Exception{
		byte[] data = null;
		if (encrypt == 0) {
			data = new byte[paramlen - 4 - padlen];
			dataIn.read(data);
		} else if (encrypt == -128) {
			data = new byte[paramlen - 12 - padlen];
			dataIn.read(data);
		} else if (encrypt == 1) {
			// Worked example: paramlen 4100 gives 4096 encrypted bytes, 256 blocks of 16. With
			// padlen 5, 4091 bytes are kept.
			int datalen = paramlen - 4;
			byte[] encdata = new byte[datalen];
			if (datalen % 16 != 0)  {
				throw new Exception("paramlen-4:" + datalen);
			}
			if (dataIn.read(encdata) != datalen) {
				throw new Exception("read jpg data err");
			}
			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		} else if ((encrypt == -127) ||
				(encrypt == -126)) {
			int datalen = paramlen - 12;
			byte[] encdata = new byte[datalen];
			if (datalen % 16 != 0)  {
				throw new Exception("paramlen-4:" + datalen);
			}
			if (dataIn.read(encdata) != datalen) {
				throw new Exception("read jpg data err");
			}
			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		} else if ((encrypt == -125) ||
				(encrypt == -124) ||
				(encrypt == -123)) {
			int datalen = paramlen - 12;
			byte[] encdata = new byte[datalen];
			if (datalen % 16 != 0) {
				throw new Exception("paramlen-4:" + datalen);
			}
			if (dataIn.read(encdata) != datalen) {
				throw new Exception("read jpg data err");
			}
			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		}
		return data;
	}
	
	/**
	 * Only encrypt values -124 and -123 yield data; any other value returns null. The body after
	 * the 16-byte audio sub-header must be whole AES blocks; for example, paramlen 176 with padlen
	 * 4 gives 160 decrypted bytes and keeps 156.
	 */
	public byte[] getVoiceData(DataInputStream dataIn, int paramlen, int padlen, int index) 
			throws Exception{
		byte[] data = null;
		if ((encrypt == -124) || 
				(encrypt == -123)) {
			int datalen = paramlen - 16 ;
			byte[] encdata = new byte[datalen];
			if (datalen % 16 != 0)  {
				throw new Exception("paramlen-4:" + datalen);
			}
			if (dataIn.read(encdata) != datalen) {
				throw new Exception("read jpg data err");
			}
			byte[] data_decode = MyCrypt.aes_ecb_decrypt(encdata);
			data = new byte[data_decode.length - padlen];
			System.arraycopy(data_decode, 0, data, 0, data.length);
		}
		return data;
	}
	/**
	 * The high bit of client_num shows whether the device reports a client count, and the low
	 * seven bits are the count; for example, 131 gives support_client_num true and client_num 3.
	 * arg1 carries encrypt widened as a signed byte.
	 */
	public void sendJpgMsg(int sequence, byte[] data) {
		Message msg = new Message();
		msg.what = JPG_DATA;
		msg.arg1 = encrypt;
		msg.arg2 = quality;
		Bundle b = new Bundle();
		b.putByteArray("jpg", data);
		if (client_num >= 128) {
			b.putBoolean("support_client_num", true);
			b.putInt("client_num", client_num - 128);
		} else {
			b.putBoolean("support_client_num", false); 
		}
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * The body is 7 fixed bytes followed by the index list, where index[1] takes two bytes and
	 * every other entry one. That is why the length is index.length + 8; for example, {2, 300, 5}
	 * gives 7 + 1 + 2 + 1 = 11.
	 */
	public void sendNack(int last_seq, int[] index) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 67, index.length+8, 0);
		dataOut.writeShort(last_seq);
		dataOut.writeShort(0);
		dataOut.writeShort(0);
		dataOut.writeByte(clientId);
		if (index != null) {
			dataOut.writeByte(index[0]);
			dataOut.writeShort(index[1]);
			for (int i = 2; i < index.length; i++) {
				dataOut.writeByte(index[i]);
			}
		}
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (isTcpTimeOut) {
			udpSocket.send(peerip, peerport, buffer);
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			CameraProtocol.this.addToSendQ(pkt);
		}
	}
	
	/**
	 * Same layout and length rule as sendNack, sent under the audio nack command.
	 */
	public void sendAudioNack(int last_seq, int[] index) throws IOException {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut, (short) 198, index.length+8, 0);
		dataOut.writeShort(last_seq);
		dataOut.writeShort(0);
		dataOut.writeShort(0);
		dataOut.writeByte(clientId);
		if (index != null) {
			dataOut.writeByte(index[0]);
			dataOut.writeShort(index[1]);
			for (int i = 2; i < index.length; i++) {
				dataOut.writeByte(index[i]);
			}
		}
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (isTcpTimeOut) {
			udpSocket.send(peerip, peerport, buffer);
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			CameraProtocol.this.addToSendQ(pkt);
		}
	}
	
	/**
	 * totalcount is the absolute step between the last two video sequence numbers, taken as a
	 * short. After 100 then 103 it is 3, and with jpgcount 1 the reported drop count is 2.
	 */
	public void sendAck() throws IOException {
		short totalcount = (short) (sequence - last_sequence);
		if (totalcount < 0) {
			totalcount = (short) (0 - totalcount);
		}
		int dropcount = totalcount - jpgcount;
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytesOut);
		proto.setHeader(dataOut,
				(short) 67, 7, 0);
		dataOut.writeShort(sequence);
		dataOut.writeShort(jpgcount);
		dataOut.writeShort(dropcount);
		dataOut.writeByte(clientId);
		dataOut.flush();
		byte[] buffer = bytesOut.toByteArray();
		if (isTcpTimeOut) {
			udpSocket.send(peerip, peerport, buffer);
		} else {
			CameraPaacket pkt = new CameraPaacket();
			pkt.realData = buffer;
			pkt.size = buffer.length;
			CameraProtocol.this.addToSendQ(pkt);
		}
		jpgcount = 0;
	}

	/**
	 * Pads the encoded audio with random bytes to whole AES blocks, encrypts it with key and
	 * frames it with the same 16-byte sub-header the receive side parses. A null buffer or a
	 * non-positive size sends nothing.
	 */
	public void sendAudio(int seq, byte[] encode_data, int encodeSize) throws Exception {
		if (encode_data != null && encodeSize > 0) {
			ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bytesOut);
			// pad to the AES block size with random bytes
			int pad_len = 16 - encodeSize % 16;
			// 16 - size % 16 gives 16 when the size is already aligned, so that case is reset to
			// no padding. For example, 100 bytes get 12 bytes of padding, while 32 bytes get none.
			if (pad_len >= 16) {
				pad_len = 0;
			}
			byte[] data = new byte[encodeSize + pad_len];
			System.arraycopy(encode_data, 0, data, 0, encodeSize);
			if (pad_len != 0) {
				byte[] pad = new byte[pad_len];
				random.nextBytes(pad);
				System.arraycopy(pad, 0, data, encodeSize, pad.length);
			}
			byte[] data_encode = MyCrypt.aes_ecb_encrypt(key, data);
			proto.setHeader(dataOut, (short) 197, data_encode.length + 16, 0);
			dataOut.writeShort(seq);
			dataOut.writeByte(pad_len);
			// version / rate
			dataOut.writeByte(0);
			// total
			dataOut.writeByte(1);
			// index
			dataOut.writeByte(0);
			// format
			dataOut.writeByte(1);
			dataOut.writeByte(clientId);
			// channel
			dataOut.writeByte(1);
			// bits
			dataOut.writeByte(16);
			dataOut.writeShort(0);
			// The timestamp is in 10 ms units, cut to 32 bits.
			dataOut.writeInt((int) (System.currentTimeMillis() / 10));
			dataOut.write(data_encode);
			dataOut.flush();
			byte[] buffer = bytesOut.toByteArray();
			// On UDP, audio goes to the latest peer; on TCP it is queued behind any earlier
			// packets.
			if (isTcpTimeOut) {
				udpSocket.send(peerip, peerport, buffer);
			} else {
				CameraPaacket pkt = new CameraPaacket();
				pkt.realData = buffer;
				pkt.size = buffer.length;
				CameraProtocol.this.addToSendQ(pkt);
			}
		}
	}

	/**
	 * Runs the periodic side of the stream: pan packets while video_roll is not CENTER, a version
	 * 0 ack and a JPG_FPS report. Both pacing settings give roughly 5 s between reports: 50 ticks
	 * of 100 ms, or 5 ticks of 1000 ms.
	 */
	private class EchoThread extends Thread {
		private boolean continuation = false;
		public void setContinuation(boolean value) {
			continuation = value;
		}
		@Override
		public void run() {
			int timeout_cnt = 0;
			int id = 1;
			int sleep_time = 1000;
			int quality_conut = 5;
			Log.i("sendecho thread start...");
			try {
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				DataOutputStream dataOut = new DataOutputStream(bytesOut);
				while ((!stopRun) && !stopEcho) {
					if ((encrypt == -126) || 
							(encrypt == -125) ||
							(encrypt == -124) || 
							(encrypt == -123)) {
						sleep_time = 100;
						quality_conut = 50;
						// A move packet goes out on every 100 ms tick for as long as a direction
						// other than CENTER is held. Its 4-byte body is the two direction bytes,
						// then the id (or 0 in continuation mode), then 0.
						if (video_roll != CENTER) {
							bytesOut.reset();
							proto.setHeader2(dataOut, (short) 115, 4, handle, 1, devSn);
							switch(video_roll) {
								case CameraProtocol.LEFT:
									dataOut.writeByte(0x01);
									dataOut.writeByte(0x00);
									break;
								case CameraProtocol.RIGHT:
									dataOut.writeByte(0xff);
									dataOut.writeByte(0x00);
									break;
								case CameraProtocol.TOP:
									dataOut.writeByte(0x00);
									dataOut.writeByte(0x01);
									break;
								case CameraProtocol.BOTTOM:
									dataOut.writeByte(0x00);
									dataOut.writeByte(0xff);
									break;
								default:
									dataOut.writeShort(0);
								}
								if (continuation) {
									dataOut.writeByte(0x00);
								} else {
									dataOut.writeByte(id);
								}
								dataOut.writeByte(0x00);
							dataOut.flush();
							byte[] buffer = bytesOut.toByteArray();
							if (isTcpTimeOut) {
								udpSocket.send(peerip, peerport,
										buffer);
							} else {
								CameraPaacket pkt = new CameraPaacket();
								pkt.realData = buffer;
								pkt.size = buffer.length;
								CameraProtocol.this.addToSendQ(pkt);
							}
						}
					} else {
						sleep_time = 1000;
						quality_conut = 5;
					}
					// Acks are sent only in version 0 mode, where frames arrive whole. The byte
					// counter is reported with 28 added, then cleared.
					if (timeout_cnt >= quality_conut) {
						if (version == 0) {
							sendAck();
						}
						Message msg = new Message();
						msg.what = JPG_FPS;
						msg.arg1 = jpg_total_len + 28;
						msg.arg2 = 5;
						Bundle data = new Bundle();
						data.putInt("quality", quality);
						msg.setData(data);
						handler.sendMessage(msg);
						jpg_total_len = 0;
						timeout_cnt = 0;
						// The pan id advances after each report unless continuation is set,
						// wrapping from 255 back to 1, so it never sends 0, the value continuation
						// uses.
						if(!continuation){
							id++;
							if(id>255)
								id = 1;
						}
						Log.d("sendEcho, seq: " + sequence + " totaldata: "+ msg.arg1
								+" quality: " + quality);
					}
					Thread.sleep(sleep_time);
					timeout_cnt++;
				}
			} catch (Exception e) {
				Log.e(e.getMessage());
			}
			// Clearing the field on exit lets startEcho create a new thread later.
			echoThread = null;
			Log.i("sendecho thread stoped!!!");
		}
	}

	/**
	 * Starts the echo thread only when none is running, so repeated frames do not spawn extra
	 * threads.
	 */
	private void startEcho() throws IOException, InterruptedException {
		if (echoThread == null) {
			stopEcho = false;
			echoThread = new EchoThread();
			echoThread.setName("echoThread");
			echoThread.start();
		}
	}

	/**
	 * In SynA mode this is the MD5 of the clientId byte, then authrand, then the password digest,
	 * which gives the 16 bytes the hello length byte announces. Outside SynA mode it returns null,
	 * which callers treat as sending no digest.
	 */
	private byte[] calc_auth_digest() throws IOException,
			NoSuchAlgorithmException {
		byte[] md5 = null;
		if (isSynA) {
			ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
			bufferOut.write(clientId);
			bufferOut.write(authrand);
			bufferOut.write(password_digests);
			md5 = MyCrypt.encodeByMd5(bufferOut.toByteArray(),
					bufferOut.toByteArray().length);
		}
		return md5;
	}

	/**
	 * Hashes a 16-byte block of fields (4 + 4 + 2 + 2 + 1 + 1 + 1 + 1), then keycode, authrand and
	 * the password digest. Only the low byte of errNo is included.
	 */
	public byte[] calc_syna_digest(int errNo) throws IOException,
			NoSuchAlgorithmException {
		byte[] rv = null;
		ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bufferOut);
		dataOut.writeInt(this.localIp);
		dataOut.writeInt(this.globalIp);
		dataOut.writeShort(this.localPort);
		dataOut.writeShort(0);
		dataOut.writeByte(this.encrypt);
		dataOut.writeByte(this.ackPeriodOrWin);
		dataOut.writeByte(this.clientId);
		dataOut.writeByte((byte) errNo);
		dataOut.write(this.keycode);
		dataOut.write(this.authrand);
		dataOut.write(this.password_digests);
		dataOut.flush();
		rv = MyCrypt.encodeByMd5(bufferOut.toByteArray(),
				bufferOut.toByteArray().length);
		return rv;
	}

	/**
	 * The continuation setting reaches the echo thread only if one is running at the time of the
	 * call.
	 */
	public synchronized void setVideoRoll(byte video_roll, boolean continuation) {
		this.video_roll = video_roll;
		if(echoThread!=null)
			echoThread.setContinuation(continuation);
	}
	public boolean getSupportSensit(){
		return this.support_sensit;
	}
	/**
	 * True while the TCP transport is in use.
	 */
	public boolean isTimeConnect(){
		return this.isTcpTimeOut==false;
	}
	/**
	 * Setting true makes every later send take the UDP branch.
	 */
	public void SetTcpTimeout(boolean is)
	{
		this.isTcpTimeOut=is;
	}
	public boolean getStop(){
		return this.stopRun;
	}
	public boolean getMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
}
