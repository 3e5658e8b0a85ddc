package com.smarthome;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a message as a short toast. One toast is reused, so a burst of messages replaces the text
 * instead of queueing. Calls from other threads (with or without a Looper) are posted to the main
 * thread.
 */
public class AlertToast {
	private static Toast toast = null;
	private static Context toastContext = null;

	public static void showAlert(Context context, final String msg) {
		final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Runnable show = new Runnable() {
			public void run() {
				if (toast == null || toastContext != appContext) {
					toast = Toast.makeText(appContext, msg, Toast.LENGTH_SHORT);
					toastContext = appContext;
				} else {
					toast.setText(msg);
				}
				toast.show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}
}
