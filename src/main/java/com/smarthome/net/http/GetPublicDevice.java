/*
 * Requests the shared device list for an id, with optional pid, tid and cid filters. The response
 * is hex text, decrypted with a key derived from the same id bytes before its JSON is parsed into
 * PublicDevice objects. makeSendBuffer must run on the same instance first, because it stores seed
 * for processResult.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.galaxywind.ds007.utils.H264Decode;
import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;
import com.smarthome.utils.MyCrypt;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPublicDevice extends HttpPacket {

	private byte[] seed;
	
	public int makeSendBuffer(Bundle bundle) {
		seed = bundle.getByteArray("id");
		int pid = bundle.getInt("pid");
		int tid = bundle.getInt("tid");
		int cid = bundle.getInt("cid");
		params.add("id", MyCrypt.byte2hex(seed));
		
		// Zero, which Bundle.getInt also returns for a missing key, means no filter, so the
		// parameter is left out.
		if(pid != 0)
			params.add("pid", pid+"");
		if(tid != 0)
			params.add("tid", tid+"");
		if(cid != 0)
			params.add("cid", cid+"");
		
		url = "http://www.vendor-cloud.example/cgi-bin/shardev";
		
		return 0;
	}

	protected void processResult(String response) throws IOException,DsProtocolException, JSONException {

		try {
			byte[] key = new byte[16];
			H264Decode.GetKey(seed, seed.length, key);
			byte[] aa = MyCrypt.aes_ecb_decrypt(key, MyCrypt.hex2byte(response));
			String response_decrypt = new String(aa);

			JSONObject json = new JSONObject(response_decrypt);
			// errNo is set here, so when the exception below reaches the base listener its nonzero
			// value is kept rather than replaced by 100, unless the status is 3.
			errNo = json.getInt("result");
			data.putInt("errNo", errNo);

			if(0 != errNo) {
				throw new DsProtocolException(json.getString("errordesc"));
			}

			String DevList = json.getString("shardev");
			JSONArray jsonArray = new JSONArray(DevList);
			ArrayList<DsProtocol.PublicDevice> SharedDevice = new ArrayList<DsProtocol.PublicDevice>();

			for (int i = 0; i < jsonArray.length(); i++) {
				DsProtocol.PublicDevice dev = proto.newPublicDevice();
				JSONObject jsonObj_dev = jsonArray.getJSONObject(i);
				dev.sn = jsonObj_dev.getLong("sn");
				String dev_type = jsonObj_dev.getString("devtype");
				// An empty devtype is treated as type 3.
				if(dev_type.equals(""))
					dev_type = "3";
				dev.master_sn = jsonObj_dev.getLong("mastersn");
				dev.type =  Integer.parseInt(dev_type);
				dev.name = jsonObj_dev.getString("name");
				dev.desc = jsonObj_dev.getString("desc");
				dev.master_pwd = jsonObj_dev.getString("password");
				dev.share_count =  jsonObj_dev.getInt("sharedcnt");
				dev.category = jsonObj_dev.getString("category");
				dev.province = jsonObj_dev.getString("province");
				dev.town = jsonObj_dev.getString("town");				
				SharedDevice.add(dev);
			}
			data.putSerializable("SharedDevice", SharedDevice);
		} catch (DsProtocolException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new DsProtocolException("Internal error");
		}

		Log.v("PROTO:(GetPublicDevice) OK");

	}
}
