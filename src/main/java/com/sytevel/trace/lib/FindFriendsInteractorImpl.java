/*
 * Keeps two lists of suggested users for the listener: a running set merged from email lookups,
 * and the results of the latest name search. It also flips the following flag in both lists after
 * follow or unfollow requests. Email lookups and follow calls share mRest, while every search gets
 * a fresh RestClient so the previous search can be stopped. All clients report through the one
 * mLoading. Each request fills a list local to itself in parse and touches shared state only in
 * done, under this object's monitor, and the listener always receives copies.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Friends found from the address book's emails (E10) and by name search (E11), with follow and
 * unfollow (E6/E7).
 */
public class FindFriendsInteractorImpl extends FindFriendsInteractor {

    private final ApiImpl mApi;
    private final FindFriendsInteractorListener mListener;
    /**
     * One Loading shared by mRest and every search client, so the listener's loading callbacks
     * fire for any kind of request here.
     */
    private final RestClient.Loading mLoading;
    private final RestClient mRest;
    /**
     * Not final because searchForFriends stops it and swaps in a new client under the monitor on
     * every search.
     */
    private RestClient mSearchRest;
    /**
     * Accumulates across findFriendsWithEmails calls, with one entry per user id, and is never
     * cleared here.
     */
    private ArrayList<SuggestedFriend> mSuggested = new ArrayList<SuggestedFriend>();
    /**
     * Replaced wholesale by each successful search rather than merged.
     */
    private ArrayList<SuggestedFriend> mSearchResults = new ArrayList<SuggestedFriend>();

    FindFriendsInteractorImpl(ApiImpl api, FindFriendsInteractorListener listener) {
        mApi = api;
        mListener = listener;
        mLoading = new RestClient.Loading() {
            @Override
            void started() {
                mListener.onLoadingStarted();
            }

            @Override
            void completed() {
                mListener.onLoadingCompleted();
            }
        };
        mRest = new RestClient(api, mLoading);
        mSearchRest = new RestClient(api, mLoading);
    }

    @Override
    public void findFriendsWithEmails(ArrayList<SuggestedFriend> contacts) {
        // Collects trimmed, non-blank emails; null contacts, null email lists and blank entries
        // are skipped, and a null contacts list still sends an empty array.
        JsonArray emails = new JsonArray();
        if (contacts != null) {
            for (SuggestedFriend contact : contacts) {
                if (contact == null || contact.getEmails() == null) {
                    continue;
                }
                for (String email : contact.getEmails()) {
                    if (email != null && email.trim().length() > 0) {
                        emails.add(email.trim());
                    }
                }
            }
        }
        final ArrayList<SuggestedFriend> found = new ArrayList<SuggestedFriend>();
        // The whole array goes as one form value holding its JSON text, so two emails become one
        // string with a two-element array.
        mRest.post("users/find_by_emails", ApiImpl.params("emails", emails.toString()), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                // Results land in a per-request list, so overlapping lookups can't mix entries
                // before their own done runs.
                found.addAll(JsonMappers.suggestedFriends(data));
            }

            @Override
            void done(boolean success) {
                // A failed lookup leaves the suggestions unchanged and doesn't notify the
                // listener.
                if (!success) {
                    return;
                }
                ArrayList<SuggestedFriend> merged;
                synchronized (FindFriendsInteractorImpl.this) {
                    long me = mApi.currentUserId();
                    for (SuggestedFriend f : found) {
                        // Skips entries without a positive id and the signed-in user.
                        if (f.getUserId() <= 0 || f.getUserId() == me) {
                            continue;
                        }
                        // Merge by id: a returned user replaces its earlier entry in place, else
                        // is appended, so suggestions with ids [5,7] plus found [7,9] give [5, new
                        // 7, 9].
                        int index = indexOf(mSuggested, f.getUserId());
                        if (index >= 0) {
                            mSuggested.set(index, f);
                        } else {
                            mSuggested.add(f);
                        }
                    }
                    // The snapshot is taken under the lock so later merges can't change what the
                    // listener holds.
                    merged = new ArrayList<SuggestedFriend>(mSuggested);
                }
                // The listener is called outside the monitor.
                mListener.onFriendsChanged(merged);
            }
        });
    }

    /**
     * Returns the first position whose user id matches, or -1 when there is none.
     */
    private static int indexOf(ArrayList<SuggestedFriend> list, long userId) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == userId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void searchForFriends(String term) {
        RestClient search;
        synchronized (this) {
            // a new search drops the previous one
            mSearchRest.forceStop();
            // The old client is stopped before the replacement is stored, and the local reference
            // lets the request be sent outside the monitor.
            mSearchRest = new RestClient(mApi, mLoading);
            search = mSearchRest;
        }
        final ArrayList<SuggestedFriend> found = new ArrayList<SuggestedFriend>();
        // A null term is sent as an empty query.
        search.get("users/search", ApiImpl.params("q", term == null ? "" : term), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                found.addAll(JsonMappers.suggestedFriends(data));
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                ArrayList<SuggestedFriend> list = new ArrayList<SuggestedFriend>();
                long me = mApi.currentUserId();
                for (SuggestedFriend f : found) {
                    // Same filter as the email lookup: drops ids that aren't positive and the
                    // signed-in user.
                    if (f.getUserId() > 0 && f.getUserId() != me) {
                        list.add(f);
                    }
                }
                synchronized (FindFriendsInteractorImpl.this) {
                    mSearchResults = list;
                }
                // The stored list and the listener's list are separate objects, so the listener
                // can't alter mSearchResults.
                mListener.onSearchResultsChanged(new ArrayList<SuggestedFriend>(list));
            }
        });
    }

    @Override
    public synchronized ArrayList<SuggestedFriend> searchResults() {
        // Returns a copy so callers can't change the stored list.
        return new ArrayList<SuggestedFriend>(mSearchResults);
    }

    @Override
    public synchronized ArrayList<SuggestedFriend> suggestedFriends() {
        return new ArrayList<SuggestedFriend>(mSuggested);
    }

    @Override
    public void followFriend(long userId) {
        follow(userId, true);
    }

    @Override
    public void unfollowFriend(long userId) {
        follow(userId, false);
    }

    private void follow(final long userId, final boolean follow) {
        // For user 42, a follow posts to users/42/follow and an unfollow posts to
        // users/42/unfollow.
        mRest.send("POST", "users/" + userId + (follow ? "/follow" : "/unfollow"), null, null, false, true,
                new RestClient.Call() {
                    @Override
                    void done(boolean success) {
                        if (success) {
                            synchronized (FindFriendsInteractorImpl.this) {
                                // Both lists are updated because the same user may appear in
                                // either.
                                setFollowing(mSuggested, userId, follow);
                                setFollowing(mSearchResults, userId, follow);
                            }
                            // The following count is adjusted only on success.
                            mApi.adjustFollowingCount(follow ? 1 : -1);
                        }
                        // The listener hears the outcome on success and on failure, through the
                        // callback matching the direction.
                        if (follow) {
                            mListener.onFollowFriendCompleted(success);
                        } else {
                            mListener.onUnfollowFriendCompleted(success);
                        }
                    }
                });
    }

    /**
     * Replaces every matching entry with a rebuilt copy carrying the new flag instead of changing
     * the entry itself.
     */
    private static void setFollowing(ArrayList<SuggestedFriend> list, long userId, boolean following) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUserId() == userId) {
                list.set(i, JsonMappers.copySuggestedFriend(list.get(i), following));
            }
        }
    }

    @Override
    public void forceStop() {
    }
}
