/*
 * Describes a location by id, title, name and a user id, with value equality and hashing over all
 * four fields.
 */
package com.sytevel.trace.lib;

/**
 * Represents a location
 *
 * All fields are immutable.
 */
public final class Locale {

    /** Internal identifer */
    final long mLocationId;

    /** title */
    final String mTitle;

    /** name */
    final String mName;

    /** user id */
    final long mForUserId;

    public Locale(long locationId, String title, String name, long forUserId) {
        this.mLocationId = locationId;
        this.mTitle = title;
        this.mName = name;
        this.mForUserId = forUserId;
    }

    public long getLocationId() {
        return mLocationId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getName() {
        return mName;
    }

    public long getForUserId() {
        return mForUserId;
    }

    @Override
    public boolean equals(Object obj) {
        // Because the class is final, instanceof matches only Locale itself, and a null argument
        // gives false.
        if (!(obj instanceof Locale)) return false;
        Locale other = (Locale) obj;
        // Title and name are compared by calling equals on this object's strings, so a null title
        // or name here throws NullPointerException.
        return this.mLocationId == other.mLocationId
            && this.mTitle.equals(other.mTitle)
            && this.mName.equals(other.mName)
            && this.mForUserId == other.mForUserId;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int the same way Long.hashCode does it, and the fields are
        // mixed with 31; for location id 5, the first step gives 17 * 31 + 5 = 532.
        int hash = 17;
        hash = hash * 31 + (int) (mLocationId ^ (mLocationId >>> 32));
        hash = hash * 31 + mTitle.hashCode();
        hash = hash * 31 + mName.hashCode();
        hash = hash * 31 + (int) (mForUserId ^ (mForUserId >>> 32));
        return hash;
    }
}
