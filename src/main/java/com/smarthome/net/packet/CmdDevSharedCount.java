/*
 * Sends command 162 for one device serial, which goes both in the header and in the payload, and
 * accepts a reply echoing 162 without reading a body.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdDevSharedCount extends Packet{

	@Override
	public int makeSendBuffer(Bundle input) {
		int type = 0;
		errNo = 0;

		long devSn = input.getLong("devSn", dispatchServer.serialNumber);
		type = input.getInt("type", 0);
		try {			
			proto.setHeader2(dataOut, (short)162,  8+8, handle, 0, devSn);
			
			// The 16 bytes are the 8-byte devSn, the type byte, then 7 zero bytes.
			dataOut.writeLong(devSn);
			dataOut.writeByte(type);
			dataOut.writeByte(0);
			dataOut.writeShort(0);
			dataOut.writeInt(0);
			dataOut.flush();		
			
		} catch (IOException e) {
			failIo(e);
		}		

		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		
		if( cmd != 162) {
            throw new DsProtocolException("response command error.");
	    }		
		    
		Log.v("PROTO:(CMD_DEV_SHARED_COUNT) OK");
	}

}
