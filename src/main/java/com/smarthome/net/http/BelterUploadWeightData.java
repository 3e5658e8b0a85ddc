package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads one weighing (kg, height in cm, time in ms). The reply rates it in the app's language:
 * result is the rating text, weight_range the healthy weights for the height.
 */
public class BelterUploadWeightData extends HttpPacket {

    @Override
    public int makeSendBuffer(Bundle args) {
        params.add("authkey", args.getString("authkey"));
        params.add("weight", "" + args.getFloat("weight"));
        params.add("height", "" + args.getFloat("height"));
        params.add("time", "" + args.getLong("time"));
        params.add("showresult", args.getBoolean("showresult") ? "1" : "0");
        params.add("showadvice", args.getBoolean("showadvice") ? "1" : "0");
        params.add("lang", Locale.getDefault().getLanguage());
        url = "http://www.health-cloud.example/cgi-bin/belter/weight";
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
        // Parts not asked for (showresult / showadvice off) are absent and read as "".
        data.putString("result", jsonObj.optString("rating"));
        data.putString("weight_range", jsonObj.optString("weight_range"));
        data.putString("foodSuggestion", jsonObj.optString("foodSuggestion"));
        data.putString("sportSuggestion", jsonObj.optString("sportSuggestion"));
        Log.v("PROTO:(BelterUploadWeightData) OK");
    }
}
