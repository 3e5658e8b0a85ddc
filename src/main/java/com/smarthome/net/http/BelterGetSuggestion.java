/*
 * Builds and parses one suggestion request: makeSendBuffer turns the Bundle arguments into the
 * inherited params and sets url, then processResult reads the JSON reply into the inherited data
 * Bundle as strings. A nonzero result code is stored in errNo and raised as DsProtocolException
 * carrying the server's errordesc.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocol;
import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the overall score and the sport, food, doctor and everyday advice of one measurement
 * (md_id 1 weight, 2 body composition, 3 blood pressure), in the app's language.
 */
public class BelterGetSuggestion extends HttpPacket {

    /**
     * Each key is copied from the reply with getString, so every one must be present or a
     * JSONException is thrown.
     */
    private static final String[] KEYS = {"sportSuggestion", "foodSuggestion", "doctorSuggestion",
            "conventionSuggestion", "sportImage1", "sportImage2", "foodImage1", "doctorImage1",
            "conventionImage1"};

    @Override
    @SuppressWarnings("unchecked")
    public int makeSendBuffer(Bundle args) {
        // The measured values go out as "type:value" pairs joined by commas, e.g. "29:128.0,30:84.0".
        ArrayList<DsProtocol.BelterMeasureParameter> list =
                (ArrayList<DsProtocol.BelterMeasureParameter>) args.getSerializable("data");
        StringBuilder values = new StringBuilder();
        // A missing list sends data as an empty string rather than failing.
        if (list != null) {
            for (DsProtocol.BelterMeasureParameter p : list) {
                if (values.length() > 0)
                    values.append(',');
                values.append(p.type).append(':').append(p.data);
            }
        }
        params.add("authkey", args.getString("authkey"));
        // Bundle.getInt yields 0 when md_id is absent, so a missing id still goes out as "0".
        params.add("md_id", "" + args.getInt("md_id"));
        params.add("data", values.toString());
        params.add("weight", "" + args.getFloat("weight"));
        params.add("lang", Locale.getDefault().getLanguage());
        url = "http://www.health-cloud.example/cgi-bin/belter/suggestion";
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
        // score is read as an int and stored as text, e.g. 85 becomes "85".
        data.putString("score", "" + jsonObj.getInt("score"));
        for (String key : KEYS) {
            data.putString(key, jsonObj.getString(key));
        }
        Log.v("PROTO:(BelterGetSuggestion) OK");
    }
}
