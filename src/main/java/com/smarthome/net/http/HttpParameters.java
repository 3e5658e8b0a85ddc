package com.smarthome.net.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Request parameters as ordered key/value pairs.
 */
public class HttpParameters {
	private ArrayList<String> keys = new ArrayList<String>();
	private ArrayList<String> values = new ArrayList<String>();

	public void add(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	/** "k1=v1&k2=v2" in insertion order, UTF-8 URL-encoded; a null value is sent empty. */
	public String encode() {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < keys.size(); i++) {
				if (i > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(keys.get(i), "UTF-8")).append('=');
				if (values.get(i) != null) {
					sb.append(URLEncoder.encode(values.get(i), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
