/*
 * Builds the command 164 request, which carries an action byte and an on/off flag for the device
 * whose serial the dispatch server holds. The same command's reply is decoded back into the action
 * and value keys of the reply bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetOneKeyState extends Packet{

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;	
        int action  = data.getInt("action");
        boolean value = data.getBoolean("value");
       
		try {
			proto.setHeader2(dataOut, (short)164, 4,  handle, 3,
					dispatchServer.serialNumber);			
			  
			// The body is 4 bytes, matching the length passed above: the action, the flag, then a
			// zero short. The action int is cut to its low byte.
			dataOut.writeByte(action);		
			dataOut.writeByte((value) ? 1 : 0);	
			dataOut.writeShort(0);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}

    
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 164)
			throw new DsProtocolException("response command error.");		
		
		int action = dataIn.readUnsignedByte();
		// Any nonzero byte reads as true, not only 1.
		boolean  value = (dataIn.readUnsignedByte() == 0) ? false  : true;
		data.putInt("action", action);
		data.putBoolean("value", value);
		Log.v("PROTO:(CMD_ALARM_SWITCH_CTL) OK");
		
	}
}
