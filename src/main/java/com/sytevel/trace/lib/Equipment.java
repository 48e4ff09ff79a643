/*
 * Immutable record of one equipment entry: a count, the date it was last used, whether it is
 * saved, and its name. The fields are final and package-visible, set once by the constructor and
 * read through getters.
 */
package com.sytevel.trace.lib;

import java.util.Date;

public final class Equipment {
    
    /*package*/ final long mCount;
    
    /*package*/ final Date mDateLastUsed;
    
    /*package*/ final boolean mIsSaved;
    
    /*package*/ final String mName;

    public Equipment(
            long count,
            Date dateLastUsed,
            boolean isSaved,
            String name) {
        this.mCount = count;
        this.mDateLastUsed = dateLastUsed;
        this.mIsSaved = isSaved;
        this.mName = name;
    }

    public long getCount() {
        return mCount;
    }

    /**
     * Returns the same Date object the constructor received, not a copy.
     */
    public Date getDateLastUsed() {
        return mDateLastUsed;
    }

    public boolean getIsSaved() {
        return mIsSaved;
    }

    public String getName() {
        return mName;
    }
}
