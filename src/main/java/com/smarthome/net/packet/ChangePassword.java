/*
 * Builds a request that carries the MD5 digest of a new password for a device, and accepts a reply
 * with command 0 as success. A serial and a timestamp in seconds go ahead of the digest.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyCrypt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ChangePassword extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		int ret;

		this.errNo = 0;
		
		long mastersn = data.getLong("mastersn",
				this.dispatchServer.serialNumber);
		long devicesn = data.getLong("devicesn",
				this.dispatchServer.serialNumber);
		
		String pwd = data.getString("pwd");
		byte[] pwd_digest;
		
		// An empty password returns -1 and writes nothing.
		if (pwd.length() <= 0) {
			this.errNo = -1;
			this.errMsg = "password length is 0.";
			ret = errNo;
		} else {
			
			try {
				
				pwd_digest = MyCrypt.encodeByMd5(pwd.getBytes("UTF-8"), pwd.getBytes("UTF-8").length);

		    	// When devicesn is the dispatch server's own serial, setHeader is used; otherwise
		    	// setHeader2 also receives devicesn. Length 28 is the 8-byte serial, the 4-byte
		    	// timestamp and the 16-byte digest.
		    	if (devicesn == this.dispatchServer.serialNumber) {
					this.proto.setHeader(this.dataOut, (short) 29, 24+4, this.handle);
				} else {
					this.proto.setHeader2(this.dataOut, (short) 29, 24+4, this.handle, 3, devicesn);
				}
				
				// A devicesn of -1 puts mastersn in the body instead.
				if (devicesn == -1) {
					this.dataOut.writeLong(mastersn);
		    	} else {
			    	this.dataOut.writeLong(devicesn);
		    	}
				this.dataOut.writeInt((int)(System.currentTimeMillis()/1000));
				this.dataOut.write(pwd_digest, 0, 16);
				this.dataOut.flush();
			} catch (NoSuchAlgorithmException e) {
				this.errNo = -1;
				this.errMsg = "md5 digest calc error";
			} catch (UnsupportedEncodingException e) {

				this.errNo = -1;
				this.errMsg = "md5 digest calc error";
			} catch (IOException e) {
				this.failIo(e);
			}
			ret = this.errNo;

		}
		
		return ret;
	}

	@Override
	protected void processResult(byte cmdType, short cmd, int cmdLen,
			int cmdHandle, long cmdSerialNumber, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 0) {
        	throw new DsProtocolException("response command error.");
		} else {
			Log.v("PROTO:(ChangePassword) OK");
		}
	}

}
