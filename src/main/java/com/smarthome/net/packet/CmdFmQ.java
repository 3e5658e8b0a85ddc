/*
 * Requests the family-member list and turns the reply into a list of DsProtocol.BelterFamilyMember
 * stored under "belterMember" in the result bundle. makeSendBuffer sends command 118 as a header
 * with no body. processResult accepts only command 119. It then reads fixed 32-byte records until
 * the declared payload length is used up, building each record with proto.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class CmdFmQ extends Packet {
    

    @Override
    public int makeSendBuffer(Bundle param) {
       

        errNo = 0;
        try {
        	
            // The body length is 0, so the header alone is the whole request.
            proto.setHeader(dataOut, (short) 118, 0, handle);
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
        if (cmd != 119) {
            throw new DsProtocolException("response command error.");
        }
        
        DsProtocol.BelterFamilyMember memberListData;
        ArrayList<DsProtocol.BelterFamilyMember> memberListDataList = new ArrayList<DsProtocol.BelterFamilyMember>();
        int len1 = len;
        // Each pass consumes 32 bytes: two 16-bit fields (4), eight single bytes (8), 4 skipped
        // bytes and a 16-byte name, so len 96 gives three members. The loop only tests len1 > 0,
        // so it starts a pass whenever any length remains.
        while (len1 > 0) {
        	memberListData = proto.newBelterFamilyMember();
        	
        	//16 bit
        	memberListData.bd_year = dataIn.readUnsignedShort();
        	memberListData.weight = dataIn.readUnsignedShort();
        	//8 bit
        	memberListData.bd_month = dataIn.readUnsignedByte();
        	memberListData.height = dataIn.readUnsignedByte();
        	memberListData.sex = dataIn.readUnsignedByte();
        	memberListData.career = dataIn.readUnsignedByte();
        	memberListData.step = dataIn.readUnsignedByte();
        	memberListData.id = dataIn.readUnsignedByte();
        	
        	memberListData.action = dataIn.readUnsignedByte();
    		// Any nonzero byte counts as current.
    		int is_current = dataIn.readUnsignedByte();
    		if(is_current == 0)
    			memberListData.is_current = false;
    		else
    			memberListData.is_current = true;
        	dataIn.skip(4);
        	byte[] sbuf = new byte[16];
            int nameLen = 0;
            dataIn.read(sbuf, 0, 16);
            // Zeroing the last byte makes sure the scan below finds a terminator, so a name fills
            // at most 15 bytes. The name ends at the first zero byte, and a leading zero gives an
            // empty name.
            sbuf[sbuf.length - 1] = 0;
            for (int i = 0; i < sbuf.length; i++) {
                if (sbuf[i] == 0) {
                    nameLen = i;
                    break;
                }
            }
            memberListData.name = new String(sbuf, 0, nameLen, "UTF-8");
            
            memberListDataList.add(memberListData);
            len1 -= 32;
        }
        data.putSerializable("belterMember", memberListDataList);
        Log.v("PROTO:(CMD_FM_Q) OK");
    }

}
