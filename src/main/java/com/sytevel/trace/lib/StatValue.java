package com.sytevel.trace.lib;

import java.util.Date;

/**
 * Stat value recorded on a date
 */
public final class StatValue {
    /** Basic stat information */
    final StatInfo mInfo;

    /** Value of the stat */
    final double mValue;

    /** Date of the value */
    final Date mDate;

    /**
     * Constructor
     */
    public StatValue(StatInfo info, double value, Date date) {
        // The Date is mutable and kept by reference, so changes the caller makes later show
        // through getDate.
        mInfo = info;
        mValue = value;
        mDate = date;
    }

    /**
     * Basic stat information
     */
    public StatInfo getInfo() {
        return mInfo;
    }

    /**
     * Value of the stat
     */
    public double getValue() {
        return mValue;
    }

    /**
     * Date of the value
     */
    public Date getDate() {
        return mDate;
    }
}
