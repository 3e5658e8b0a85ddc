/*
 * Queries the IR code URL with no parameters and stores the reply's integer result field in the
 * inherited data Bundle under version.
 */
package com.smarthome.net.http;

import android.os.Bundle;

import com.smarthome.proto.DsProtocolException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIRVersion extends HttpPacket {

    @Override
    public int makeSendBuffer(Bundle args) {
        url = "http://www.vendor-cloud.example/cgi-bin/ircode";
        return 0;
    }

    @Override
    protected void processResult(String json) throws IOException,
            DsProtocolException, JSONException {

        JSONObject jsonObj = new JSONObject(json);
        int version = jsonObj.getInt("result");
        data.putInt("version", version);
    }

}
