/*
 * Sends camera movement command 115 with one left-right byte and one up-down byte, and reads
 * nothing from the reply.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 命令字 0x73:摄像头移动
 *
 */
public class CmdVideoRoll extends Packet {

	@Override
	public int makeSendBuffer(Bundle req) {
		errNo = 0;
		long devSn = req.getLong("devicesn",dispatchServer.serialNumber);	
		// Bundle.getByte yields 0 when a key is absent, so an unset direction is sent as 0.
		byte left_right = req.getByte("left_right");
		byte up_down = req.getByte("up_down");
		try {
			// The body is 4 bytes: the two direction bytes and a 2-byte zero.
			proto.setHeader2(dataOut, (short) 115, 4, handle, 1, devSn);
			
			dataOut.writeByte(left_right);
			dataOut.writeByte(up_down);
			dataOut.writeShort(0);//backup
			dataOut.flush();
			Log.i("video roll, left_right:"+left_right+" up_down:"+up_down);
			
		}catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,DsProtocolException {
	}

}
