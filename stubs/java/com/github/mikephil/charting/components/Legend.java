// Stand-in for the MPAndroidChart library (2.x API) because it is not served here.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean mEnabled = true;

    public Legend() {
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
