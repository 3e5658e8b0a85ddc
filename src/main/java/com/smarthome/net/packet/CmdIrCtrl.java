/*
 * Sends an infrared command to a master device through the extended header, which carries the
 * master serial. A reply with command 132 counts as success, and no body is read from it. The
 * request body is always 140 bytes: a zero int, version, ir_id and a 128-byte name field.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * CMD_IR_CTRL Packet<br>
 * 下发红外指令给红外控制版
 */
public class CmdIrCtrl extends Packet {

    @Override
    public int makeSendBuffer(Bundle p) {
        errNo = 0;
        // Without a mastersn key, the dispatch server's own serial number is used.
        long masterSn = p.getLong("mastersn", dispatchServer.serialNumber);
        int version = p.getInt("version", 0);
        int ir_id = p.getInt("ir_id", 0);
        String name = p.getString("name");
        try {
            proto.setHeader2(dataOut, (short) 132, 140, handle, 
                    1, masterSn);
            dataOut.writeInt(0);
            dataOut.writeInt(version);
            dataOut.writeInt(ir_id);
            
            // A name is required. It is encoded first, so the 128-byte limit counts bytes, not
            // characters.
            byte[] nameBytes = name.getBytes("UTF-8");
            int nameLen = Math.min(nameBytes.length, 128);
            // Moves back from the 128-byte cut while the cut lands on a UTF-8 continuation byte
            // (10xxxxxx), so no character is split. For example, 127 ASCII bytes followed by a
            // 3-byte character cut to 127 bytes, with one zero byte of padding.
            while (nameLen > 0 && nameLen < nameBytes.length
                    && (nameBytes[nameLen] & 0xC0) == 0x80)
                nameLen--;
            dataOut.write(nameBytes, 0, nameLen);
            for (int i = nameLen; i < 128; i++)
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
    protected void processResult(byte role, short cmd, int len, int handle,
            long serialNumber, DataInputStream dataIn) throws IOException,
            DsProtocolException {
        if (cmd != 132) {
            throw new DsProtocolException("response command error.");
        }
        Log.v("PROTO:(CMD_IR_CTRL) OK");
    }

}
