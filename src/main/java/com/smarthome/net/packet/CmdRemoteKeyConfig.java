/*
 * Queries or sets the key settings of one remote device through command 134. Action 0 sends an
 * 8-byte query holding just errno, action, a zero key count and local_id. Any other action appends
 * one key record with key_id, a valid flag, reserved bytes and a 64-byte name. processResult
 * checks the command and error field, then reads a count of 72-byte key records and stores
 * local_id, action and the key list in data.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class CmdRemoteKeyConfig extends Packet {

	@Override
	public int makeSendBuffer(Bundle args) {
		int reversed=0;
		errNo = 0;
		// action 0 is a query
		int action = args.getInt("action", 0);
		int local_id = args.getInt("local_id", 0);
		long masterSn = args.getLong("mastersn",dispatchServer.serialNumber);	
		int key_id = args.getInt("key_id", 0);
		boolean valid = args.getBoolean("valid", false);
		String name = args.getString("name");

		try {
			// A set request is 80 bytes: 8 shared bytes, 8 for key_id, the flag and three reserved
			// bytes, and 64 for the name.
			proto.setHeader2(dataOut, (short) 134, (action == 0) ? 8:(8+8+64),this.handle, 1, masterSn);
			dataOut.writeInt(reversed);								// errno
			dataOut.writeByte(action);
			if(action == 0) { 
				dataOut.writeByte(reversed);								// key_count = 0
				dataOut.writeShort(local_id);											// local_id
			}else{
				dataOut.writeByte(1);								// key_count = 1
				dataOut.writeShort(local_id);											// local_id
				dataOut.writeInt(key_id);
				dataOut.writeByte(valid ? 1 : 0 );
				dataOut.writeByte(reversed);											// reserved
				dataOut.writeShort(reversed);											// reserved
				// name must be present for non-query actions; shorter names are zero-padded to
				// keep the record at 80 bytes.
				dataOut.write(name.getBytes("UTF-8"));
				for(int j=name.getBytes("UTF-8").length;j<64;j++) dataOut.writeByte(reversed);
			}	
			dataOut.flush();
		}catch (UnsupportedEncodingException e) {
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte destrole, short cmd, int paramlen, int handle, long mastersn,DataInputStream dataIn) throws IOException, DsProtocolException{
		if(cmd != 134) {
			throw new DsProtocolException("response command error.");
		}
		int err = dataIn.readInt();
		if (err != 0) {
			// The device's error value stays in errNo so callers can read it after the exception.
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		int action = dataIn.readUnsignedByte();
		int count = dataIn.readUnsignedByte();
		int local_id = dataIn.readUnsignedShort();
		ArrayList<DsProtocol.RemoteKeyAttri> Attris = new ArrayList<DsProtocol.RemoteKeyAttri>();
		for(int i = 0; i < count; i++) {
			int key_id = dataIn.readInt();
			int valid = dataIn.readUnsignedByte();
			// Three reserved bytes follow the flag, matching the three written in the request.
			dataIn.skip(3);
			byte[] name_byte=new byte[64];
			dataIn.read(name_byte,0,64);
			// Zeroing the final byte keeps the decoded name within 63 bytes.
			name_byte[name_byte.length-1]=0;
			int nameLen=0;
			for (int j=0;j<name_byte.length;j++){
				if(name_byte[j]==0){
					nameLen=j;
					break;
				}
			}
			String name=new String(name_byte,0,nameLen,"UTF-8");
			// Every key is tagged with the single local_id from the reply block, and any nonzero
			// flag byte means valid.
			DsProtocol.RemoteKeyAttri KeyAttri = proto.newRemoteKeyAttri(key_id, local_id, (valid != 0) ? true : false, name);
			Attris.add(KeyAttri);
		}
		data.putInt("local_id", local_id);
		data.putInt("action", action);
		data.putSerializable("KeyAttri", Attris);
		Log.v("PROTO:(CMD_REMOTE_KEY_CONFIG) OK");
	}
}
