/*
 * Builds a request that sets a device's nickname and email, and accepts a reply whose command is 0
 * as success.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class ChangeNickName extends Packet {



	@Override
	public int makeSendBuffer(Bundle data) {
		int ret = -1;
		
		this.errNo = 0;
		
		long devicesn = data.getLong("devicesn");
		String nickname = data.getString("nickname");
		String email = data.getString("email");
		// An empty nickname returns -1 and writes nothing.
		if (nickname.length() <= 0) {
			this.errNo = -1;
			this.errMsg = "Nickname input error.";
		} else {
			
			try {
				
				this.proto.setHeader(this.dataOut, (short) 28,
						10 + nickname.getBytes("UTF-8").length + email.getBytes("UTF-8").length, this.handle);
				this.dataOut.writeLong(devicesn);
				this.dataOut.writeByte(nickname.getBytes("UTF-8").length);
				this.dataOut.writeByte(email.getBytes("UTF-8").length);
				this.dataOut.write(nickname.getBytes("UTF-8"));
				if(email.length() > 0) {
					this.dataOut.write(email.getBytes("UTF-8"));
				}
				this.dataOut.flush();
			} catch (IOException e) {
				this.failIo(e);
			}
			ret = errNo;
		}
		return ret;
	}

	@Override
	protected void processResult(byte cmdType, short cmd, int cmdLen,
			int cmdHandle, long cmdSerialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if (cmd != 0) {
        	throw new DsProtocolException("response command error.");
		} else {
			Log.v("PROTO:(ChangeNickname) OK");
		}
	}
	
}
