package com.sytevel.trace.lib;

/**
 * Stat value on a date
 */
public final class StatProgressionValue {
    /** Timestamp */
    final long mDate;

    /** Value of this stat on the corresponding date */
    final double mValue;

    /**
     * Constructor
     */
    public StatProgressionValue(long date, double value) {
        // Both values are stored unchecked, and the date is a plain long.
        mDate = date;
        mValue = value;
    }

    /**
     * Timestamp
     */
    public long getDate() {
        return mDate;
    }

    /**
     * Value of this stat on the corresponding date
     */
    public double getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof StatProgressionValue) {
            StatProgressionValue peer = (StatProgressionValue) o;
            // The value compares with ==, so a NaN value is never equal, even to itself.
            return ((mDate == peer.mDate) && (mValue == peer.mValue));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 17;
        // The date folds high bits into low, so -1 and 0 both add 0.
        h = h * 31 + (int) (mDate ^ (mDate >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mValue) ^ (Double.doubleToLongBits(mValue) >>> 32));
        return h;
    }
}
