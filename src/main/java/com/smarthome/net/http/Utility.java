package com.smarthome.net.http;

import android.content.Context;

import com.smarthome.proto.DsProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Blocking HTTP request. GET appends the parameters to the URL, POST sends them as a form body.
 */
public class Utility {
	private static final int TIMEOUT = 10000;

	/**
	 * Returns the body of a 2xx response, decoded as UTF-8. A transport failure is thrown as a
	 * DsProtocolException whose cause is the IOException; a bad URL or another status is thrown
	 * without a cause.
	 */
	public static String openUrl(Context context, String url, String method, HttpParameters params) throws DsProtocolException {
		if (url == null) {
			throw new DsProtocolException("bad url: null");
		}
		String query = params.encode();
		HttpURLConnection conn = null;
		try {
			boolean post = "POST".equalsIgnoreCase(method);
			if (!post && query.length() > 0) {
				url = url + (url.indexOf('?') < 0 ? "?" : "&") + query;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new DsProtocolException("HTTP " + code + " " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			in.close();
			return new String(body.toByteArray(), "UTF-8");
		} catch (MalformedURLException e) {
			throw new DsProtocolException("bad url: " + url);
		} catch (IOException e) {
			throw new DsProtocolException(e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
