/*
 * Builds command 156, which carries a fixed set of video options for one device, and reads a reply
 * with the same layout. makeSendBuffer writes the values from the args Bundle after a setHeader2
 * header. processResult decodes the reply back into the shared data Bundle under the same keys, so
 * a caller can write and read the options with one set of keys.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class CmdVideoSonix extends Packet {
	/**
	 * Encodes a flag as a whole wire byte, 1 for true and 0 for false.
	 */
	private int BooltoInt(boolean paramBoolean) {
		return paramBoolean ? 1 : 0;
	}

	/**
	 * Bytes come from readUnsignedByte, so they range from 0 to 255, and any nonzero value counts
	 * as true.
	 */
	private boolean InttoBool(int paramInt) {
		return paramInt > 0;
	}

	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		// When no "devSn" is given, the command goes to the dispatch server's own serial number.
		long devSn = args.getLong("devSn", dispatchServer.serialNumber);
		int action = args.getInt("action", 1);
		int type = args.getInt("type", 0);
		boolean flip = args.getBoolean("flip", false);
		int sensit = args.getInt("sensit", 0);
		boolean viewer_switch = args.getBoolean("vcr", false);
		boolean message = args.getBoolean("message", false);
		boolean sms = args.getBoolean("sms", false);
		boolean warning = args.getBoolean("warning", false);
		boolean sensit_enable = args.getBoolean("sensit_enable", false);
		try {
			// The 12 is the body length: action, type, flip and sensit_enable take 1 byte each,
			// sensit takes 4, and the four notification flags take 1 each, giving 4 + 4 + 4 = 12.
			proto.setHeader2(dataOut, (short) 156, 12, handle, 1, devSn);
			dataOut.writeByte(action);
			dataOut.writeByte(type);
			dataOut.writeByte(BooltoInt(flip));
			// On the wire sensit_enable comes before the 4-byte sensit, although the Bundle lists
			// them the other way round; processResult relies on this order.
			dataOut.writeByte(BooltoInt(sensit_enable));
			dataOut.writeInt(sensit);
			dataOut.writeByte(BooltoInt(viewer_switch));
			dataOut.writeByte(BooltoInt(message));
			dataOut.writeByte(BooltoInt(sms));
			dataOut.writeByte(BooltoInt(warning));
			dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	protected void processResult(byte proto, short cmd, int paramlen,
			int handle, long index, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		int action;
		int type;
		boolean flip;
		boolean sensit_enable;
		int sensit;
		boolean viewer_switch;
		boolean txtfrom;
		boolean sms;
		boolean warning;
		// A reply with command 0 is accepted but carries no body here, so only the log line runs
		// and data stays unchanged.
		if ((cmd != 0) && (cmd != 156))
			throw new DsProtocolException("response command error.");
		if (cmd == 156) {
			action = dataIn.readUnsignedByte();
			type = dataIn.readUnsignedByte();
			flip = InttoBool(dataIn.readUnsignedByte());
			sensit_enable = InttoBool(dataIn.readUnsignedByte());
			sensit = dataIn.readInt();
			viewer_switch = InttoBool(dataIn.readUnsignedByte());
			txtfrom = InttoBool(dataIn.readUnsignedByte());
			sms = InttoBool(dataIn.readUnsignedByte());
			warning = InttoBool(dataIn.readUnsignedByte());
			data.putInt("action", action);
			data.putInt("type", type);
			data.putBoolean("flip", flip);
			data.putInt("sensit", sensit);
			data.putBoolean("vcr", viewer_switch);
			// The wire field is decoded as txtfrom but is stored under "message", the same key the
			// send side reads.
			data.putBoolean("message", txtfrom);
			data.putBoolean("sms", sms);
			data.putBoolean("warning", warning);
			data.putBoolean("sensit_enable", sensit_enable);
		}
		Log.v("PROTO:(CmdVideoSonix) OK");
	}
}
