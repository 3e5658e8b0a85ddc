/*
 * Requests the province list for a pid and converts it into maps of id, name and online count; a
 * nonzero result becomes a DsProtocolException carrying the server's errordesc.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetProvince extends HttpPacket {
	
	public int makeSendBuffer(Bundle bundle) {
		// pid defaults to 0 when the caller does not supply one.
		int pid = bundle.getInt("pid", 0);
		params.add("pid", "" + pid);
		url = "http://www.vendor-cloud.example/cgi-bin/province";
		
		return 0;
	}

	protected void processResult(String response) throws IOException,DsProtocolException, JSONException {

		JSONObject json = new JSONObject(response);
		int result = json.getInt("result");

		if (0 == result) {
			String pvclist = json.getString("pvclist");

			ArrayList<Map<String, Object>> ProvinceList = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(pvclist);

			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> ProvinceMap = new HashMap<String, Object>();
				JSONObject jsonObj_province = jsonArray.getJSONObject(i);
				ProvinceMap.put("id", jsonObj_province.getInt("id"));
				ProvinceMap.put("name", jsonObj_province.getString("province"));
				// The server's "onlines" count is stored under the key "number".
				ProvinceMap.put("number", jsonObj_province.getInt("onlines"));
				ProvinceList.add(ProvinceMap);
			}

			data.putSerializable("ProvinceList", ProvinceList);

		} else {
			// The base listener resets errNo to 0 before processResult, so this exception ends as
			// errNo 3 when its status is 3, else 100.
			throw new DsProtocolException(json.getString("errordesc"));
		}
		
		Log.v("PROTO:(GetProvince) OK");

	}
}
