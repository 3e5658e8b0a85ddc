/*
 * Sends time-sync command 148 with an error code and a UTC seconds value taken from the request,
 * and checks only the command field of the reply.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 命令字 0x94:时间同步
 *
 */
public class CmdTimeSync extends Packet {

	/**
	 * These fields keep the request values from the last makeSendBuffer call. In processResult,
	 * the sn parameter shadows the sn field.
	 */
	private long sn;	
	private int err;
	private int second;
	@Override
	public int makeSendBuffer(Bundle req) {
		errNo = 0;
		sn = req.getLong("devicesn");	
		err = req.getInt("err");
		second = req.getInt("utc");
		try {
			// The body is two ints, 8 bytes in total.
			proto.setHeader2(dataOut, (short) 148, 8, handle, 0, sn);
			dataOut.writeInt(err);
			dataOut.writeInt(second);
			dataOut.flush();
		}catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,DsProtocolException {
		if(cmd != 148) throw new DsProtocolException("response command error.");
		
		Log.v("PROTO:(CMD_TIME_SYNC) OK");
	}

}
