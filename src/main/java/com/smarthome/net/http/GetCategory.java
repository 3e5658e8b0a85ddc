/*
 * Asks the server for the categories of a share category id and turns a successful JSON reply into
 * a list of maps in the inherited data Bundle. makeSendBuffer adds the scid parameter and the URL;
 * processResult parses the reply text and throws DsProtocolException when the result code is
 * non-zero.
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

public class GetCategory extends HttpPacket {

    @Override
    public int makeSendBuffer(Bundle args) {
        // scid defaults to 0 when the Bundle lacks it, and the value is sent as text.
        int scid = args.getInt("scid", 0);
        params.add("scid", ""+scid);
        url = "http://www.vendor-cloud.example/cgi-bin/sharecategory";
        return 0;
    }

    @Override
    protected void processResult(String json) throws IOException,
            DsProtocolException, JSONException {

        JSONObject jsonObj = new JSONObject(json);
        int result = jsonObj.getInt("result");
        if (result == 0) {
            // categorylist is read as text and parsed again as an array; each element becomes a
            // map with id, name taken from category, and number taken from onlines.
            String categorylist = jsonObj.getString("categorylist");
            ArrayList<Map<String, Object>> CategoryList = new ArrayList<Map<String, Object>>();
            JSONArray jsonArray = new JSONArray(categorylist);
            for (int i = 0; i < jsonArray.length(); i++) {
                Map<String, Object> CategoryListMap = new HashMap<String, Object>();
                JSONObject jsonObj_categoryList = jsonArray.getJSONObject(i);
                CategoryListMap.put("id", jsonObj_categoryList.getInt("id"));
                CategoryListMap.put("name",
                        jsonObj_categoryList.getString("category"));
                CategoryListMap.put("number",
                        jsonObj_categoryList.getInt("onlines"));
                CategoryList.add(CategoryListMap);
            }
            data.putSerializable("CategoryList", CategoryList);
            Log.v("PROTO:(GetCategory) OK");
        } else {
            // The server's errordesc text becomes the exception message, and data is left without
            // CategoryList.
            throw new DsProtocolException(jsonObj.getString("errordesc"));
        }
    }
}
