/*
 * Converts a core library Leader into the wear model's LeaderboardEntry by copying its fields.
 */
package com.dorrevex.android.common;

import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.trace.lib.Leader;

public class StatUtil {


    public static String setStat(String statsData, String key, String val) {
        return "";
    }

    public static String getStatString(String statsData, String key, String defaultValue) {
        return "";
    }

    public static double getStatDouble(String statsData, String key, double defaultValue) {
        return 0.0;
    }

    public static int getStatInteger(String statsData, String key, int defaultValue) {
        return 0;
    }

    // Converts a leader into a leaderboard entry
    public static LeaderboardEntry fromLeader(Leader fromLeader) {
        // Copies each value through its getter into a fresh entry, including the follow flag; a
        // null leader throws NullPointerException.
        LeaderboardEntry entry = new  LeaderboardEntry();
        entry.userId = fromLeader.getUserId();
        entry.userName = fromLeader.getUserName();
        entry.rank = fromLeader.getRank();
        entry.value = fromLeader.getStatValue();
        entry.resortName = fromLeader.getLocationName();
        entry.picUrl = fromLeader.getAvatarUrl();
        entry.iFollow = fromLeader.getFollowing();
        return entry;
    }
}
