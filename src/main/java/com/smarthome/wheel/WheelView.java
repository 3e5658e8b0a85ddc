package com.smarthome.wheel;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

/**
 * A wheel of numbers from a NumericWheelAdapter with a unit label beside it, built on the
 * platform NumberPicker. Without an adapter only the label is shown.
 */
public class WheelView extends LinearLayout {
	private NumberPicker picker;
	private TextView label;
	private NumericWheelAdapter adapter;
	private int currentItem = 0;
	private boolean cyclic = false;
	private boolean scrolling = false;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		super(context);
		init(context);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		picker = new NumberPicker(context);
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setWrapSelectorWheel(false);
		picker.setVisibility(GONE);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker p, int oldVal, int newVal) {
				currentItem = newVal;
				notifyChangingListeners(oldVal, newVal);
			}
		});
		picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
			public void onScrollStateChange(NumberPicker p, int state) {
				if (state != SCROLL_STATE_IDLE && !scrolling) {
					scrolling = true;
					for (OnWheelScrollListener l : scrollingListeners)
						l.onScrollingStarted(WheelView.this);
				} else if (state == SCROLL_STATE_IDLE && scrolling) {
					scrolling = false;
					for (OnWheelScrollListener l : scrollingListeners)
						l.onScrollingFinished(WheelView.this);
				}
			}
		});
		label = new TextView(context);
		label.setGravity(Gravity.CENTER_VERTICAL);
		addView(picker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		addView(label, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		int count = adapter.getItemsCount();
		String[] items = new String[count];
		for (int i = 0; i < count; i++)
			items[i] = adapter.getItem(i);
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(count - 1);
		picker.setDisplayedValues(items);
		currentItem = 0;
		picker.setValue(0);
		picker.setVisibility(VISIBLE);
	}

	public void setLabel(String text) {
		label.setText(text);
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		picker.setWrapSelectorWheel(cyclic);
	}

	/**
	 * Selects the item at index. Out of range indexes wrap on a cyclic wheel and are ignored
	 * otherwise. A change is reported to the changing listeners.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!cyclic)
				return;
			index = ((index % count) + count) % count;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			picker.setValue(index);
			notifyChangingListeners(old, index);
		}
	}

	// the picker animates on its own, so the interpolator is not used
	public void setInterpolator(Interpolator interpolator) {
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	// index of the selected item
	public int getCurrentItems() {
		return currentItem;
	}

	// the adapter's text for the selected item, or null without an adapter
	public String getCurrentItem() {
		if (adapter == null)
			return null;
		return adapter.getValue(currentItem);
	}

	private void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener l : changingListeners)
			l.onChanged(this, oldValue, newValue);
	}
}
