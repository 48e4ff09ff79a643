/*
 * Connects a library news-feed interactor to the app's presenter. Requests go out through the
 * library object, and its callbacks come back through a listener stub; this class turns stories
 * and leader lists into app models and hands them to a NewsFeedInteractorOutput. The library holds
 * the stub, not this object. onResume attaches this object to the stub and onPause detaches it, so
 * callbacks that arrive while paused are dropped. requestLeaderboards reads the context stored by
 * onResume, so it belongs between onResume and onPause. Each leaderboard request rebuilds the
 * collection that later leader callbacks fill in.
 */
package com.dorrevex.android.modules.newsfeed.logic;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.StatUtil;
import com.dorrevex.android.common.models.StoryEvent;
import com.dorrevex.android.core.R;
import com.sytevel.core.stores.LeaderUtils;
import com.sytevel.models.wear.LeaderboardCollection;
import com.sytevel.models.wear.LeaderboardData;
import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.trace.lib.Leader;
import com.sytevel.trace.lib.LeaderboardFilter;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.Story;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedInteractor extends com.sytevel.trace.lib.NewsFeedInteractorListener {
    public static final String TAG = "News";
    /**
     * Cached sport; null means it has not been fetched from the library interactor yet.
     */
    private Sport currentSport;
    private static final int JOB_CATEGORY = 958433;
    /**
     * Rebuilt by every requestLeaderboards call and then filled entry by entry by
     * onLeadersChanged.
     */
    private LeaderboardCollection leaderboardCollection;
    /**
     * Position in leaderboardCollection.data of the stat matched by the latest leader callback; it
     * is recomputed on every callback.
     */
    private int currentLeaderboardIdx = 0;
    private com.sytevel.trace.lib.NewsFeedInteractor interactor;
    private NewsFeedInteractorOutput output;
    private Context context;
    private NewsFeedListenerStub stub;

    public NewsFeedInteractor(NewsFeedInteractorOutput output) {
        this.output = output;
        // The stub must exist before the library interactor is created, because it is the listener
        // handed to the factory.
        stub = new NewsFeedListenerStub(this);
        interactor = AppConfig.getApiInstance().createNewsFeedInteractor(stub);
    }

    public void onResume(Context context) {
        this.context = context;
        stub.setOuter(this);
    }

    public void onPause() {
        stub.setOuter(null);
        context = null;
    }

    public void requestEvents() {
        interactor.load(-1L);
    }

    @Override
    public void onStoriesChanged(ArrayList<Story> stories) {
        // Each story is wrapped in a StoryEvent with its comments and likes, looked up by story id
        // from the library interactor. Order is kept. An empty story list yields an empty event
        // list, which the presenter treats as "no new data".
        if (output != null) {
            List<StoryEvent> storyEvents = new ArrayList<>();
            for (Story story : stories) {
                StoryEvent se = new StoryEvent(story);
                se.setComments(interactor.commentsForStory(story.getStoryId()));
                se.setLikes(interactor.likesForStory(story.getStoryId()));
                storyEvents.add(se);
            }
            output.setEvents(storyEvents);
        }
    }


    @Override
    public void onLoadingStarted() {
        output.startLoading();
    }

    @Override
    public void onLoadingCompleted() {
        output.stopLoading();
    }

    public com.sytevel.trace.lib.NewsFeedInteractor getInteractor() {
        return interactor;
    }

    public void requestLeaderboards() {
        // A null or empty sport key falls back to the default sub-sport string. The same default
        // is also passed to getSubSportResource as its fallback.
        String sportType = getCurrentSport().getKey();
        if (TextUtils.isEmpty(sportType)) {
            sportType = context.getResources().getString(R.string.app_default_sub_sport);
        }
        LeaderUtils.SubSportResource subSportResource = LeaderUtils.getSubSportResource(sportType, context.getResources().getString(R.string.app_default_sub_sport));

        leaderboardCollection = new LeaderboardCollection(sportType);

        String[] statTypes = subSportResource.getStatTypes(context);
        ArrayList<LeaderboardFilter> filters = new ArrayList<>();

        // One LeaderboardData, keyed by stat type in dataMap, and one filter are built per stat
        // type. Only the stat and sport fields of a filter are set. For stat types [a, b], two
        // filters go out in one loadLeaderboard call.
        for (String statType : statTypes) {
            LeaderboardData data = new LeaderboardData();
            data.sportType = sportType;
            data.statType = statType;
            leaderboardCollection.dataMap.put(statType, data);
            LeaderboardFilter filter = new LeaderboardFilter(statType, "", leaderboardCollection.sportType, "", "", "", "");
            filters.add(filter);
        }
        leaderboardCollection.beforeSend();
        interactor.loadLeaderboard(filters);
    }

    /**
     * Stories are requested first, then leaderboards.
     */
    public void doRefresh() {
        requestEvents();
        requestLeaderboards();
    }

    @Override
    public void onFollowFriendCompleted(boolean success) {

    }

    @Override
    public void onLeadersChanged(LeaderboardFilter filter, ArrayList<Leader> leaders, boolean daily, boolean allDone) {
        // Linear search for the entry whose statType equals the filter's stat. With data stat
        // types [a, b, c] and filter stat b, the index ends at 1. An unknown stat leaves the index
        // equal to the length, and the callback is ignored.
        currentLeaderboardIdx = 0;
        while (currentLeaderboardIdx < leaderboardCollection.data.length) {
            String stat = filter.getStat();
            if (stat.equals(leaderboardCollection.data[currentLeaderboardIdx].statType)) {
                break;
            }
            currentLeaderboardIdx++;
        }
        if (currentLeaderboardIdx < leaderboardCollection.data.length) {
            LeaderboardData leaderboardData = leaderboardCollection.data[currentLeaderboardIdx];
            // Entries are replaced, not appended. isTotal is the inverse of the daily flag.
            leaderboardData.entryList.clear();
            leaderboardData.isTotal = !daily;
            for (Leader leader : leaders) {
                LeaderboardEntry entry = StatUtil.fromLeader(leader);
                leaderboardData.entryList.add(entry);
            }
            leaderboardData.beforeSend();
            // The output is told only about the first leaderboard or the final callback. Later
            // stat types update their data quietly until allDone arrives. The boolean is true when
            // the just-filled list is not empty.
            if (currentLeaderboardIdx == 0 || allDone)
                output.setLeaderboard(leaderboardCollection, (leaderboardData.entryList.size() != 0));
        }
    }

    public void followUser(long userToFollow, String userName) {
        interactor.followFriend(userToFollow);
    }


    /**
     * Fetched once from the library interactor and then reused. setCurrentSport overrides it, and
     * setting null makes the next call fetch again.
     */
    public Sport getCurrentSport() {
        if (currentSport == null)
            currentSport = interactor.getCurrentSport();
        return currentSport;
    }

    public void setCurrentSport(Sport currentSport) {
        this.currentSport = currentSport;
    }

    /**
     * Static, so it refers to the outer object only through the outer field. Each of the five
     * callbacks is forwarded only while outer is non-null.
     */
    private static class NewsFeedListenerStub extends com.sytevel.trace.lib.NewsFeedInteractorListener {
        private NewsFeedInteractor outer;

        public NewsFeedListenerStub(NewsFeedInteractor outer) {
            this.outer = outer;
        }

        /**
         * Receives this on resume and null on pause.
         */
        public void setOuter(NewsFeedInteractor outer) {
            this.outer = outer;

        }
        @Override
        public void onFollowFriendCompleted(boolean success) {
            if (outer != null)
                outer.onFollowFriendCompleted(success);
        }

        @Override
        public void onLoadingStarted() {
            if (outer != null)
                outer.onLoadingStarted();
        }

        @Override
        public void onLoadingCompleted() {
            if (outer != null)
                outer.onLoadingCompleted();
        }

        @Override
        public void onStoriesChanged(ArrayList<Story> stories) {
            if (outer != null)
                outer.onStoriesChanged(stories);
        }

        @Override
        public void onLeadersChanged(LeaderboardFilter filter, ArrayList<Leader> leaders, boolean daily, boolean allDone) {
            if (outer != null)
                outer.onLeadersChanged(filter, leaders, daily, allDone);
        }
    }
}
