/*
 * The adapter's views sit in one horizontal LinearLayout, the scroll view's only child. fill
 * rebuilds that row on setAdapter and on each data change reported to the observer, reusing
 * existing children. After each layout and scroll, sendArrows compares the arrow states with the
 * last ones sent and posts only the changes; resetting the remembered states forces both to be
 * sent again.
 */
package com.smarthome;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal row of the adapter's views in a HorizontalScrollView. While it scrolls it sends
 * what 0/1 (hide/show the left arrow) and 2/3 (hide/show the right arrow) to the handler given
 * by setHandle.
 */
public class HorizontialListView extends HorizontalScrollView {
	private LinearLayout container;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener onItemClickListener;
	private Handler handler;
	// last arrow states sent to the handler, null when none was sent yet
	private Boolean leftSent, rightSent;
	/**
	 * Registered only with the current adapter; either callback refills the whole row.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		// A wrap-content width lets the row grow wider than the view, which is what makes it
		// scroll.
		addView(container, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter is unregistered so its changes no longer refill this view.
		if (this.adapter != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		// Cleared first so the old adapter's views are never handed to the new adapter as
		// convertViews.
		container.removeAllViews();
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		fill();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		onItemClickListener = listener;
		// Wires the children already shown; later calls to fill wire new children themselves.
		for (int i = 0; i < container.getChildCount(); i++)
			wireClick(container.getChildAt(i), i);
	}

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	// content is hidden to the left
	public boolean showLeftArrow() {
		return getScrollX() > 0;
	}

	// content is hidden to the right
	public boolean showRightArrow() {
		// Example: row width 600, scrolled 200, view width 400 with no padding gives 400 > 400,
		// false, so no right arrow at the far end.
		return container.getWidth() - getScrollX() > getWidth() - getPaddingLeft() - getPaddingRight();
	}

	// rebuilds the row, handing each existing child back to the adapter as its convertView
	private void fill() {
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View old = i < container.getChildCount() ? container.getChildAt(i) : null;
			View v = adapter.getView(i, old, container);
			// The child is replaced only when the adapter returns a different view, so reused
			// children keep their place.
			if (v != old) {
				if (old != null)
					container.removeViewAt(i);
				container.addView(v, i);
			}
			wireClick(v, i);
		}
		// Trims the children left over when the count shrank.
		while (container.getChildCount() > count)
			container.removeViewAt(count);
		leftSent = null;
		rightSent = null;
	}

	private void wireClick(final View v, final int position) {
		if (onItemClickListener == null)
			return;
		v.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// No AdapterView exists here, so null is passed as the parent; the position is the
				// one captured when the click was wired.
				onItemClickListener.onItemClick(null, view, position, adapter.getItemId(position));
			}
		});
	}

	private void sendArrows() {
		if (handler == null)
			return;
		boolean left = showLeftArrow();
		boolean right = showRightArrow();
		// Each message is sent only when its state differs from the last one sent, or none was
		// sent yet.
		if (leftSent == null || leftSent != left)
			handler.sendEmptyMessage(left ? 1 : 0);
		if (rightSent == null || rightSent != right)
			handler.sendEmptyMessage(right ? 3 : 2);
		leftSent = left;
		rightSent = right;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		leftSent = null;
		rightSent = null;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after layout, once the row and view widths are known.
		sendArrows();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		sendArrows();
	}
}
