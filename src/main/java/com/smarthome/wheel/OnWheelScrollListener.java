package com.smarthome.wheel;

/**
 * Told when the user starts moving a WheelView and when it has come to rest.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
