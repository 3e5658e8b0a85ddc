/*
 * Sends command 127 carrying a client id, two version bytes and an opaque info blob, and accepts a
 * reply that echoes command 0 without reading a body.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdClientDebug extends Packet{

	@Override
	public int makeSendBuffer(Bundle input) {
		
		errNo = 0;
		byte client_id = input.getByte("client_id");
		byte majorVer = input.getByte("majorVer");
		byte minorVer = input.getByte("minorVer");
		byte[] info = input.getByteArray("info");
		
		try {
			// The payload is client_id, majorVer, minorVer and a pad byte, then a 4-byte length,
			// then info itself; a 10-byte info gives 8 + 10 = 18.
			proto.setHeader(dataOut, (short)127, 8+info.length, handle);
			
	        dataOut.writeByte(client_id);
	        dataOut.writeByte(majorVer);
	        dataOut.writeByte(minorVer);
	        dataOut.writeByte(0);
			
	        dataOut.writeInt(info.length);
	        dataOut.write(info);
	        
			dataOut.flush();		
			
		} catch (IOException e) {
			failIo(e);
		}
		
		return errNo;		
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen, int handle, long sn,
			DataInputStream dataIn) throws IOException, DsProtocolException {
		
		if( cmd != 0) {
	         throw new DsProtocolException("response command error.");	        
		}	
	    
	    Log.v("PROTO:(CMD_CLIENT_DEBUG) OK");
	}

}
