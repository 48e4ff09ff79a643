package com.sytevel.trace.lib;

/**
 * Basic stat information
 */
public final class StatInfo {
    /** Human readable name of the stat */
    final String mName;

    /** Stat type */
    final String mStat;

    /** Optional variable key. Used to differentiate variable stats */
    final String mKey;

    /** Format of the stat value string */
    final String mFormat;

    /** True if the stat is locked */
    final boolean mLocked;

    /** How the tallying for this stat is made */
    final String mTallyMethod;

    /**
     * Constructor
     */
    public StatInfo(String name, String stat, String key, String format, boolean locked, String tallyMethod) {
        // All fields are final and set only here. The strings are stored as passed, with no null
        // check or copy.
        mName = name;
        mStat = stat;
        mKey = key;
        mFormat = format;
        mLocked = locked;
        mTallyMethod = tallyMethod;
    }

    /**
     * Human readable name of the stat
     */
    public String getName() {
        // The class defines no equals or hashCode, so two instances with the same values still
        // compare by identity.
        return mName;
    }

    /**
     * Stat type
     */
    public String getStat() {
        return mStat;
    }

    /**
     * Optional variable key. Used to differentiate variable stats
     */
    public String getKey() {
        return mKey;
    }

    /**
     * Format of the stat value string
     */
    public String getFormat() {
        return mFormat;
    }

    /**
     * True if the stat is locked
     */
    public boolean getLocked() {
        return mLocked;
    }

    /**
     * How the tallying for this stat is made
     */
    public String getTallyMethod() {
        return mTallyMethod;
    }
}
