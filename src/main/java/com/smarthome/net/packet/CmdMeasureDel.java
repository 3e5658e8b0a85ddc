/*
 * Sends command 123 describing one measurement record, identified by time, fm_id and md_id,
 * together with its parameter list. Only a command 0 reply is accepted, and it has nothing to
 * decode.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdMeasureDel extends Packet {
	@Override
	public int makeSendBuffer(Bundle p) {
		errNo = 0;
		int time = p.getInt("time", 0);
		int fm_id = p.getInt("fm_id", 0);
		int md_id = p.getInt("md_id", 0);

		int data_count = 0;
		
		ArrayList<DsProtocol.BelterMeasureParameter> Parameter = (ArrayList<DsProtocol.BelterMeasureParameter>) p
				.getSerializable("Parameter");
		// A missing Parameter list sends zero parameters.
		if (Parameter != null)
			data_count = Parameter.size();

		try {
			// The length is 8 fixed bytes (time, fm_id, md_id, count and a pad byte) plus 5 per
			// parameter, which is a 4-byte value and a 1-byte type. Two parameters give 18.
			proto.setHeader(dataOut, (short) 123, 8 + data_count
					* 5, handle);
			dataOut.writeInt(time);
			dataOut.writeByte(fm_id);
			dataOut.writeByte(md_id);
			dataOut.writeByte(data_count);
		    dataOut.writeByte(0);	

		    for(int i = 0; i < data_count; i++) {
		    	// Each parameter is written as its raw MeasureData value followed by its type, the
		    	// same 5-byte layout the query reply uses.
		    	dataOut.writeInt(Parameter.get(i).MeasureData);
		    	dataOut.writeByte(Parameter.get(i).type);
		    }
			
			dataOut.flush();

		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte role, short cmd, int len, int handle,
			long serialNumber, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		if (cmd != 0) {
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(CMD_MESURE_DEL) OK");
	}

}
