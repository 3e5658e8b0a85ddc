/*
 * Sends a 32-byte profile record as command 116: birth year and month, weight, height, sex,
 * career, step, id, action, a current flag and a 16-byte name. processResult decodes the same
 * layout into the data Bundle from a reply that must carry command 117.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CmdFmConfigQ extends Packet{

	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		
		int bd_year = input.getInt("bd_year");
		float weight = input.getFloat("weight");
		int bd_month = input.getInt("bd_month");
		int height = input.getInt("height");
		int sex = input.getInt("sex");
				
		int career = input.getInt("career");
		int step = input.getInt("step");
		int id = input.getInt("id");
		int action = input.getInt("action");
		
		boolean is_current = input.getBoolean("is_current");
		String name = input.getString("name");
		try {
			proto.setHeader(dataOut, (short)116,8+24, handle);
			dataOut.writeShort(bd_year);
			// The float weight is cast to int, dropping the fraction (62.7 becomes 62), and sent
			// as 2 bytes.
			dataOut.writeShort((int)weight);
			dataOut.writeByte(bd_month);
			dataOut.writeByte(height);
			dataOut.writeByte(sex);
			dataOut.writeByte(career);
			dataOut.writeByte(step);
			dataOut.writeByte(id);
			
			dataOut.writeByte(action);

			if( is_current) {
				dataOut.writeByte(1);
			}else {
				dataOut.writeByte(0);
			}
			
			// Four zero bytes put the name at offset 16, making 16 + 16 = 32 bytes, as declared in
			// the header.
			for(int ii = 0; ii < 4; ii++) {
				dataOut.writeByte(0);
			}			
			
			byte[] nameBytes = name.getBytes("UTF-8");
			// At most 16 name bytes are sent, and shorter names are zero-padded to 16.
			dataOut.write(nameBytes, 0, Math.min(nameBytes.length, 16));
	        for(int ii = name.getBytes("UTF-8").length; ii < 16; ii++)
	             dataOut.writeByte(0);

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
	protected void processResult(byte roleType, short cmd, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		if( cmd != 117) {
			throw new DsProtocolException("response command error.");
	    }

		int len = paramlen;
		// An empty reply leaves data untouched and logs nothing.
		if( len > 0) {
			int bd_year = dataIn.readUnsignedShort();
			int weight = dataIn.readUnsignedShort();
			
			int bd_month = dataIn.readUnsignedByte();
			int height = dataIn.readUnsignedByte();
			int sex = dataIn.readUnsignedByte();
			// This byte sits where the request sent career, and it is stored back under the
			// "career" key.
			int mature = dataIn.readUnsignedByte();
			
			int step = dataIn.readUnsignedByte();
			int id = dataIn.readUnsignedByte();
			int action = dataIn.readUnsignedByte();		
			
			boolean is_current = true;
			if(dataIn.readUnsignedByte() == 0) {
				is_current = false;
			}
			
			dataIn.skip(4);			
			
			byte[] sbuf = new byte[16];
			dataIn.read(sbuf, 0, 16);
			// nameLen starts at 16, so a name filling all 16 bytes with no zero is kept whole;
			// otherwise it stops at the first zero.
			int nameLen = sbuf.length;
			for(int i = 0; i < sbuf.length; i++) {
				if( sbuf[i] == 0) {
					nameLen = i;
					break;
				}
			}
			String name = new String( sbuf, 0, nameLen, "UTF-8");
			
			data.putInt("bd_year", bd_year);
			data.putInt("bd_month", bd_month);
			data.putInt("weight", weight);
			data.putInt("height", height);
			data.putInt("sex", sex);
			data.putInt("career", mature);
			data.putInt("id", id);
			data.putInt("action", action);
			
			data.putInt("step", step);
			data.putBoolean("is_current", is_current);
			data.putString("name", name);
	
		    Log.v("PROTO:(CMD_FM_CONFIG_Q) OK");
		}		
	}

}
