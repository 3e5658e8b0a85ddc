/*
 * Builds the remote-code request, command 135, from Bundle arguments and parses a reply carrying
 * the same command number. The request is a 16-byte block (errno, action, timeout, local_id,
 * key_id, code type and length) followed by code bytes. The reply mirrors that block, and its
 * fields plus any code bytes are stored in data. A nonzero reply error is kept in errNo before an
 * exception ends parsing.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CmdRemoteCode extends Packet {


	@Override
	public int makeSendBuffer(Bundle args) {
		errNo=0;
		int errno = args.getInt("errno", 0);
		int action = args.getInt("action", 0);
		int key_id = args.getInt("key_id", 0);
		int local_id = args.getInt("local_id", 0);
		int code_type = args.getInt("code_type", 0);
		// Timeout defaults to 3 when the caller gives none.
		int timeout = args.getInt("timeout", 3);
		byte[] code = args.getByteArray("code");
		
		long masterSn = args.getLong("mastersn",dispatchServer.serialNumber);
		int code_len = 0;
		// action 10 takes the code length from the arguments
		if (action == 10) {
			code_len = args.getInt("code_len", 0);	
		} else if (code != null) {
			// For other actions the length is that of the supplied code array, or 0 when none is
			// given.
			code_len = code.length;
		}
		try {
			proto.setHeader2(dataOut, (short) 135, 16 + code_len, handle, 1, masterSn);
				dataOut.writeInt(errno);
				dataOut.writeByte(action);
				dataOut.writeByte(timeout);
				dataOut.writeShort(local_id);
				dataOut.writeInt(key_id);
				// Actions 0 and 6 send zero for both code type and code length and write no code
				// bytes.
				if(action == 0 || action == 6) {
					dataOut.writeShort(0);
					dataOut.writeShort(0);
				}else {
					dataOut.writeShort(code_type);
					dataOut.writeShort(code_len);
					if (code_len > 0) { 
						// For action 10 a single zero byte is written instead of the code array.
						if (action == 10) {
							dataOut.write(0);
						} else {
							dataOut.write(code);
						}
					}
				}
				dataOut.flush();
		} catch (UnsupportedEncodingException e) { 
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		}catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}


	@Override
	protected void processResult(byte destrole, short cmd, int paramlen, int handle, long mastersn,DataInputStream dataIn) throws IOException, DsProtocolException{

		if(cmd != 135) {
			throw new DsProtocolException("response command error..........");
		}
		int err = dataIn.readInt();
		// The device's error value stays in errNo so callers can read it after the exception.
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		int action = dataIn.readUnsignedByte(); 
		int timeout = dataIn.readUnsignedByte();
		int local_id = dataIn.readUnsignedShort();
		int key_id = dataIn.readInt();
		int code_type = dataIn.readUnsignedShort();
		int code_len = dataIn.readUnsignedShort();	
		data.putInt("action", action);
		data.putInt("timeout", timeout);
		data.putInt("key_id", key_id);
		data.putInt("local_id", local_id);
		data.putInt("code_type", code_type);
		data.putInt("code_len", code_len);
		if(code_len>0){			
			byte[] code = new byte[code_len];
			dataIn.read(code);
			data.putByteArray("code", code);
		}
		Log.v("PROTO:(CMD_REMOTE_CODE) OK");
	}
}
