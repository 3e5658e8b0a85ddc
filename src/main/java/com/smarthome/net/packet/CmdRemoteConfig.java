/*
 * Reads or writes the configuration of remote-controlled devices through command 133. Action 0
 * sends a bare 8-byte query; any other action sends one device record whose size depends on
 * version, with version 1 adding a bind serial number and a 32-byte model name. processResult
 * checks the command and error field, then parses a count of device records, each with a 64-byte
 * name, optional version-1 fields and state pairs. It stores the action and device list in data.
 * The version byte read from the reply decides how every record in that reply is laid out.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdRemoteConfig extends Packet {

	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		// action 0 is a query
		int action = args.getInt("action", 0);
		int local_id = args.getInt("local_id", 0);
		int dev_type = args.getInt("dev_type", 0);
		int area_id = args.getInt("area_id", 0);
		int ability = args.getInt("ability", 0);
		int ir_id = args.getInt("ir_id", 0);
		int factory_id = args.getInt("factory_id", 0);
		int time_stamp_id = args.getInt("time_stamp_id", 0);
		String name = args.getString("name");
		long masterSn = args.getLong("mastersn", dispatchServer.serialNumber);
		int ir_addr = args.getInt("ir_addr", 0);
		int alarm_flag = args.getInt("alarm_flag", 0);
		ArrayList<DsProtocol.RemoteState> State = new ArrayList<DsProtocol.RemoteState>();
		int state_count = 0;
		int version = args.getInt("version", 0);
		long bind_sn = args.getLong("bind_sn", 0);
		String model_name = args.getString("model_name");

		// A missing "State" list leaves state_count at 0, so no state pairs are written.
		State = (ArrayList<DsProtocol.RemoteState>) args.getSerializable("State");
		if (State != null) {
			state_count = State.size();
		}
		try {
			// version 1 adds bind_sn and a 32-byte model name
			if (version == 1) {
				// For version 1 a request is 136 bytes plus 4 per state: the 96 base bytes plus an
				// 8-byte bind serial and a 32-byte model name; with 2 states that is 144.
				proto.setHeader2(dataOut, (short) 133, (action == 0)? 8:(136 + state_count * 4), handle,
						1, masterSn);
			} else {
				// The 96 bytes are 8 (errno, action, version, count) + 20 (ids and four ints) + 64
				// (name) + 4 (ir_addr, alarm_flag, reserved, state count); a query is just the
				// first 8.
				proto.setHeader2(dataOut, (short) 133, (action == 0)? 8:(96 + state_count * 4), handle,
						1, masterSn);
			}
			// errNo was set to 0 at the top of the method, so the errno field is sent as zero.
			dataOut.writeInt(errNo);
			dataOut.writeByte(action);
			dataOut.writeByte(version);
			if (action != 0) {
				// The record count is fixed at 1, so a request configures one device.
				dataOut.writeShort(1);
				dataOut.writeShort(local_id);
				dataOut.writeByte(dev_type);
				dataOut.writeByte(area_id);
				dataOut.writeInt(ability);
				dataOut.writeInt(ir_id);
				dataOut.writeInt(factory_id);
				dataOut.writeInt(time_stamp_id);
				// name must be non-null for non-query actions, since getBytes is called on it.
				dataOut.write(name.getBytes("UTF-8"));
				for (int j = name.getBytes("UTF-8").length; j < 64; j++) {
					dataOut.writeByte(0);
				}
				dataOut.writeByte(ir_addr);
				dataOut.writeByte(alarm_flag);
				dataOut.writeByte(0);
				dataOut.writeByte(state_count);
				if (version == 1) {
					dataOut.writeLong(bind_sn);
					// In version 1, model_name is likewise required and is zero-padded to 32
					// bytes.
					dataOut.write(model_name.getBytes("UTF-8"));
					for(int j=model_name.getBytes("UTF-8").length;j<32;j++){
						dataOut.writeByte(0);
					}
				}
				for (int j = 0; j < state_count; j++) {
					dataOut.writeShort(State.get(j).state_id);
					dataOut.writeShort(State.get(j).state_value);
				}

			}else{
				dataOut.writeShort(0);
			}
			dataOut.flush();
			System.out.println("\u53d1version: " + version);
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte destrole, short cmd, int paramlen, int handle, long mastersn,DataInputStream dataIn) throws IOException, DsProtocolException
	{
		if(cmd != 133) {
			throw new DsProtocolException("response command error.");
		}
		int err = dataIn.readInt();
		if (err != 0) {
			errNo = err;
			throw new DsProtocolException("response command error.");
		}
		int action = dataIn.readUnsignedByte();
		int version = dataIn.readUnsignedByte();
		// count is read as a signed short; a negative value makes the loop below run zero times.
		int count=dataIn.readShort();
		byte[] name;
		ArrayList<DsProtocol.RemoteAttri> ctrldevs =new ArrayList<DsProtocol.RemoteAttri>();
		for(int i=0;i<count;i++){
			DsProtocol.RemoteAttri ctrldev = proto.newRemoteAttri();
			ctrldev.local_id=dataIn.readShort();
			ctrldev.dev_type=dataIn.readUnsignedByte();
			ctrldev.area_id=dataIn.readUnsignedByte();
			ctrldev.ability=dataIn.readInt();
			ctrldev.ir_id=dataIn.readInt();
			ctrldev.factory_id=dataIn.readInt();
			ctrldev.time_stamp_id=dataIn.readInt();
			name=new byte[64];
			dataIn.read(name, 0, 64);
			// Zeroing the last byte caps the decoded name at 63 bytes.
			name[name.length - 1] = 0;
			int nameLen = 0;
			for (int k = 0; k < name.length; k++) {
				if (name[k] == 0) {
					nameLen = k;
					break;
				}
			}
			ctrldev.name=new String(name, 0, nameLen, "UTF-8");
			ctrldev.ir_addr = dataIn.readUnsignedByte();
			ctrldev.alarm_flag = dataIn.readUnsignedByte();
			dataIn.skip(1);//reserverd
			// n_state is always read, but whether its state pairs follow depends on version and
			// action below.
			int n_state=dataIn.readUnsignedByte();
		if (version == 1) {
			ctrldev.bind_sn = dataIn.readLong();
			byte[] module_name = new byte[32];
			dataIn.read(module_name, 0, 32);
			module_name[module_name.length - 1] = 0;
			int module_nameLen = 0;
			for (int i1 = 0; i1 < module_name.length; i1++) {
				if (module_name[i1] == 0) {
					module_nameLen = i1;
					break;
				}
			}
			ctrldev.module_name = new String(module_name, 0,
					module_nameLen, "UTF-8");
			// In version 1 replies with action 1, no state pairs are read; other actions read
			// n_state pairs.
			if (action != 1) {
				for(int j=0;j<n_state;j++){
					int state_id=dataIn.readUnsignedShort();
					int state_value=dataIn.readUnsignedShort();
					ctrldev.States.add(proto.newRemoteState(state_id, state_value));
				}
			}

			
		}else{
			// Replies of any other version always have their state pairs read after the state
			// count.
			for(int j=0;j<n_state;j++){
				int state_id=dataIn.readUnsignedShort();
				int state_value=dataIn.readUnsignedShort();
				ctrldev.States.add(proto.newRemoteState(state_id, state_value));
			}
		}
			ctrldevs.add(ctrldev);
		}
		data.putInt("action", action);
		data.putSerializable("ctrldev", ctrldevs);
		System.out.println("\u6536ctrldev: "+ctrldevs);
		Log.v("PROTO:(CMD_REMOTE_CONFIG) OK");
	}
}
