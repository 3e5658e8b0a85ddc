/*
 * Builds an authentication request and parses its reply. makeSendBuffer hashes the password (or
 * takes it as a hex digest), hashes that together with the caller's random bytes, and writes a
 * header, the device serial and the resulting digest to dataOut. processResult checks the reply
 * command, reads optional device type bytes and a run of version TLVs, and stores them in the data
 * bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyCrypt;
import com.smarthome.utils.MyUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class UserAuthK extends Packet {
	@Override
	public int makeSendBuffer(Bundle input) {
		byte[]		auth_digest;
		byte[]		md5_digest;

		// Reset so the return value reflects only this call; the NoSuchAlgorithmException branch
		// sets it to -1.
		errNo = 0;
		
		/* input */
		String pwd		= input.getString("pwd");
		boolean isMd5	= input.getBoolean("isMd5", true);
		byte[] random	= input.getByteArray("random");
		long devicesn	= input.getLong("devicesn");
		
		try {
			if( isMd5 ) {
				md5_digest = MyCrypt.encodeByMd5(pwd.getBytes(), pwd.getBytes().length);
			}
			else {
				// With isMd5 false the password string is taken to be the digest already written
				// as hex text.
				md5_digest = MyCrypt.hex2byte(pwd);
			}
			
			ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
			bufferOut.write(md5_digest);
			bufferOut.write(random);
			// Second MD5 over the digest followed by random, so the result depends on both; for
			// example a 16-byte digest plus 8 random bytes hashes 24 bytes.
			auth_digest = MyCrypt.encodeByMd5( bufferOut.toByteArray(), bufferOut.toByteArray().length );
			
			Log.v("random=" + MyUtils.hexToStr(random));

			// Payload length 24 is the 8-byte devicesn plus the 16-byte MD5 digest written below.
			proto.setHeader(dataOut, (short) 13, 24, handle);

			dataOut.writeLong(devicesn);
			dataOut.write(auth_digest);
			
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		} catch (NoSuchAlgorithmException e) {
			errNo = -1;
			errMsg = "md5 digest calc error";
			fail(e);
		}

		return errNo;
	}
	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		if (cmd != 0) {
			throw new DsProtocolException("response command error.");
		}

		int devtype			= 5;
		int devsubtype		= 0;
		int dfflags			= 0;
	    int tlv_type;
	    int tlv_len;
	    
		HashMap<Integer, String> verValues = new HashMap<Integer, String>();
		
		int plen = paramlen;
		
		// Replies shorter than 4 bytes keep the default values above.
		if( plen >= 4 ) {
			devtype			= dataIn.readUnsignedByte();
			devsubtype		= dataIn.readUnsignedByte();
			dfflags			= dataIn.readUnsignedByte();
			/* signal, not used */
			dataIn.readUnsignedByte();
			plen -= 4;
		}
		
		/* version TLVs */
		while( plen > 0 ) {
			// Each TLV takes 4 header bytes plus its value: with plen 9, one 5-byte value brings
			// plen to 0 and ends the loop.
			tlv_type	= dataIn.readUnsignedShort();
			tlv_len		= dataIn.readUnsignedShort();
			
			byte[] tlv_value = new byte[tlv_len];
			dataIn.read(tlv_value);
			
			// A repeated type overwrites the earlier value.
			verValues.put(tlv_type, new String(tlv_value, 0, tlv_len, "UTF-8").trim());
			
			plen -= 4 + tlv_len;
		}

		data.putInt("devtype", devtype);
		data.putInt("devsubtype", devsubtype);
		data.putInt("dfflags", dfflags);
		data.putSerializable("vervalues", verValues);
		
		Log.v("PROTO:(UserAuthK) OK. devtype=" + devtype + " devsubtype=" + devsubtype);
	}
}
