// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    /**
     * Empty here, while MPAndroidChart lists gestures such as DRAG, FLING and PINCH_ZOOM.
     */
    public enum ChartGesture {
    }
}
