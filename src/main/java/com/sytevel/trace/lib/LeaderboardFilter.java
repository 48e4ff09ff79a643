package com.sytevel.trace.lib;

/**
 * All available types of filters to apply on the leaderboard.
 */
public final class LeaderboardFilter {

    /** key captioning stat */
    final String mStat;

    /** location id */
    final String mLocationId;

    /** key captioning sports */
    final String mSport;

    /** gender */
    final String mGender;

    /** age */
    final String mAge;

    /** season */
    final String mSeason;

    /** key captioning if user follows */
    final String mFollowing;

    /**
     * Every filter is a String, including the location id and the following flag. The constructor
     * accepts null or any text.
     */
    public LeaderboardFilter(String stat, String locationId, String sport, String gender, String age, String season, String following) {
        this.mStat = stat;
        this.mLocationId = locationId;
        this.mSport = sport;
        this.mGender = gender;
        this.mAge = age;
        this.mSeason = season;
        this.mFollowing = following;
    }

    /**
     * Getters return the stored strings unchanged.
     */
    public String getStat() {
        return mStat;
    }

    public String getLocationId() {
        return mLocationId;
    }

    public String getSport() {
        return mSport;
    }

    public String getGender() {
        return mGender;
    }

    public String getAge() {
        return mAge;
    }

    public String getSeason() {
        return mSeason;
    }

    public String getFollowing() {
        return mFollowing;
    }
}
