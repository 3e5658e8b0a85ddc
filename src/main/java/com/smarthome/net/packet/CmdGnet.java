/*
 * Reads or writes green-net settings for a device identified by serial number, using command 39. A
 * query (op 1, the default) has no body text, while a settings write (op 0) carries a block of
 * keyword lines built by makeSetGnet. processResult parses the same text format from a command 39
 * reply back into the result bundle. The keys makeSendBuffer reads (last_modify, enable,
 * workday_minute, permit_time_start, hostList, other and the rest) are the same keys processResult
 * writes. Reply lines the parser does not recognise are collected under "other", and makeSetGnet
 * appends that text unchanged.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * CMD_GNET Packet<br>
 * 绿色上网指令包
 */
public class CmdGnet extends Packet {
	/**
	 * Builds the text one line at a time in this order: green-net, last-modify, child-password,
	 * enable or no enable, workday and weekend minute and app lines, an optional permit-time line,
	 * one host line per entry, then the other text verbatim. A null password becomes empty and a
	 * null app name becomes study. hostList is read with size(), so it must not be null.
	 */
	private String makeSetGnet(long last_modify, String child_passwd, boolean enable, int workday_minute, 
			String workday_app, int weekend_minute, String weekend_app,
			String permit_time_start, String permit_time_end, ArrayList<DsProtocol.Host> hostList, String other){
		
		String cmd_settings = "green-net";
		cmd_settings += '\n';
		cmd_settings += "last-modify";
		cmd_settings += ' ';
		// -1 means there is no earlier stamp, so the current time in seconds is used. Otherwise
		// the stored value plus one is sent, so 1700 becomes 1701.
		cmd_settings += last_modify == -1 ? (System.currentTimeMillis() / 1000) : (1 + last_modify);
		cmd_settings += '\n';
		cmd_settings += "child-password";
		cmd_settings += ' ';
		cmd_settings += (child_passwd == null ? "" : child_passwd);
		cmd_settings += "\n";
		cmd_settings += enable ? "enable" : "no enable";
		cmd_settings += "\n";
		
		cmd_settings += "workday-minute";
		cmd_settings += ' ';
		cmd_settings += workday_minute;
		cmd_settings += '\n';
		
		cmd_settings += "workday-app";
		cmd_settings += ' ';
		cmd_settings += (workday_app == null ? "study" : workday_app);
		cmd_settings += '\n';
		
		cmd_settings += "weekend-minute";
		cmd_settings += ' ';
		cmd_settings += weekend_minute;
		cmd_settings += '\n';
		
		cmd_settings += "weekend-app";
		cmd_settings += ' ';
		cmd_settings += (weekend_app == null ? "study" : weekend_app);
		cmd_settings += '\n';
		
		// Times come in as H:MM and are sent in half-hour steps: minute 00 becomes 0 and any other
		// minute becomes 30. For example, 8:00 and 22:15 give "permit-time 8 0 to 22 30". This
		// block opens the line and the end-time block closes it with a newline. A value without a
		// colon throws ArrayIndexOutOfBoundsException from the split.
		if(permit_time_start != null){
			if(permit_time_start.split(":")[1].equals("00")){
				cmd_settings += "permit-time";
				cmd_settings += ' ';
				cmd_settings += permit_time_start.split(":")[0];
				
				cmd_settings += ' ';
				cmd_settings += "0";
				
				cmd_settings += ' ';
				cmd_settings += "to";
				cmd_settings += ' ';
			}else{
				cmd_settings += "permit-time";
				cmd_settings += ' ';
				cmd_settings += permit_time_start.split(":")[0];
				cmd_settings += ' ';
				cmd_settings += "30";
				cmd_settings += ' ';
				cmd_settings += "to";
				cmd_settings += ' ';
			}
		}
		
		if(permit_time_end != null){
			if(permit_time_end.split(":")[1].equals("00")){
				cmd_settings += permit_time_end.split(":")[0];
				cmd_settings += ' ';
				cmd_settings += "0";
				cmd_settings += '\n';
			}else{
				cmd_settings += permit_time_end.split(":")[0];
				cmd_settings += ' ';
				cmd_settings += "30";
				cmd_settings += '\n';
			}
		}
		
		// Each host line is host, type, MAC address, limite or unlimite, then hostname. This
		// matches the 4- or 5-token form that processResult accepts.
		for(int i = 0; i < hostList.size(); i++){
			DsProtocol.Host host = hostList.get(i);
			cmd_settings += "host";
			cmd_settings += ' ';
			cmd_settings += host.type;
			cmd_settings += ' ';
			cmd_settings += host.mac_addr;
			cmd_settings += ' ';
			cmd_settings += (host.limite ? "limite" : "unlimite");
			cmd_settings += ' ';
			cmd_settings += host.hostname;
			cmd_settings += '\n';
		}
		
		// Text saved from unrecognised reply lines already ends each line with a newline, so it is
		// appended as is.
		cmd_settings += (other == null ? "" : other);
		
		return cmd_settings;
		
	}
    @Override
    public int makeSendBuffer(Bundle p) {
        String data = null;
        errNo = 0;
        long dev_sn = p.getLong("devicesn");
        // Only op 0 builds settings text. For any other op, data stays null and the body carries a
        // zero text length.
        int op = p.getInt("op", 1);
        boolean enable = p.getBoolean("enable", false);
        if(op == 0){
        	long last_modify = p.getLong("last_modify", -1);
            String child_passwd = p.getString("child_passwd");
            int workday_minute = p.getInt("workday_minute", 0);
            String workday_app = p.getString("workday_app");
            int weekend_minute = p.getInt("weekend_minute", 0);
            String weekend_app = p.getString("weekend_app");
            String permit_time_start = p.getString("permit_time_start");
            String permit_time_end = p.getString("permit_time_end");
            String other = p.getString("other");
            ArrayList<DsProtocol.Host> hostList = (ArrayList<DsProtocol.Host>) p.getSerializable("hostList");
            data = makeSetGnet(last_modify, child_passwd, enable, workday_minute, workday_app, weekend_minute, weekend_app,
            		permit_time_start, permit_time_end, hostList, other);
           }
        try {
        	    // The 16 fixed body bytes are the 8-byte serial, a 4-byte zero, two single bytes
        	    // and the 2-byte text length. A 100-byte settings text gives a length of 116.
        	    proto.setHeader(dataOut, (short) 39, 16 + (op == 1 ? 0:data.getBytes("UTF-8").length), handle);            
                dataOut.writeLong(dev_sn);
            	dataOut.writeInt(0);
            	dataOut.writeByte(2);
            	dataOut.writeByte(op);
            	if(op == 1){
            		dataOut.writeShort(0);
            	
            	}else{
            		// The text is encoded as UTF-8 both here and in the header length, so the two
            		// counts agree for non-ASCII passwords or hostnames.
            		dataOut.writeShort(data.getBytes("UTF-8").length);
                	dataOut.write(data.getBytes("UTF-8"));
            	}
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
        	
        // A command 0 reply is accepted but nothing is decoded from it. Only command 39 carries
        // the settings text.
        if (cmd != 0 && cmd != 39) {
            throw new DsProtocolException("response command error.");
        }
         
        if(cmd == 39){
        ArrayList<DsProtocol.Host> hostList = new ArrayList<DsProtocol.Host>();
        // The 14 skipped bytes cover the same span the request fills with the serial, a zero int
        // and two single bytes before its text length.
        dataIn.skip(14);
        // The length is read as a signed short. A value of zero or less leaves every settings key
        // unset, including other.
        int datalen = dataIn.readShort();
        data.putInt("datalen", datalen);
        if(datalen > 0){
            byte[] sbuf = new byte[datalen];
        	dataIn.read(sbuf);
            String ss = new String(sbuf, 0, sbuf.length, "UTF-8");
            String[] lines = ss.split("\n");
            String other = "";
            int k;
            // Each line is trimmed and dispatched on its first space-separated token, and the
            // green-net line itself is skipped. A keyword line with the wrong token count throws
            // DsProtocolException. A non-numeric value throws NumberFormatException from parseInt
            // or parseLong.
            for(k = 0; k < lines.length; k++){
            	 if(!lines[k].trim().split(" ")[0].equals("green-net")){
            		if(lines[k].trim().split(" ")[0].equals("last-modify")){
            			if(lines[k].trim().split(" ").length != 2)
            				throw new DsProtocolException("response command error.");
            			data.putLong("last_modify", Long.parseLong(lines[k].trim().split(" ")[1]));
               		}else if(lines[k].trim().split(" ")[0].equals("child-password")){
               			// A bare child-password line, as makeSetGnet writes for an empty password
               			// once trimmed, yields an empty string.
               			if(lines[k].trim().split(" ").length < 2)
               				data.putString("child_passwd", "");
               			else
               				data.putString("child_passwd", lines[k].trim().split(" ")[1]);
               		}else if(lines[k].trim().equals("enable")){
               			data.putBoolean("enable", true);
               		}else if(lines[k].trim().equals("no enable")){
               			data.putBoolean("enable", false);
               		}else if(lines[k].trim().split(" ")[0].equals("workday-minute")){
               			if(lines[k].trim().split(" ").length != 2)
               				throw new DsProtocolException("response command error.");
               			data.putInt("workday_minute", Integer.parseInt(lines[k].trim().split(" ")[1]));
               		}else if(lines[k].trim().split(" ")[0].equals("workday-app")){
               			if(lines[k].trim().split(" ").length != 2)
               				throw new DsProtocolException("response command error.");
               			data.putString("workday_app", lines[k].trim().split(" ")[1]);
               		}else if(lines[k].trim().split(" ")[0].equals("weekend-minute")){
               			if(lines[k].trim().split(" ").length != 2)
               				throw new DsProtocolException("response command error.");
               			data.putInt("weekend_minute", Integer.parseInt(lines[k].trim().split(" ")[1]));
               		}else if(lines[k].trim().split(" ")[0].equals("weekend-app")){
               			if(lines[k].trim().split(" ").length != 2)
               				throw new DsProtocolException("response command error.");
               			data.putString("weekend_app", lines[k].trim().split(" ")[1]);
               		}else if(lines[k].trim().split(" ")[0].equals("permit-time")){
               			if(lines[k].trim().split(" ").length != 6)
               				throw new DsProtocolException("response command error.");
               			// The six tokens are permit-time, start hour, start minute, to, end hour
               			// and end minute. A minute of 0 or 00 maps to 00 and anything else maps to
               			// 30. Each hour goes through parseInt, so "permit-time 08 0 to 22 30"
               			// gives 8:00 and 22:30.
               			String permit_time_start = Integer.parseInt(lines[k].trim().split(" ")[1]) + ":" + (lines[k].trim().split(" ")[2].equals("0") || lines[k].trim().split(" ")[2].equals("00") ? "00" : "30");
               			String permit_time_end = Integer.parseInt(lines[k].trim().split(" ")[4]) + ":" + (lines[k].trim().split(" ")[5].equals("0") || lines[k].trim().split(" ")[5].equals("00") ? "00" : "30");
               			data.putString("permit_time_start", permit_time_start);
               			data.putString("permit_time_end", permit_time_end);
               	  		// After permit-time, parsing continues with the next line whether or not
               	  		// it is a host line, so later lines are still read.
               	  		if(k+1 >= lines.length)
               	  			continue;
               	  		else if(!lines[k +1].trim().split(" ")[0].equals("host"))
               	  			continue;
               		}else if(lines[k].trim().split(" ")[0].equals("host")){
               			int i = k;
               			// Consumes a run of consecutive lines that start with host and have 4 or 5
               			// tokens. The run stops at the first line that fails either test.
               			while(i < lines.length && (lines[i].trim().split(" ").length == 4 || lines[i].trim().split(" ").length == 5) && lines[i].trim().split(" ")[0].equals("host")){
               				boolean limite;
               				// Only the exact token unlimite clears the limit; any other value
               				// counts as limited.
               				if(lines[i].trim().split(" ")[3].equals("unlimite"))
               					limite = false;
               				else
               					limite = true;
               				// A 4-token line has no hostname, so it gets an empty one.
               				if(lines[i].trim().split(" ").length == 4)
               					hostList.add(proto.newHost(Integer.parseInt(lines[i].trim().split(" ")[1]), lines[i].trim().split(" ")[2], limite,""));
               				else
               					hostList.add(proto.newHost(Integer.parseInt(lines[i].trim().split(" ")[1]), lines[i].trim().split(" ")[2], limite, lines[i].trim().split(" ")[4]));
               				i++;
               			}
               			// hostList is created once per reply, so a second host run later in the
               			// text adds to the same list, which is then put again.
               			data.putSerializable("hostList", hostList);
               			// This leaves k on the last host read, or on this line if none was read, so
               			// the loop's k++ continues after the block.
               			k = Math.max(i, k + 1) - 1;
               		}else{
               			// Unmatched lines are kept trimmed, each followed by a newline, in the
               			// order they appear.
               			other += lines[k].trim().toString() + '\n';
               		}
               	}
               }
 		   data.putString("other", other);
         }       
      }
        Log.v("PROTO:(CmdGnet) OK");
      
    }
}
