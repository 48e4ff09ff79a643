package com.sytevel.trace.lib;

/**
 * Represents a like on an item in the app (activity/post/etc.)
 *
 * All fields are immutable.
 */
public final class Like {

    /** item id */
    final long mLikableId;

    /** item type */
    final String mLikableType;

    /** name of the user who liked the item */
    final String mUserName;

    /** id of the user who liked the item */
    final long mUserId;

    /**
     * Null strings are accepted here, but a Like built with one makes equals and hashCode throw
     * NullPointerException.
     */
    public Like(long likableId, String likableType, String userName, long userId) {
        this.mLikableId = likableId;
        this.mLikableType = likableType;
        this.mUserName = userName;
        this.mUserId = userId;
    }

    public long getLikableId() {
        return mLikableId;
    }

    public String getLikableType() {
        return mLikableType;
    }

    public String getUserName() {
        return mUserName;
    }

    public long getUserId() {
        return mUserId;
    }

    @Override
    public boolean equals(Object obj) {
        // A null obj fails instanceof, so comparing with null returns false, not an exception.
        if (!(obj instanceof Like)) return false;
        Like other = (Like) obj;
        return this.mLikableId == other.mLikableId
            && this.mLikableType.equals(other.mLikableType)
            && this.mUserName.equals(other.mUserName)
            && this.mUserId == other.mUserId;
    }

    @Override
    public int hashCode() {
        int hash = 17;
        // This folds the long into an int. For example, id (1L<<32)|5 gives 1 ^ 5 = 4.
        hash = hash * 31 + (int) (mLikableId ^ (mLikableId >>> 32));
        // hashCode uses the same four fields as equals, so equal likes always hash alike.
        hash = hash * 31 + mLikableType.hashCode();
        hash = hash * 31 + mUserName.hashCode();
        hash = hash * 31 + (int) (mUserId ^ (mUserId >>> 32));
        return hash;
    }
}
