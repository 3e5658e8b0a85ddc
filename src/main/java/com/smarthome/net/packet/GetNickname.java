/*
 * Fetches the nickname and email for a device serial. It sends command 34 with the 8-byte serial
 * as body and reads the command-35 reply into the data Bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetNickname extends Packet {
	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		// There is no default here, unlike the other packets, so a missing key gives the Bundle's
		// default long.
		long devSn = args.getLong("devicesn");
		try {
			proto.setHeader(dataOut, (short) 34, 8, handle);
			dataOut.writeLong(devSn);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	protected void processResult(byte proto, short cmd, int paramlen,
			int handle, long index, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		if (cmd != 35) {
			throw new DsProtocolException("response command error.");
		}
		// One 128-byte buffer is reused for both strings.
		byte[] sbuf = new byte[128];
		dataIn.skip(8);
		// The reply starts with 8 skipped bytes, then a length byte for each string, then the
		// strings themselves.
		byte nicklen = dataIn.readByte();
		byte emaillen = dataIn.readByte();
		dataIn.read(sbuf, 0, nicklen);
		String nickName = new String(sbuf, 0, nicklen, "UTF-8");
		// The email is decoded from the first emaillen bytes of this second read.
		dataIn.read(sbuf);
		String email = new String(sbuf, 0, emaillen, "UTF-8");
		data.putString("nickname", nickName);
		data.putString("email", email);
		Log.v("PROTO:(GetNickname) OK");
	}
}
