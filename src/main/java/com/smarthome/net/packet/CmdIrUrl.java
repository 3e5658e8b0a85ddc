/*
 * Asks for the infrared download address for a given version and returns the reply's version and
 * URL in the result bundle under version and url. The request body is three ints, with the version
 * in the middle. The reply carries an error code, a version, a URL length and the URL bytes.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * CMD_IR_URL Packet<br>
 * 获取红外下载地址
 */
public class CmdIrUrl extends Packet {

    @Override
    public int makeSendBuffer(Bundle p) {
        errNo = 0;
        long masterSn = p.getLong("mastersn", dispatchServer.serialNumber);
        int version = p.getInt("version", 0);
        
        try {
            proto.setHeader2(dataOut, (short) 131, 12, handle, 0,
                    masterSn);
            dataOut.writeInt(0);
            dataOut.writeInt(version);
            dataOut.writeInt(0);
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
        if (cmd != 131) {
            throw new DsProtocolException("response command error.");
        }
        int err = dataIn.readInt();
        // A nonzero code is stored in errNo before the exception, so errNo holds the reply's code
        // when DsProtocolException is raised.
        if (err != 0) {
            errNo = err;
            throw new DsProtocolException("response command error.");
        }
        int version = dataIn.readInt();
        int url_len = dataIn.readInt();
        // The URL must fit in the payload after the three 4-byte ints, so with len 40 it may be at
        // most 28 bytes. A negative length is rejected before the array is allocated.
        if (url_len < 0 || url_len > len - 12) {
            throw new DsProtocolException("response command error.");
        }
        byte[] url_byte = new byte[url_len];
        dataIn.read(url_byte);
        String url = new String(url_byte, 0, url_byte.length, "UTF-8");

        data.putInt("version", version);
        data.putString("url", url);
        Log.v("PROTO:(CMD_IR_URL) OK");
    }

}
