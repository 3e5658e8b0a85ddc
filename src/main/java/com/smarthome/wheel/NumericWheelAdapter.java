package com.smarthome.wheel;

/**
 * Numbers from min to max for a WheelView.
 * type 1: hours shown as "9:00"; the selected text is the item.
 * type 2: hours in half-hour steps shown as "1.5"; the selected text is the item.
 * type 3: plain values (years, months); the selected text is the offset from min.
 * type 4: frame rates (min..max) * 5 shown as "5".."25"; the selected text is the offset from min.
 */
public class NumericWheelAdapter {
	private int min;
	private int max;
	private String format;
	private int type;

	public NumericWheelAdapter(int min, int max) {
		this(min, max, null);
	}

	public NumericWheelAdapter(int min, int max, String format) {
		this.min = min;
		this.max = max;
		this.format = format;
	}

	public NumericWheelAdapter(int min, int max, int type) {
		this(min, max, null);
		this.type = type;
	}

	public int getItemsCount() {
		if (type == 2)
			return (max - min) * 2 + 1;
		return max - min + 1;
	}

	// text shown for the item at index
	public String getItem(int index) {
		int value = min + index;
		switch (type) {
		case 1:
			return value + ":00";
		case 2:
			return String.valueOf(min + index / 2.0);
		case 4:
			return String.valueOf(value * 5);
		default:
			return format == null ? String.valueOf(value) : String.format(format, value);
		}
	}

	// text WheelView.getCurrentItem() hands back for the item at index
	public String getValue(int index) {
		if (type == 3 || type == 4)
			return String.valueOf(index);
		return getItem(index);
	}
}
