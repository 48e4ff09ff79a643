package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * All visits of a user (E4).
 */
public class SessionListInteractorImpl extends SessionListInteractor {

    private static final String VISITS_LIMIT = "500";

    private final ApiImpl mApi;
    private final long mUserId;
    private final SessionListListener mListener;
    private final RestClient mRest;
    private ArrayList<Visit> mVisits = new ArrayList<Visit>();

    SessionListInteractorImpl(ApiImpl api, long userId, SessionListListener listener) {
        mApi = api;
        mUserId = userId;
        mListener = listener;
        mRest = new RestClient(api, null);
    }

    @Override
    public void load() {
        final ArrayList<Visit> visits = new ArrayList<Visit>();
        mRest.get("users/" + mUserId + "/visits", ApiImpl.params("limit", VISITS_LIMIT), new RestClient.Call() {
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
                synchronized (SessionListInteractorImpl.this) {
                    mVisits = list;
                }
                mListener.onVisitsChanged(new ArrayList<Visit>(list));
            }
        });
    }

    @Override
    public synchronized ArrayList<Visit> allVisits() {
        return mApi.withoutRemoved(mVisits);
    }

    @Override
    public void forceStop() {
        mRest.forceStop();
    }
}
