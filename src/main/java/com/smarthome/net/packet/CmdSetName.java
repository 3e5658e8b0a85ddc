/*
 * Sends the set-name command 113, which renames a module of a device identified by serial number.
 * The reply is accepted when its command field is 0, and no body is read.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 命令字 0x71:设置名称
 *
 */
public class CmdSetName extends Packet {

	@Override
	public int makeSendBuffer(Bundle req) {
		errNo = 0;
		long masterSn = req.getLong("mastersn", dispatchServer.serialNumber);
		long devSn = req.getLong("devicesn");	
		int module = req.getInt("module");
		String name = req.getString("name");
		try {
			int nameLen = name.getBytes("UTF-8").length;
			// The length is 12 fixed bytes (8 serial, 2 module, 1 name length, 1 pad) plus the
			// UTF-8 name, so "Lamp" gives 16. The name is encoded twice, once for the length and
			// once for the bytes.
			proto.setHeader2(dataOut, (short) 113, 12 + nameLen, handle, 3, masterSn);
			dataOut.writeLong(devSn);
			dataOut.writeShort(module);
			dataOut.writeByte(nameLen);
			dataOut.writeByte(0);
			dataOut.write(name.getBytes("UTF-8"));
			dataOut.flush();
		}
		catch (UnsupportedEncodingException e) {
			// An encoding failure is reported through errNo -1 and errMsg instead of failIo.
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		}catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,DsProtocolException {
		if(cmd != 0) throw new DsProtocolException("response command error.");
		
		Log.v("PROTO:(CMD_SET_NAME) OK");
	}

}
