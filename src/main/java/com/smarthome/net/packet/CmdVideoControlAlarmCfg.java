/*
 * Writes and reads the alarm configuration of command 159, made up of a 64-byte alarm message and
 * a list of 16-byte phone numbers. makeSendBuffer lays these out after a 4-byte head of action and
 * count. processResult parses the same layout and returns the message, the numbers and the request
 * mode under the keys the request used.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CmdVideoControlAlarmCfg extends Packet {

	@Override
	public int makeSendBuffer(Bundle req) {
		errNo = 0;
		
		int count = 0;
		int action = req.getInt("action");
		String[] phone_list = req.getStringArray("phone_list");
		String alarm_msg = req.getString("msg");
		// A missing message is sent as 64 zero bytes.
		if(alarm_msg==null)alarm_msg="";
		long sn = req.getLong("devSn",dispatchServer.serialNumber);
		if(phone_list!=null)count=phone_list.length;
		try {
			// The length is 4 head bytes plus 64 message bytes plus 16 per number, so two numbers
			// give 68+32 = 100.
			proto.setHeader2(dataOut, (short) 159,68+(count)*16, handle, 3, sn);
			dataOut.writeByte(action);//请求模式
			dataOut.writeByte(count);//总共个数
			dataOut.writeShort(0);
			dataOut.write(alarm_msg.getBytes("UTF-8"));//信息长度为64
			// Zero padding fills the message slot from its encoded length up to 64 bytes.
			for(int j=alarm_msg.getBytes("UTF-8").length;j<64;j++)
				dataOut.writeByte(0);
			for(int i=0;i<count;i++){
				dataOut.write(phone_list[i].getBytes("UTF-8"));//号码长度为16
				for(int j=phone_list[i].getBytes("UTF-8").length;j<16;j++)
					dataOut.writeByte(0);
			}
			dataOut.flush();
		}
		catch (UnsupportedEncodingException e) {
			errNo = -1;
			errMsg = "utf-8 codeing is not supported";
		}
		catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn)
			throws IOException, DsProtocolException {
		if(cmd != 159) throw new DsProtocolException("response command error.");
		
		
		int request_mode = dataIn.readUnsignedByte();//请求模式
		int count = dataIn.readUnsignedByte();//总共个数
		dataIn.skip(2);//保留
		byte[] sbuf = new byte[64];
		dataIn.read(sbuf,0,64);
		// Zeroing the last byte makes the terminator scan always stop, so at most 63 message bytes
		// are kept. The same rule keeps at most 15 bytes of each number.
		sbuf[sbuf.length-1] = 0;
		int nameLen = 0;
		for(int i=0;i<sbuf.length;i++) 
		{
			if(sbuf[i]==0) 
			{
					nameLen = i; break;  //到结束符，退出循环
			}
		}
		String alarm_msg = new String(sbuf,0,nameLen,"UTF-8");
		// count is read as an unsigned byte, so the array has 0 to 255 entries.
		String[] phone_list = new String[count];
		for(int j=0;j<count;j++)
		{
			byte[] phoneBuf = new byte[16];
			dataIn.read(phoneBuf,0,16);
			phoneBuf[phoneBuf.length-1] = 0;
			int phoneLen = 0;
			for(int i=0;i<phoneBuf.length;i++) 
			{
				if(phoneBuf[i]==0) 
				{
					phoneLen = i; break;  //到结束符，退出循环
				}
			}
			phone_list[j] = new String(phoneBuf,0,phoneLen,"UTF-8");
		}
		// The reply's request mode is returned under "action", the key the request read it from.
		data.putInt("action", request_mode);
		data.putString("msg", alarm_msg);
		data.putStringArray("phone_list",phone_list);
		Log.v("PROTO:(CMD_VIDEO_CONTROL_ALARM_CFG) OK");
	}
}
