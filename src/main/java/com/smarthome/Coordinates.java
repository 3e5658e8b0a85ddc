/*
 * left, right, top, bottom and slotW are computed in onDraw and read by xOf, yOf, tap and the drag
 * code, so touches before the first draw see zeros. xOf places point i at left + (i - (base -
 * center)) * slotW, so point index base lands in the middle slot. yOf maps yMin..yMax from bottom
 * towards top, scaled by scaleY. A drag moves base by the finger's travel in slot widths; on lift
 * base is rounded and handed to the base listener.
 */
package com.smarthome;

import java.util.ArrayList;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A line chart of measurements. The x axis has a fixed number of slots (setXAxisValue) that
 * show consecutive points of the series; the base is the point index shown in the middle slot
 * and moves when the chart is dragged sideways (unless locked). Tapping a dot reports it.
 */
public class Coordinates extends View {

	/**
	 * Only Data (the y value) and Date (the x label, read from the first series) are used by the
	 * chart; the other fields are handed back to the click listener with the point.
	 */
	public static class pointData {
		public float Data;
		public String Date;
		public int MeasureData;
		public int time;
		public int fm_id;
		public String name;
		public int type;
	}

	public interface CoordinatesClickListener {
		void onClickListener(int index, pointData data);
	}

	public interface mPointBaseListener {
		void onmPointBaseChanged(int index, float value);
	}

	/**
	 * series and paints are parallel lists: addPointData adds one of each, and onDraw pairs them
	 * by index.
	 */
	private ArrayList<ArrayList<pointData>> series = new ArrayList<ArrayList<pointData>>();
	private ArrayList<Paint> paints = new ArrayList<Paint>();
	/**
	 * scaleX stretches the slot width and scaleY the vertical span measured up from bottom.
	 * Neither setter redraws the chart.
	 */
	private float scaleX = 1, scaleY = 1;
	private int slots = 7;
	private float yMin = 0, yMax = 100, yStep = 10;
	private int titleHeight;
	private String titleName = "";
	private String xName = "", xUnit = "", yName = "", yUnit = "";
	private int padL, padT, padR, padB;
	private CoordinatesClickListener clickListener;
	private mPointBaseListener baseListener;
	private int rowIndex;
	/**
	 * Fractional while a drag is in progress and rounded on lift; a negative value makes
	 * currentBase fall back to center.
	 */
	private float base = -1;
	private boolean lock;

	private float density;
	private Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint gridPaint = new Paint();
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Recomputed in every onDraw from the view size, padding, title height and label widths.
	 */
	private float left, top, right, bottom, slotW;
	/**
	 * Captured at ACTION_DOWN; the drag offsets base from downBase, not from the last move.
	 */
	private float downX, downY, downBase;
	private boolean dragging;

	public Coordinates(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		axisPaint.setColor(Color.DKGRAY);
		axisPaint.setStrokeWidth(density);
		gridPaint.setColor(Color.LTGRAY);
		textPaint.setColor(Color.DKGRAY);
		textPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void addPointData(ArrayList<pointData> data, Paint paint) {
		series.add(data);
		paints.add(paint);
		invalidate();
	}

	public void setScaleXY(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	public void setXAxisValue(int min, int max, float step) {
		// Examples: min 0, max 6, step 1 gives 7 slots; min 0, max 30, step 5 also gives 7. The
		// result is never below 1.
		slots = Math.max(1, (int) ((max - min) / step) + 1);
	}

	public void setYAxisValue(float min, float max, float step) {
		yMin = min;
		// A max at or below min becomes min + 1, so yOf never divides by zero.
		yMax = max > min ? max : min + 1;
		yStep = step;
	}

	public void setTitleHeight(int height) {
		titleHeight = height;
	}

	public void setTitleName(String name) {
		titleName = name;
	}

	public void setAxisNamePrickleXY(String xName, String xUnit, String yName, String yUnit) {
		this.xName = xName;
		this.xUnit = xUnit;
		this.yName = yName;
		this.yUnit = yUnit;
	}

	public void setCoordinatesPadding(int left, int top, int right, int bottom) {
		padL = left;
		padT = top;
		padR = right;
		padB = bottom;
	}

	public void setClickListener(CoordinatesClickListener listener) {
		clickListener = listener;
	}

	// index is handed back with every change of the base
	public void setmPointBaseListener(mPointBaseListener listener, int index) {
		baseListener = listener;
		rowIndex = index;
	}

	// point index shown in the middle slot; -1 puts the first point in the first slot
	public void setmPointBase(float value) {
		base = value;
		invalidate();
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	private float center() {
		// 7 slots give 3.0 and 6 slots give 2.5, so with an even count the middle falls between
		// two slots.
		return (slots - 1) / 2f;
	}

	private float currentBase() {
		return base < 0 ? center() : base;
	}

	private int maxCount() {
		int n = 0;
		for (ArrayList<pointData> s : series)
			n = Math.max(n, s.size());
		return n;
	}

	private float xOf(int index) {
		// Example with 7 slots: base 5 gives an offset of 2, so point 2 sits at left and point 5
		// in slot 3.
		return left + (index - (currentBase() - center())) * slotW;
	}

	private float yOf(float value) {
		// Example: yMin 0, yMax 100, scaleY 1, value 50 gives a y halfway between bottom and top;
		// values outside the range land outside the plot.
		return bottom - (value - yMin) / (yMax - yMin) * (bottom - top) * scaleY;
	}

	private String yLabel(float v) {
		// Labels are whole numbers when both the step and yMin are whole, so min 0 with step 10
		// shows "50", while step 0.5 shows "2.5".
		if (yStep == (int) yStep && yMin == (int) yMin)
			return String.valueOf(Math.round(v));
		return String.format("%.1f", v);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float th = textPaint.getTextSize();
		float gap = 4 * density;
		float title = titleHeight * density;
		// The label column is as wide as the wider of the two end labels.
		float yLabelW = Math.max(textPaint.measureText(yLabel(yMin)), textPaint.measureText(yLabel(yMax)));
		left = getPaddingLeft() + padL + yLabelW + 2 * gap;
		right = getWidth() - getPaddingRight() - padR - 2 * gap;
		top = getPaddingTop() + padT + title + th + 2 * gap;
		bottom = getHeight() - getPaddingBottom() - padB - 2 * th - 2 * gap;
		// With a single slot slotW is 0, so every point is drawn at left and dragging is disabled.
		slotW = slots > 1 ? (right - left) / (slots - 1) * scaleX : 0;

		textPaint.setTextAlign(Paint.Align.CENTER);
		if (titleName != null)
			canvas.drawText(titleName, getWidth() / 2f, getPaddingTop() + padT + (title + th) / 2, textPaint);

		// y grid, ticks and values
		textPaint.setTextAlign(Paint.Align.RIGHT);
		// Example: 0 to 100 by 10 gives 10, so 11 grid lines. The 0.001 keeps a quotient just
		// below a whole number from losing a tick, and the count is capped at 100. A step of 0 or
		// less draws only the yMin line.
		int ticks = yStep > 0 ? Math.min(100, (int) ((yMax - yMin) / yStep + 0.001f)) : 0;
		for (int i = 0; i <= ticks; i++) {
			float v = yMin + i * yStep;
			float y = yOf(v);
			canvas.drawLine(left, y, right, y, gridPaint);
			canvas.drawLine(left - gap, y, left, y, axisPaint);
			canvas.drawText(yLabel(v), left - 2 * gap, y + th / 3, textPaint);
		}

		// axes with their names and units
		canvas.drawLine(left, bottom, right + gap, bottom, axisPaint);
		canvas.drawLine(left, bottom, left, top - gap, axisPaint);
		textPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(yName + "(" + yUnit + ")", getPaddingLeft() + padL + gap, top - th, textPaint);
		textPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(xName + "(" + xUnit + ")", right + 2 * gap, bottom + 2 * th + gap, textPaint);

		// x ticks with the dates of the points in the slots
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Dates are taken from the first series only, so the other series share its x labels.
		ArrayList<pointData> first = series.isEmpty() ? null : series.get(0);
		int n = maxCount();
		for (int i = 0; i < n; i++) {
			float x = xOf(i);
			// Slots outside the plot are skipped, with 1 px of slack for float rounding at the
			// edges.
			if (x < left - 1 || x > right + 1)
				continue;
			canvas.drawLine(x, bottom, x, bottom + gap, axisPaint);
			if (first != null && i < first.size() && first.get(i).Date != null)
				canvas.drawText(first.get(i).Date, x, bottom + gap + th, textPaint);
		}

		// series as lines with dots, clipped to the plot
		canvas.save();
		// Clipping lets a line run toward an off-plot neighbour but cuts it at the plot edge, with
		// a margin so edge dots stay whole.
		canvas.clipRect(left - gap, top - 3 * gap, right + gap, bottom + gap);
		for (int s = 0; s < series.size(); s++) {
			ArrayList<pointData> points = series.get(s);
			// A copy is drawn with, so the width and antialiasing set here never change the
			// caller's Paint.
			Paint p = new Paint(paints.get(s));
			p.setAntiAlias(true);
			p.setStrokeWidth(2 * density);
			for (int i = 0; i < points.size(); i++) {
				float x = xOf(i), y = yOf(points.get(i).Data);
				if (i > 0)
					canvas.drawLine(xOf(i - 1), yOf(points.get(i - 1).Data), x, y, p);
				canvas.drawCircle(x, y, 3 * density, p);
			}
		}
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downBase = currentBase();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = event.getX() - downX;
			// A drag starts only once the horizontal travel passes the touch slop and exceeds the
			// vertical travel. The parent is then told not to intercept, so mostly vertical
			// gestures are left to it.
			if (!dragging && !lock && slotW > 0 && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(event.getY() - downY)) {
				dragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// Dragging right by one slot width lowers base by 1, showing earlier points. base
				// is clamped to 0 .. max(count - 1, center); for example, 10 points in 7 slots
				// allow up to 9, and 3 points allow up to 3.
				base = Math.max(0, Math.min(Math.max(maxCount() - 1, center()), downBase - dx / slotW));
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// Rounding snaps the chart to whole slots before the listener sees the value.
				base = Math.round(base);
				invalidate();
				if (baseListener != null)
					baseListener.onmPointBaseChanged(rowIndex, base);
			} else if (event.getAction() == MotionEvent.ACTION_UP && clickListener != null) {
				// Only an ACTION_UP without a drag counts as a tap; a cancelled gesture reports
				// nothing.
				tap(event.getX(), event.getY());
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	// reports the visible dot nearest to (x, y) within 20 dp
	private void tap(float x, float y) {
		// Searches every series; on equal distances the first dot found wins, and nothing is
		// reported when no dot is within range.
		float best = 20 * density;
		int bestIndex = -1;
		pointData bestPoint = null;
		for (ArrayList<pointData> points : series) {
			for (int i = 0; i < points.size(); i++) {
				if (xOf(i) < left - 1 || xOf(i) > right + 1)
					continue;
				float d = (float) Math.hypot(xOf(i) - x, yOf(points.get(i).Data) - y);
				if (d < best) {
					best = d;
					bestIndex = i;
					bestPoint = points.get(i);
				}
			}
		}
		if (bestPoint != null)
			clickListener.onClickListener(bestIndex, bestPoint);
	}
}
