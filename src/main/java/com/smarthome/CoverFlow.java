package com.smarthome;

import android.content.Context;
import android.widget.Gallery;

/**
 * The horizontal icon strip of the function screen.
 */
public class CoverFlow extends Gallery {

	public CoverFlow(Context context) {
		super(context);
	}
}
