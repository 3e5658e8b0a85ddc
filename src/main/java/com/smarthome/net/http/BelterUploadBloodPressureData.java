/*
 * Puts one reading into the inherited params with its url; processResult then checks the reply's
 * result code, setting errNo and raising DsProtocolException with errordesc when it is nonzero,
 * and otherwise stores three text fields in data.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one blood pressure reading (mmHg, pulse per minute, time in ms). The reply's rating text,
 * in the app's language, is put under result.
 */
public class BelterUploadBloodPressureData extends HttpPacket {

    @Override
    public int makeSendBuffer(Bundle args) {
        params.add("authkey", args.getString("authkey"));
        params.add("systolic", "" + args.getInt("systolic"));
        params.add("diastolic", "" + args.getInt("diastolic"));
        params.add("pulse", "" + args.getInt("pulse"));
        params.add("time", "" + args.getLong("time"));
        // The two flags go out as "1" or "0"; a flag missing from args reads false and sends "0".
        params.add("showresult", args.getBoolean("showresult") ? "1" : "0");
        params.add("showadvice", args.getBoolean("showadvice") ? "1" : "0");
        // Only the language part of the default locale goes out, e.g. "en" for en_US.
        params.add("lang", Locale.getDefault().getLanguage());
        url = "http://www.health-cloud.example/cgi-bin/belter/bloodpressure";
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
        // optString stores "" for a missing field instead of throwing, unlike the required result
        // and errordesc.
        data.putString("result", jsonObj.optString("rating"));
        data.putString("foodSuggestion", jsonObj.optString("foodSuggestion"));
        data.putString("sportSuggestion", jsonObj.optString("sportSuggestion"));
        Log.v("PROTO:(BelterUploadBloodPressureData) OK");
    }
}
