/*
 * Encodes a plug-timer request as command 125 and decodes the matching command 126 reply.
 * makeSendBuffer reads the action and an optional timer list from the Bundle. It writes a header,
 * an 8-byte block and one 76-byte record per timer into dataOut, then returns errNo. processResult
 * checks the reply command, walks the same record layout, and stores action, num, next_action and
 * the rebuilt timer list in data for the caller.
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

public class CmdPlugTimerQ extends Packet
{
	@Override
	public int makeSendBuffer(Bundle args)
	{
		errNo = 0;
		ArrayList<DsProtocol.PlugTimer> TimerList = new ArrayList<DsProtocol.PlugTimer>();
		int action=args.getInt("action");
		TimerList=(ArrayList<DsProtocol.PlugTimer>)args.getSerializable("Timer");
		// The target serial number falls back to the dispatcher's own when the Bundle has no "sn".
		long sn = args.getLong("sn", dispatchServer.serialNumber);
		int paramLen=0;
		// A missing "Timer" list is sent as a zero-count request, so only the 8-byte block follows
		// the header.
		if(TimerList!=null){
			paramLen=TimerList.size();
		}
		
		try {
			// Length is 8 fixed bytes plus 76 per timer: six single bytes, a 2-byte duration, a
			// 4-byte zero and a 64-byte name; three timers give 8 + 228 = 236.
			proto.setHeader2(dataOut, (short) 125, 8 + paramLen*76, handle, 3, sn);
			dataOut.writeByte(action);
			dataOut.writeByte(paramLen);
			dataOut.writeShort(0);//next_action
			dataOut.writeInt(0);
			int emptly_hart_byte=0;
			if(TimerList!=null){
				for (int i = 0 ; i < paramLen ; i++) {
						dataOut.writeByte(TimerList.get(i).id);
						dataOut.writeByte(TimerList.get(i).hours);
						dataOut.writeByte(TimerList.get(i).minute);
						dataOut.writeByte(TimerList.get(i).week);

						if(TimerList.get(i).enable){
							dataOut.writeByte(1);
						}else{
							dataOut.writeByte(0);
						}
						dataOut.writeByte(0);//reserve
						dataOut.writeShort(TimerList.get(i).last);
						dataOut.writeInt(0);
						byte[] nameBytes = TimerList.get(i).name.getBytes("UTF-8");
						// Names longer than 64 encoded bytes are cut to 64, so each record stays
						// 76 bytes.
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
		
		if (cmd != 126) {
            throw new DsProtocolException("response command error.");
        }
		ArrayList<DsProtocol.PlugTimer> TimerList = new ArrayList<DsProtocol.PlugTimer>();
        int action = dataIn.readUnsignedByte();
        int num = dataIn.readUnsignedByte();
        data.putInt("num", num);
        int next_action = dataIn.readUnsignedShort();
        dataIn.skip(4);//reserve
		for (int i = 0 ; i < num ; i++) {
			DsProtocol.PlugTimer Timer = proto.newPlugTimer();
			Timer.id = dataIn.readUnsignedByte();
			Timer.hours = dataIn.readUnsignedByte();
			Timer.minute = dataIn.readUnsignedByte();
			Timer.week = dataIn.readUnsignedByte();
			// Any nonzero byte counts as enabled.
			Timer.enable = dataIn.readUnsignedByte()!=0;
			dataIn.skip(1);//reserve
			Timer.last = dataIn.readUnsignedShort();
			// The slot that the request fills with zero carries an error code in the reply.
			Timer.errorcode = dataIn.readInt();
			byte[] sbuf = new byte[64];
			dataIn.read(sbuf, 0, 64);
			// Forcing the last byte to zero makes the scan below always find a terminator, so a
			// name is at most 63 bytes; for "Desk" followed by zeros, nameLen becomes 4.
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
        data.putInt("next_action", next_action);
        data.putSerializable("Timer", TimerList);
        Log.v("PROTO:(CMD_PLUG_TIMER_Q) OK");
	}
}
