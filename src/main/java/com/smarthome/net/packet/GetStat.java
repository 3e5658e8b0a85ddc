/*
 * Requests usage statistics for one device as command 22 (reply 23). The fixed counters, the
 * history records and the current records are unpacked into the bundle. The serial sent is kept in
 * a field so the reply can be checked against it, so the same instance must build the request
 * before it handles the reply.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class GetStat extends Packet{

	private long deviceSerialNumber;

	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;	
		
		deviceSerialNumber = data.getLong("devicesn");
		try {
			proto.setHeader(dataOut, (short) 22, 8, handle);

			dataOut.writeLong(deviceSerialNumber);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}

    
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 23)
			throw new DsProtocolException("response command error.");		
		
		long device_serial = dataIn.readLong();
		if(device_serial != deviceSerialNumber) throw new DsProtocolException("wrong device serial");
		// stat_len must equal the body length minus the 8-byte serial and this 2-byte field; for
		// example, a body of 110 requires 100.
		short stat_len = dataIn.readShort();
		if(stat_len <= 0 || stat_len != (length - 10))
			throw new DsProtocolException("wrong stat len");
		int dev_online_minute = dataIn.readInt();
		int child_online_minute = dataIn.readInt();
		int study_enable = dataIn.readUnsignedByte();
		int play_enable = dataIn.readUnsignedByte();
		int qq_enable = dataIn.readUnsignedByte();
		dataIn.skipBytes(1); // reserve
		int remain_minute = dataIn.readUnsignedShort();		
		int cur_stat_offset = dataIn.readUnsignedShort();
		// The offset counts from the start of the stat block, whose fixed part read above is 16
		// bytes, and the history fills the gap after it. Offset 40 gives 24 history bytes and,
		// with stat_len 100, leaves 60 bytes for current records.
		int his_len = cur_stat_offset - 16;
		DsProtocol.HisStat[] hisStat = proto.parseHisStat(his_len, dataIn);
		if(hisStat == null) throw new DsProtocolException("wrong history stat info");
		DsProtocol.CurStat[] curStat = proto.parseCurStat(dataIn, stat_len - cur_stat_offset);
		if(curStat == null) throw new DsProtocolException("wrong current stat info");

		data.putInt("dev_online_minute", dev_online_minute);
		data.putInt("child_online_minute", child_online_minute);
		data.putInt("study_enable", study_enable);
		data.putInt("play_enable", play_enable);
		data.putInt("qq_enable", qq_enable);
		data.putInt("remain_minute", remain_minute);
		// Both arrays are stored as Serializable, so readers cast getSerializable back to the
		// array types.
		data.putSerializable("hisStat", hisStat);
		data.putSerializable("curStat", curStat);
		Log.v("PROTO:(GetStat) OK");
	}
}
