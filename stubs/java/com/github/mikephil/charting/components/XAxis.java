// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.XAxisValueFormatter;

/**
 * The settings are only stored; the BarChart here draws no axis, so none of them changes the
 * drawing.
 */
public class XAxis {

    private boolean mDrawGridLines = true;
    private XAxisPosition mPosition = XAxisPosition.TOP;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;
    private Typeface mTypeface;
    private float mYOffset = 5f;
    private int mAxisLineColor = Color.GRAY;
    private float mAxisLineWidth = 1f;
    private int mLabelsToSkip;
    private XAxisValueFormatter mValueFormatter;

    public XAxis() {
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

    public void setYOffset(float offset) {
        mYOffset = offset;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = width;
    }

    public void setLabelsToSkip(int count) {
        mLabelsToSkip = count;
    }

    public void setValueFormatter(XAxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * Only two of MPAndroidChart's positions; BOTH_SIDED, TOP_INSIDE and BOTTOM_INSIDE are absent.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }
}
