/*
 * Starts authentication by sending the local address, converted to an int by IpTools, as command
 * 11. It then reads the command 12 reply: 32 random bytes followed by the global address, both put
 * in the bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.IpTools;
import com.smarthome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class UserAuth extends Packet{

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;	
		
		String LocalIp = data.getString("localip");
		// Without localip nothing is written, so the send buffer stays empty and ERR_INTERNAL is
		// returned.
		if(LocalIp == null) {
			errNo = ERR_INTERNAL;
			errMsg = "local ip is null";
		} else {
			int localIp = IpTools.getInstance().ipToInt(LocalIp);
			try {
				proto.setHeader(dataOut, (short)11, 4, handle);
				dataOut.writeInt(localIp);
				dataOut.flush();
			} catch (IOException e) {
				failIo(e);
			}
		}
		return errNo; 
	}
	
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		byte[] random = new byte[32];
		if(cmd != 12)
			throw new DsProtocolException("response command error.");
		// The random bytes come first, and the address int follows right after them.
		dataIn.read(random, 0, 32);
		int global_ip = dataIn.readInt();
		data.putByteArray("random", random);
		data.putInt("global_ip", global_ip);
		Log.v("PROTO:(UserAuth) OK, random=" + MyUtils.hexToStr(random));
	}
}
