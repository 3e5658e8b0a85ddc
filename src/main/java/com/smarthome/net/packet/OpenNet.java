/*
 * Builds a text command that opens network access for a number of minutes with optional
 * categories, and sends it for one device as command 39. The reply must carry command 0.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class OpenNet extends Packet{

	/**
	 * Each enabled flag is joined with a space: 30, true, false, true gives open 30 study qq.
	 */
	public String makeOpenNetCmd(int minute, boolean study, boolean play, boolean qq) {
		String cmd = "open " + Integer.toString(minute);
		if(study) cmd += " study";
		if(play) cmd += " play";
		if(qq) cmd += " qq";
		return cmd;
	}
	
	/**
	 * The first extra follows a space and later ones a comma, and a null one is left out: 30,
	 * study, play, null gives open 30 study,play. A null minute is written as the text null.
	 */
	public String makeOpenNetCmd(String minute, String study, String play, String qq) {
		String cmd = "open " + minute;
		if(study!=null) cmd += " " + study;
		if(play!=null) cmd += "," + play;
		if(qq!=null) cmd += "," + qq;
		return cmd;
	}
	
	@Override
	public int makeSendBuffer(Bundle data) {
		errNo = 0;	
		
		long deviceSerialNumber = data.getLong("devicesn");
        String minute = data.getString("minute");
        String study = data.getString("study");
        String play = data.getString("play");
        String qq = data.getString("qq");
        String cmdstr= makeOpenNetCmd(minute, study, play, qq);
        
		try {
			// The 16 covers the serial, the zero int, two single bytes and the length short.
			// writeBytes puts out one byte per char, so the string length is also its byte count.
			proto.setHeader(dataOut, (short) 39, 16 + cmdstr.length(), handle);
			dataOut.writeLong(deviceSerialNumber);
			dataOut.writeInt(0);
			dataOut.writeByte(3);
			dataOut.writeByte(0);
			dataOut.writeShort(cmdstr.length());
			dataOut.writeBytes(cmdstr);
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo; 
	}

    
	protected void processResult(byte role, short cmd, int length, int handle2, long serialNumber, DataInputStream dataIn) throws IOException, DsProtocolException {
		if(cmd != 0)
			throw new DsProtocolException("response command error.");		
		Log.v("PROTO:(OpenNet) OK");
	}
}
