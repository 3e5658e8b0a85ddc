/*
 * Builds and parses command 189, which creates or edits an area (scene) and its event items.
 * makeSendBuffer reads the action, area fields and an AreaEvent list from the input Bundle, sizes
 * the payload from that list, then writes an 8-byte prefix and an action-specific body to dataOut.
 * processResult checks the echoed command and status, then decodes a list of areas (action 0) or
 * one area with its events (actions 1 and 3) into data.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdAreaConfig extends Packet{

	//区域操作类型
	public static final int TYPE_SCENCE = 1;
	public static final int TYPE_SCENCE_EVENT = 2;
	
	@Override
	public int makeSendBuffer(Bundle input) {
		errNo = 0;
		ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
		
		int action = input.getInt("action", 0);
		int area_id = input.getInt("area_id", 0);
		int image_id = input.getInt("image_id", 0);
		String area_name = input.getString("area_name");
		int item_num = input.getInt("item_num", 0);
		int create_time = input.getInt("create_time", 0);
		AreaEvents = (ArrayList<DsProtocol.AreaEvent>)input.getSerializable("AreaEvents");
		
		try {
			// Every action sends the 8-byte prefix: reserved, action, area_id, item_num and a zero
			// int.
			int paramlen = 8;
			if( action == 1) {	//新建场景
				// 80 is the prefix, plus 8 bytes of area_id, image_id, padding and create_time,
				// plus the 64-byte name. A type-1 event adds 12 (a 4-byte item header and an
				// 8-byte sn), and a type-2 event adds 8; one of each gives 80 + 12 + 8 = 100.
				paramlen = 80;
				
				// This loop counts every entry in AreaEvents, but the write loops use item_num.
				// The declared length matches the bytes written only when the two are equal.
				for(int i = 0; i < AreaEvents.size(); i++) {
					if(AreaEvents.get(i).obj_type == 1) {
						paramlen += (8 + 4);
					} else if(AreaEvents.get(i).obj_type == 2) {
						paramlen += (4 + 4);
					}
				}
			} else if( action == 4) {	//编辑已有场景预置区域
				// Editing sends no area header or name; two type-2 events give 8 + 8 + 8 = 24.
				paramlen = 8;
				
				for(int i = 0; i < AreaEvents.size(); i++) {
					if(AreaEvents.get(i).obj_type == 1) {
						paramlen += (8 + 4);
					} else if(AreaEvents.get(i).obj_type == 2) {
						paramlen += (4 + 4);
					}
				}
			}
			
			proto.setHeader2(dataOut, (short)189, paramlen, handle, 3, 0);
			
			dataOut.writeByte(0);
			dataOut.writeByte(action);			
			dataOut.writeByte(area_id);
			dataOut.writeByte(item_num);
			dataOut.writeInt(0);
			
			switch(action) {
			case 1:	//新建场景
				dataOut.writeByte(area_id);
				dataOut.writeByte(image_id);
				dataOut.writeShort(0);
				dataOut.writeInt(create_time);
				// At most 64 UTF-8 bytes are copied, and the next loop zero-pads up to 64, so a
				// 10-byte name is followed by 54 zeros.
				dataOut.write(area_name.getBytes("UTF-8"), 0, Math.min(area_name.getBytes("UTF-8").length, 64));
				for(int i = area_name.getBytes("UTF-8").length; i < 64; i++) {
					dataOut.writeByte(0);
				}
				for(int i = 0; i < item_num; i++) {
					DsProtocol.AreaEvent item_event = AreaEvents.get(i);
					// Each item is obj_type, a pad byte, a 2-byte payload size, then 8 bytes of sn
					// (type 1) or local_id plus 2 pad bytes (type 2).
					dataOut.writeByte(item_event.obj_type);
					dataOut.writeByte(0);
					if(item_event.obj_type == 1) {
						dataOut.writeShort(8);
						dataOut.writeLong(item_event.sn);
					} else if(item_event.obj_type == 2) {
						dataOut.writeShort(4);
						dataOut.writeShort(item_event.local_id);
						dataOut.writeShort(0);
					}
				}
				break;
			case 4:	//编辑已有场景预置区域
					for(int i = 0; i < item_num; i++) {
						DsProtocol.AreaEvent item_event = AreaEvents.get(i);
						dataOut.writeByte(item_event.obj_type);
						dataOut.writeByte(0);
						if(item_event.obj_type == 1) {
							dataOut.writeShort(8);
							dataOut.writeLong(item_event.sn);
						} else if(item_event.obj_type == 2) {
							dataOut.writeShort(4);
							dataOut.writeShort(item_event.local_id);
							dataOut.writeShort(0);
						}
					}
				break;
			default:
				
				break;
			}
			
			dataOut.flush();		
			
		} catch (IOException e) {
			failIo(e);
		}		
		
		return errNo;
	}

	
	@Override
	protected void processResult(byte roleType, short cmd, int paramlen, int handle,long sn, DataInputStream dataIn) throws IOException,DsProtocolException {
		
		if( cmd != 189) {
            throw new DsProtocolException("response command error.");	        
	    }		
		
	    int reserved = dataIn.readUnsignedByte();
	    int action = dataIn.readUnsignedByte();
	    int area_id = dataIn.readUnsignedByte();
	    int item_num = dataIn.readUnsignedByte();
	    // A non-zero status is kept in errNo before throwing, so the caller can read the device's
	    // code.
	    int err = dataIn.readInt();
	    if( err != 0) {	    		
	    	errNo = err;
	        throw new DsProtocolException("response command error.");
	    }
	    
	    data.putInt("action", action);
	    data.putInt("area_id", area_id);
	    data.putInt("item_num", item_num);
	    
	    // Each area record is 72 bytes: area_id, image_id, flag, a skipped byte, create_time and
	    // the 64-byte name.
	    if(action == 0){
	    	ArrayList<DsProtocol.Areas> Areas1 = new ArrayList<DsProtocol.Areas>();
 	    	
	    	for(int i = 0; i < item_num; i++) {
		    	DsProtocol.Areas area = proto.newAreas();		    		    
		    	area.area_id = dataIn.readUnsignedByte();
		    	area.image_id = dataIn.readUnsignedByte();
		    	area.flag = dataIn.readByte();
		    	dataIn.skip(1);
		    	area.create_time = dataIn.readInt();
		    	byte[] sbuf = new byte[64];
				dataIn.read(sbuf, 0, 64);
				// Zeroing the last byte guarantees a terminator, so nameLen is the first zero's
				// index (at most 63), and an empty name gives 0.
				sbuf[sbuf.length - 1] = 0;
				int nameLen = 0;
				for (int j = 0; j < sbuf.length; j++) {
					if (sbuf[j] == 0) {
						nameLen = j;
						break;
					}
				}
				area.name = new String(sbuf, 0, nameLen, "UTF-8");
				Areas1.add(area);
	    	}
	    	data.putSerializable("Areas", Areas1);
	    } else if((action == 1) || (action == 3)){	    	
	    	ArrayList<DsProtocol.AreaEvent> AreaEvents = new ArrayList<DsProtocol.AreaEvent>();
 	    	
	    	DsProtocol.Areas area = proto.newAreas();
	    		    	
	    	area.area_id = dataIn.readUnsignedByte();
	    	area.image_id = dataIn.readUnsignedByte();
	    	area.flag = dataIn.readByte();
	    	dataIn.skip(1);
	    	area.create_time = dataIn.readInt();
	    	byte[] sbuf = new byte[64];
			dataIn.read(sbuf, 0, 64);
			sbuf[sbuf.length - 1] = 0;
			int nameLen = 0;
			for (int j = 0; j < sbuf.length; j++) {
				if (sbuf[j] == 0) {
					nameLen = j;
					break;
				}
			}
			area.name = new String(sbuf, 0, nameLen, "UTF-8");
			
			data.putInt("area_id", area.area_id);
		    data.putInt("image_id", area.image_id);
		    data.putInt("create_time", area.create_time);
		    data.putString("area_name", area.name);
				    	
		    for(int i = 0; i < item_num; i++) {
		    	DsProtocol.AreaEvent areaEvent = proto.newAreaEvent();

		    	areaEvent.obj_type = dataIn.readByte();		   
		    	dataIn.skip(1);
		    	areaEvent.obj_data_size = dataIn.readShort();
		    	if( areaEvent.obj_type == 1) {
		    		areaEvent.sn = dataIn.readLong();
		    	} else if( areaEvent.obj_type == 2) {
		    		areaEvent.local_id = dataIn.readShort();
		    		dataIn.skip(2);
		    	}
		    	
		    	AreaEvents.add(areaEvent);
		    	area.AreaEvents.add(areaEvent);
		    }
		    
		    data.putSerializable("AreaEvents", AreaEvents);
	    }		
			    
	    Log.v("PROTO:(CMD_AREA_CONFIG) OK");	
	}
	

}
