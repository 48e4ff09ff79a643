/*
 * One leaderboard for a stat type, with entries held in a transient list for use and an array for
 * transfer; afterReceive and beforeSend copy between the two.
 */
package com.sytevel.models.wear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LeaderboardData implements Transferable {

    public static final int MAX_ENTRIES = 3;

    public static final int LEADERBOARD_DAILY = 0;
    public static final int LEADERBOARD_WEEKLY = 1;
    public static final int LEADERBOARD_SEASON = 2;

    public int leaderboardType = LEADERBOARD_WEEKLY;
    public String sportType;
    public String statType;
    public boolean isTotal;
    public LeaderboardEntry[] entries;

    public transient List<LeaderboardEntry> entryList = new ArrayList<>();

    @Override
    public void afterReceive() {
        // Arrays.asList gives a fixed-size list backed by entries, so adding to entryList after
        // receive throws.
        entryList = Arrays.asList(entries);
    }

    @Override
    public void beforeSend() {
        entries = entryList.toArray(new LeaderboardEntry[]{});
    }


}
