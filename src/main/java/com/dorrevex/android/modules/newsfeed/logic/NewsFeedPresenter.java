/*
 * Holds the news feed's shared state and feeds it to two list adapters. One shows only the current
 * user's events, the other only everyone else's; both also let the no-data placeholder through. As
 * the interactor's output, it receives story lists, event updates and leaderboards and passes them
 * to allStoryEvents and both adapters. Loading signals go to the attached fragment. User actions
 * from the adapters come back through one shared callback and become EventBus navigation events,
 * share calls, follow requests or refreshes. setInteractor must be called before onResume, refresh
 * or a follow action, since these dereference the interactor.
 */
package com.dorrevex.android.modules.newsfeed.logic;

import android.content.Context;
import android.widget.Toast;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.StoryEvent;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.newsfeed.NewsFeedBaseFragment;
import com.sytevel.common.stores.ShareHelper;
import com.sytevel.models.MiniUser;
import com.sytevel.models.MiniVisit;
import com.sytevel.models.NavigationEvent;
import com.sytevel.models.wear.LeaderboardCollection;
import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.trace.lib.AndroidHttp;
import com.sytevel.trace.lib.Notification;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.User;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedPresenter implements  NewsFeedInteractorOutput {
    private Context context;
    private LeaderboardCollection leaderboardCollection;
    /**
     * Last non-empty story list. It is kept when a later load returns nothing, so the feed is not
     * wiped.
     */
    private List<StoryEvent> allStoryEvents;
    /**
     * Index 0 holds the current user's events and index 1 everyone else's, matching the page order
     * "Me", "Following" in NewsPageAdapter.
     */
    private NewsAdapter[] adapters;
    private long myUserId;
    private NewsFeedInteractor interactor;
    private NewsFeedBaseFragment fragment;

    public NewsFeedPresenter(Context context) {
        this.context = context;
        // One callback instance is shared by both adapters.
        NewsAdapter.UserClickCallback callback = new NewsAdapter.UserClickCallback() {
            @Override
            public void showUserProfile(long userId) {
                NewsFeedPresenter.this.showUserProfile(userId);
            }

            @Override
            public void showVisitDetails(long userId, long visitId) {
                NewsFeedPresenter.this.showVisitDetails(userId, visitId);
            }

            @Override
            public void shareVisit(MiniUser user, MiniVisit visit) {
                // Uses the fragment's activity, so setFragment must have been called first.
                ShareHelper.shareVisit(fragment.getActivity(), user.getUserId(), visit.visitId,  user.getShortName(), visit.resortTitle, visit.imageUrl);
            }

            @Override
            public void shareVisitInstagram(MiniUser user, MiniVisit visit) {
                ShareHelper.shareVisitInstagram(fragment.getActivity(), user.getUserId(), visit.visitId,  user.getShortName(), visit.resortTitle, visit.imageUrl);
            }

            @Override
            public void showComments(long userId, long visitId, long storyId) {
                NewsFeedPresenter.this.showVisitComments(userId, visitId, storyId);
            }

            @Override
            public void doFollowUser(LeaderboardEntry entry) {
                // The entry is marked as followed locally before the follow request is sent.
                entry.iFollow = true;
                interactor.followUser(entry.userId, entry.userName);
            }

            @Override
            public void chooseSubSport(String currentSubSportType) {
                fragment.chooseSubSport(currentSubSportType);
            }

            @Override
            public void doRefresh() {
                NewsFeedPresenter.this.doRefresh();
            }
        };
        adapters = new NewsAdapter[2];

        adapters[0] = new NewsAdapter(context, new NewsAdapter.BaseEventFilter() {
            @Override
            public boolean isRightObject(StoryEvent storyEvent) {
                // The placeholder always passes. Any other event must pass the base filter and
                // belong to myUserId.
                boolean result = true;
                // -3 marks the "no data" placeholder event
                if (-3L != storyEvent.getEventType()) {
                    boolean ret = super.isRightObject(storyEvent);
                    if (!ret)
                        result = false;
                    else {
                        if (storyEvent.getUserId() != myUserId)
                            result = false;
                    }
                }
                return result;
            }
       }, callback);
        adapters[1] = new NewsAdapter(context, new NewsAdapter.BaseEventFilter() {
            @Override
            public boolean isRightObject(StoryEvent storyEvent) {
                boolean result = true;
                // Same test as the first adapter, but the ownership check is inverted, so the
                // current user's own events are excluded.
                if (-3L != storyEvent.getEventType()) {
                    boolean ret = super.isRightObject(storyEvent);
                    if (!ret)
                        result = false;
                    else {
                        if (storyEvent.getUserId() == myUserId)
                            result = false;
                    }
                }
                return result;
            }
        }, callback);

        User user = AppConfig.getApiInstance().currentUser();
        // Read once at construction; 0 when there is no current user.
        myUserId = user != null ? user.getUserId() : 0L;

    }

    public NewsFeedInteractor getInteractor() {
        return interactor;
    }

    public void setInteractor(NewsFeedInteractor interactor) {
        this.interactor = interactor;
        // Both adapters receive the interactor as well.
        adapters[0].setInteractor(interactor);
        adapters[1].setInteractor(interactor);
    }

    public NewsFeedBaseFragment getFragment() {
        return fragment;
    }

    public void setFragment(NewsFeedBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void setEvents(List<StoryEvent> storyEvents) {
        // Three cases. A non-empty list replaces the stored one. An empty list with more than one
        // stored event keeps the old list and shows a no-internet toast; for example, 5 stored
        // events stay and are pushed to the adapters again. An empty list with a null or
        // single-item store replaces it with a single placeholder event.
        boolean hasNoDataItem = false;
        if (storyEvents != null && !storyEvents.isEmpty())
            allStoryEvents = storyEvents;
        else {
            if (allStoryEvents != null && allStoryEvents.size() > 1) {
                Toast.makeText(context, R.string.err_no_inet, Toast.LENGTH_LONG).show();
            } else
            {
                allStoryEvents = new ArrayList<StoryEvent>();
                StoryEvent storyEvent = new StoryEvent();
                storyEvent.setEventType(NewsAdapter.NO_DATA_TYPE_ID);
                allStoryEvents.add(storyEvent);
                hasNoDataItem = true;
            }
        }
        // The adapters' second flag is true only when the internet is reachable and the list is
        // not a freshly built placeholder.
        boolean hasInet = AndroidHttp.isInetReachable(context);
        for (NewsAdapter adapter : adapters) {
            adapter.setEvents(allStoryEvents, hasInet && !hasNoDataItem);
        }
    }
    public void onResume() {
        // The interactor is attached before refreshing, so the loading and data callbacks
        // triggered by the refresh reach this presenter.
        interactor.onResume(context);
        doRefresh();
    }

    public void onPause() {
        interactor.onPause();
        // The spinner is stopped here because, once detached, the interactor's stopLoading
        // callback would be dropped.
        stopLoading();
    }

    /**
     * pos must be 0 or 1.
     */
    public NewsAdapter getAdapter(int pos) {
        return adapters[pos];
    }

    public  void showUserProfile(long userId) {
        EventBus.getDefault().post(new NavigationEvent().path("/profile")
                .param("user_id", userId)
                .build()
        );
    }
    public void showVisitDetails(long userId, long visitId) {
        EventBus.getDefault().post(new NavigationEvent().path("/session")
                        .param("visit_id", visitId)
                        .param("user_id", userId)
                        .build()
        );
    }

    public void showVisitComments(long userId, long visitId, long storyId) {
        EventBus.getDefault().post(new NavigationEvent().path("/session/comments").param("user_id", userId).param("visit_id", visitId)
                .param("story_id", storyId).build());
    }

    @Override
    public void updatedEvent(StoryEvent storyEvent) {
        // The adapters are updated first. Then every stored event with the same visit id and event
        // type is replaced, not only the first match.
        for  (int i = 0; i < adapters.length; i++)
            adapters[i].updateIfNeeded(storyEvent);
        for (int i = 0; i < allStoryEvents.size(); i++) {
            StoryEvent ourStoryEvent = allStoryEvents.get(i);
            if (storyEvent.getVisitId() == ourStoryEvent.getVisitId() && storyEvent.getEventType() == ourStoryEvent.getEventType())
                allStoryEvents.set(i, storyEvent);
        }

    }

    public void doRefresh() {
        interactor.doRefresh();
    }

    @Override
    public void setLeaderboard(LeaderboardCollection collection, boolean success){
        this.leaderboardCollection = collection;
        // Both adapters share the same collection reference.
        for  (int i = 0; i < adapters.length; i++) {
            adapters[i].setLeaderboardCollection(leaderboardCollection);
        }
    }


    public void setViewSportKey(String sportKey, String sportName) {
        // Sport is built from name then key. The refresh reloads stories and leaderboards for the
        // new sport.
        interactor.setCurrentSport(new Sport(sportName, sportKey));
        doRefresh();
    }

    public Sport getCurrentSport() {
        return interactor.getCurrentSport();
    }

    @Override
    public void startLoading() {
        // Before setFragment, the fragment is null and loading signals are dropped.
        if (fragment != null)
            fragment.startRefreshing();
    }

    @Override
    public void stopLoading() {
        if (fragment != null)
            fragment.stopRefreshing();
    }

    public void openNotification(Notification notification) {
        // Notification types other than like, comment and follow do nothing.
        switch (notification.getType()) {
            case "like":
                EventBus.getDefault().post(new NavigationEvent().path("/session")
                        .param("visit_id", notification.getVisitId())
                        .param("user_id", notification.getVisitUserId())
                        .build()
                );
                break;
            case "comment":
                EventBus.getDefault().post(new NavigationEvent().path("/session/comments")
                        .param("visit_id", notification.getVisitId()).param("user_id", notification.getVisitUserId())
                        .param("story_id", notification.getStoryId()).build());
                break;

            case "follow":
                // If the visit owner is the current user, the follower's profile (notification
                // user id) opens; otherwise the visit owner's profile opens. This needs a current
                // user.
                EventBus.getDefault().post(new NavigationEvent().path("/profile")
                        .param("user_id",
                                (notification.getVisitUserId() == AppConfig.getApiInstance().currentUser().getUserId()) ?
                                        notification.getUserId() :  notification.getVisitUserId()).build());
                break;
        }
    }
}
