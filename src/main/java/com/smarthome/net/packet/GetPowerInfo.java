/*
 * Requests a power report as command 167 for the serial given in the bundle, not the dispatch
 * server's serial. The reply becomes bundle entries: version, action, an error int and three power
 * figures. The reply layout mirrors the request: version and action bytes, then two padding bytes.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetPowerInfo extends Packet{

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;	
        int action  = data.getInt("action");
        int version = data.getInt("version");
        int time = data.getInt("time");
        long sn = data.getLong("sn");
        
		try {
				proto.setHeader2(dataOut, (short)167, 20,
						handle, 3, sn);
  
			// Version is written before action. The 20 passed above equals 1+1+2 bytes plus four
			// ints, and of those ints only the last, time, is nonzero.
			dataOut.writeByte(version);		
			dataOut.writeByte(action);	
			dataOut.writeShort(0);
			dataOut.writeInt(0);
			dataOut.writeInt(0);
			dataOut.writeInt(0);
			dataOut.writeInt(time);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}

    
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 167)
			throw new DsProtocolException("response command error.");		
		 
		
		DsProtocol.PowerInformatin PowerInfor =proto.newPowerInformatin();
		
		 int version = dataIn.readUnsignedByte();
		 int action = dataIn.readUnsignedByte();
		 // Skipping the padding short puts err_msg at the fifth body byte, followed by the three
		 // power ints in wire order.
		 dataIn.skip(2);
		 int err_msg = dataIn.readInt();
		 PowerInfor.total_pw = dataIn.readInt();
		 PowerInfor.period_pw = dataIn.readInt();
		 PowerInfor.period_time = dataIn.readInt();
		 
		data.putInt("version", version);
		data.putInt("action", action);
		data.putInt("err_msg", err_msg);
		// Both power figures go into the bundle as floats, so readers must use getFloat for them,
		// while period_time stays an int.
		data.putFloat("total_pw",PowerInfor.total_pw);											
		data.putFloat("period_pw",PowerInfor.period_pw);
		data.putInt("period_time",PowerInfor.period_time);	
		Log.v("PROTO:(CMD_PLUG_ELECTRIC_STAT) OK");
	}
}
