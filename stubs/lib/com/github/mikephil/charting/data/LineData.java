/*
 * Stand-in for MPAndroidChart v3.1.0 (com.github.PhilJay:MPAndroidChart, not served by the
 * package registries here), compiled into the app. Only what VoltageHistoryActivity uses.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private List<LineDataSet> mDataSets;
    private float mXMin = Float.MAX_VALUE, mXMax = -Float.MAX_VALUE;
    private float mYMin = Float.MAX_VALUE, mYMax = -Float.MAX_VALUE;

    public LineData(LineDataSet... dataSets) {
        mDataSets = Arrays.asList(dataSets);
        for (LineDataSet set : dataSets) {
            for (Entry e : set.getEntries()) {
                mXMin = Math.min(mXMin, e.getX());
                mXMax = Math.max(mXMax, e.getX());
                mYMin = Math.min(mYMin, e.getY());
                mYMax = Math.max(mYMax, e.getY());
            }
        }
        // With no entries every bound becomes 0 here, while the library's LineData keeps its
        // Float.MAX_VALUE starting values.
        if (mXMin > mXMax) {
            mXMin = mXMax = mYMin = mYMax = 0f;
        }
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }
}
