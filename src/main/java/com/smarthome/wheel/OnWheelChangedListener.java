package com.smarthome.wheel;

/**
 * Told each time the selected item of a WheelView changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
