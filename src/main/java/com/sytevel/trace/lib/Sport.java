/*
 * An immutable pair of display name and key that compares equal only when both fields match, with
 * nulls allowed in either. hashCode combines the same two fields, so instances work as map keys,
 * and toString returns just the key.
 */
package com.sytevel.trace.lib;

/**
 * A sport or sub-sport: a display name and a key such as "surfing" or "kite".
 */
public final class Sport {
    /** Display name */
    final String mName;

    /** Key sent to the server */
    final String mKey;

    /**
     * Constructor
     */
    public Sport(String name, String key) {
        mName = name;
        mKey = key;
    }

    /**
     * Display name
     */
    public String getName() {
        return mName;
    }

    /**
     * Key sent to the server
     */
    public String getKey() {
        return mKey;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Sport) {
            Sport peer = (Sport) o;
            return ((mName == null ? peer.mName == null : mName.equals(peer.mName)) &&
                    (mKey == null ? peer.mKey == null : mKey.equals(peer.mKey)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 17;
        h = h * 31 + (mName == null ? 0 : mName.hashCode());
        h = h * 31 + (mKey == null ? 0 : mKey.hashCode());
        return h;
    }

    @Override
    public String toString() {
        return mKey;
    }
}
