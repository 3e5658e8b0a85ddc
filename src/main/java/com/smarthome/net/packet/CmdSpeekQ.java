/*
 * Sends command 199 with a client id and an operation in a 4-byte body. It expects a reply with
 * command 200 that carries an error code, the granted operation and a timeout, which processResult
 * puts into the data Bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 命令字 0xC7:
 */
public class CmdSpeekQ extends Packet{

	@Override
	public int makeSendBuffer(Bundle req) {
		this.errNo = 0;
		int clientId = req.getInt("clientId",0);
		int operate = req.getInt("operate",0);
		long masterSn = req.getLong("devicesn", dispatchServer.serialNumber);
		
		try {
			proto.setHeader2(dataOut, (short) 199, 4, handle, 1, masterSn);
			
			dataOut.writeByte(clientId);
			dataOut.writeByte(operate);
			dataOut.writeShort(0);
			
			dataOut.flush();
			
		} catch (IOException e) {
			failIo(e);
			e.printStackTrace();
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen, int handle,
			long sn, DataInputStream dataIn)throws IOException, DsProtocolException {
		if(cmd != 200) throw new DsProtocolException("response command error.");
		// The reply's error code goes straight into errNo. A nonzero value is printed and then
		// thrown before any other field is read.
		errNo = dataIn.readInt();		
		System.out.println("CMD_SPEEK_A: " + errNo);
		if(errNo != 0) throw new DsProtocolException("response an error.errNo = " + errNo);
		int operate = dataIn.readUnsignedByte();
		int timeout = dataIn.readUnsignedByte();
		data.putInt("operate", operate);
		data.putInt("timeout",timeout);
		//必须读出:2bytes
		dataIn.skip(2);
	}

}
