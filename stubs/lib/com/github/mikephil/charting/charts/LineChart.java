/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.PhilJay:MPAndroidChart, not served by the
 * package registries here), compiled into the app. Only what VoltageHistoryActivity uses.
 *
 * A line chart over a visible x window [lowest, highest]: setVisibleXRangeMaximum caps its
 * width, fitScreen lifts the cap and shows all, moveViewToX moves it, dragging moves it and
 * pinching changes its width (x only; the y range stays). Gestures are reported to the OnChartGestureListener. Legend and description
 * are not drawn.
 */
package com.github.mikephil.charting.charts;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener.ChartGesture;
import com.github.mikephil.charting.listener.OnChartGestureListener;

/**
 * Extends View directly, whereas the library's LineChart descends from ViewGroup through
 * BarLineChartBase and Chart.
 */
public class LineChart extends View {
    private static final int FILL_ALPHA = 85;
    private static final float FRICTION = 0.9f;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private boolean mTouchEnabled = true, mDragEnabled = true, mPinchZoom = false, mScaleEnabled = true;
    private boolean mDragDeceleration = true, mDrawBorders = false;
    private OnChartGestureListener mGestureListener;

    // x range of the data, and the visible window
    private float mXMin, mXMax;
    private float mLowX, mRangeX;
    private float mMaxVisibleRange = Float.MAX_VALUE;

    private final float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mLeft, mTop, mRight, mBottom;
    private float mYMin, mYMax;
    private List<Float> mYLabels;
    private ValueFormatter mYFormat;
    private boolean mXTop, mXBottom;

    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaler;
    private ChartGesture mLastGesture = ChartGesture.NONE;
    private MotionEvent mCurrentEvent;
    private float mDecelVelocity;
    private long mDecelTime;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mScaler.isInProgress() || e2.getPointerCount() > 1 || !mDragEnabled)
                    return false;
                if (mLastGesture != ChartGesture.DRAG) {
                    // a mostly vertical move is left to the scrolling parent
                    if (e1 == null || Math.abs(e2.getX() - e1.getX()) < Math.abs(e2.getY() - e1.getY()))
                        return false;
                    mLastGesture = ChartGesture.DRAG;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                drag(e2, distanceX, e1 == null ? 0 : e2.getX() - e1.getX(), e1 == null ? 0 : e2.getY() - e1.getY());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null)
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                if (mLastGesture == ChartGesture.DRAG && mDragDeceleration) {
                    mDecelVelocity = velocityX;
                    mDecelTime = AnimationUtils.currentAnimationTimeMillis();
                    postOnAnimation(mDecelerate);
                }
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mLastGesture = ChartGesture.SINGLE_TAP;
                if (mGestureListener != null)
                    mGestureListener.onChartSingleTapped(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                mLastGesture = ChartGesture.DOUBLE_TAP;
                if (mGestureListener != null)
                    mGestureListener.onChartDoubleTapped(e);
                // Double-tap zooms x only here, while the library also zooms y by 1.4 when y
                // scaling is on, which setScaleEnabled turns on.
                if (mScaleEnabled && mData != null)
                    zoom(e, 1.4f, e.getX());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mLastGesture = ChartGesture.LONG_PRESS;
                if (mGestureListener != null)
                    mGestureListener.onChartLongPressed(e);
            }
        });
        mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mLastGesture = mPinchZoom ? ChartGesture.PINCH_ZOOM : ChartGesture.X_ZOOM;
                getParent().requestDisallowInterceptTouchEvent(true);
                zoom(mCurrentEvent, detector.getScaleFactor(), detector.getFocusX());
                return true;
            }
        });
    }

    private final Runnable mDecelerate = new Runnable() {
        @Override
        public void run() {
            if (Math.abs(mDecelVelocity) < 1f || mData == null)
                return;
            long now = AnimationUtils.currentAnimationTimeMillis();
            float dx = mDecelVelocity * (now - mDecelTime) / 1000f;
            mDecelTime = now;
            mDecelVelocity *= FRICTION;
            drag(mCurrentEvent, -dx, dx, 0);
            postOnAnimation(this);
        }
    };

    public void clear() {
        mData = null;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * Here the flag only changes which gesture is reported (PINCH_ZOOM or X_ZOOM), and pinching
     * still scales x alone; in the library, pinch zoom scales both axes by the same factor.
     */
    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        mDragDeceleration = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setOnChartGestureListener(OnChartGestureListener l) {
        mGestureListener = l;
    }

    // shows the whole data range, within the maximum visible range
    public void setData(LineData data) {
        mData = data;
        // Null data throws here at getXMin, while the library accepts null and shows the chart as
        // empty.
        mXMin = data.getXMin();
        mXMax = data.getXMax();
        if (mXMax == mXMin) {
            mXMin -= 1f;
            mXMax += 1f;
        }
        mLowX = mXMin;
        mRangeX = Math.min(mXMax - mXMin, mMaxVisibleRange);
        calculateOffsets();
        invalidate();
    }

    // the visible window is at most this wide; a wider one is narrowed
    public void setVisibleXRangeMaximum(float maxXRange) {
        mMaxVisibleRange = maxXRange;
        if (mData != null) {
            mRangeX = Math.min(mRangeX, maxXRange);
            moveViewToX(mLowX);
        }
    }

    // resets the zoom: the limit on the visible range is lifted and the whole data range shows
    public void fitScreen() {
        mMaxVisibleRange = Float.MAX_VALUE;
        mLowX = mXMin;
        mRangeX = mXMax - mXMin;
        invalidate();
    }

    // puts x at the left edge, as far as the data allows
    public void moveViewToX(float xValue) {
        // The move takes effect at once here; the library queues it as a job that runs later on
        // the view.
        mLowX = Math.max(mXMin, Math.min(mXMax - mRangeX, xValue));
        invalidate();
    }

    public float getLowestVisibleX() {
        return mLowX;
    }

    public float getHighestVisibleX() {
        return mLowX + mRangeX;
    }

    private void drag(MotionEvent e, float distancePx, float totalDx, float totalDy) {
        float width = mRight - mLeft;
        if (width <= 0)
            return;
        moveViewToX(mLowX + distancePx / width * mRangeX);
        if (mGestureListener != null)
            mGestureListener.onChartTranslate(e, totalDx, totalDy);
    }

    // scales the window width by 1/factor around the x value under focusPx
    private void zoom(MotionEvent e, float factor, float focusPx) {
        float width = mRight - mLeft;
        if (width <= 0 || factor <= 0)
            return;
        float maxRange = Math.min(mXMax - mXMin, mMaxVisibleRange);
        // The window can't get narrower than 1 x unit, or the whole range if that is smaller,
        // unlike the library, whose zoom-in has no limit by default: a range of 2 zoomed by 4
        // gives 1 here, not 0.5.
        float newRange = Math.max(Math.min(1f, maxRange), Math.min(maxRange, mRangeX / factor));
        float f = Math.max(0f, Math.min(1f, (focusPx - mLeft) / width));
        float focusX = mLowX + f * mRangeX;
        float scale = mRangeX / newRange;
        mRangeX = newRange;
        moveViewToX(focusX - f * newRange);
        if (mGestureListener != null)
            mGestureListener.onChartScale(e, scale, 1f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null)
            return false;
        mCurrentEvent = event;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            removeCallbacks(mDecelerate);
            mDecelVelocity = 0;
            mLastGesture = ChartGesture.NONE;
            if (mGestureListener != null)
                mGestureListener.onChartGestureStart(event, mLastGesture);
        }
        if (mScaleEnabled)
            mScaler.onTouchEvent(event);
        mGestures.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            getParent().requestDisallowInterceptTouchEvent(false);
            if (mGestureListener != null)
                mGestureListener.onChartGestureEnd(event, mLastGesture);
        }
        return true;
    }

    private float px(float dp) {
        return dp * mDensity;
    }

    private ValueFormatter formatter(AxisBase axis, final float interval) {
        if (axis.getValueFormatter() != null)
            return axis.getValueFormatter();
        return new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The library's default formatter takes its decimals from the label step (none at
                // a step of 1 or more, two at 0.05); this one gives a whole number only for a
                // whole value at a step of 1 or more, and one decimal otherwise.
                return interval >= 1 && value == Math.round(value) ? String.valueOf(Math.round(value))
                        : String.format("%.1f", value);
            }
        };
    }

    // label positions between min and max, the way the library chooses them
    private List<Float> labels(AxisBase axis, float min, float max) {
        List<Float> out = new ArrayList<Float>();
        int count = axis.getLabelCount();
        float range = max - min;
        if (range <= 0) {
            out.add(min);
            return out;
        }
        if (axis.isForceLabelsEnabled()) {
            for (int i = 0; i < count; i++)
                out.add(min + range * i / (count - 1));
            return out;
        }
        double interval = range / count;
        double mag = Math.pow(10, Math.floor(Math.log10(interval)));
        interval = Math.round(interval / mag) * mag;
        interval = Math.max(interval, axis.getGranularity());
        mag = Math.pow(10, Math.floor(Math.log10(interval)));
        if ((int) (interval / mag) > 5)
            interval = Math.floor(10 * mag);
        for (double v = Math.ceil(min / interval) * interval; v <= max + interval * 1e-4; v += interval)
            out.add((float) v);
        return out;
    }

    private float xPx(float x) {
        return mLeft + (x - mLowX) / mRangeX * (mRight - mLeft);
    }

    // the y range, its labels and the content area inside the axis labels; false if there is no room
    private boolean calculateOffsets() {
        float yMin = mData.getYMin(), yMax = mData.getYMax();
        // The library widens a flat range by 1 each way and then pads by 10% of the range, so data
        // all at 5 gives 3.8 to 6.2; here the pad is 10% of at least 1, so the same data gives 4.9
        // to 5.1.
        float space = Math.max(yMax - yMin, 1f) * 0.1f;
        yMin = mAxisLeft.isAxisMinCustom() ? mAxisLeft.getAxisMinimum() : yMin - space;
        yMax = mAxisLeft.isAxisMaxCustom() ? mAxisLeft.getAxisMaximum() : yMax + space;
        if (yMax <= yMin)
            yMax = yMin + 1;

        List<Float> yLabels = labels(mAxisLeft, yMin, yMax);
        ValueFormatter yFormat = formatter(mAxisLeft, yLabels.size() > 1 ? yLabels.get(1) - yLabels.get(0) : 1);
        float pad = px(5);
        mPaint.setTextSize(px(mAxisLeft.getTextSize()));
        float yLabelWidth = 0;
        for (float v : yLabels)
            yLabelWidth = Math.max(yLabelWidth, mPaint.measureText(yFormat.getFormattedValue(v)));
        mPaint.setTextSize(px(mXAxis.getTextSize()));
        float xLabelHeight = mXAxis.isEnabled() ? mPaint.getFontSpacing() + pad : 0;
        XAxis.XAxisPosition pos = mXAxis.getPosition();
        // TOP_INSIDE and BOTTOM_INSIDE reserve room and put their labels outside the content area
        // here, like TOP and BOTTOM, while the library draws them inside it without reserving
        // room.
        boolean xTop = pos != XAxis.XAxisPosition.BOTTOM && pos != XAxis.XAxisPosition.BOTTOM_INSIDE;
        boolean xBottom = pos != XAxis.XAxisPosition.TOP && pos != XAxis.XAxisPosition.TOP_INSIDE;
        mLeft = getPaddingLeft() + pad + (mAxisLeft.isEnabled() ? yLabelWidth + pad : 0);
        mRight = getWidth() - getPaddingRight() - pad - (mAxisRight.isEnabled() ? yLabelWidth + pad : 0);
        mTop = getPaddingTop() + pad + (xTop ? xLabelHeight : 0);
        mBottom = getHeight() - getPaddingBottom() - pad - (xBottom ? xLabelHeight : 0);
        mYMin = yMin;
        mYMax = yMax;
        mYLabels = yLabels;
        mYFormat = yFormat;
        mXTop = xTop;
        mXBottom = xBottom;
        return mRight > mLeft && mBottom > mTop;
    }

    // as in the library, the content area follows the size, so gestures work before the first frame
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mData != null)
            calculateOffsets();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no data nothing is drawn, whereas the library draws its no-data text.
        if (mData == null || !calculateOffsets())
            return;
        float yMin = mYMin, yMax = mYMax;
        List<Float> yLabels = mYLabels;
        ValueFormatter yFormat = mYFormat;
        float pad = px(5);
        boolean xTop = mXTop, xBottom = mXBottom;
        float yScale = (mBottom - mTop) / (yMax - yMin);

        // y grid and labels
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(px(1));
        mPaint.setTextSize(px(mAxisLeft.getTextSize()));
        for (float v : yLabels) {
            float y = mBottom - (v - yMin) * yScale;
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(mAxisLeft.getGridColor());
                canvas.drawLine(mLeft, y, mRight, y, mPaint);
            }
            String text = yFormat.getFormattedValue(v);
            float baseline = y + mPaint.getTextSize() / 3;
            if (mAxisLeft.isEnabled()) {
                mPaint.setColor(mAxisLeft.getTextColor());
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(text, mLeft - pad, baseline, mPaint);
            }
            if (mAxisRight.isEnabled()) {
                mPaint.setColor(mAxisRight.getTextColor());
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, mRight + pad, baseline, mPaint);
            }
        }
        if (mAxisLeft.isEnabled()) {
            mPaint.setColor(mAxisLeft.getAxisLineColor());
            canvas.drawLine(mLeft, mTop, mLeft, mBottom, mPaint);
        }
        if (mAxisRight.isEnabled()) {
            mPaint.setColor(mAxisRight.getAxisLineColor());
            canvas.drawLine(mRight, mTop, mRight, mBottom, mPaint);
        }

        // x grid, axis line and labels over the visible window
        if (mXAxis.isEnabled()) {
            List<Float> xLabels = labels(mXAxis, mLowX, mLowX + mRangeX);
            ValueFormatter xFormat = formatter(mXAxis, xLabels.size() > 1 ? xLabels.get(1) - xLabels.get(0) : 1);
            mPaint.setTextSize(px(mXAxis.getTextSize()));
            mPaint.setTextAlign(Paint.Align.CENTER);
            for (float v : xLabels) {
                float x = xPx(v);
                if (mXAxis.isDrawGridLinesEnabled()) {
                    mPaint.setColor(mXAxis.getGridColor());
                    canvas.drawLine(x, mTop, x, mBottom, mPaint);
                }
                mPaint.setColor(mXAxis.getTextColor());
                String text = xFormat.getFormattedValue(v);
                if (xBottom)
                    canvas.drawText(text, x, mBottom + pad + mPaint.getTextSize(), mPaint);
                if (xTop)
                    canvas.drawText(text, x, mTop - pad, mPaint);
            }
            mPaint.setColor(mXAxis.getAxisLineColor());
            if (xBottom)
                canvas.drawLine(mLeft, mBottom, mRight, mBottom, mPaint);
            if (xTop)
                canvas.drawLine(mLeft, mTop, mRight, mTop, mPaint);
        }
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.BLACK);
            canvas.drawRect(mLeft, mTop, mRight, mBottom, mPaint);
        }

        canvas.save();
        canvas.clipRect(mLeft, mTop, mRight, mBottom);
        for (LineDataSet set : mData.getDataSets())
            drawDataSet(canvas, set, yMin, yScale);
        canvas.restore();
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float yMin, float yScale) {
        List<Entry> entries = set.getEntries();
        // the visible entries plus one on each side, so lines run to the edges
        int from = 0, to = entries.size() - 1;
        while (from < to && entries.get(from + 1).getX() < mLowX)
            from++;
        while (to > from && entries.get(to - 1).getX() > mLowX + mRangeX)
            to--;
        if (to < from)
            return;
        int n = to - from + 1;
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = xPx(entries.get(from + i).getX());
            ys[i] = mBottom - (entries.get(from + i).getY() - yMin) * yScale;
        }
        Path path = new Path();
        path.moveTo(xs[0], ys[0]);
        float k = set.getCubicIntensity();
        for (int i = 1; i < n; i++) {
            switch (set.getMode()) {
            case STEPPED:
                path.lineTo(xs[i], ys[i - 1]);
                path.lineTo(xs[i], ys[i]);
                break;
            case HORIZONTAL_BEZIER:
                float mid = (xs[i - 1] + xs[i]) / 2;
                path.cubicTo(mid, ys[i - 1], mid, ys[i], xs[i], ys[i]);
                break;
            case CUBIC_BEZIER:
                int p = Math.max(i - 2, 0), q = Math.min(i + 1, n - 1);
                path.cubicTo(xs[i - 1] + (xs[i] - xs[p]) * k, ys[i - 1] + (ys[i] - ys[p]) * k,
                        xs[i] - (xs[q] - xs[i - 1]) * k, ys[i] - (ys[q] - ys[i - 1]) * k, xs[i], ys[i]);
                break;
            default:
                path.lineTo(xs[i], ys[i]);
            }
        }
        if (set.isDrawFilledEnabled() && n > 1) {
            Path fill = new Path(path);
            // The fill always runs down to the bottom of the content area; the library's default
            // fill stops at y = 0 when a data set has values on both sides of zero.
            fill.lineTo(xs[n - 1], mBottom);
            fill.lineTo(xs[0], mBottom);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor((FILL_ALPHA << 24) | (set.getFillColor() & 0xffffff));
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(px(set.getLineWidth()));
        mPaint.setColor(set.getColor());
        canvas.drawPath(path, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        if (set.getCircleRadius() > 0) {
            float r = px(set.getCircleRadius()), hole = px(2);
            for (int i = 0; i < n; i++) {
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(xs[i], ys[i], r, mPaint);
                if (set.isDrawCircleHoleEnabled() && hole < r) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(xs[i], ys[i], hole, mPaint);
                }
            }
        }
        mPaint.setStrokeWidth(px(1));
    }
}
