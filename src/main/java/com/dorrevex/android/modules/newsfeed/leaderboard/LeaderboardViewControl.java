/*
 * Creates a LeaderboardPageAdapter, attaches it to the given LeaderboardView in the constructor,
 * and from then on forwards collections, resets and click callbacks to that view and adapter.
 */
package com.dorrevex.android.modules.newsfeed.leaderboard;

import android.content.Context;

import com.sytevel.models.wear.LeaderboardCollection;

public class LeaderboardViewControl {

    private LeaderboardView leaderboardView;
    private LeaderboardCollection collection;

    private LeaderboardPageAdapter adapter;

    public LeaderboardViewControl(Context context, LeaderboardView leaderboardView) {
        this.leaderboardView = leaderboardView;
        this.adapter = new LeaderboardPageAdapter(context);
        leaderboardView.setAdapter(adapter);
    }

    /**
     * The adapter only ever receives non-null collections, so it keeps the last good one. The
     * header always gets the incoming value, null included, and so falls back to its no-data
     * state.
     */
    public void setLeaderboardCollection(LeaderboardCollection collection) {
        if (collection != null) {
            this.collection = collection;
            adapter.setCollection(collection);
        }
        leaderboardView.setHeader(collection);
    }

    public void reset() {
        leaderboardView.reset();
    }

    public void setUserClickCallback(LeaderboardPageAdapter.UserClickCallback userClickCallback) {
        adapter.setUserClickCallback(userClickCallback);
    }
}
