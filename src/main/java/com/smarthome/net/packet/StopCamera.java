/*
 * Sends a one-byte client id as command 69 to stop a camera stream. It uses the short header for
 * the dispatch server's own device and the serial-carrying header otherwise, and accepts any
 * reply.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

public class StopCamera extends Packet{

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;		
		
		long devSn = data.getLong("devicesn", dispatchServer.serialNumber);
		int i = data.getInt("clientid");
		try {
			// Only the low byte of clientid is sent, so 256 goes out as 0.
			byte clientId = (byte) i;
			if(devSn == dispatchServer.serialNumber) {
				proto.setHeader(dataOut, (short)69, 1, handle);
			} else {
				proto.setHeader2(dataOut, (short)69, 1, handle, 0, devSn);
			}	
			dataOut.writeByte(clientId);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}

	@Override
	protected void processResult(byte role, short cmd, int length,
			int handle, long serialNumber, DataInputStream dataIn)
			throws IOException, DsProtocolException {
	}
}
