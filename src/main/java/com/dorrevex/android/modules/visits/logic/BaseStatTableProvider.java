/*
 * Shared base for stat table providers; it holds the context and decides which stats are locked
 * for non-premium users.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;

public abstract class BaseStatTableProvider implements StatTableProvider {
    Context context;
    String[] lockedStats = new String[]{};

    public BaseStatTableProvider(Context context) {
        this.context = context;
    }

    /**
     * Premium users see nothing locked; otherwise a tag is locked when it matches an entry of
     * lockedStats ignoring case, and with the empty default array nothing is locked.
     */
    boolean getLocked(String tag, boolean isPremium) {
        if (isPremium) return false;
        for (String str : lockedStats) {
            if (str.equalsIgnoreCase(tag)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasData() {
        return true;
    }
}
