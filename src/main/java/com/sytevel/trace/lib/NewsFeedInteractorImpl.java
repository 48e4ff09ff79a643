/*
 * Fetches stories and per-filter leaderboards through one RestClient whose loading events go to
 * the listener, and posts likes and follows. Loaded stories and like results are handed to
 * ApiImpl, from whose caches commentsForStory and likesForStory read back. Leaderboards for
 * several filters are fetched strictly one after another, each trying the day period first and
 * falling back to the season. A generation number taken at the start halts the chain once it is no
 * longer current.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * The news feed (E13) with its likes and comments, the small leaderboards shown in it (E22), likes
 * (E14/E15) and follows (E6). Stories, likes and comments go to the caches shared through ApiImpl.
 */
public class NewsFeedInteractorImpl extends NewsFeedInteractor {

    private final ApiImpl mApi;
    private final NewsFeedInteractorListener mListener;
    private final RestClient mRest;

    NewsFeedInteractorImpl(ApiImpl api, NewsFeedInteractorListener listener) {
        mApi = api;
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
    public void load(long storyType) {
        // A one-element holder that lets parse() hand the built page to done().
        final ApiImpl.StoryPage[] page = new ApiImpl.StoryPage[1];
        mRest.get("stories", ApiImpl.params("type", String.valueOf(storyType), "limit", ApiImpl.NEWSFEED_LIMIT),
                new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        page[0] = new ApiImpl.StoryPage(data);
                    }

                    @Override
                    void done(boolean success) {
                        if (success) {
                            // On success the page goes to ApiImpl's store and the listener gets
                            // its own copy of the stories. On failure the listener gets an empty
                            // list, never null.
                            mApi.storeStories(page[0]);
                            mListener.onStoriesChanged(new ArrayList<Story>(page[0].stories));
                        } else {
                            mListener.onStoriesChanged(new ArrayList<Story>());
                        }
                    }
                });
        // Notifications are refreshed on every load, without waiting on the stories request.
        mApi.refreshNotifications();
    }

    @Override
    public void loadLeaderboard(ArrayList<LeaderboardFilter> filter) {
        // Copies the caller's list so changing it mid-chain can't alter which filters are fetched,
        // and starts from the client's current generation.
        loadLeaderboard(new ArrayList<LeaderboardFilter>(filter), 0, mRest.generation());
    }

    /**
     * One filter after the other, so that allDone comes with the last callback.
     */
    private void loadLeaderboard(final ArrayList<LeaderboardFilter> filters, final int index, final int generation) {
        // Stops after the last filter, or once the generation captured at the start is no longer
        // current, so a stale chain issues no further requests. An empty list returns at once with
        // no callback.
        if (index >= filters.size() || !mRest.isCurrent(generation)) {
            return;
        }
        final LeaderboardFilter f = filters.get(index);
        // Passed to the listener so it can tell when the whole set is done.
        final boolean last = index == filters.size() - 1;
        final ArrayList<Leader> daily = new ArrayList<Leader>();
        mRest.send("GET", "leaderboards", LeaderboardInteractorImpl.leaderboardParams(f, "day"), null, false, true,
                new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        daily.addAll(JsonMappers.leaders(data));
                    }

                    @Override
                    void done(boolean success) {
                        // A successful, non-empty day list is reported with true and the chain
                        // moves on. A failed or empty day result triggers the season request for
                        // the same filter instead.
                        if (success && !daily.isEmpty()) {
                            mListener.onLeadersChanged(f, daily, true, last);
                            loadLeaderboard(filters, index + 1, generation);
                            return;
                        }
                        final ArrayList<Leader> total = new ArrayList<Leader>();
                        mRest.send("GET", "leaderboards", LeaderboardInteractorImpl.leaderboardParams(f, "season"),
                                null, false, true, new RestClient.Call() {
                                    @Override
                                    void parse(JsonObject data) {
                                        total.addAll(JsonMappers.leaders(data));
                                    }

                                    @Override
                                    void done(boolean success) {
                                        // The season result is reported with false even on
                                        // failure, as an empty list. Each filter reached therefore
                                        // gets one callback, and the chain always continues.
                                        mListener.onLeadersChanged(f, success ? total : new ArrayList<Leader>(), false, last);
                                        loadLeaderboard(filters, index + 1, generation);
                                    }
                                });
                    }
                });
    }

    @Override
    public void reload() {
    }

    @Override
    public void likeStory(long story_id) {
        like(story_id, true);
    }

    @Override
    public void unlikeStory(long story_id) {
        like(story_id, false);
    }

    private void like(final long storyId, final boolean liked) {
        final Story[] story = new Story[1];
        // Posts with no params to stories/<id>/like or stories/<id>/unlike. The response's story,
        // if present, is parsed for storyLiked.
        mRest.send("POST", "stories/" + storyId + (liked ? "/like" : "/unlike"), null, null, false, true,
                new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        JsonObject o = JsonMappers.obj(data, "story");
                        if (o != null) {
                            story[0] = JsonMappers.story(o);
                        }
                    }

                    @Override
                    void done(boolean success) {
                        if (success) {
                            // The listener is told nothing either way, and on failure ApiImpl is
                            // not touched.
                            mApi.storyLiked(storyId, liked, story[0]);
                        }
                    }
                });
    }

    @Override
    public void commentOnStory(long story_id, String comment) {
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public User currentUser() {
        return null;
    }

    @Override
    public ArrayList<Story> stories() {
        return null;
    }

    @Override
    public ArrayList<Leader> leaders(String stat) {
        return null;
    }

    @Override
    public ArrayList<LeaderboardFilter> leaderboardFilters() {
        return null;
    }

    @Override
    public ArrayList<Comment> commentsForStory(long storyId) {
        return mApi.commentsForStory(storyId);
    }

    @Override
    public ArrayList<Like> likesForStory(long storyId) {
        return mApi.likesForStory(storyId);
    }

    @Override
    public void followFriend(long friendId) {
        mRest.send("POST", "users/" + friendId + "/follow", null, null, false, true, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (success) {
                    // The following count goes up by one only after a confirmed follow, while the
                    // listener hears both success and failure.
                    mApi.adjustFollowingCount(1);
                }
                mListener.onFollowFriendCompleted(success);
            }
        });
    }

    @Override
    public Sport getCurrentSport() {
        return mApi.currentSport();
    }

    @Override
    public void setCurrentSport(Sport sport) {
    }

    @Override
    public ArrayList<Sport> allSports() {
        return null;
    }

    @Override
    public void forceStop() {
        mRest.forceStop();
    }
}
