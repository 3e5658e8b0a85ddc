package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one body composition reading: fat, water and muscle in percent of body weight, the
 * visceral fat level, time in ms. Each of the four comes back with its rating, advice and healthy
 * range, put under <name>_result, <name>_advice and <name>_range.
 */
public class BelterUploadBodyCompositionData extends HttpPacket {

    private static final String[] NAMES = {"moisture", "adiposerate", "muscle", "visceralfat"};

    @Override
    public int makeSendBuffer(Bundle args) {
        params.add("authkey", args.getString("authkey"));
        params.add("adiposerate", "" + args.getFloat("adiposerate"));
        params.add("moisture", "" + args.getFloat("moisture"));
        params.add("muscle", "" + args.getFloat("muscle"));
        params.add("visceralfat", "" + args.getInt("visceralfat"));
        params.add("time", "" + args.getLong("time"));
        params.add("showresult", args.getBoolean("showresult") ? "1" : "0");
        params.add("showadvice", args.getBoolean("showadvice") ? "1" : "0");
        params.add("lang", Locale.getDefault().getLanguage());
        url = "http://www.health-cloud.example/cgi-bin/belter/bodycomposition";
        return 0;
    }

    @Override
    protected void processResult(String json) throws IOException,
            DsProtocolException, JSONException {

        JSONObject jsonObj = new JSONObject(json);
        int result = jsonObj.getInt("result");
        if (result != 0) {
            errNo = result;
            throw new DsProtocolException(jsonObj.getString("errordesc"));
        }
        for (String name : NAMES) {
            JSONObject item = jsonObj.getJSONObject(name);
            data.putString(name + "_result", item.optString("rating"));
            data.putString(name + "_advice", item.optString("advice"));
            data.putString(name + "_range", item.optString("range"));
        }
        Log.v("PROTO:(BelterUploadBodyCompositionData) OK");
    }
}
