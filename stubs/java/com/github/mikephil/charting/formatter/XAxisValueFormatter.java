// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public interface XAxisValueFormatter {

    String getXValue(String original, int index, ViewPortHandler viewPortHandler);
}
