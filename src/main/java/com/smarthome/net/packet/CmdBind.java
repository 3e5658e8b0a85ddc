/*
 * Sends command 112 with a device serial number and a 16-byte password digest, putting mastersn
 * (default dispatchServer.serialNumber) in the header. The reply carries no body and must echo
 * command 0.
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
import java.util.Arrays;

public class CmdBind extends Packet{
	
	@Override
	public int makeSendBuffer(Bundle input) {
		byte[] digest = null;
		long mastersn = dispatchServer.serialNumber;
		mastersn = input.getLong("mastersn", dispatchServer.serialNumber);
		long devicesn = input.getLong("devicesn");
		String devpwd = input.getString("devpwd");
		errNo = 0;
		
		try {
			if( devpwd == null)	{
				// Without a password the digest field is 16 zero bytes, so the payload stays 24
				// bytes (8-byte devicesn plus 16).
				digest = new byte[16];
				Arrays.fill(digest, (byte)0);
			}else {
				digest = MyCrypt.encodeByMd5(devpwd.getBytes("UTF-8"), devpwd.getBytes("UTF-8").length);
			}			
			proto.setHeader2(dataOut, (short)112, 8+16, handle, 3, mastersn);
			dataOut.writeLong(devicesn);		
			dataOut.write(digest, 0, 16);
			dataOut.flush();		
			
		} catch (NoSuchAlgorithmException e) {
            // Digest or encoding failures set errNo to -1 and errMsg instead of throwing, and
            // nothing is written to dataOut.
            errNo = -1;
            errMsg = "md5 digest calc error";
		} catch (UnsupportedEncodingException e) {
            errNo = -1;
            errMsg = "md5 digest calc error";
		} catch (IOException e) {
			failIo(e);
		}		

		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		
		if( cmd != 0) {
            throw new DsProtocolException("response command error.");

	    }	
		    
		Log.v("PROTO:(CMD_BIND) OK");
	}

}
