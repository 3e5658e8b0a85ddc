/*
 * Builds and parses the remote-state command 137. makeSendBuffer turns a Bundle holding an action,
 * a local id and a list of RemoteState pairs into a packet written to dataOut. processResult reads
 * the reply, which has the same layout, back into the data Bundle under the same keys. Both
 * methods use the errNo, proto and handle fields inherited from Packet.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdRemoteState extends Packet {
	
	@Override
	public int makeSendBuffer(Bundle req) {
		errNo = 0;
		int action = req.getInt("action", 0);
		int local_id = req.getInt("local_id", 0);
		// When the request has no "mastersn", the header is addressed with dispatchServer's serial
		// number.
		long masterSn = req.getLong("mastersn", dispatchServer.serialNumber);
		
		ArrayList<DsProtocol.RemoteState> RemoteState = (ArrayList<DsProtocol.RemoteState>)req.getSerializable("RemoteState");
		int count = 0;
		if(RemoteState==null)count=0;else
		count = RemoteState.size();
		// The body is 8 fixed bytes (4 error, 1 action, 1 count, 2 local id) plus 4 bytes per
		// state, so 3 states give 8+12 = 20.
		final int paramLen = 8+4*count;
		
		try 
		{			
				proto.setHeader2(dataOut, (short) 137, paramLen, handle, 1, masterSn);
				dataOut.writeInt(0);//err
				dataOut.writeByte(action);
				dataOut.writeByte(count);
				dataOut.writeShort(local_id);
				for(int i=0;i<count;i++)
				{
					dataOut.writeShort(RemoteState.get(i).state_id);
					dataOut.writeShort(RemoteState.get(i).state_value);
				}
				dataOut.flush();
				
		}
		catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}
	
	@Override
	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,DsProtocolException {
		if(cmd != 137) throw new DsProtocolException("response command error.");
		
		//读出包内容
		int err = dataIn.readInt();
		// A nonzero error code is stored in errNo before the throw, so the caller can still read
		// it.
		if(err!=0){errNo=err;throw new DsProtocolException("response command error.");}
		int action=dataIn.readUnsignedByte();
		int stateCount=dataIn.readUnsignedByte();
		int local_id=dataIn.readUnsignedShort();;
		ArrayList<DsProtocol.RemoteState> RemoteState = new ArrayList<DsProtocol.RemoteState>();
		for(int i=0;i<stateCount;i++)//解析state数据
		{
			int state_id=dataIn.readUnsignedShort();;
			int state_value=dataIn.readUnsignedShort();;
			DsProtocol.RemoteState State=proto.newRemoteState(state_id,state_value);
			RemoteState.add(State);
		}
		data.putInt("action", action);
		data.putInt("local_id", local_id);
		data.putSerializable("RemoteState", RemoteState);
		Log.v("PROTO:(CMD_REMOTE_STATE) OK");
	}

}
