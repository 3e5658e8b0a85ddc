/*
 * Sends a remote-control key press as command 136 and parses the echoed reply. makeSendBuffer
 * writes a 12-byte block (zero errno, key_id, local_id, repeat, state count) and then 4 bytes per
 * state pair. processResult checks the command and error field, reads the same block back and
 * stores local_id, key_id, repeat and the state list in data.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdRemoteCtrl extends Packet {

	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		int local_id = args.getInt("local_id", 0);
		int key_id = args.getInt("key_id", 0);
		int repeat = args.getInt("repeat", 0);
		long masterSn = args.getLong("mastersn", dispatchServer.serialNumber);
		ArrayList<DsProtocol.RemoteState> RemoteState1 = new ArrayList<DsProtocol.RemoteState>();
		int num_state = 0;
		// Without a "RemoteState" list the request carries no state pairs.
		if ((RemoteState1 = (ArrayList<DsProtocol.RemoteState>) args.getSerializable("RemoteState")) != null) {
			num_state = RemoteState1.size();
		}
		try {
			// Example: 3 states give 12 + 3 * 4 = 24 bytes after the header.
			proto.setHeader2(dataOut, (short) 136, 12 + num_state * 4, handle, 1, masterSn);
			dataOut.writeInt(0);
			dataOut.writeInt(key_id);
			dataOut.writeShort(local_id);
			dataOut.writeByte(repeat);
			dataOut.writeByte(num_state);
			for (int i = 0; i < num_state; i++) {
				dataOut.writeShort(RemoteState1.get(i).state_id);
				dataOut.writeShort(RemoteState1.get(i).state_value);
			}
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte destrole, short cmd, int paramlen, int handle, long mastersn,DataInputStream dataIn) throws IOException, DsProtocolException{

		if(cmd != 136) {
			throw new DsProtocolException("response command error.");
		}
		int err = dataIn.readInt();
		// A nonzero device error is kept in errNo before the exception aborts parsing.
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		int key_id = dataIn.readInt();
		int local_id = dataIn.readUnsignedShort();
		int repeat = dataIn.readUnsignedByte();
		int num_state = dataIn.readUnsignedByte();
		ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
		// Each state pair is two unsigned shorts, 4 bytes in all, in the same order as the request
		// writes them.
		for (int i = 0; i < num_state; i++) {
			int state_id = dataIn.readUnsignedShort();
			int state_value = dataIn.readUnsignedShort();
			DsProtocol.RemoteState State = proto.newRemoteState(state_id, state_value);
			RemoteState.add(State);
		}
		data.putInt("local_id", local_id);
		data.putInt("key_id", key_id);
		data.putInt("repeat", repeat);
		data.putSerializable("RemoteState", RemoteState);
		Log.v("PROTO:(CMD_REMOTE_CTRL) OK");
	}
}
