// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData {

    private final List<String> mXVals;
    private final List<BarDataSet> mDataSets;
    private float mValueTextSize = 10f;

    public BarData(List<String> xVals, List<BarDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    /**
     * Sets the flag on every data set it holds now.
     */
    public void setHighlightEnabled(boolean enabled) {
        for (BarDataSet set : mDataSets) {
            set.setHighlightEnabled(enabled);
        }
    }

    /**
     * Stored only, as no value texts are drawn here, unlike MPAndroidChart.
     */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public int getXValCount() {
        return mXVals.size();
    }

    public List<BarDataSet> getDataSets() {
        return mDataSets;
    }
}
