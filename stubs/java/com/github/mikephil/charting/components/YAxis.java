// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Only the maximum is read, and only from the left axis, by the BarChart here; the other settings
 * are stored without effect.
 */
public class YAxis {

    private boolean mEnabled = true;
    private boolean mDrawGridLines = true;
    private int mGridColor = Color.GRAY;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private boolean mDrawTopYLabelEntry = true;
    private int mAxisLineColor = Color.GRAY;
    private int mTextColor = Color.BLACK;
    private float mAxisMaxValue = Float.NaN;

    public YAxis() {
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setLabelCount(int count, boolean force) {
        mLabelCount = count;
        mForceLabels = force;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        mDrawTopYLabelEntry = enabled;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaxValue = max;
    }

    /**
     * NaN until setAxisMaxValue is called.
     */
    public float getAxisMaxValue() {
        return mAxisMaxValue;
    }
}
