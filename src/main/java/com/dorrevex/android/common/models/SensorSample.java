/*
 * Holds one three-axis sensor reading with its sensor time and the wall-clock time it was created;
 * a zero wall-clock time marks the sample invalid.
 */
package com.dorrevex.android.common.models;

public class SensorSample  {
    public long localTime;
    public long time;
    public float x;
    public float y;
    public float z;

    /**
     * Leaves localTime at 0, so a sample built this way reports isValid false.
     */
    public SensorSample() {}

    public SensorSample(long time, float x,float y, float z ){
        this.localTime = System.currentTimeMillis();
        this.time = time;
        this.x = x;
        this.y = y;
        this.z = z;

    }

    public boolean isValid()
    {
        return localTime!=0;
    }

    public void invalidate() {
        this.localTime = 0;
    }

    @Override
    public String toString() {
        return String.format("[%d]%.2f,%.2f,%.2f", this.localTime, this.x, this.y, this.z);
    }
}
