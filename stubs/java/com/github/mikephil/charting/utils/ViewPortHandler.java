// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.utils;

/**
 * Empty in this stub; the real ViewPortHandler holds the chart's content area and zoom matrix.
 */
public class ViewPortHandler {
}
