/*
 * Requests the towns of one province and returns the province's pid and name with a list of town
 * maps holding id, name and online count. A nonzero result is raised as a DsProtocolException with
 * the server's errordesc.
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

public class GetTown extends HttpPacket {
	
	public int makeSendBuffer(Bundle bundle) {
		int pid = bundle.getInt("pid", 0);
		// Both ids default to 0 when absent and are always sent.
		int tid = bundle.getInt("tid", 0);
		params.add("pid", ""+ pid);
		params.add("tid", ""+ tid);		
		url = "http://www.vendor-cloud.example/cgi-bin/town";
		
		return 0;
	}

	protected void processResult(String response) throws IOException,DsProtocolException, JSONException {

		JSONObject json = new JSONObject(response);
		int result = json.getInt("result");
		if (0 == result) {
			
			// pid and province are taken from the response, not from the request parameters.
			int pid = json.getInt("pid");
			String province=json.getString("province");
			String townlist = json.getString("townlist");

			ArrayList<Map<String, Object>> TownList = new ArrayList<Map<String, Object>>();
			JSONArray jsonArray = new JSONArray(townlist);

			for (int i = 0; i < jsonArray.length(); i++) {
				Map<String, Object> TownMap = new HashMap<String, Object>();
				JSONObject jsonObj_town = jsonArray.getJSONObject(i);
				TownMap.put("id", jsonObj_town.getInt("id"));
				TownMap.put("name", jsonObj_town.getString("town"));
				// "onlines" is stored under "number", matching the province list maps.
				TownMap.put("number", jsonObj_town.getInt("onlines"));
				TownList.add(TownMap);
			}

			data.putInt("pid", pid);
			data.putString("province", province);
			data.putSerializable("TownList", TownList);

		} else {
			throw new DsProtocolException(json.getString("errordesc"));
		}
		
		Log.v("PROTO:(GetTown) OK");

	}
}
