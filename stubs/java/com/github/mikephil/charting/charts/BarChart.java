// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.listener.OnChartGestureListener;

import java.util.List;

/**
 * Keeps what is set on it and draws only the bars of its data: one slot per x value, the bars of
 * several data sets side by side within a slot, heights relative to the left axis maximum (or the
 * largest value when none is set). The visible range and moveViewToX choose the slots shown.
 */
public class BarChart extends View {

    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mBarPaint = new Paint();

    private BarData mData;
    private boolean mDrawBorders;
    private String mDescription = "";
    private boolean mDrawGridBackground = true;
    private float mVisibleXRangeMinimum;
    private float mVisibleXRangeMaximum;
    private boolean mDragEnabled = true;
    private boolean mDrawHighlightArrow;
    private int mHighlightXIndex = -1;
    private int mHighlightDataSetIndex;
    private float mViewX;
    private OnChartGestureListener mGestureListener;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setStyle(Paint.Style.FILL);
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public Legend getLegend() {
        return mLegend;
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

    public void setData(BarData data) {
        mData = data;
        invalidate();
    }

    /**
     * Redraws at once with no animation, unlike MPAndroidChart, which grows the bars over the
     * given duration.
     */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        mVisibleXRangeMinimum = minXRange;
        mVisibleXRangeMaximum = maxXRange;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    /**
     * An xIndex of -1 clears the highlight.
     */
    public void highlightValue(int xIndex, int dataSetIndex) {
        mHighlightXIndex = xIndex;
        mHighlightDataSetIndex = dataSetIndex;
        invalidate();
    }

    public void setDrawHighlightArrow(boolean enabled) {
        mDrawHighlightArrow = enabled;
    }

    public void moveViewToX(float xIndex) {
        mViewX = xIndex;
        invalidate();
    }

    /**
     * The listener is kept but never called and drags do nothing, while MPAndroidChart reports
     * gestures to it and scrolls on drag.
     */
    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getXValCount() == 0 || mData.getDataSets().isEmpty()) {
            return;
        }
        List<BarDataSet> sets = mData.getDataSets();
        float max = mAxisLeft.getAxisMaxValue();
        if (Float.isNaN(max)) {
            max = 0;
            for (BarDataSet set : sets) {
                for (BarEntry entry : set.getYVals()) {
                    max = Math.max(max, entry.getVal());
                }
            }
        }
        if (max <= 0) {
            return;
        }

        int count = mData.getXValCount();
        float visible = mVisibleXRangeMaximum > 0 ? Math.min(mVisibleXRangeMaximum, count) : count;
        float firstX = Math.max(0, Math.min(mViewX, count - visible));
        float left = getPaddingLeft();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - left - getPaddingRight();
        float height = bottom - getPaddingTop();
        float slot = width / visible;
        float groupSlot = slot / sets.size();

        for (int s = 0; s < sets.size(); s++) {
            BarDataSet set = sets.get(s);
            float barWidth = groupSlot * (1 - set.getBarSpacePercent() / 100f);
            List<BarEntry> entries = set.getYVals();
            for (int i = 0; i < entries.size(); i++) {
                BarEntry entry = entries.get(i);
                float x = left + (entry.getXIndex() - firstX) * slot + s * groupSlot + (groupSlot - barWidth) / 2;
                if (x + barWidth < left || x > left + width) {
                    continue;
                }
                float value = Math.max(0, Math.min(entry.getVal(), max));
                boolean highlighted = set.isHighlightEnabled() && s == mHighlightDataSetIndex
                        && entry.getXIndex() == mHighlightXIndex;
                // A highlighted bar is simply filled with the highlight colour, where
                // MPAndroidChart draws a translucent highlight over the bar.
                mBarPaint.setColor(highlighted ? set.getHighLightColor() : set.getColor(i));
                canvas.drawRect(x, bottom - value / max * height, x + barWidth, bottom, mBarPaint);
            }
        }
    }
}
