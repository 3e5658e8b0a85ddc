/*
 * Asks the server to set up a camera video session for a device and drives the CameraProtocol
 * object through the replies. makeSendBuffer takes the object stored under "cameraObject" and
 * keeps it in a field. It then sends command 62 with the local and global addresses and the camera
 * port. processResult fills that same object in, so makeSendBuffer must run first on the same
 * instance. A command-63 reply carries keys and a digest that must match calc_syna_digest before
 * isSynA is set. A command-64 reply carries callback addresses. Both paths start the camera thread
 * and then call sendHello.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.ObjectMap;
import com.smarthome.proto.CameraProtocol;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.IpTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GetCamera extends Packet {
	private CameraProtocol camera;
	private long devSn;
	private boolean isSyna;

	/**
	 * Command 64 is registered here through addAssociate, and processResult handles it together
	 * with 63.
	 */
	public GetCamera() {
		this.addAssociate(64);
	}

	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		// The serial is saved in a field because StartCameraThread uses it later to pick this
		// device's entry in the shared IP list.
		devSn = args.getLong("devicesn", dispatchServer.serialNumber);
		String LocalIp = args.getString("localip");
		int localIp = IpTools.getInstance().ipToInt(LocalIp);
		int global_ip = args.getInt("global_ip");
		int agent = args.getInt("agent");
		camera = (CameraProtocol) getObject("cameraObject");
		// When the object is missing, the method returns -1 before writing any header, so nothing
		// is sent.
		if (camera == null) {
			errNo = -1;
			errMsg = "camera object is null";
			return errNo;
		}
		try {
			// A device that is the dispatch server itself gets the short header; any other device
			// gets setHeader2 carrying its serial.
			if (this.devSn == this.dispatchServer.serialNumber)
				this.proto.setHeader(this.dataOut, (short) 62, 22, this.handle);
			else
				this.proto.setHeader2(this.dataOut, (short) 62, 22, this.handle,
						0, this.devSn);

			// The body is 22 bytes: two 4-byte addresses, two 2-byte ports, four single bytes, and
			// the six fixed bytes that follow.
			this.dataOut.writeInt(localIp);
			this.dataOut.writeInt(global_ip);
			this.dataOut.writeShort(CameraProtocol.port);
			this.dataOut.writeShort(0);
			this.dataOut.writeByte((byte) agent);
			this.dataOut.writeByte(8);
			this.dataOut.writeByte(1);
			this.dataOut.writeByte(0);

			this.dataOut.writeByte(128);
			this.dataOut.writeByte(129);
			this.dataOut.writeByte(130);
			this.dataOut.writeByte(131);
			this.dataOut.writeByte(132);
			this.dataOut.writeByte(133);
			this.dataOut.flush();
		} catch (SocketException localSocketException) {
			// This catch must come before the IOException catch because SocketException is a
			// subclass; a socket failure reports its own message instead of going through failIo.
			errNo = -1;
			errMsg = "camera udp socket exception";
			return errNo;
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	/**
	 * Looks in the shared "CameraIpList" for this device and takes the first address whose rate is
	 * above 0 as the peer. Only that first match is used, because of the inner break. If the list
	 * is absent, the device is not found or no rate is positive, the peer keeps its previous
	 * values. The thread is started in every case.
	 */
	@SuppressWarnings("unchecked")
	private void StartCameraThread() throws SocketException {
		if (ObjectMap.getInstance().get("CameraIpList") != null) {
			List<DsProtocol.CameraIpList> CameraIpList1;
			CameraIpList1 = (ArrayList<DsProtocol.CameraIpList>) ObjectMap.getInstance()
					.get("CameraIpList");
			for (int i = 0; i < CameraIpList1.size(); i++)
				if (CameraIpList1.get(i).devSn == devSn) {
					for (int j = 0; j < CameraIpList1.get(i).IpList.size(); j++)
						if (CameraIpList1.get(i).IpList.get(j).rate > 0) {
							this.camera
									.setPeerip(CameraIpList1.get(i).IpList
											.get(j).ip);
							this.camera
									.setPeerport(CameraIpList1.get(i).IpList
											.get(j).port);
							break;
						}
					break;
				}
		}
		camera.startThread();
	}

	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long index, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		// The handle is taken from this reply, not from the one used when sending.
		if (cmd == 64) {
			camera.handle = handle;
			camera.callbackId = dataIn.readInt();
			camera.globalIp = dataIn.readInt();
			camera.globalPort = dataIn.readUnsignedShort();
			camera.callback_port = dataIn.readUnsignedShort();
			camera.callback_ip = dataIn.readInt();
			// This extra 4-byte field is read only to keep the stream aligned, and its value is
			// discarded.
			dataIn.readInt();
			Log.i("PROTO:(GetCamera) CMD_VIDEO_HELLO_REQ, globalip:"
					+ IpTools.getInstance().intToIp(camera.globalIp)
					+ " globalport:" + camera.globalPort);
			// Once a command-63 reply has succeeded, isSynA is true, so peer selection from the IP
			// list happens. Before that, the thread starts directly with the TCP timeout switched
			// on.
			if (camera.isSynA)
				StartCameraThread();
			else {
				camera.SetTcpTimeout(true);
				camera.startThread();
			}
			camera.sendHello();
		}
		// Layout: two addresses, two ports, four single bytes, then three 16-byte blocks for the
		// key, the auth random value and the expected digest.
		if (cmd == 63) {
			camera.localIp = dataIn.readInt();
			camera.globalIp = dataIn.readInt();
			camera.localPort = dataIn.readUnsignedShort();
			camera.globalPort = dataIn.readUnsignedShort();
			camera.encrypt = dataIn.readByte();
			camera.ackPeriodOrWin = dataIn.readByte();
			camera.clientId = dataIn.readByte();
			// The device status byte is stored in errNo, and calc_syna_digest also takes it, so it
			// becomes part of the digest being checked.
			errNo = dataIn.readByte();
			camera.keycode = new byte[16];
			dataIn.read(camera.keycode);
			camera.authrand = new byte[16];
			dataIn.read(camera.authrand);
			byte[] md5 = new byte[16];
			dataIn.read(md5);
			Log.i("PROTO:(GetCamera) OK, CMD_VIDEO_SYN_A, globalip:"
					+ IpTools.getInstance().intToIp(camera.globalIp)
					+ " globalport:" + camera.globalPort + " localIp:"
					+ IpTools.getInstance().intToIp(camera.localIp)
					+ " localPort:" + camera.localPort + " errNo: " + errNo);
			byte[] bs;
			try {
				// calc_key must run before the digest is computed. Any failure in either call
				// stops the thread and is rethrown wrapped as a protocol exception.
				camera.calc_key();
				bs = camera.calc_syna_digest(errNo);
			} catch (Exception e1) {
				camera.stopThread();
				throw new DsProtocolException(e1);
			}
			// The digest is checked before the device status. A mismatch therefore reports status
			// 3 even when errNo is also nonzero.
			if (!Arrays.equals(bs, md5)) {
				camera.stopThread();
				DsProtocolException e = new DsProtocolException(
						"wrong passwd.");
				e.setStatus(3);
				throw e;
			}
			if (errNo != 0) {
				camera.stopThread();
				throw new DsProtocolException("Device error.");
			}
			// The flag is set only after both checks pass. Later command-64 replies then go
			// through StartCameraThread.
			camera.isSynA = true;
			StartCameraThread();
			camera.sendHello();
		}
	}
}
