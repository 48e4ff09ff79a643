/*
 * Carries one leaderboard row as read-only data: the user's id, name, sport and avatar, their
 * rank, a location name, the stat value, a following flag and a visit id.
 */
package com.sytevel.trace.lib;

/**
 * This object contains information about the leader.
 */
public final class Leader {
    /** user id */
    final long mUserId;

    /** user name */
    final String mUserName;

    /** sport */
    final String mUserSport;

    /** user avatar */
    final String mAvatarUrl;

    /** user rank */
    final long mRank;

    /** location name */
    final String mLocationName;

    /** stat value */
    final double mStatValue;

    /** following mode */
    final boolean mFollowing;

    /** visit id */
    final long mVisitId;

    /**
     * Values are stored as passed, with no checks; the class defines no equals or hashCode, so two
     * Leaders with identical fields are still unequal objects for equality and hashing.
     */
    public Leader(long userId, String userName, String userSport, String avatarUrl, long rank, String locationName, double statValue, boolean following, long visitId) {
        this.mUserId = userId;
        this.mUserName = userName;
        this.mUserSport = userSport;
        this.mAvatarUrl = avatarUrl;
        this.mRank = rank;
        this.mLocationName = locationName;
        this.mStatValue = statValue;
        this.mFollowing = following;
        this.mVisitId = visitId;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getUserSport() {
        return mUserSport;
    }

    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    public long getRank() {
        return mRank;
    }

    public String getLocationName() {
        return mLocationName;
    }

    public double getStatValue() {
        return mStatValue;
    }

    public boolean getFollowing() {
        return mFollowing;
    }

    public long getVisitId() {
        return mVisitId;
    }
}
