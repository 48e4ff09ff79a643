/*
 * Loads one user's following or followers list, chosen at construction, and keeps the last
 * successful result for friends(). load sends a GET whose parse builds Friend records into a
 * per-request list. Its done swaps that list in under the monitor and then sends the listener a
 * copy. Failed loads leave the previous list in place, and reload repeats load.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * The users a user follows (E8) or the users who follow them (E9).
 */
public class FriendListInteractorImpl extends FriendListInteractor {

    private final long mUserId;
    private final boolean mFollowing;
    private final FriendListInteractorListener mListener;
    private final RestClient mRest;
    private ArrayList<Friend> mFriends = new ArrayList<Friend>();

    FriendListInteractorImpl(ApiImpl api, long userId, boolean following, FriendListInteractorListener listener) {
        mUserId = userId;
        mFollowing = following;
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
        final ArrayList<Friend> friends = new ArrayList<Friend>();
        // mFollowing picks the path, so user 12 gives users/12/following or users/12/followers.
        mRest.get("users/" + mUserId + (mFollowing ? "/following" : "/followers"), null, new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                for (JsonObject o : JsonMappers.objects(data, "friends")) {
                    // Each record is tagged with mUserId, the owner of the list; the friend's own
                    // id comes from the JSON.
                    friends.add(JsonMappers.friend(o, mUserId));
                }
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                synchronized (FriendListInteractorImpl.this) {
                    // The list is replaced, not merged, so users gone from the server's answer
                    // disappear.
                    mFriends = friends;
                }
                mListener.onFriendsChanged(new ArrayList<Friend>(friends));
            }
        });
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public synchronized ArrayList<Friend> friends() {
        // Returns a copy so callers can't change the stored list.
        return new ArrayList<Friend>(mFriends);
    }

    @Override
    public void forceStop() {
    }
}
