package com.sytevel.trace.lib;

import java.util.ArrayList;

/**
 * Groups stat information with their values
 */
public final class StatSet {
    /** Basic stat information */
    final StatInfo mInfo;

    /** Stat values */
    final ArrayList<StatValue> mValues;

    /**
     * Constructor
     */
    public StatSet(StatInfo info, ArrayList<StatValue> values) {
        // Both references are stored as given. No equals or hashCode is defined, so sets compare
        // by identity.
        mInfo = info;
        mValues = values;
    }

    /**
     * Basic stat information
     */
    public StatInfo getInfo() {
        return mInfo;
    }

    /**
     * Stat values
     */
    public ArrayList<StatValue> getValues() {
        return mValues;
    }
}
