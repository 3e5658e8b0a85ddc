/*
 * Builds a request that sets a list of phone numbers and decodes the echoed list into the data
 * bundle as action and phoneNum. After the status int come the action byte, the count byte and two
 * zero bytes, then one 16-byte zero-padded field per number.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdAlarmConfigPhone extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		
		this.errNo = 0;
		
		long mastersn = data.getLong("mastersn", this.dispatchServer.serialNumber);
		int action = data.getInt("action", 0);
		int num=0;
		
		String[] phoneNum = data.getStringArray("phoneNum");
		if (phoneNum != null && phoneNum.length > 0) {
			num = phoneNum.length;
		}

		try {
			// 8 fixed bytes plus 16 per number; 3 numbers give 56.
			this.proto.setHeader2(this.dataOut, (short) 143,
					8+num*16, this.handle, 1, mastersn);
			this.dataOut.writeInt(0);
			this.dataOut.writeByte(action);
			this.dataOut.writeByte(num);
			this.dataOut.writeShort(0);
			
			for (int i = 0; i < num; i++) {
				// An over-long number returns 5, with errNo untouched and the buffer left
				// unflushed.
				if (phoneNum[i].getBytes("UTF-8").length > 16) {
					return 5;
				}
				this.dataOut.write(phoneNum[i].getBytes("UTF-8"));
				for(int j = phoneNum[i].getBytes("UTF-8").length; j < 16; j++)
					this.dataOut.writeByte(0);
			}
			this.dataOut.flush();
		} catch (IOException e) {
			this.failIo(e);
		}

		return errNo;

	}

	@Override
	protected void processResult(byte cmdType, short cmd, int cmdLen,
			int cmdHandle, long cmdSerialNumber, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if (cmd != 143) {
			throw new DsProtocolException("response command error.");
		} else {
			int err = dataIn.readInt();
			if(err != 0) {
				errNo = err;
				throw new DsProtocolException("response command error.");
			}
			
			int action = dataIn.readUnsignedByte();
			int num = dataIn.readUnsignedByte();
			// Skips the two bytes that follow the count.
			dataIn.skip(2);
			String[] phoneNum = new String[num];
			
			for (int i = 0; i < num; i++) {
				byte[] phonenum_byte = new byte[16];
				dataIn.read(phonenum_byte, 0, 16);
				// The last byte is forced to 0 so the search always stops inside the field; numLen
				// is the index of the first zero byte, at most 15.
				phonenum_byte[phonenum_byte.length - 1] = 0;
				int numLen = 0;
				for (int j=0; j < phonenum_byte.length; j++) {
					if (phonenum_byte[j] == 0) {
						numLen = j;
						break;
					}
				}
				String phonenum_str = new String(phonenum_byte, 0, numLen, "UTF-8");
				phoneNum[i] = phonenum_str;
			}
			
			data.putInt("action", action);
			data.putStringArray("phoneNum", phoneNum);
			Log.v("PROTO:(CMD_ALARM_CONFIG_PHONE) OK");
		}
	}
	
}
