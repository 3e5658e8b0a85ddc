/*
 * Encodes a recording-timer request as command 157 and decodes the matching 158 reply. It uses the
 * same 76-byte timer record size as the plug-timer packet, but with a different field order.
 * makeSendBuffer writes a 12-byte block carrying action, count, switch_val and ac_id, then one
 * record per timer, into dataOut and returns errNo. processResult reads the block and records back
 * and publishes num, switch_val, the fourth block byte as "id", action and the timer list in data.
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

public class CmdRecTimerQ extends Packet
{
	@Override
	public int makeSendBuffer(Bundle args)
	{
		errNo = 0;
		ArrayList<DsProtocol.RecTimer> TimerList = new ArrayList<DsProtocol.RecTimer>();
		int action=args.getInt("action");
		TimerList=(ArrayList<DsProtocol.RecTimer>)args.getSerializable("Timer");
		// An absent "sn" sends to the dispatcher's own serial number; absent ac_id and switch_val
		// go out as 0.
		long sn = args.getLong("sn", dispatchServer.serialNumber);
		int ac_id=args.getInt("ac_id");
		int switch_val=args.getInt("switch_val");
		int paramLen=0;
		if(TimerList!=null){
			paramLen=TimerList.size();
		}
		
		try {
			// Length is 12 fixed bytes (four single bytes and two zero ints) plus 76 per timer;
			// two timers give 12 + 152 = 164.
			proto.setHeader2(dataOut, (short) 157, 12 + paramLen*76, handle, 3, sn);
			dataOut.writeByte(action);
			dataOut.writeByte(paramLen);
			dataOut.writeByte(switch_val);
			dataOut.writeByte(ac_id);
			dataOut.writeInt(0);//next_locationid
			dataOut.writeInt(0);
			int emptly_hart_byte=0;
			if(TimerList!=null){
				for (int i = 0 ; i < paramLen ; i++) {
						dataOut.writeByte(TimerList.get(i).id);
						dataOut.writeByte(TimerList.get(i).wday);
						dataOut.writeByte(TimerList.get(i).hours);
						dataOut.writeByte(TimerList.get(i).minute);

						dataOut.writeByte(TimerList.get(i).stat);
						dataOut.writeByte(TimerList.get(i).item_type);
						dataOut.writeShort(TimerList.get(i).duration);
						// location_time fills the 4-byte slot that the plug-timer record leaves as
						// zero.
						dataOut.writeInt(TimerList.get(i).location_time);
						byte[] nameBytes = TimerList.get(i).name.getBytes("UTF-8");
						// Encoded names beyond 64 bytes are truncated so each record keeps its
						// 76-byte size.
						dataOut.write(nameBytes, 0, Math.min(nameBytes.length, 64));
						// pad the name to 64 bytes
						for( int k=nameBytes.length;k<64;k++) {
							dataOut.writeByte(0);
							emptly_hart_byte++;
						}
				}
			}
			dataOut.flush();
			
		} catch (UnsupportedEncodingException e) {
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
			
		} catch (IOException e) {
			failIo(e);
		}
		
		return errNo;
	}
	
	@Override
	protected void processResult(byte cmdType, short cmd, int paramLen,
			int recvHandle, long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		
		if (cmd != 158) {
            throw new DsProtocolException("response command error.");
        }
		ArrayList<DsProtocol.RecTimer> TimerList = new ArrayList<DsProtocol.RecTimer>();
        int action = dataIn.readUnsignedByte();
        int num = dataIn.readUnsignedByte();
        data.putInt("num", num);
        int switch_val = dataIn.readUnsignedByte();
        data.putInt("switch_val", switch_val);
        // The fourth byte, written as ac_id in the request, is returned under the key "id".
        int last_id = dataIn.readUnsignedByte();
        data.putInt("id", last_id);
        // The next 4-byte field is read and discarded and the following 4 reserved bytes are
        // skipped, leaving the stream at the first record.
        dataIn.readInt();
        dataIn.skip(4);//reserve
		for (int i = 0 ; i < num ; i++) {
			DsProtocol.RecTimer Timer = proto.newRecTimer();
			Timer.id = dataIn.readUnsignedByte();
			Timer.wday = dataIn.readUnsignedByte();
			Timer.hours = dataIn.readUnsignedByte();
			Timer.minute = dataIn.readUnsignedByte();
			Timer.stat = dataIn.readUnsignedByte();
			Timer.item_type = dataIn.readUnsignedByte();
			Timer.duration = dataIn.readUnsignedShort();
			Timer.location_time = dataIn.readInt();
			byte[] sbuf = new byte[64];
			dataIn.read(sbuf, 0, 64);
			// Zeroing the final byte bounds the name at 63 bytes, since the scan then always stops
			// inside the buffer.
			sbuf[sbuf.length - 1] = 0;
			int nameLen = 0;
			for (int k = 0; k < sbuf.length; k++) {
				if (sbuf[k] == 0) {
					nameLen = k;
					break;
				}
			}
			Timer.name=new String(sbuf, 0, nameLen, "UTF-8");
			TimerList.add(Timer);
		}
		data.putInt("action", action);
        data.putSerializable("Timer", TimerList);
        // Unlike the plug-timer reply, no next_action value is published.
        Log.v("PROTO:(CMD_REC_TIMER_Q) OK");
	}
}
