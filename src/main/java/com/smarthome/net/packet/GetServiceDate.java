/*
 * Asks for the service information of one device as command 45 and expects command 46 back. The
 * service type and the expiry text are returned in the bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class GetServiceDate extends Packet{

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;	
		long deviceSerialNumber = data.getLong("devicesn");
       
		try {
			proto.setHeader(dataOut, (short) 45, 8, handle);			
			// The 8 bytes of the serial are the whole body, matching the length passed above.
			dataOut.writeLong(deviceSerialNumber);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}

    
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 46)
			throw new DsProtocolException("response command error.");		
 
		// The reply opens with an 8-byte long that is read and dropped before the type byte.
		dataIn.readLong();
		// 服务包类型
		int serviceType =dataIn.readUnsignedByte();
		byte[] sbuf = new byte[20];
		dataIn.read(sbuf);//服务到期时间
		// The text comes from the fixed 20-byte field through MyUtils.readNullString.
		String serviceDate = new String(MyUtils.readNullString(sbuf, sbuf.length));
		data.putInt("servicetype", serviceType);
		data.putString("servicedate", serviceDate);											
		Log.v("PROTO:(GetServiceDate) OK");
	}
}
