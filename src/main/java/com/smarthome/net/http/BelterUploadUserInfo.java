/*
 * Sends a family member's profile through the inherited params and url, and on reply only checks
 * the result code: nonzero sets errNo and throws DsProtocolException with errordesc, zero just
 * logs and leaves data untouched.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a family member's name, sex (0 man, 1 woman), height (cm), weight (kg) and age, which the
 * health cloud uses to rate later measurements.
 */
public class BelterUploadUserInfo extends HttpPacket {

    @Override
    public int makeSendBuffer(Bundle args) {
        params.add("authkey", args.getString("authkey"));
        params.add("name", args.getString("name"));
        // Missing int keys in args send "0".
        params.add("sex", "" + args.getInt("sex"));
        params.add("height", "" + args.getInt("height"));
        // Weight is a float, so it always goes out with a decimal part, e.g. "62.5", or "62.0" for
        // 62.
        params.add("weight", "" + args.getFloat("weight"));
        params.add("age", "" + args.getInt("age"));
        url = "http://www.health-cloud.example/cgi-bin/belter/userinfo";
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
        Log.v("PROTO:(BelterUploadUserInfo) OK");
    }
}
