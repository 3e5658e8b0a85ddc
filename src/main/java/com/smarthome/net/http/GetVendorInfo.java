/*
 * Looks up vendor details for a device serial number and vendor id at a caller-given URL. It
 * copies each known field found in the JSON reply into the result bundle as a string.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVendorInfo extends HttpPacket {
	
	public int makeSendBuffer(Bundle bundle) {
		long serialNumber = bundle.getLong("sn");
		// The serial number is sent in the text form produced by proto.formatSn.
		String sn = proto.formatSn(serialNumber);
		String vendorid = bundle.getString("vendorid");
		
		params.add("sn", sn);
		params.add("vendorid", vendorid);
		
		// url has no default; the caller's bundle must supply it.
		url = bundle.getString("url");
		
		return 0;
	}

	protected void processResult(String response) throws IOException,DsProtocolException, JSONException {

		JSONObject json=new JSONObject(response);
		
		// Each field is optional: keys absent from the reply are not put, so readers of the bundle
		// must expect them to be missing. No result code is checked, so any parseable JSON object
		// counts as success.
		if(json.has("vendor_id"))
		{
			data.putString("vendor_id",json.getString("vendor_id"));
		}

		if(json.has("cn_company"))
		{
			data.putString("cn_company",json.getString("cn_company"));
		}

		if(json.has("en_company"))
		{
			data.putString("en_company", json.getString("en_company"));
		}

		if(json.has("company_log_url"))
		{
			data.putString("company_log_url", json.getString("company_log_url"));
		}

		if(json.has("company_domain"))
		{
			data.putString("company_domain", json.getString("company_domain"));
		}

		if(json.has("cn_desc_phone"))
		{
			data.putString("cn_desc_phone", json.getString("cn_desc_phone"));
		}

		if(json.has("en_desc_phone"))
		{
			data.putString("en_desc_phone",json.getString("en_desc_phone"));
		}
		
		if(json.has("cn_desc_ijconfig"))
		{
			data.putString("cn_desc_ijconfig",json.getString("cn_desc_ijconfig"));
		}
		
		if(json.has("en_desc_ijconfig"))
		{
			data.putString("en_desc_ijconfig",json.getString("en_desc_ijconfig"));
		}
		
		if(json.has("cn_desc_camera"))
		{
			data.putString("cn_desc_camera",json.getString("cn_desc_camera"));
		}
		
		if(json.has("en_desc_camera"))
		{
			data.putString("en_desc_camera",json.getString("en_desc_camera"));
		}
		
		if(json.has("custom_phone"))
		{
			data.putString("custom_phone",json.getString("custom_phone"));
		}
		
		Log.v("PROTO:(Get_Vendor_Info) OK");
	}
}
