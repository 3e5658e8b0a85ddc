/*
 * Builds a query or update for alarm log records and decodes the reply. The request starts with a
 * zero byte and the action; action 0 asks for records from a start time, index and count, actions
 * 3, 5 and 6 send full records, and actions 4 and 8 send only zeroed fields. The reply's status
 * int must be 0, otherwise it is copied to errNo and raised; actions 0, 6 and 7 return records
 * under "Logs", and action 8 returns record ids under "uuids".
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdAlarmLog extends Packet {

	@Override
	public int makeSendBuffer(Bundle data) {
		
		this.errNo = 0;
		
		long mastersn = data.getLong("mastersn", this.dispatchServer.serialNumber);
		int action = data.getInt("action", 0);
		int query_start_time = data.getInt("query_start_time", 0);
		int query_start_index = data.getInt("query_start_index", 0);
		int query_want_num = data.getInt("query_want_num", 0);
		@SuppressWarnings("unchecked")
		ArrayList<DsProtocol.AlarmLog> Logs = (ArrayList<DsProtocol.AlarmLog>)data.getSerializable("Logs");
		int num=0;
		
		if (Logs != null) {
			num = Logs.size();
		}

		try {
			// Length is 16 for action 0 (byte, byte, short, int, int, short, short) and 8
			// otherwise, plus 24 per record; two records with action 3 give 8+48 = 56.
			this.proto.setHeader2(this.dataOut, (short) 146,
					(action==0?16:8)+num*(8+16), this.handle, 0, mastersn);
			
			this.dataOut.writeByte(0);
			this.dataOut.writeByte(action);
			if(action == 0) {
				this.dataOut.writeShort(0);
				this.dataOut.writeInt(0);
				this.dataOut.writeInt(query_start_time);
				this.dataOut.writeShort(query_start_index);
				this.dataOut.writeShort(query_want_num);
			}
			else if(action == 3 || action == 5 || action == 6) {
				this.dataOut.writeShort(num);
				this.dataOut.writeInt(0);
				for(int i=0;i<num;i++) {
					this.dataOut.writeInt(Logs.get(i).uuid);
					this.dataOut.writeInt(Logs.get(i).alarm_create_time);
					this.dataOut.writeInt(Logs.get(i).log_time);
					this.dataOut.writeShort(Logs.get(i).log_last_time);
					this.dataOut.writeShort(Logs.get(i).alarm_type);
					this.dataOut.writeShort(Logs.get(i).alarm_factoryid);
					this.dataOut.writeShort(Logs.get(i).local_id);
					this.dataOut.writeByte(Logs.get(i).has_video);
					// Three zero bytes pad each record to 24 bytes.
					this.dataOut.writeByte(0);
					this.dataOut.writeByte(0);
					this.dataOut.writeByte(0);
				}
			}
			else if(action == 4 || action == 8) {
				this.dataOut.writeShort(0);
				this.dataOut.writeInt(0);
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
		if (cmd != 146) {
			throw new DsProtocolException("response command error.");
		} else {
			int version = dataIn.readUnsignedByte();
			int action = dataIn.readUnsignedByte();
			int num = dataIn.readUnsignedShort();
			int err = dataIn.readInt();
			if(err != 0) {
				errNo = err;
				throw new DsProtocolException("response command error.");
			}
			ArrayList<DsProtocol.AlarmLog> Logs;
			// Each record is 24 fixed bytes, followed by a name of name_length bytes and a message
			// of msg_length bytes.
			if(action == 0 || action == 6 || action == 7) {
				Logs = new ArrayList<DsProtocol.AlarmLog>();
				for(int i=0;i<num;i++) {
					DsProtocol.AlarmLog log = proto.newAlarmLog();
					log.uuid = dataIn.readInt();
					log.alarm_create_time = dataIn.readInt();
					log.log_time = dataIn.readInt();
					log.log_last_time = dataIn.readUnsignedShort();
					log.alarm_type = dataIn.readUnsignedShort();
					log.alarm_factoryid = dataIn.readUnsignedShort();
					log.local_id = dataIn.readUnsignedShort();
					log.has_video = dataIn.readUnsignedByte();
					int name_length = dataIn.readUnsignedByte();
					int msg_length = dataIn.readUnsignedByte();
					dataIn.skip(1);
					
					byte[] name_byte = new byte[name_length];
					dataIn.read(name_byte, 0, name_length);
					// The name's last byte is zeroed so the scan stops within it; a zero length
					// skips this and yields an empty name.
					if (name_byte.length > 0) {
						name_byte[name_byte.length - 1] = 0;
					}
					int nameLen = 0;
					for (nameLen = 0; nameLen < name_byte.length; nameLen++) {
						if (name_byte[nameLen] == 0) {
							break;
						}
					}
					log.alarm_name = new String(name_byte, 0, nameLen, "UTF-8");
					byte[] msg_byte = new byte[msg_length];
					dataIn.read(msg_byte, 0, msg_length);
					// The message's last byte is not zeroed: with no zero byte, msgLen reaches
					// msg_length and the whole field is used.
					int msgLen = 0;
					for (msgLen = 0; msgLen < msg_byte.length; msgLen++) {
						if (msg_byte[msgLen] == 0) {
							break;
						}
					}
					log.alarm_msg = new String(msg_byte, 0, msgLen, "UTF-8");
					Logs.add(log);
				}
				data.putSerializable("Logs", Logs);
			}else if(action == 8) {
				int[] uuids = new int[num];
				for(int i=0;i<num;i++) {
					uuids[i] = dataIn.readInt();
				}
				data.putIntArray("uuids", uuids);
			}
			
			// Version and action are stored for every action; actions other than 0, 6, 7 and 8 add
			// nothing else.
			data.putInt("version", version);
			data.putInt("action", action);
			Log.v("PROTO:(CMD_ALARM_LOG) OK");
		}
	}
	
}
