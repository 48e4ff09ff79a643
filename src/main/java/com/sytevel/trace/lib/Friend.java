/*
 * Immutable value holding two user ids, a first and last name, an avatar URL string and two
 * relationship flags. equals compares all seven fields, and hashCode mixes the same seven. Two
 * instances built from equal values are therefore equal and share a hash code, which lets them
 * serve as keys in hash-based collections.
 */
package com.sytevel.trace.lib;

public final class Friend {

    /*package*/ final long mForUserId;

    /*package*/ final long mUserId;

    /*package*/ final String mFirstName;

    /*package*/ final String mLastName;

    /*package*/ final String mAvatarUrl;

    /*package*/ final boolean mFollowing;

    /*package*/ final boolean mFollower;

    public Friend(
            long forUserId,
            long userId,
            String firstName,
            String lastName,
            String avatarUrl,
            boolean following,
            boolean follower) {
        this.mForUserId = forUserId;
        this.mUserId = userId;
        this.mFirstName = firstName;
        this.mLastName = lastName;
        this.mAvatarUrl = avatarUrl;
        this.mFollowing = following;
        this.mFollower = follower;
    }

    public long getForUserId() {
        return mForUserId;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public boolean getFollowing() {
        return mFollowing;
    }

    public boolean getFollower() {
        return mFollower;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(obj instanceof Friend))
            return false;
        Friend other = (Friend)obj;
        // The string fields are compared with equals, which requires all three to be non-null on
        // this instance.
        if (mForUserId == other.mForUserId &&
            mUserId == other.mUserId &&
            mFirstName.equals(other.mFirstName) &&
            mLastName.equals(other.mLastName) &&
            mAvatarUrl.equals(other.mAvatarUrl) &&
            mFollowing == other.mFollowing &&
            mFollower == other.mFollower)
            return true;
        return false;
    }

    // Only includes fields for comparison in equals
    @Override
    public int hashCode() {
        int ret = 17;
        // Folds the 64-bit id into 32 bits by XOR-ing its high and low halves. For example, id 5
        // gives 5 ^ 0 = 5, and with ret at 17 this step yields 31*17+5 = 532.
        ret = 31 * ret + ((int) (mForUserId ^ (mForUserId >>> 32)));
        ret = 31 * ret + ((int) (mUserId ^ (mUserId >>> 32)));
        ret = 31 * ret + (mFirstName.hashCode());
        ret = 31 * ret + (mLastName.hashCode());
        ret = 31 * ret + (mAvatarUrl.hashCode());
        // Each boolean adds 1 when true and 0 when false, after the usual multiply by 31.
        ret = 31 * ret + (mFollowing ? 1 : 0);
        ret = 31 * ret + (mFollower ? 1 : 0);
        return ret;
    }
}
