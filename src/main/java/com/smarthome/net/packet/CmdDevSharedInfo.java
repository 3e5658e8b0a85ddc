/*
 * Exchanges command 161: a list of shared devices, each with a fixed header and two tagged
 * strings. makeSendBuffer first sizes the payload from the SharedDevice list, then writes an
 * 8-byte prefix, dispatchServer.serialNumber and one record per device, padding name and desc to
 * multiples of 4. processResult reads the same layout back, copies the reply's master serial into
 * every device, and puts action, version and the device list into data.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdDevSharedInfo extends Packet{

	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		
		int action = 0;
		int len = 0;
		ArrayList<DsProtocol.PublicDevice> SharedDevice = null;
		
		input.getLong("devSn", dispatchServer.serialNumber);
		action = input.getInt("action", 0);
		SharedDevice = (ArrayList<DsProtocol.PublicDevice>)input.get("SharedDevice");	
		// A missing list counts as zero devices, so only the 16-byte prefix and serial are sent.
		if( SharedDevice != null) {
			len = SharedDevice.size();
		}
		
		// 16 is the prefix plus the 8-byte serial. Each device adds 32 (24 fixed bytes plus two
		// 4-byte string headers), plus its name and desc, each rounded up to a multiple of 4. A
		// 5-byte name becomes 5 + 4 - 1 = 8; an 8-byte name stays 8.
		int paramlen = 16;
		try {		
		    for(int i = 0; i < len; i++) {
		      paramlen += 32;
		      if( SharedDevice.get(i).name.getBytes("UTF-8").length%4 == 0) {
		          paramlen += SharedDevice.get(i).name.getBytes("UTF-8").length;
		      } else {
		    	  paramlen += SharedDevice.get(i).name.getBytes("UTF-8").length + 4 - SharedDevice.get(i).name.getBytes("UTF-8").length%4;
		      }
		      if( SharedDevice.get(i).desc.getBytes("UTF-8").length%4 == 0) {
		    	  paramlen += SharedDevice.get(i).desc.getBytes("UTF-8").length;
		      } else {
		    	  paramlen += SharedDevice.get(i).desc.getBytes("UTF-8").length + 4 - SharedDevice.get(i).desc.getBytes("UTF-8").length%4;
		      }
			}
				
			proto.setHeader2(dataOut, (short)161, paramlen, handle, 0, 0L);			
			dataOut.writeByte(action);
			// The reply reads this second prefix byte back as version.
			dataOut.writeByte(1);
			dataOut.writeByte(len);
			dataOut.writeByte(0);
			dataOut.writeInt(0);


			// The body carries dispatchServer.serialNumber, while the header was given serial 0.
			dataOut.writeLong(dispatchServer.serialNumber);
			
			
			int typelen_name  = 0;
			int typelen_desc  = 0;
		    for(int i = 0; i < len; i++)	{
		        dataOut.writeInt(SharedDevice.get(i).share_count);
		        // paramlen is reused as the per-device record length written after share_count; a
		        // 5-byte name and an empty desc give 32 + 8 + 0 = 40.
		        paramlen = 32;
		        if( SharedDevice.get(i).name.getBytes("UTF-8").length%4 == 0) {
		        	typelen_name = SharedDevice.get(i).name.getBytes("UTF-8").length;
		        } else {
		        	typelen_name = SharedDevice.get(i).name.getBytes("UTF-8").length + 4 - SharedDevice.get(i).name.getBytes("UTF-8").length%4;
		        }		        
		        paramlen += typelen_name;
		        
		        if( SharedDevice.get(i).desc.getBytes("UTF-8").length%4 == 0) {
		        	typelen_desc = SharedDevice.get(i).desc.getBytes("UTF-8").length;
		        } else {
		        	typelen_desc = SharedDevice.get(i).desc.getBytes("UTF-8").length + 4 - SharedDevice.get(i).desc.getBytes("UTF-8").length%4;
		        }
		        paramlen += typelen_desc;
		        
		        dataOut.writeShort(paramlen);
		        
		        dataOut.writeByte(SharedDevice.get(i).type);
		        dataOut.writeByte(0);
		        
		        dataOut.writeLong(SharedDevice.get(i).sn);
		        dataOut.writeShort(SharedDevice.get(i).province_id);
		        dataOut.writeShort(SharedDevice.get(i).town_id);
		        dataOut.writeShort(SharedDevice.get(i).category_id);
		        dataOut.writeShort(0);
		        
		        //1.name
		        dataOut.writeShort(1);	//type
		        dataOut.writeShort(typelen_name);	//len
		        dataOut.write(SharedDevice.get(i).name.getBytes("UTF-8"));
		        // Zero padding brings the name up to typelen_name, the length just declared.
		        for(int k = SharedDevice.get(i).name.getBytes("UTF-8").length; k < typelen_name; k++) {
		        	dataOut.writeByte(0);
		        }
		        
		        //2.desc
		        dataOut.writeShort(2);	//type
		        dataOut.writeShort(typelen_desc);	//len
		        dataOut.write(SharedDevice.get(i).desc.getBytes("UTF-8"));
		        for(int k = SharedDevice.get(i).desc.getBytes("UTF-8").length; k < typelen_desc; k++) {
		        	dataOut.writeByte(0);
		        }		        
		    }
			dataOut.flush();		
			
		} catch (IOException e) {
			failIo(e);
		}		

		return errNo;
	}

	@Override
	protected void processResult(byte roleType, short cmd, int paramlen, int handle,
			long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		
		if( cmd != 161) {
	        throw new DsProtocolException("response command error.");	        
		}
		
		int version = 0;
		int action = 0;
		int len = 0;
		ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();
	    
	    action = dataIn.readUnsignedByte();
	    version = dataIn.readUnsignedByte();
	    len = dataIn.readUnsignedByte();
	    dataIn.skip(1);
	    // The status is kept in errNo before the check, so on failure the device's code stays
	    // available to the caller.
	    errNo = dataIn.readInt();
	    if( errNo != 0) {
	        throw new DsProtocolException("response command error.");
	    }
	    
	    // The master serial appears once and is copied into every device record.
	    long mastersn = dataIn.readLong();
	    
	    int type = 0; 
	    int len_str = 0;
	    int param_len = 0;
	    for(int i = 0; i < len; i++) {
	    	DsProtocol.PublicDevice dev = proto.newPublicDevice();
	    	dev.master_sn = mastersn;
	    	dev.share_count = dataIn.readInt();
	    	// This per-device length counts from share_count onward, which is why the fixed 24
	    	// bytes include the share_count already read.
	    	param_len = dataIn.readUnsignedShort();
        	dev.type = dataIn.readUnsignedByte();
        	dataIn.skip(1);
        	dev.sn = dataIn.readLong();
        	dev.province_id = dataIn.readUnsignedShort();
        	dev.town_id = dataIn.readUnsignedShort();
        	dev.category_id = dataIn.readUnsignedShort();
  	  	    dataIn.skip(2);
  	  	  
  	  	    // remaining length after the fixed 24-byte device header
  	  	    param_len -= 24;
        	// String entries are parsed only for action 0. Each entry is a 2-byte type, a 2-byte
        	// length and that many bytes; type 1 fills name and type 2 fills desc. Example: with
        	// 16 bytes left, an 8-byte name entry leaves 4, and an empty desc entry leaves 0,
        	// ending the loop.
        	if( action == 0) {
        		while( param_len > 0) {
        			type = dataIn.readUnsignedShort();
                    len_str = dataIn.readUnsignedShort();
                    if( type == 1) {
                    	byte[] sbuf = new byte[len_str];
                    	dataIn.read(sbuf);
                    	dev.name = MyUtils.readNullString( sbuf, len_str);
                    }else if( type == 2) {
                    	byte[] sbuf = new byte[len_str];
                    	dataIn.read(sbuf);
                    	dev.desc = MyUtils.readNullString( sbuf, len_str);
                    }
                    param_len -= (4 + len_str);
        		}
        	}
	  	    
	  	    SharedDevice.add(dev);
	    }
	    
	    data.putInt("action", action);
	    data.putInt("version", version);
	    data.putSerializable("SharedDevice", SharedDevice);
	    
	    Log.v("PROTO:(CMD_DEV_SHARED_INFO) OK");
	}

}
