/*
 * Queries measurement records for a time range and family member with command 121, and decodes the
 * command 122 reply into a list of DsProtocol.BelterMeasureData stored under MeasureData. Each
 * reply record is an 8-byte head followed by parameter_count parameters. A parameter is 5 bytes: a
 * 4-byte raw value and a 1-byte type. processResult wraps each raw value in its own stream, and
 * getData turns it into a number and a unit chosen by the type.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdMeasureQ extends Packet {
	
	
	@Override
	public int makeSendBuffer(Bundle p) {
		errNo = 0;
		int begin_time = p.getInt("begin_time", 0);
		int end_time = p.getInt("end_time", 0);
		int fm_id = p.getInt("fm_id", 0);
		int type = p.getInt("type", 0);
		int count = p.getInt("count", 0);

		try {
			// The 16 bytes are begin and end time, then fm_id, type and count as single bytes,
			// then 5 zero pad bytes.
			proto.setHeader(dataOut, (short) 121, 16, handle);
			dataOut.writeInt(begin_time);
			dataOut.writeInt(end_time);
			dataOut.writeByte(fm_id);
			dataOut.writeByte(type);
			dataOut.writeByte(count);

			for (int i = 0; i < 5; i++)
				dataOut.writeByte(0);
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
		if (cmd != 122) {
	        throw new DsProtocolException("response command error.");
	    }
		DsProtocol.BelterMeasureData MeasureData;
        ArrayList<DsProtocol.BelterMeasureData> MeasureDataList = new ArrayList<DsProtocol.BelterMeasureData>();
        int len1 = len;
        // Each pass subtracts the bytes its record used, so the loop runs until len is consumed. A
        // record with 2 parameters uses 8 + 2*5 = 18 bytes.
        while (len1 > 0) {
        	MeasureData = proto.newBelterMeasureData();
        	
        	//32 bit
        	MeasureData.time = dataIn.readInt();
        	
        	//8 bit
        	MeasureData.fm_id = dataIn.readUnsignedByte();
        	MeasureData.md_id = dataIn.readUnsignedByte();
        	MeasureData.parameter_count = dataIn.readUnsignedByte();
        	//8 bit
    		dataIn.skip(1);
    		for(int i = 0; i < MeasureData.parameter_count; i++){
    			// This local array hides the data bundle field only inside the loop body. The
    			// putSerializable after the loop refers to the field again.
    			byte[] data = new byte[4];
    			dataIn.read(data);
    			DataInputStream dataStream = new DataInputStream(
                       new ByteArrayInputStream(data));
    			// In the reply stream the type byte follows the 4 value bytes, so the value has to
    			// be read first.
    			int type = dataIn.readUnsignedByte();

    			DsProtocol.BelterMeasureParameter MeasureParameter = getData(type, dataStream, data);
    			
    	        MeasureData.parameter.add(MeasureParameter);
    		}
    		
    		MeasureDataList.add(MeasureData);
    		len1 -= (MeasureData.parameter_count * 5 + 8);
        }
        
        data.putSerializable("MeasureData", MeasureDataList);
		Log.v("PROTO:(CMD_MESURE_Q) OK");
    }

       private DsProtocol.BelterMeasureParameter getData(int type, DataInputStream dataIn, byte[] data) throws IOException,
                    DsProtocolException {
    		
    		DsProtocol.BelterMeasureParameter Parameter = proto.newBelterMeasureParameter();
    		
    		DataInputStream dataInput = new DataInputStream(
                   new ByteArrayInputStream(data));
    		
    		// MeasureData keeps all 4 raw bytes as a big-endian int for every type. The decoded
    		// value below is read from the start of the same bytes through dataIn, which is the
    		// per-parameter stream and not the reply stream.
    		Parameter.MeasureData = dataInput.readInt();
    		
    		// Types 20, 21, 22 and 28 scale the first 16 bits by a tenth, and types 27, 29 and 30
    		// use them as they are. Type 31 uses only the first byte, and any other type leaves
    		// data and unit unset.
    		switch (type) {
    		case 20:  // 血氧	
    	        Parameter.data = dataIn.readUnsignedShort() / 10.0f;
    	        Parameter.unit = "%";
    	        break;
    		case 21:  // 血流灌注指数
    	        Parameter.data = dataIn.readUnsignedShort() / 10.0f;
    	        Parameter.unit = "%";
    	        break;
    		case 22:
    	        Parameter.data = dataIn.readUnsignedShort() / 10.0f;
    	        Parameter.unit = "kg";
    	        break;
    		case 27:  // 脉率
    	        Parameter.data = dataIn.readUnsignedShort();
    	        Parameter.unit = "1";
    	        break;
    		case 28: {  // 体重
    	        Parameter.data = dataIn.readUnsignedShort() / 10.0f;
    	        int unit_type = dataIn.readUnsignedByte();
    	        // The third byte selects the source unit, and the result is always converted to
    	        // kg. For example, raw 1500 with unit 1 is 150.0 × 0.45359, about 68.04. Unit 2
    	        // multiplies by 6.35, and any other value keeps the reading as kg.
    	        if(unit_type == 1) // 磅
    	        	Parameter.data = (float) (Parameter.data * 0.45359);
    	        else if(unit_type == 2) // 英石
    	        	Parameter.data = (float) (Parameter.data * 6.35);
    	        Parameter.unit = "kg";
    	        break;
    		   }
    		case 29: {  // 收缩压
    	        Parameter.data = dataIn.readUnsignedShort();
    	        // The third byte is read and not used.
    	        dataIn.readUnsignedByte();
    	        Parameter.unit = "mmHg";
    	        break;
    		   }
    		case 30: {   // 舒张压
    	        Parameter.data = dataIn.readUnsignedShort();
    	        dataIn.readUnsignedByte();
    	        Parameter.unit = "mmHg";
    	        break;
    		  }
    		case 31: { // 脉率
    	        Parameter.data = dataIn.readUnsignedByte();
    	        Parameter.unit = "次/分钟";
    	        break;
    		  }
    		default: {
    			break;
    			}		 
    		 }
    		Parameter.type = type;
    		return Parameter;
    }
   
}
