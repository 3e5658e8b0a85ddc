/*
 * Encodes and decodes the scene configuration command 168. For action TYPE_SCENCE the request
 * carries a full scene record (id, icon, time and a 64-byte name) followed by item_num event
 * records, each either a switch device or a code device. Other actions send only an 8-byte head.
 * processResult reads a head that holds an error code, then reads either a list of scene summaries
 * (action 0) or one scene with its events (actions 1 and 3), and stores the result in the data
 * Bundle.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdScenceConfig extends Packet {
	
	/**
	 * Values of action; only TYPE_SCENCE changes the request body layout here.
	 */
	public static final int TYPE_SCENCE = 1;
	public static final int TYPE_SCENCE_EVENT = 2;
	
	
	@Override
	public int makeSendBuffer(Bundle req) {
		errNo = 0;
		ArrayList<DsProtocol.ScenceEvent> scenceEvents = new ArrayList<DsProtocol.ScenceEvent>();
		int action = req.getInt("action", 0);
		int scene_id = req.getInt("scene_id", 0);
		int image_id = req.getInt("image_id", 0);
		String scence_name = req.getString("scence_name");
		int item_num = req.getInt("item_num", 0);
		int create_time = req.getInt("create_time", 0);
		
		scenceEvents = (ArrayList<DsProtocol.ScenceEvent>)req.getSerializable("ScenceEvents");
		try 
		{
			int paramLen = 0;
			// For a scene, 80 counts the 8-byte head plus 72 scene bytes (1 id, 1 icon, 2 flag, 4
			// time, 64 name). A switch event adds 88 bytes (2 id, 2 index, 64 name, 2 type, 2
			// size, 16 data), and a code event adds 72 plus its 4+4*key_num data bytes. For
			// example, one switch event and one code event with 2 keys give 80+88+84 = 252.
			if(action==TYPE_SCENCE){
				//计算数据包长度paramLen
				paramLen = 80;
				for(int i=0;i<scenceEvents.size();i++)
				{
					if(scenceEvents.get(i).obj_type==1){
						paramLen = paramLen+88;
					}else if(scenceEvents.get(i).obj_type==2){
						paramLen = paramLen+76+scenceEvents.get(i).scenceCodeDevice.key_num*4;
					}
				}
			}else{
				paramLen = 8;
			}
			
			// The header takes the computed length before any body byte is written, so paramLen
			// has to match exactly what the branches below emit.
			proto.setHeader2(dataOut, (short) 168, paramLen, handle, 3, 0L);

			DsProtocol.ScenceEvent item_event;
			DsProtocol.ScenceSwitchDevice item_obj_switch;
			DsProtocol.ScenceCodeDevice item_obj_code;
			int obj_data_size;
			// This is the 8-byte head that every action sends: request mode 0, action, scene id,
			// item count and 4 unused bytes.
			dataOut.writeByte(0);
			dataOut.writeByte(action);
			dataOut.writeByte(scene_id);
			dataOut.writeByte(item_num);
			
			dataOut.writeInt(0);//不用
			if(action==TYPE_SCENCE){
				dataOut.writeByte(scene_id);//场景id
				dataOut.writeByte(image_id);//场景图标
				dataOut.writeShort(0);//标记：星标
				dataOut.writeInt(create_time);//创建时间
				// The name is cut or zero-padded to 64 bytes, so the body matches paramLen.
				dataOut.write(scence_name.getBytes("UTF-8"), 0, Math.min(scence_name.getBytes("UTF-8").length, 64));
				for(int j=scence_name.getBytes("UTF-8").length;j<64;j++)	{
					dataOut.writeByte(0);
				}
				for(int i=0;i<item_num;i++){
					item_event = scenceEvents.get(i);
					// Each event starts with 68 bytes (id, index and a 64-byte name) before its
					// type-specific part.
					dataOut.writeShort(item_event.event_id);//item_id
					dataOut.writeShort(0);//index
					dataOut.write(item_event.name.getBytes("UTF-8"));
					for(int j=item_event.name.getBytes("UTF-8").length;j<64;j++)	{
						dataOut.writeByte(0);
					}
					
					dataOut.writeShort(item_event.obj_type);//类型，子设备
					if(item_event.obj_type==1){
						// Switch data is 16 bytes: 8 serial, 2 mode, 1 flag, 1 action and 4
						// unused.
						obj_data_size = 16;
						item_obj_switch = item_event.scenceSwitchDevice;
						dataOut.writeShort(obj_data_size);//size
						dataOut.writeLong(item_obj_switch.device_sn);
						dataOut.writeShort(item_obj_switch.mode_id);//模式号
						dataOut.writeByte(item_obj_switch.flag);//操作
						// The boolean action is inverted on the wire: false is sent as 1 and true
						// as 0, which matches how processResult maps them back.
						if(item_obj_switch.action==false){
							dataOut.writeByte(1);
						}else if(item_obj_switch.action==true){
							dataOut.writeByte(0);
						}
						dataOut.writeInt(0);//不用						
					}else if(item_event.obj_type==2){
						item_obj_code = item_event.scenceCodeDevice;
						int key_id_len = item_obj_code.array_key_id.length;
						// The size field counts the 4-byte code head (local id, key count, pad)
						// plus 4 bytes per key id, so 3 keys give 16.
						obj_data_size = 4+key_id_len*4;
						dataOut.writeShort(obj_data_size);//size
						dataOut.writeShort(item_obj_code.local_id);						
						dataOut.writeByte(key_id_len);//按键个数
						dataOut.writeByte(0);//不用
						for(int k=0;k<key_id_len;k++){
							dataOut.writeInt(item_obj_code.array_key_id[k]);
						}
					}					
				}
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
		if(cmd != 168) throw new DsProtocolException("response command error.");
		
		//读出包内容
		ArrayList<DsProtocol.Scence> Scences = new ArrayList<DsProtocol.Scence>();
		ArrayList<DsProtocol.ScenceEvent> scenceEvents = new ArrayList<DsProtocol.ScenceEvent>();
		// The reply head mirrors the request head, except that the error code takes the place of
		// the unused int.
		dataIn.readUnsignedByte();//request_mode
		int action = dataIn.readUnsignedByte();
		int scene_id = dataIn.readUnsignedByte();
		int item_num = dataIn.readUnsignedByte();//总个数
		int err = dataIn.readInt();
		if(err!=0){errNo=err; throw new DsProtocolException("response command error.");}
						
		 
		data.putInt("action", action);
		data.putInt("scene_id", scene_id);
		data.putInt("item_num", item_num);
		int nameLen = 0;
		byte[] sbuf;
		// Action 0 returns item_num scene summaries of 72 bytes each, which are stored under
		// "Scences".
		if(action==0){
			for(int i=0;i<item_num;i++)
			{
				DsProtocol.Scence scence = proto.newScence();
				scence.scene_id = dataIn.readUnsignedByte();	//场景id
				scence.image_id = dataIn.readUnsignedByte();	//场景图标
				scence.flag = dataIn.readByte();	//标记：星标
				dataIn.skip(1);				//不用
				scence.create_time = dataIn.readInt();	//创建时间
				
				sbuf = new byte[64];
				dataIn.read(sbuf,0,64);
				// Forcing the last byte to 0 guarantees that the scan below finds a terminator.
				// nameLen is therefore always set to the index of the first zero, and a full
				// 64-byte name is cut to 63 bytes.
				sbuf[sbuf.length - 1] = 0;
				
				for(int j=0;j<sbuf.length;j++) 
				{
					if(sbuf[j]==0) 
					{
						nameLen = j; 
						break;//到结束符，退出循环
					}
				}
				scence.name = new String(sbuf, 0, nameLen, "UTF-8");
				Scences.add(scence);
			}
			data.putSerializable("Scences",Scences);			
		}else if(action==1 || action==3){
			DsProtocol.Scence scence = proto.newScence();
			scence.scene_id = dataIn.readUnsignedByte();	//场景id
			scence.image_id = dataIn.readUnsignedByte();	//场景图标
			dataIn.skip(2);				//不用
			scence.create_time = dataIn.readInt();	//创建时间
			sbuf = new byte[64];
			dataIn.read(sbuf,0,64);
			sbuf[sbuf.length - 1] = 0;
			for(int i=0;i<sbuf.length;i++) 
			{
				if(sbuf[i]==0) 
				{
					nameLen = i; 
					break;//到结束符，退出循环
				}
			}
			scence.name = new String(sbuf, 0, nameLen, "UTF-8");
			data.putInt("scene_id", scence.scene_id);
			data.putInt("image_id", scence.image_id);
			data.putInt("create_time", scence.create_time);
			data.putString("scence_name", scence.name);
			for(int i=0;i<item_num;i++)
			{
				DsProtocol.ScenceEvent scenceEvent = proto.newScenceEvent();
				// Event fields are read as signed shorts, unlike the unsigned reads in the head.
				scenceEvent.event_id = dataIn.readShort();
				dataIn.skip(2);
				
				sbuf = new byte[64];
				dataIn.read(sbuf,0,64);
				
				sbuf[sbuf.length - 1] = 0;
				for(int j=0;j<sbuf.length;j++) 
				{
					if(sbuf[j]==0) 
					{
						nameLen = j; 
						break;//到结束符，退出循环
					}
				}
				scenceEvent.name = new String(sbuf, 0, nameLen, "UTF-8");
				scenceEvent.obj_type = dataIn.readShort();
				scenceEvent.obj_data_size = dataIn.readShort();
				if(scenceEvent.obj_type == 1)
				{
					// Switch data is parsed only when its size is more than the 12 bytes read
					// here. The rest is skipped, which is 4 bytes for a size of 16.
					if(scenceEvent.obj_data_size>12){
						DsProtocol.ScenceSwitchDevice switchDevice = proto.newScenceSwitchDevice();
						switchDevice.device_sn = dataIn.readLong();
						switchDevice.mode_id = dataIn.readShort();
						switchDevice.flag = dataIn.readByte();
						int event_action = dataIn.readByte();
						// A wire value of 1 maps to false and 0 maps to true, the inverse of the
						// encoding in makeSendBuffer. Any other value leaves the field at its
						// default.
						if(event_action==1){
							switchDevice.action = false;
						}else if(event_action==0){
							switchDevice.action = true;
						}
						dataIn.skip(scenceEvent.obj_data_size-12);
						scenceEvent.scenceSwitchDevice = switchDevice;
					}
				}else if(scenceEvent.obj_type == 2)
				{
					DsProtocol.ScenceCodeDevice codeDevice = proto.newScenceCodeDevice();
					codeDevice.local_id = dataIn.readShort();
					codeDevice.key_num = dataIn.readByte();
					// Masking turns the signed key_num byte into an unsigned count, so a byte of
					// 0x90 allocates 144 ids instead of producing a negative array size.
					int keyNum = codeDevice.key_num & 0xFF;
					codeDevice.array_key_id = new int[keyNum];
					dataIn.skip(1);
					for(int k=0;k<codeDevice.array_key_id.length;k++){
						codeDevice.array_key_id[k] = dataIn.readInt();
					}
					// Skipping whatever the size field holds beyond the 4-byte head and the key
					// ids keeps the stream aligned for the next event.
					dataIn.skip(scenceEvent.obj_data_size-4-keyNum*4);
					scenceEvent.scenceCodeDevice = codeDevice;
				}
				scenceEvents.add(scenceEvent);
				// Each event goes both into the flat list returned under "scenceEvents" and into
				// the scene object's own list.
				scence.ScenceEvents.add(scenceEvent);
			}
			data.putSerializable("scenceEvents",scenceEvents);
		}
		Log.v("PROTO:(CMD_SCENE_CONFIG) OK");
	}
}
