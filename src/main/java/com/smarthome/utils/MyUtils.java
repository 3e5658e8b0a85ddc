package com.smarthome.utils;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

public class MyUtils {
	private static long lastClickTime = 0;

	/** dp to whole pixels, rounded. */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/** Pixels to whole dp, rounded. */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/** Upper-case hex, two digits per byte. */
	public static String hexToStr(byte[] bytes) {
		return MyCrypt.byte2hex(bytes);
	}

	/** The UTF-8 text in buf[0..len) up to the first zero byte. */
	public static String readNullString(byte[] buf, int len) {
		int end = 0;
		while (end < len && end < buf.length && buf[end] != 0) {
			end++;
		}
		return new String(buf, 0, end, Charset.forName("UTF-8"));
	}

	/** A mainland mobile number: 11 digits starting with 1. */
	public static boolean isPhoneNumber(String number) {
		return Pattern.matches("^1\\d{10}$", number);
	}

	/** True when the previous call was less than 500 ms ago. Every call records its time. */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		lastClickTime = time;
		return interval < 500;
	}
}
