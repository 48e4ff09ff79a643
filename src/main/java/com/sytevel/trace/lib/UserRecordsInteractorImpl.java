package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A user's all-time records for a fixed stat config (E5 with days=0).
 */
public class UserRecordsInteractorImpl extends UserRecordsInteractor {

    private final ApiImpl mApi;
    private final long mUserId;
    private final ArrayList<StatInfo> mStatConfig;
    private final UserRecordsListener mListener;
    private final RestClient mRest;
    private User mUser;
    private ArrayList<StatProgression> mStats = new ArrayList<StatProgression>();

    UserRecordsInteractorImpl(ApiImpl api, long userId, ArrayList<StatInfo> statConfig, UserRecordsListener listener) {
        mApi = api;
        mUserId = userId;
        mStatConfig = statConfig == null ? new ArrayList<StatInfo>() : new ArrayList<StatInfo>(statConfig);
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

    @Override
    public void load() {
        final User[] loaded = new User[1];
        mRest.get("users/" + mUserId, null, new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                JsonObject o = JsonMappers.obj(data, "user");
                if (o != null) {
                    loaded[0] = JsonMappers.user(o, mApi.currentUserId());
                }
            }

            @Override
            void done(boolean success) {
                if (success && loaded[0] != null) {
                    synchronized (UserRecordsInteractorImpl.this) {
                        mUser = loaded[0];
                    }
                }
            }
        });
        StringBuilder stats = new StringBuilder();
        for (StatInfo info : mStatConfig) {
            if (stats.length() > 0) {
                stats.append(',');
            }
            stats.append(info.getStat());
        }
        if (stats.length() == 0) {
            return;
        }
        HashMap<String, String> params = ApiImpl.params("stats", stats.toString(), "days", "0");
        final ArrayList<StatProgression> progressions = new ArrayList<StatProgression>();
        mRest.get("users/" + mUserId + "/stats", params, new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                progressions.addAll(JsonMappers.statProgressions(data, "progressions"));
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                synchronized (UserRecordsInteractorImpl.this) {
                    mStats = progressions;
                }
                mListener.onStatsLoaded();
            }
        });
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public boolean isLoading() {
        return mRest.isLoading();
    }

    @Override
    public synchronized User user() {
        if (mUser != null) {
            return mUser;
        }
        return mUserId == mApi.currentUserId() ? mApi.currentUser() : JsonMappers.blankUser(mUserId);
    }

    @Override
    public synchronized ArrayList<StatProgression> stats() {
        return new ArrayList<StatProgression>(mStats);
    }

    @Override
    public void forceStop() {
        mRest.forceStop();
    }
}
