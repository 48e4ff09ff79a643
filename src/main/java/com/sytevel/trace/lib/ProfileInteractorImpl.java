/*
 * Loads and holds one user's profile, for the user id fixed at construction, through a RestClient
 * whose loading events go to the listener. load() issues up to four requests: the user, recent
 * visits, personal records and stat progressions. Each result is stored under the instance lock
 * only on success, and the listener then gets a copy. mLastRequest records whether the last load
 * was full or visits-only so reload() can repeat it, and mProgressionDays keeps the chart range
 * across loads. Both stat requests depend on the listener's stat config for the current sport and
 * are skipped when that config names no stats.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user's profile: the user (E3), visits (E4), personal records and stat progressions (E5), and
 * follow/unfollow (E6/E7).
 */
public class ProfileInteractorImpl extends ProfileInteractor {

    /**
     * The visit limit for the recent list in a full load; loadVisitsOnly takes its own limit.
     */
    private static final long RECENT_VISITS = 10;

    private final ApiImpl mApi;
    private final long mUserId;
    private final ProfileInteractorListener mListener;
    private final RestClient mRest;

    /**
     * Null until the user request succeeds, and until then user() falls back to another source.
     */
    private User mUser;
    private ArrayList<Visit> mRecentVisits = new ArrayList<Visit>();
    private ArrayList<Visit> mAllVisits = new ArrayList<Visit>();
    private ArrayList<StatProgression> mStatProgressions = new ArrayList<StatProgression>();
    private ArrayList<StatProgression> mPersonalRecords = new ArrayList<StatProgression>();
    /**
     * Set only by setSport. While it is null, sport() works the sport out from the user.
     */
    private Sport mSport;
    // the last load request, for reload: -1 for load(), else the visits limit
    private long mLastRequest = -1;
    // the chart's range: the profile opens on 90 days, then keeps the one last asked for
    private long mProgressionDays = 90;

    ProfileInteractorImpl(ApiImpl api, long userId, ProfileInteractorListener listener) {
        mApi = api;
        mUserId = userId;
        mListener = listener;
        mRest = new RestClient(api, new RestClient.Loading() {
            @Override
            void started() {
                mListener.onLoadingStarted();
            }

            @Override
            void completed() {
                mListener.onLoadingCompleted();
            }
        });
    }

    private String userPath() {
        return "users/" + mUserId;
    }

    @Override
    public void load() {
        synchronized (this) {
            // Marks a full load, so reload() repeats load() rather than a visits-only request.
            mLastRequest = -1;
        }
        final User[] loaded = new User[1];
        mRest.get(userPath(), null, new RestClient.Call() {
            @Override
            void parse(JsonObject data) throws Exception {
                JsonObject o = JsonMappers.obj(data, "user");
                // A response with no user object is rejected by throwing from parse, before
                // anything is stored.
                if (o == null) {
                    throw new Exception("no user");
                }
                loaded[0] = JsonMappers.user(o, mApi.currentUserId());
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                User user = loaded[0];
                synchronized (ProfileInteractorImpl.this) {
                    mUser = user;
                }
                // ApiImpl gets the user before the listener is told of the user and both counts.
                mApi.updateCurrentUserIfMe(user);
                mListener.onUserChanged(user);
                mListener.onFollowersChanged(user.getFollowerCount());
                mListener.onFollowingChanged(user.getFollowingCount());
            }
        });
        final ArrayList<Visit> visits = new ArrayList<Visit>();
        mRest.get(userPath() + "/visits", ApiImpl.params("limit", String.valueOf(RECENT_VISITS)), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                visits.addAll(JsonMappers.visits(data));
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                ArrayList<Visit> list = mApi.withoutRemoved(visits);
                synchronized (ProfileInteractorImpl.this) {
                    mRecentVisits = list;
                }
                // For the signed-in user, the first visit returned is passed to setLastVisit.
                if (isMe() && !list.isEmpty()) {
                    mApi.setLastVisit(list.get(0));
                }
                mListener.onVisitsChanged(new ArrayList<Visit>(list));
            }
        });
        final ArrayList<StatProgression> records = new ArrayList<StatProgression>();
        // Personal records are requested with days 0, while progressions use mProgressionDays.
        // Both go to the same stats path.
        HashMap<String, String> params = statParams(0);
        if (params != null) {
            mRest.get(userPath() + "/stats", params, new RestClient.Call() {
                @Override
                void parse(JsonObject data) {
                    records.addAll(JsonMappers.statProgressions(data, "progressions"));
                }

                @Override
                void done(boolean success) {
                    if (!success) {
                        return;
                    }
                    synchronized (ProfileInteractorImpl.this) {
                        mPersonalRecords = records;
                    }
                    mListener.onPersonalRecordsLoaded(new ArrayList<StatProgression>(records));
                }
            });
        }
        // Progressions reuse the range last asked for, which is 90 days until loadStatProgressions
        // is called.
        long days;
        synchronized (this) {
            days = mProgressionDays;
        }
        loadStatProgressions(days);
    }

    /**
     * E5 params for the listener's stat config, or null when it has none.
     */
    private HashMap<String, String> statParams(long days) {
        // The sport comes from sport() and the stat list comes from the listener. For example,
        // stats max_speed and distance with days 30 give stats=max_speed,distance and days=30,
        // plus sport=<key> when the sport has a non-empty key.
        Sport sport = sport();
        ArrayList<StatInfo> config = mListener.statConfigForSport(sport);
        if (config == null || config.isEmpty()) {
            return null;
        }
        StringBuilder stats = new StringBuilder();
        for (StatInfo info : config) {
            // Null entries and empty stat names are skipped, so no empty item or stray comma gets
            // in. If every entry is skipped, no params are built and no request is sent.
            if (info == null || info.getStat() == null || info.getStat().length() == 0) {
                continue;
            }
            if (stats.length() > 0) {
                stats.append(',');
            }
            stats.append(info.getStat());
        }
        if (stats.length() == 0) {
            return null;
        }
        HashMap<String, String> params = ApiImpl.params("stats", stats.toString(), "days", String.valueOf(days));
        if (sport.getKey() != null && sport.getKey().length() > 0) {
            params.put("sport", sport.getKey());
        }
        return params;
    }

    @Override
    public void loadStatProgressions(long days) {
        synchronized (this) {
            // The range is stored even when no request goes out, so the next load() uses it.
            mProgressionDays = days;
        }
        HashMap<String, String> params = statParams(days);
        if (params == null) {
            return;
        }
        final ArrayList<StatProgression> progressions = new ArrayList<StatProgression>();
        mRest.get(userPath() + "/stats", params, new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                progressions.addAll(JsonMappers.statProgressions(data, "progressions"));
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                synchronized (ProfileInteractorImpl.this) {
                    mStatProgressions = progressions;
                }
                mListener.onStatProgressionsChanged(new ArrayList<StatProgression>(progressions));
            }
        });
    }

    @Override
    public void reload() {
        long last;
        synchronized (this) {
            last = mLastRequest;
        }
        // Repeats whichever kind of load ran last, with the same visits limit in the visits-only
        // case.
        if (last < 0) {
            load();
        } else {
            loadVisitsOnly(last);
        }
    }

    @Override
    public void loadVisitsOnly(long visits_limit) {
        synchronized (this) {
            // Remembers the limit so reload() repeats this visits-only request.
            mLastRequest = visits_limit;
        }
        final ArrayList<Visit> visits = new ArrayList<Visit>();
        mRest.get(userPath() + "/visits", ApiImpl.params("limit", String.valueOf(visits_limit)), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                visits.addAll(JsonMappers.visits(data));
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                ArrayList<Visit> list = mApi.withoutRemoved(visits);
                synchronized (ProfileInteractorImpl.this) {
                    // Kept apart from the recent list, though both results go to onVisitsChanged.
                    mAllVisits = list;
                }
                mListener.onVisitsChanged(new ArrayList<Visit>(list));
            }
        });
    }

    @Override
    public void followUser() {
        follow(true);
    }

    @Override
    public void unfollowUser() {
        follow(false);
    }

    private void follow(final boolean follow) {
        mRest.send("POST", userPath() + (follow ? "/follow" : "/unfollow"), null, null, false, true, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                User user;
                synchronized (ProfileInteractorImpl.this) {
                    // Builds on user() under the lock. The follower count changes only when the
                    // follow state flips and never drops below 0. For example, 5 followers while
                    // not followed becomes 6 after a follow, but stays 5 if the user was already
                    // followed.
                    User old = user();
                    long followers = old.getFollowerCount();
                    if (old.getIsFollowed() != follow) {
                        followers = Math.max(0, followers + (follow ? 1 : -1));
                    }
                    user = JsonMappers.copyUser(old, old.getMe(), followers, old.getFollowingCount(), follow);
                    mUser = user;
                }
                // ApiImpl's following count moves by one for each successful follow or unfollow.
                mApi.adjustFollowingCount(follow ? 1 : -1);
                mListener.onUserChanged(user);
                mListener.onFollowersChanged(user.getFollowerCount());
            }
        });
    }

    @Override
    public void forceStop() {
        mRest.forceStop();
    }

    @Override
    public boolean isMe() {
        // An id of 0 never counts as the signed-in user.
        return mUserId != 0 && mUserId == mApi.currentUserId();
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public synchronized boolean isFollowing() {
        return mUser != null && mUser.getIsFollowed();
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public synchronized User user() {
        // The fallback order is the loaded user, then the signed-in user when this profile is
        // theirs, then a blank user carrying only the id.
        if (mUser != null) {
            return mUser;
        }
        if (isMe()) {
            return mApi.currentUser();
        }
        return JsonMappers.blankUser(mUserId);
    }

    @Override
    public long followingCount() {
        return 0;
    }

    @Override
    public long followersCount() {
        return 0;
    }

    @Override
    public synchronized ArrayList<Visit> recentVisits() {
        // The stored list is passed through withoutRemoved on every read, not just when it is
        // stored.
        return mApi.withoutRemoved(mRecentVisits);
    }

    @Override
    public synchronized ArrayList<Visit> allVisits() {
        return mApi.withoutRemoved(mAllVisits);
    }

    @Override
    public synchronized ArrayList<StatProgression> statProgressions() {
        return new ArrayList<StatProgression>(mStatProgressions);
    }

    @Override
    public synchronized ArrayList<StatProgression> personalRecords() {
        return new ArrayList<StatProgression>(mPersonalRecords);
    }

    @Override
    public synchronized Sport sport() {
        // The precedence is an explicit setSport, then the app's current sport for the signed-in
        // user, then the loaded user's sport key, and finally the current sport.
        if (mSport != null) {
            return mSport;
        }
        if (isMe()) {
            return mApi.currentSport();
        }
        if (mUser != null && mUser.getSport().length() > 0) {
            return mApi.sportByKey(mUser.getSport());
        }
        return mApi.currentSport();
    }

    @Override
    public void setSport(final Sport sport) {
        synchronized (this) {
            mSport = sport;
        }
        // The listener is told through mApi.post rather than directly. Nothing is reloaded here,
        // so stats for the old sport stay until the next load.
        mApi.post(new Runnable() {
            @Override
            public void run() {
                mListener.onSportChanged(sport);
            }
        });
    }
}
