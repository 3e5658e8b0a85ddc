/*
 * Fetches a list from a caller-given URL and returns the JSON array stored under the caller-given
 * type key, as text, in "resulteList".
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTypeList extends HttpPacket {
	String TYPE="";
	public int makeSendBuffer(Bundle bundle)
	{	
		url=bundle.getString("url");
		TYPE=bundle.getString("type");
		return 0;
	}

	protected void processResult(String response) throws IOException,DsProtocolException, JSONException {
		
		JSONObject json=new JSONObject(response);
				
		String result="";
		
		// A missing result leaves the empty string, which fails the check below.
		if(json.has("result"))
		{
			result=json.getString("result");
		}
		
		System.out.println(result);
		
		if(result.equals("0"))
		{	
			// A missing TYPE key throws JSONException, which the base listener reports as errNo
			// 100.
			JSONArray categoryArray=json.getJSONArray(TYPE);			
			data.putString("resulteList", categoryArray.toString());

			Log.v("PROTO:(Get_List) OK");
		}
		else
		{
			throw new IOException("Get_List failed, result: " + result);
		}

	}
	
	

}
