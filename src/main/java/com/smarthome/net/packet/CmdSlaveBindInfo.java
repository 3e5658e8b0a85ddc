/*
 * Queries the bind information of slave devices under a device with command 186. The request is a
 * fixed 12-byte body. processResult parses a 12-byte head holding the device count, then one
 * 32-byte record per slave device, and puts the list under "slaveDev".
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.IpTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdSlaveBindInfo extends Packet{

	@Override
	public int makeSendBuffer(Bundle req) {				

		errNo = 0;
		long devSn=req.getLong("devSn",dispatchServer.serialNumber);			
		try {
			// The header is always addressed with dispatchServer's serial number. The requested
			// devSn, which defaults to that number, goes only into the body, after four zero
			// bytes.
			proto.setHeader2(dataOut, (short) 186, 12, handle, 3, dispatchServer.serialNumber);
			dataOut.writeByte(0);//request_mode
			dataOut.writeByte(0);//action
			dataOut.writeByte(0);
			dataOut.writeByte(0);
			dataOut.writeLong(devSn);
			dataOut.flush();
		}catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,DsProtocolException {
		if(cmd != 186) throw new DsProtocolException("response command error.");
		// The head is 1 skipped byte, the count, then 10 more skipped bytes.
		dataIn.skip(1);
		int count = dataIn.readUnsignedByte();//子设备总个数
		dataIn.skip(10);
		 		
		ArrayList<DsProtocol.slaveDev> slaveDev = new ArrayList<DsProtocol.slaveDev>();
		for(int i=0;i<count;i++)
		{
			DsProtocol.slaveDev slaveDev1 = proto.new_slaveDev();
			// Each record is 32 bytes: 8 serial, 4 IP, 6 skipped, four single-byte fields, 2
			// skipped, and 8 for the previous master's serial.
			slaveDev1.sn =dataIn.readLong();//子设备序号
			int ip_int = dataIn.readInt();
			// Only a nonzero int is converted, so 0 leaves ip
			// unset.
			if(ip_int!=0){
				String ip = IpTools.getInstance().intToIp(ip_int);
				slaveDev1.ip = ip;//子设备IP
			}
			dataIn.skip(6);
			slaveDev1.serials_type =dataIn.readUnsignedByte();
			slaveDev1.dev_type =dataIn.readUnsignedByte();//子设备类型
			slaveDev1.bind_errno =dataIn.readUnsignedByte();//请求错误类型
			slaveDev1.status =dataIn.readUnsignedByte();//绑定状态
			dataIn.skip(2);
			slaveDev1.other_master_sn =dataIn.readLong();//上一主设备序号
			slaveDev.add(slaveDev1);
		}
		data.putSerializable("slaveDev", slaveDev);
		Log.v("PROTO:(CMD_SLAVE_BIND_INFO) OK");
	}
}
