/*
 * Requests the infrared code models for one class and brand and flattens the response into a list
 * of name and code maps. A JSON failure leaves an empty ModelList in the bundle and is reported to
 * the base class as an IOException.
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

public class GetIrCode extends HttpPacket{
	Map<String, String> PinYinMap= new HashMap<String,String>();

	public int makeSendBuffer(Bundle bundle) {
		// Bundle.getInt yields 0 for a missing key, so an absent id is sent as "0".
		int class_id=bundle.getInt("class_id");
		int brand_id = bundle.getInt("brand_id");
		params.add("class_id","" + class_id);
		params.add("brand_id","" + brand_id);
		url = "http://www.vendor-cloud.example/cgi-bin/ircode";
		
		return 0;
	}

	protected void processResult(String response) throws IOException,DsProtocolException {

		try {
			JSONArray jsonArray=new JSONArray(response);
		    ArrayList<Map<String, Object>> ModelList=null;
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jsonObj=jsonArray.getJSONObject(i);
				String brand_list=jsonObj.getString("brand_list");
				JSONArray jsonArray_brand=new JSONArray(brand_list);
				
				for(int j=0;j < jsonArray_brand.length();j++){
					JSONObject jsonObj_brand = jsonArray_brand.getJSONObject(j);
					String model_list=jsonObj_brand.getString("model");
					// A new list is made for each brand entry, so the bundle receives the models
					// of the last brand in the response, or null when the response holds no
					// brands.
					ModelList=new ArrayList<Map<String,Object>>();
					JSONArray jsonArray_model = new JSONArray(model_list);
					for(int k=0;k < jsonArray_model.length();k++){
						Map<String, Object> Modelmap = new HashMap<String, Object>();
						// Each model element is read as text and parsed as its own object.
						JSONObject json_mode=new JSONObject(jsonArray_model.getString(k));
						Modelmap.put("name", json_mode.getString("name"));
						Modelmap.put("code",json_mode.getInt("code"));
						ModelList.add(Modelmap);
					}
				}
			}
			data.putSerializable("ModelList", ModelList);
			data.putString("json", response);
		} catch (JSONException e) {
			data.putSerializable("ModelList", new ArrayList<Object>());
			throw new IOException("GetIrCode: unexpected response", e);
		}
		
		Log.v("PROTO:(GetIrCode) OK");

	}
}
