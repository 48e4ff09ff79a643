/*
 * Serves the watch by firing REST calls whose results reach the listener through callbacks.
 * Location searches pass their lists straight to the listener. Leaderboards and monthly stats are
 * also kept in fields, replaced whole under this object's monitor, so they can be read later by
 * index or as a copy. Loading leaderboards sends one request per stat and joins the replies with a
 * shared counter, so the listener hears once, after the last reply.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Data for the watch: locations by name or position (E24), weekly and season leaderboards (E22),
 * monthly stats of the current user (E5) and the last visit.
 */
public class WearInteractorImpl extends WearInteractor {

    private final ApiImpl mApi;
    private final WearInteractorListener mListener;
    private final RestClient mRest;
    private ArrayList<Leaderboard> mLeaderboards = new ArrayList<Leaderboard>();
    private ArrayList<StatProgression> mStatProgressions = new ArrayList<StatProgression>();

    WearInteractorImpl(ApiImpl api, WearInteractorListener listener) {
        mApi = api;
        mListener = listener;
        // No loading callback is given, so these requests report nothing about loading to the
        // listener.
        mRest = new RestClient(api, null);
    }

    @Override
    public void findLocationByName(final String term) {
        findLocations(ApiImpl.params("q", term), new LocationsResult() {
            @Override
            void found(ArrayList<Locale> locations) {
                // The search term is passed back so the listener can match the answer to its
                // query.
                mListener.onLocationByName(term, locations);
            }
        });
    }

    @Override
    public void findLocationByPosition(double longitude, double latitude) {
        // The method takes longitude first, while the query parameters are built latitude first.
        findLocations(ApiImpl.params("latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude)),
                new LocationsResult() {
                    @Override
                    void found(ArrayList<Locale> locations) {
                        mListener.onLocationByPosition(locations);
                    }
                });
    }

    private abstract static class LocationsResult {
        abstract void found(ArrayList<Locale> locations);
    }

    private void findLocations(HashMap<String, String> params, final LocationsResult result) {
        final ArrayList<Locale> locations = new ArrayList<Locale>();
        mRest.get("locations", params, new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                locations.addAll(JsonMappers.locales(data, mApi.currentUserId()));
            }

            @Override
            void done(boolean success) {
                // On failure the listener gets an empty list, never null.
                result.found(success ? locations : new ArrayList<Locale>());
            }
        });
    }

    @Override
    public void loadLeaderboards(String sportKey, long resortId, ArrayList<String> weeklyStats, ArrayList<String> totalStats) {
        // A null sport key is looked up as an empty key.
        final Sport sport = mApi.sportByKey(sportKey == null ? "" : sportKey);
        final ArrayList<String> stats = new ArrayList<String>();
        final ArrayList<Boolean> totals = new ArrayList<Boolean>();
        // Weekly stats come first and totals after, and the totals list runs in step with stats.
        // For example, weekly [a, b] and total [c] give stats [a, b, c] and totals [false, false,
        // true].
        if (weeklyStats != null) {
            for (String stat : weeklyStats) {
                stats.add(stat);
                totals.add(false);
            }
        }
        if (totalStats != null) {
            for (String stat : totalStats) {
                stats.add(stat);
                totals.add(true);
            }
        }
        // There is one slot per stat, so the final list keeps request order whatever order the
        // replies come in.
        final Leaderboard[] results = new Leaderboard[stats.size()];
        final int[] pending = {stats.size()};
        // With no stats at all, the stored list is cleared and the zero count is handed to the
        // listener through mApi.post instead of being reported from inside this call.
        if (stats.isEmpty()) {
            synchronized (this) {
                mLeaderboards = new ArrayList<Leaderboard>();
            }
            mApi.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onLeaderboardsLoaded(0);
                }
            });
            return;
        }
        // A resort id of zero or less means no location filter.
        String location = resortId > 0 ? String.valueOf(resortId) : "";
        for (int i = 0; i < stats.size(); i++) {
            final int index = i;
            final boolean total = totals.get(i);
            LeaderboardFilter filter = new LeaderboardFilter(stats.get(i), location, sport.getKey(), "", "", "", "");
            final ArrayList<Leader> leaders = new ArrayList<Leader>();
            // Total stats ask for the "season" period and weekly stats for "week".
            mRest.get("leaderboards", LeaderboardInteractorImpl.leaderboardParams(filter, total ? "season" : "week"),
                    new RestClient.Call() {
                        @Override
                        void parse(JsonObject data) {
                            leaders.addAll(JsonMappers.leaders(data));
                        }

                        @Override
                        void done(boolean success) {
                            if (success) {
                                results[index] = new Leaderboard(sport, stats.get(index), total, leaders);
                            }
                            // Only the last reply goes on. Failed requests leave null slots, which
                            // are skipped, so three stats with one failure report 2.
                            if (--pending[0] > 0) {
                                return;
                            }
                            ArrayList<Leaderboard> list = new ArrayList<Leaderboard>();
                            for (Leaderboard board : results) {
                                if (board != null) {
                                    list.add(board);
                                }
                            }
                            synchronized (WearInteractorImpl.this) {
                                mLeaderboards = list;
                            }
                            mListener.onLeaderboardsLoaded(list.size());
                        }
                    });
        }
    }

    @Override
    public void loadMonthlyStats(ArrayList<String> statKeys) {
        // Keys are joined with commas: [a, b] gives "a,b", and a null list gives an empty string.
        StringBuilder stats = new StringBuilder();
        if (statKeys != null) {
            for (String key : statKeys) {
                if (stats.length() > 0) {
                    stats.append(',');
                }
                stats.append(key);
            }
        }
        final ArrayList<StatProgression> progressions = new ArrayList<StatProgression>();
        mRest.get("users/" + mApi.currentUserId() + "/stats",
                ApiImpl.params("stats", stats.toString(), "days", "365", "interval", "month"), new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        progressions.addAll(JsonMappers.statProgressions(data, "progressions"));
                    }

                    @Override
                    void done(boolean success) {
                        // A failed request keeps the previous progressions, and the listener is
                        // told of the failure.
                        if (success) {
                            synchronized (WearInteractorImpl.this) {
                                mStatProgressions = progressions;
                            }
                        }
                        mListener.onMonthlyStatsLoaded(success);
                    }
                });
    }

    @Override
    public Visit lastVisit() {
        return mApi.lastVisit();
    }

    @Override
    public int numLeaderboards() {
        return 0;
    }

    @Override
    public synchronized Leaderboard leaderboard(int index) {
        // index must be below the size of the last loaded list, or ArrayList throws
        // IndexOutOfBoundsException.
        return mLeaderboards.get(index);
    }

    @Override
    public synchronized ArrayList<StatProgression> statProgressions() {
        return new ArrayList<StatProgression>(mStatProgressions);
    }

    @Override
    public ArrayList<Locale> locations() {
        return null;
    }

    @Override
    public void forceStop() {
    }
}
