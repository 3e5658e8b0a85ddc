/*
 * Copies the current display width and height in pixels from the resources' display metrics into a
 * small holder.
 */
package com.smarthome;

import android.content.Context;
import android.util.DisplayMetrics;

public class GestureUtils {

	public static class Screen {
		public int widthPixels;
		public int heightPixels;
	}

	/** The display size in pixels. */
	public static Screen getScreenPix(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Screen screen = new Screen();
		screen.widthPixels = dm.widthPixels;
		screen.heightPixels = dm.heightPixels;
		return screen;
	}
}
