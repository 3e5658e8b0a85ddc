/*
 * Runs a blocking Utility.openUrl call on a new thread named after the packet's class and hands
 * the outcome to a RequestListener on that same thread, so callbacks must not touch Android views
 * directly. Each request call starts its own thread and shares only the packet and context fields.
 */
package com.smarthome.net.http;

import android.content.Context;

import com.smarthome.proto.DsProtocolException;

import java.io.IOException;

/**
 * Runs one request per call on its own thread and reports to the listener there.
 */
public class AsyncRunner {
	private HttpPacket packet;
	private Context context;

	public AsyncRunner(HttpPacket packet) {
		this.packet = packet;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void request(final String url, final HttpParameters params, final String httpMethod, final RequestListener listener) {
		new Thread(packet.getClass().getSimpleName()) {
			@Override
			public void run() {
				String response;
				try {
					response = Utility.openUrl(context, url, httpMethod, params);
				} catch (DsProtocolException e) {
					// openUrl wraps transport failures with the IOException as cause; those go to
					// onIOException, while bad URLs and non-2xx statuses go to onError.
					if (e.getCause() instanceof IOException) {
						listener.onIOException((IOException) e.getCause());
					} else {
						listener.onError(e);
					}
					// Exactly one callback fires per request.
					return;
				}
				listener.onComplete(response);
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response);

		public void onIOException(IOException e);

		public void onError(DsProtocolException e);
	}
}
