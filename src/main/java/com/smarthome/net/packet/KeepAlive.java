/*
 * Sends a header-only command 2 with a zero-length body, and accepts command 3 as the answer
 * without reading anything from the reply.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class KeepAlive extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;		
		try {
			// Body length 0: nothing follows the header.
			proto.setHeader(dataOut, (short)2, 0, handle);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}
	
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 3)
			throw new DsProtocolException("response command error.");		
		// no body
		Log.v("PROTO:(KeepAlive) OK");
	}
}
