package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;
import com.smarthome.proto.Log;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the health cloud for the authkey of one family member (gateway serial + fm_id). The key is
 * sent with every other Belter request.
 */
public class BelterUserAuth extends HttpPacket {

    @Override
    public int makeSendBuffer(Bundle args) {
        params.add("devicesn", proto.formatSn(args.getLong("devicesn")));
        params.add("fm_id", "" + args.getInt("fm_id"));
        url = "http://www.health-cloud.example/cgi-bin/belter/userauth";
        return 0;
    }

    @Override
    protected void processResult(String json) throws IOException,
            DsProtocolException, JSONException {

        JSONObject jsonObj = new JSONObject(json);
        int result = jsonObj.getInt("result");
        // Any result other than 0 is the server's error code, reported with its errordesc.
        if (result != 0) {
            errNo = result;
            throw new DsProtocolException(jsonObj.getString("errordesc"));
        }
        data.putString("authkey", jsonObj.getString("authkey"));
        Log.v("PROTO:(BelterUserAuth) OK");
    }
}
