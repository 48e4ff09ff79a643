// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.data;

import android.content.Context;
import android.graphics.Color;

import java.util.List;

public class BarDataSet {

    private final List<BarEntry> mYVals;
    private final String mLabel;
    private int[] mColors = { Color.rgb(140, 234, 255) };
    private float mBarSpacePercent = 15f;
    private boolean mDrawValues = true;
    private int mHighLightColor = Color.BLACK;
    private boolean mHighlightEnabled = true;

    public BarDataSet(List<BarEntry> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public void setBarSpacePercent(float percent) {
        mBarSpacePercent = percent;
    }

    /**
     * Stored only, as no value texts are drawn here, unlike MPAndroidChart.
     */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /**
     * Resolves the colour resource ids through the context.
     */
    public void setColors(int[] colorResIds, Context context) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = context.getResources().getColor(colorResIds[i]);
        }
        mColors = colors;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    public List<BarEntry> getYVals() {
        return mYVals;
    }

    /**
     * The colours repeat when there are fewer colours than entries.
     */
    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public float getBarSpacePercent() {
        return mBarSpacePercent;
    }

    public int getHighLightColor() {
        return mHighLightColor;
    }

    public boolean isHighlightEnabled() {
        return mHighlightEnabled;
    }
}
