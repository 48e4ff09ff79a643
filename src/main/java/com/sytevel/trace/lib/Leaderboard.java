package com.sytevel.trace.lib;

import java.util.ArrayList;

/**
 * This object contains information about the leaderboard.
 */
public final class Leaderboard {

    /** sport type */
    final Sport mSportType;

    /** stat type */
    final String mStatKey;

    /** is it total or not */
    final boolean mIsTotal;

    /** array of leader objects */
    final ArrayList<Leader> mLeaders;

    /**
     * A Leaderboard
     *
     * All fields are immutable.
     */
    public Leaderboard(Sport sportType, String statKey, boolean isTotal, ArrayList<Leader> leaders) {
        // The list is stored by reference, not copied. Changes made through the caller's list or
        // getLeaders show up here.
        this.mSportType = sportType;
        this.mStatKey = statKey;
        this.mIsTotal = isTotal;
        this.mLeaders = leaders;
    }

    public Sport getSportType() {
        return mSportType;
    }

    public String getStatKey() {
        return mStatKey;
    }

    public boolean getIsTotal() {
        return mIsTotal;
    }

    /**
     * Returns the same list object that was passed in.
     */
    public ArrayList<Leader> getLeaders() {
        return mLeaders;
    }
}
