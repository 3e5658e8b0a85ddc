/*
 * Sends a one-byte picture quality setting as command 68 to the dispatch server's device, unless
 * the bundle names another serial. Nothing in the reply is checked.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;

import java.io.DataInputStream;
import java.io.IOException;

public class SetCameraQuality extends Packet{

	public SetCameraQuality() {
		super();
	}

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;		
		
		// A missing devicesn defaults to the dispatch server's serial, which selects the short
		// header below. Any other serial gets the extended header that carries the serial.
		long devSn = data.getLong("devicesn", dispatchServer.serialNumber);
		// Cut to a byte: 300 becomes 44.
		byte quality = (byte) data.getInt("quality");
		try {
			if(devSn == dispatchServer.serialNumber) {
				proto.setHeader(dataOut, (short)68, 1, handle);
			} else {
				proto.setHeader2(dataOut, (short)68, 1, handle, 0, devSn);
			}
			dataOut.writeByte(quality);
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
