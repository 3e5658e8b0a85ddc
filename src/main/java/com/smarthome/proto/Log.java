/*
 * Sends messages to android.util.Log under the fixed tag "i+Home", prefixed with the calling class
 * and method, and drops every message while DEBUG is false.
 */
package com.smarthome.proto;

public class Log {
	
	public static boolean DEBUG = true;
	protected static final String TAG = "i+Home";
	
	public static void v(String msg) {
		if(DEBUG) {
			android.util.Log.v(TAG, buildMessage(msg));
		}
	}
	
	public static void v(String msg, Throwable thr) {
		if(DEBUG) {
			android.util.Log.v(TAG, buildMessage(msg), thr);
		}
	}

	public static void d(String msg) {
		if (DEBUG) {
			android.util.Log.d(TAG, buildMessage(msg));
		}
	}

	public static void d(String msg, Throwable thr) {
		if (DEBUG) {
			android.util.Log.d(TAG, buildMessage(msg), thr);
		}
	}

	public static void i(String msg) {
		if (DEBUG) {
			android.util.Log.i(TAG, buildMessage(msg));
		}
	}

	public static void i(String msg, Throwable thr) {
		if (DEBUG) {
			android.util.Log.i(TAG, buildMessage(msg), thr);
		}
	}

	public static void e(String msg) {
		if (DEBUG) {
			android.util.Log.e(TAG, buildMessage(msg));
		}
	}

	public static void w(String msg) {
		if (DEBUG) {
			android.util.Log.w(TAG, buildMessage(msg));
		}
	}

	public static void w(String msg, Throwable thr) {
		if (DEBUG) {
			android.util.Log.w(TAG, buildMessage(msg), thr);
		}
	}

	public static void w(Throwable thr) {
		if (DEBUG) {
			android.util.Log.w(TAG, buildMessage(""), thr);
		}
	}

	public static void e(String msg, Throwable thr) {
		if (DEBUG) {
			android.util.Log.e(TAG, buildMessage(msg), thr);
		}
	}

	protected static String buildMessage(String msg) {
		// Frame 0 is buildMessage and frame 1 is the Log method, so frame 2 is the caller; this
		// holds only when a Log method calls buildMessage directly.
		StackTraceElement caller = new Throwable().fillInStackTrace()
				.getStackTrace()[2];

		return caller.getClassName() + "." + caller.getMethodName() + "(): "
				+ msg;
	}
}
