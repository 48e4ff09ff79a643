/*
 * Groups leaderboard data for one sport type, keyed by stat type in an insertion-ordered map that
 * is not serialized. afterReceive fills the map from the received array, and beforeSend flattens
 * the map back into the array, each running the same step on every child. getImageLinks and
 * isEmpty read that data.
 */
package com.sytevel.models.wear;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LeaderboardCollection implements Transferable {
    public String sportType;
    public String resortTitle;
    public LeaderboardData[] data;
    public transient Map<String, LeaderboardData> dataMap = new LinkedHashMap<>();

    public LeaderboardCollection() {
    }

    public LeaderboardCollection(String sportType) {
        this.sportType = sportType;
    }

    @Override
    public void afterReceive() {
        // Data must be non-null here; a repeated stat type keeps only the last item, since put
        // replaces the earlier value.
        for (LeaderboardData leaderboardData : data) {
            leaderboardData.afterReceive();
            dataMap.put(leaderboardData.statType, leaderboardData);
        }
    }

    @Override
    public void beforeSend() {
        data = dataMap.values().toArray(new LeaderboardData[]{});
        for (LeaderboardData leaderboardData : data) {
            leaderboardData.beforeSend();
        }
    }

    public Set<String> getImageLinks() {
        Set<String> imageLinks = new HashSet<>();
        for (LeaderboardData leaderboardData : dataMap.values()) {
            for (LeaderboardEntry leaderboardEntry : leaderboardData.entryList) {
                if (!TextUtils.isEmpty(leaderboardEntry.picUrl)) {
                    imageLinks.add(leaderboardEntry.picUrl);
                }
            }
        }
        return imageLinks;
    }

    public boolean isEmpty() {
        if (dataMap.size() == 0) return true;

        // When the map has items but data was never set, beforeSend fills it from the map before
        // the scan.
        if (data == null) beforeSend();

        for (LeaderboardData leaderboardData : data) {
            if (!leaderboardData.entryList.isEmpty()) return false;
        }

        return true;
    }

}
