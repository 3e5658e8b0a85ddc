/*
 * Sends an extended video quality request as command 166, always with the header that carries the
 * serial. Only the reply's command is checked.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class SetCameraQuality2 extends Packet {

	public SetCameraQuality2() {
		super();
	}

	@Override
	public int makeSendBuffer(Bundle oData) {
		errNo = 0;

		// Without devicesn, the dispatch server's serial is used.
		long devSn = oData.getLong("devicesn", dispatchServer.serialNumber);
		byte quality = (byte) oData.getInt("quality");
		byte action = (byte) oData.getInt("action");
		byte is_custom = (byte) oData.getInt("is_custom");
		byte fps = (byte) oData.getInt("fps");
		short width = (short) oData.getInt("width");
		short height = (short) oData.getInt("height");
		int errorno = oData.getInt("errorno");
		try {

			proto.setHeader2(dataOut, (short) 166,
					12, handle, 1, devSn);

			// Twelve bytes in all: four single bytes, width and height as shorts, then the errorno
			// int. Each value is cut to its field width, so a width of 70000 is sent as 4464.
			dataOut.writeByte(quality);
			dataOut.writeByte(action);
			dataOut.writeByte(is_custom);
			dataOut.writeByte(fps);

			dataOut.writeShort(width);
			dataOut.writeShort(height);
			dataOut.writeInt(errorno);

			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	@Override
	protected void processResult(byte role, short cmd, int length, int handle,
			long serialNumber, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		if (cmd != 166) {
			throw new DsProtocolException("response command error.");
		}
		Log.v("PROTO:(CMD_VIDEO_QUALITY) OK");
	}
}
