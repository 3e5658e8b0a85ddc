/*
 * Requests several miscellaneous device values by type code and decodes the type-length-value
 * reply into the data Bundle. makeSendBuffer sends command 73 with one short per requested type.
 * It remembers the device serial so the video IP list can be tagged with it. processResult accepts
 * only command 74 and walks entries until paramlen is used up. Each branch reads its payload and
 * stores it under its own key. Plug values and unknown types share one map from type to string.
 */
package com.smarthome.net.packet;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.IpTools;
import com.smarthome.utils.MyUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class GetMisc extends Packet {
	/**
	 * Set in makeSendBuffer and read back in processResult, so both must run on the same instance.
	 */
	private long deviceSn;

	@Override
	public int makeSendBuffer(Bundle args) {
		errNo = 0;
		int[] types = args.getIntArray("types");
		long devSn = args.getLong("devicesn", dispatchServer.serialNumber);
		deviceSn = devSn;
		try {
			// The body length is two bytes per requested type; for example, three types give a
			// 6-byte body.
			if (devSn == dispatchServer.serialNumber)
				this.proto.setHeader(this.dataOut, (short) 73,
						types.length * 2, this.handle);
			else
				this.proto.setHeader2(this.dataOut, (short) 73,
						types.length * 2, this.handle, 0, devSn);
			for (int i = 0; i < types.length; i++)
				this.dataOut.writeShort(types[i]);
			this.dataOut.flush();
		} catch (IOException e) {
			failIo(e);
		}
		return errNo;
	}

	protected void processResult(byte roleType, short cmd, int paramlen,
			int handle, long sn, DataInputStream dataIn) throws IOException,
			DsProtocolException {
		if (cmd != 74)
			throw new DsProtocolException("response command error.");
		HashMap<Integer, String> miscMap = new HashMap<Integer, String>();
		int len = paramlen;
		// An empty or negative length records error 24 and skips the loop, so the method still
		// logs OK without adding any data.
		if (paramlen <= 0) {
			errNo = 24;
		}
		// each entry: 2-byte type, 2-byte length, then the payload
		while (len > 0) {
			// Each entry has a 4-byte header. The loop counter drops by typelen + 4, so every
			// branch must consume exactly typelen payload bytes to keep the next header aligned.
			int type = dataIn.readUnsignedShort();
			int typelen = dataIn.readUnsignedShort();
			if (type == proto.MT_AD) {
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);
				String adurl = MyUtils.readNullString(sbuf, typelen);
				data.putString("adurl", adurl);
			} else if (type == proto.MT_DEV_ONLINE) {
				int dev_online_minute = dataIn.readInt();
				data.putInt("dev_online_minute", dev_online_minute);

			} else if (type == proto.MT_CHILD_ONLINE) {
				int child_online_minute = dataIn.readInt();
				data.putInt("child_online_minute", child_online_minute);
			} else if (type == proto.MT_CUR_STAT) {
				DsProtocol.CurStat[] curStat = proto.parseCurStat(dataIn, typelen);
				data.putSerializable("curStat", curStat);
			} else if (type == proto.MT_DEV_FILTER) {
				int dev_filter_count = dataIn.readUnsignedShort();
				data.putInt("dev_filter_count", dev_filter_count);
			} else if (type == proto.MT_HIS_STAT) {
				DsProtocol.HisStat[] hisStat = proto.parseHisStat(typelen, dataIn);
				data.putSerializable("hisStat", hisStat);
			} else if (type == proto.MT_REMAIN_APP) {
				int study_enable = dataIn.readUnsignedByte();
				int play_enable = dataIn.readUnsignedByte();
				int qq_enable = dataIn.readUnsignedByte();
				data.putInt("study_enable", study_enable);
				data.putInt("play_enable", play_enable);
				data.putInt("qq_enable", qq_enable);
			} else if (type == proto.MT_REMAIN_TIME) {
				// readShort is signed, so a remaining time can come through negative.
				int remain_minute = dataIn.readShort();
				data.putInt("remain_minute", remain_minute);
			} else if (type == proto.MT_TOTAL_FILTER) {
				int total_filter_count = dataIn.readUnsignedShort();
				data.putInt("total_filter_count", total_filter_count);
			} else if (type == proto.MT_DEV_URL) {
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);
				String cfg_url = MyUtils.readNullString(sbuf, typelen);
				data.putString("cfg_url", cfg_url);
			} else if ((type == proto.MT_PLUG_AC)
					|| (type == proto.MT_PLUG_V)
					|| (type == proto.MT_PLUG_T)
					|| (type == proto.MT_PLUG_ON)
					|| (type == proto.MT_PLUG_SET_ON)
					|| (type == proto.MT_PLUG_SET_OFF)) {
				// The byte is stored as decimal text. Every plug type shares miscMap, and the
				// Bundle is re-put with the same map object each time.
				int val = dataIn.readUnsignedByte();
				miscMap.put(type, "" + val);
				data.putSerializable("miscmap", miscMap);
			} else if (type == proto.MT_SLAVE_LIST) {
				ArrayList<DsProtocol.SubDevice> subDevList = new ArrayList<DsProtocol.SubDevice>();
				// A sub-device record is a 16-byte fixed part: 8 for sn, 4 single bytes, 2 for the
				// name length, Exflag and 1 pad byte. The name follows, hence the nameLen + 16
				// deducted below.
				int slen = typelen;
				while (slen > 0) {
					DsProtocol.SubDevice sdev = proto.newSubDevice();
					sdev.sn = dataIn.readLong();
					sdev.type = dataIn.readUnsignedByte();
					sdev.sub_type = dataIn.readUnsignedByte();
					sdev.status = dataIn.readUnsignedByte();
					sdev.module_count = dataIn.readUnsignedByte();
					int nameLen = dataIn.readUnsignedShort();
					sdev.Exflag = dataIn.readUnsignedByte();
					dataIn.skip(1);
					byte[] sbuf = new byte[nameLen];
					dataIn.read(sbuf);
					sdev.name = new String(sbuf, 0, nameLen, "UTF-8").trim();
					slen -= (nameLen + 16);
					int i;
					// A module takes 4 bytes plus its name. The loop stops at module_count or when
					// the entry length runs out. For example, typelen 40 with a 6-byte name leaves
					// 18 bytes, and one module with a 5-byte name leaves 9.
					for (i = 0; (i < sdev.module_count) && (slen > 0); i++) {
						int id = dataIn.readUnsignedShort();
						nameLen = dataIn.readUnsignedByte();
						int flag = dataIn.readUnsignedByte();
						sbuf = new byte[nameLen];
						dataIn.read(sbuf);

						String mod_name = new String(sbuf, 0, nameLen, "UTF-8")
								.trim();
						sdev.modules.add(proto.newModule(id, flag, mod_name));

						// The module with id 286 supplies the sub-device's area_id through its
						// flag.
						if (sdev.modules.get(i).id == 286) {
							sdev.area_id = sdev.modules.get(i).flag;
						}
						slen -= (nameLen + 4);
					}
					// module_count is overwritten with the number of modules actually read, which
					// can be smaller than the announced count.
					sdev.module_count = i;
					subDevList.add(sdev);
				}
				data.putSerializable("subdevices", subDevList);
			} else if (type == proto.MT_DEV_CPU) {
				int cpu_usage = dataIn.readUnsignedShort();
				data.putInt("cpu_usage", cpu_usage);
			} else if (type == proto.MT_DEV_MEM) {
				int mem_usage = dataIn.readUnsignedShort();
				data.putInt("mem_usage", mem_usage);
			} else if (type == proto.MT_DEV_CLIENT) {
				ArrayList<DsProtocol.ClientInfo> clineList = new ArrayList<DsProtocol.ClientInfo>();
				// The header is a count byte, an ignored byte and 2 skipped bytes. Each client
				// then takes 76 bytes: a 4-byte IP, a 6-byte MAC, a flag, a name length and a
				// fixed 64-byte name field.
				int count = dataIn.readUnsignedByte();
				dataIn.readUnsignedByte();
				dataIn.skip(2);
				for (int i = 0; i < count; i++) {
					DsProtocol.ClientInfo client = proto.newClientInfo();
					client.index = i;
					client.ip_addr = IpTools.getInstance().intToIp(
							dataIn.readInt());
					byte[] mac = new byte[6];
					dataIn.read(mac);
					client.mac_addr = IpTools.getInstance().byteToMac(mac);
					int flag = dataIn.readUnsignedByte();
					if ((flag & 0x1) == 0) {
						client.wireless = false;
					} else {
						client.wireless = true;
					}
					int nameLen = dataIn.readUnsignedByte();
					if (nameLen > 0) {
						byte[] name = new byte[nameLen];
						dataIn.read(name);
						client.name = new String(name, 0, nameLen, "UTF-8")
								.trim();
					}
					// Skipping 64 minus the name length moves to the end of the fixed name field
					// whether or not a name was present.
					dataIn.skip(64 - nameLen);
					clineList.add(client);
				}
				data.putSerializable("clineList", clineList);

			}

			else if (type == proto.MT_DEV_NI) {
				ArrayList<DsProtocol.NetworkInterface> nikList = new ArrayList<DsProtocol.NetworkInterface>();
				int count = dataIn.readUnsignedByte();
				dataIn.readUnsignedByte();
				dataIn.skip(2);
				for (int i = 0; i < count; i++) {
					DsProtocol.NetworkInterface network = proto.newNetworkInterface();
					network.index = i;
					byte[] name = new byte[16];
					dataIn.read(name);
					network.name = new String(name, 0, 16, "UTF-8").trim();
					// Flag bits: 0x01 sets connection, 0x02 sets wan and 0x04 sets ip_effective.
					// Each interface record is 40 bytes: 16 name, flag, pad, 2 MTU, 4 IP and two
					// 8-byte counters.
					int flag = dataIn.readUnsignedByte();
					if ((flag & 0x01) != 0) {
						network.connection = true;
					} else {
						network.connection = false;
					}
					if ((flag & 0x02) != 0) {
						network.wan = true;
					} else {
						network.wan = false;
					}
					if ((flag & 0x04) != 0) {
						network.ip_effective = true;
					} else {
						network.ip_effective = false;
					}
					dataIn.skip(1);
					network.mtu = dataIn.readUnsignedShort();
					network.ip_addr = IpTools.getInstance().intToIp(
							dataIn.readInt());
					network.RX_bytes = dataIn.readLong();
					network.TX_bytes = dataIn.readLong();
					nikList.add(network);
				}
				data.putSerializable("nikList", nikList);
			} else if (type == proto.MT_DEV_SSIDPW) {
				ArrayList<DsProtocol.WirelessInfo> wirelessList = new ArrayList<DsProtocol.WirelessInfo>();
				// Each wireless entry is 100 bytes: two 2-byte lengths, a 32-byte SSID field and a
				// 64-byte password field. The skips below pad each string up to its field size.
				int count = dataIn.readUnsignedByte();
				dataIn.skip(3);
				for (int i = 0; i < count; i++) {
					DsProtocol.WirelessInfo wireless = proto.newWirelessInfo();
					int ssidLen = dataIn.readUnsignedShort();
					int pwdLen = dataIn.readUnsignedShort();
					byte[] ssid = new byte[ssidLen];
					dataIn.read(ssid);
					wireless.ssid = new String(ssid, 0, ssidLen, "UTF-8")
							.trim();
					dataIn.skip(32 - ssidLen);
					byte[] pwd = new byte[pwdLen];
					dataIn.read(pwd);
					wireless.passwd = new String(pwd, 0, pwdLen, "UTF-8")
							.trim();
					dataIn.skip(64 - pwdLen);
					wirelessList.add(wireless);
				}
				data.putSerializable("wirelessList", wirelessList);
			} else if (type == proto.MT_ENABLE_ITV) {
				// Both the enable and disable entries write the same "itvHandle" key, true when
				// their byte is 0. If both are present, the later entry wins.
				int Enable_Itv = dataIn.readUnsignedByte();
				if (Enable_Itv == 0)
					data.putBoolean("itvHandle", true);
				else
					data.putBoolean("itvHandle", false);
			} else if (type == proto.MT_DISABLE_ITV) {
				int Disable_Itv = dataIn.readUnsignedByte();
				if (Disable_Itv == 0)
					data.putBoolean("itvHandle", true);
				else
					data.putBoolean("itvHandle", false);
			} else if (type == proto.MT_VENDOR_ID) {
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);
				String vendor_id = MyUtils.readNullString(sbuf, typelen);
				data.putString("VendorId", vendor_id);
			} else if (type == proto.MT_VENDOR_URL) {
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);
				String vendor_url = MyUtils.readNullString(sbuf, typelen);
				data.putString("VendorUrl", vendor_url);
			} else if (type == proto.MT_DEV_VERSION) {
				// Two 4-byte groups, each holding major, minor, revise and a pad byte. For
				// example, bytes 2, 1, 5, 0 give "2.1.5".
				int soft_major = dataIn.readUnsignedByte();
				int soft_minor = dataIn.readUnsignedByte();
				int soft_revise = dataIn.readUnsignedByte();
				dataIn.skip(1);
				String str_soft_version = soft_major + "." + soft_minor + "."
						+ soft_revise;
				data.putString("SoftVersion", str_soft_version);
				int upgrade_major = dataIn.readUnsignedByte();
				int upgrade_minor = dataIn.readUnsignedByte();
				int upgrade_revise = dataIn.readUnsignedByte();
				dataIn.skip(1);
				String str_upgrade_version = upgrade_major + "."
						+ upgrade_minor + "." + upgrade_revise;
				data.putString("UpgradeVersion", str_upgrade_version);

			} else if (type == proto.MT_DEV_RUN_TIME) {
				int run_time = dataIn.readInt();
				data.putInt("run_time", run_time);
			} else if (type == proto.MT_DEV_ONLINE_TIME) {
				int online_time = dataIn.readInt();
				data.putInt("online_time", online_time);
			} else if (type == proto.MT_DEV_CONNECT_INTERNET_TIME) {
				int connect_time = dataIn.readInt();
				data.putInt("connect_time", connect_time);
			} else if (type == proto.MT_VIDEO_IP_LIST) {
				int pos;
				System.out.println("MT_VIDEO_IP_LIST.............");
				int count = 0;
				int ip_int = 0;
				String ip = null;
				int port = 0;
				int ip_type = 0;
				int priority = 0;
				// The count byte is followed by 3 pad bytes. Each address record is 8 bytes: 4 IP,
				// 2 port, a type byte and a priority byte.
				count = dataIn.readUnsignedByte();
				dataIn.skip(3);// padding
				ArrayList<DsProtocol.CameraIp> IpList = new ArrayList<DsProtocol.CameraIp>();
				for (int i = 0; i < count; i++) {
					pos = i;
					ip_int = dataIn.readInt();
					ip = IpTools.getInstance().intToIp(ip_int);
					port = dataIn.readUnsignedShort();
					ip_type = dataIn.readUnsignedByte();
					priority = dataIn.readUnsignedByte();
					DsProtocol.CameraIp CameraIp1 = proto.new_CameraIp(ip, port, ip_type,
							priority);
					// keep the list ordered by ascending priority value
					for (int k = 0; k < IpList.size(); k++) {
						// Each new address goes before the first entry with a strictly greater
						// priority, or at the end when there is none. Equal priorities keep
						// arrival order; for example, priorities 2, 1, 2 arrive and end as 1, 2,
						// 2.
						if (IpList.get(k).priority > priority) {
							pos = k;
							break;
						}
					}
					IpList.add(pos, CameraIp1);
				}
				// The list is tagged with the serial saved in makeSendBuffer, because the reply
				// itself carries no device here.
				data.putLong("devSn", deviceSn);
				data.putSerializable("IpList", IpList);
			

			} else {
				// An unknown type's payload is kept as raw UTF-8 text in the shared map under its
				// numeric type.
				byte[] sbuf = new byte[typelen];
				dataIn.read(sbuf);
				miscMap.put(type, new String(sbuf, 0, typelen, "UTF-8"));
				data.putSerializable("miscmap", miscMap);
			}
			len -= typelen + 4;
		}
		Log.v("PROTO:(GetMisc) OK");
	}
}
