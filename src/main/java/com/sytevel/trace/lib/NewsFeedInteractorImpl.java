package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The news feed (E13) with its likes and comments, the small leaderboards shown in it (E22), likes
 * (E14/E15) and follows (E6). Stories, likes and comments go to the caches shared through ApiImpl.
 */
public class NewsFeedInteractorImpl extends NewsFeedInteractor {

    private final ApiImpl mApi;
    private final NewsFeedInteractorListener mListener;
    private final RestClient mRest;
    private long mLastStoryType = Story.STORY_TYPE_ANY;
    private ArrayList<LeaderboardFilter> mFilters = new ArrayList<LeaderboardFilter>();
    private final HashMap<String, ArrayList<Leader>> mLeaders = new HashMap<String, ArrayList<Leader>>();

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
        synchronized (this) {
            mLastStoryType = storyType;
        }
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
                            mApi.storeStories(page[0]);
                            mListener.onStoriesChanged(new ArrayList<Story>(page[0].stories));
                        } else {
                            mListener.onStoriesChanged(new ArrayList<Story>());
                        }
                    }
                });
        mApi.refreshNotifications();
    }

    @Override
    public void loadLeaderboard(ArrayList<LeaderboardFilter> filter) {
        ArrayList<LeaderboardFilter> filters = filter == null ? new ArrayList<LeaderboardFilter>()
                : new ArrayList<LeaderboardFilter>(filter);
        synchronized (this) {
            mFilters = new ArrayList<LeaderboardFilter>(filters);
        }
        loadLeaderboard(filters, 0, mRest.generation());
    }

    /**
     * One filter after the other, so that allDone comes with the last callback.
     */
    private void loadLeaderboard(final ArrayList<LeaderboardFilter> filters, final int index, final int generation) {
        if (index >= filters.size() || !mRest.isCurrent(generation)) {
            return;
        }
        final LeaderboardFilter f = filters.get(index);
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
                        if (success && !daily.isEmpty()) {
                            delivered(f, daily, true, last);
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
                                        delivered(f, success ? total : new ArrayList<Leader>(), false, last);
                                        loadLeaderboard(filters, index + 1, generation);
                                    }
                                });
                    }
                });
    }

    private void delivered(LeaderboardFilter filter, ArrayList<Leader> leaders, boolean daily, boolean allDone) {
        synchronized (this) {
            mLeaders.put(filter.getStat(), new ArrayList<Leader>(leaders));
        }
        mListener.onLeadersChanged(filter, new ArrayList<Leader>(leaders), daily, allDone);
    }

    @Override
    public void reload() {
        long type;
        synchronized (this) {
            type = mLastStoryType;
        }
        load(type);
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
                            mApi.storyLiked(storyId, liked, story[0]);
                        }
                    }
                });
    }

    @Override
    public void commentOnStory(final long story_id, String comment) {
        final Comment[] posted = new Comment[1];
        mRest.send("POST", "stories/" + story_id + "/comments", ApiImpl.params("message", comment), null, false, true,
                new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        JsonObject o = JsonMappers.obj(data, "comment");
                        if (o != null) {
                            posted[0] = JsonMappers.comment(o);
                        }
                    }

                    @Override
                    void done(boolean success) {
                        if (success && posted[0] != null) {
                            mApi.addStoryComment(story_id, posted[0]);
                        }
                    }
                });
    }

    @Override
    public boolean isLoading() {
        return mRest.isLoading();
    }

    @Override
    public boolean isOffline() {
        return !mApi.http().isReachable();
    }

    @Override
    public User currentUser() {
        return mApi.currentUser();
    }

    @Override
    public ArrayList<Story> stories() {
        return mApi.stories();
    }

    @Override
    public synchronized ArrayList<Leader> leaders(String stat) {
        ArrayList<Leader> list = mLeaders.get(stat);
        return list == null ? new ArrayList<Leader>() : new ArrayList<Leader>(list);
    }

    @Override
    public synchronized ArrayList<LeaderboardFilter> leaderboardFilters() {
        return new ArrayList<LeaderboardFilter>(mFilters);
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
        mApi.setCurrentSport(sport);
    }

    @Override
    public ArrayList<Sport> allSports() {
        return mApi.allSports();
    }

    @Override
    public void forceStop() {
        mRest.forceStop();
    }
}
