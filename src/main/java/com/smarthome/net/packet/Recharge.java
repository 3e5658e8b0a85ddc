/*
 * Sends a recharge card password for one device as command 93. From the command 94 reply it takes
 * the result byte as errNo and the expiry text into the bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class Recharge extends Packet{
	
	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;
		long deviceSerialNumber = data.getLong("devicesn");
		String cardPassword  = data.getString("cardpwd");

		try {
			// The 24 covers an 8-byte serial plus 16 password bytes, so the body length only
			// agrees when the UTF-8 password is exactly 16 bytes.
			proto.setHeader(dataOut, (short) 93, 24, handle);
			dataOut.writeLong(deviceSerialNumber);
			dataOut.write(cardPassword.getBytes("UTF-8"));  
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return 0; 
	}
	
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 94)
			throw new DsProtocolException("response command error.");		
 
		// 充值结果
		errNo = dataIn.readByte();
		
		byte[] sbuf = new byte[20];
		dataIn.read(sbuf);//服务到期时间
		String serviceDate = new String(MyUtils.readNullString(sbuf, sbuf.length));
		data.putString("servicedate", serviceDate);											
		Log.v("PROTO:(Recharge) OK");
	}
}
