package com.smarthome.utils;

import android.content.Context;

/**
 * The same helper under the utils package, where UpdateService imports it.
 */
public class FileHelper extends com.smarthome.FileHelper {
	public FileHelper(Context context) {
		super(context);
	}
}
