/*
 * Sends command 188 to the serial taken from the "sn" key (default dispatchServer.serialNumber),
 * and accepts a reply that echoes 188.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdDevReboot extends Packet{

	@Override
	public int makeSendBuffer(Bundle input) {
		
		errNo = 0;

		long master_sn = input.getLong("sn", dispatchServer.serialNumber);
		int version = input.getInt("version");
		int flag = input.getInt("flag");
		
		try {
			proto.setHeader2(dataOut, (short)188, 4, handle, 3, master_sn);
			
			// The 4-byte payload is version, a pad byte, flag and a pad byte; writeByte keeps only
			// the low 8 bits of each int.
			dataOut.writeByte(version);
			dataOut.writeByte(0);
			dataOut.writeByte(flag);
			dataOut.writeByte(0);
			
			dataOut.flush();		
			
		} catch (IOException e) {
			failIo(e);
		}
		
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd,int paramlen, int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		
		if( cmd != 188) {
	        throw new DsProtocolException("response command error.");
		}		
	    
	    Log.v("PROTO:(CMD_DEV_REBOOT) OK");
	}

}
