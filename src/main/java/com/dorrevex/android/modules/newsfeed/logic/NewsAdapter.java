/*
 * A RecyclerView adapter for the news feed that turns a flat list of StoryEvent into four row
 * kinds: visit, follow, leaderboard and no-data. setEvents rebuilds the list with an optional
 * synthetic leaderboard marker first, then the events the filter accepts, then a synthetic no-data
 * marker if no real event passed. getItemViewType maps each event type to a row kind,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder calls that holder's
 * doBind. Holders send taps to the shared UserClickCallback, and the leaderboard row reads the
 * shared leaderboardCollection field, refreshed through setLeaderboardCollection. setInteractor
 * must be called before the first visit row is created, because the visit holder's constructor
 * reads it.
 */
package com.dorrevex.android.modules.newsfeed.logic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.StoryEvent;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.newsfeed.leaderboard.LeaderboardPageAdapter;
import com.dorrevex.android.modules.newsfeed.leaderboard.LeaderboardView;
import com.dorrevex.android.modules.newsfeed.leaderboard.LeaderboardViewControl;
import com.dorrevex.android.modules.visits.VisitOverview;
import com.dorrevex.android.modules.visits.logic.VisitOverviewControl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.LinkClickableHelper;
import com.sytevel.models.MiniUser;
import com.sytevel.models.MiniVisit;
import com.sytevel.models.wear.LeaderboardCollection;
import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.Story;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsBaseViewHolder> {

    /**
     * Row kinds returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_VISIT = 1;
    private static final int TYPE_FOLLOW = 2;
    private static final int TYPE_LEADER = 3;
    private static final int TYPE_NO_DATA = 4;

    /**
     * Event types given to synthetic marker events. getItemViewType matches them to the
     * leaderboard and no-data rows.
     */
    private static final long LEADERBOARD_TYPE_ID = -2;
    public static final long NO_DATA_TYPE_ID = -3;

    private NewsFeedInteractor interactor;
    private Context context;
    private EventFilter filter;
    private LayoutInflater inflater;
    /**
     * May be null; every tap handler below checks it before calling.
     */
    private UserClickCallback userClickCallback;
    /**
     * May be null until setLeaderboardCollection runs; the leaderboard holder passes it on as is.
     */
    private LeaderboardCollection leaderboardCollection;
    private List<StoryEvent> storyEvents = new ArrayList<>();

    public interface EventFilter {
        boolean isRightObject(StoryEvent e);
    }

    /**
     * Accepts only visit-added and friend-added events, so the synthetic marker types would be
     * rejected.
     */
    public static class BaseEventFilter implements EventFilter {
        @Override
        public boolean isRightObject(StoryEvent e) {
            long type = e.getEventType();
            return
                    (Story.STORY_TYPE_VISIT_ADDED == type)
                            ||
                            (Story.STORY_TYPE_FRIEND_ADDED == type)
                    ;
        }
    }

    /**
     * Callbacks for user actions in the feed
     */
    public interface UserClickCallback {

        void showUserProfile(long profileId);

        void showVisitDetails(long userId, long visitId);

        void showComments(long ownerId, long visitId, long eventId);

        void shareVisit(MiniUser owner, MiniVisit visit);

        void shareVisitInstagram(MiniUser user, MiniVisit visit);

        void doFollowUser(LeaderboardEntry userId);

        void chooseSubSport(String sportType);

        void doRefresh();
    }

    public NewsAdapter(Context context, EventFilter filter, UserClickCallback userClickCallback) {
        this.context = context;
        this.filter = filter;
        this.userClickCallback = userClickCallback;
        this.inflater = LayoutInflater.from(context);
    }

    public void setInteractor(NewsFeedInteractor interactor) {
        this.interactor = interactor;
    }

    @Override
    public int getItemCount() {
        return storyEvents.size();
    }

    /**
     * Any type not listed, visit-added included, becomes a visit row. The long type is cast to int
     * before the switch, and -2 and -3 survive the cast unchanged.
     */
    @Override
    public int getItemViewType(int pos) {
        StoryEvent event = storyEvents.get(pos);
        int type = TYPE_VISIT;
        switch ((int) event.getEventType()) {
            case (int) Story.STORY_TYPE_FRIEND_ADDED: {
                type = TYPE_FOLLOW;
                break;
            }
            case (int) LEADERBOARD_TYPE_ID: {
                type = TYPE_LEADER;
                break;
            }
            case (int) NO_DATA_TYPE_ID: {
                type = TYPE_NO_DATA;
                break;
            }
        }
        return type;
    }

    /**
     * Only the four TYPE_ values reach here from getItemViewType, so each case yields a holder.
     */
    @Override
    public NewsBaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        NewsBaseViewHolder holder = null;
        switch (type) {
            case TYPE_VISIT: {
                View view = inflater.inflate(R.layout.news_visit_item, viewGroup, false);
                holder = new NewsVisitViewHolder(view);
                break;
            }
            case TYPE_FOLLOW: {
                View view = inflater.inflate(R.layout.news_follow_item, viewGroup, false);
                holder = new NewsFollowViewHolder(view);
                break;
            }
            case TYPE_LEADER: {
                View view = inflater.inflate(R.layout.leaderboard_item, viewGroup, false);
                holder = new LeaderboardViewHolder(view);
                break;
            }
            case TYPE_NO_DATA: {
                View view = inflater.inflate(R.layout.news_no_data_item, viewGroup, false);
                holder = new NewsNoDataViewHolder(view);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(NewsBaseViewHolder viewHolder, int pos) {
        // Holders are recycled, so each doBind replaces the text, images and listeners left by the
        // previous event.
        viewHolder.doBind(storyEvents.get(pos), pos);
    }

    /**
     * Set events to display
     */
    public void setEvents(List<StoryEvent> events, boolean hasLeader) {
        // Example: with hasLeader true and three events, one of them rejected, the list becomes
        // [leader, e1, e2]. If all are rejected, the size equals 1, giving [leader, noData]. Empty
        // input without a leader gives [noData], so the list is never empty after this method.
        storyEvents.clear();

        //Set leadeboard first
        if (hasLeader) {
            StoryEvent eventLeaderboard = new StoryEvent();
            eventLeaderboard.setEventType(LEADERBOARD_TYPE_ID);
            storyEvents.add(eventLeaderboard);
        }

        //Fill events with filter
        for (StoryEvent e : events) {
            if (filter.isRightObject(e)) {
                storyEvents.add(e);
            } else {
                Log.d("News", "Skip event with type " + e.getEventType());
            }
        }

        if (storyEvents.size() == (hasLeader ? 1 : 0)) {
            //No events - add special "no data" item
            StoryEvent eventNoData = new StoryEvent();
            eventNoData.setEventType(NO_DATA_TYPE_ID);
            storyEvents.add(eventNoData);
        }

        notifyDataSetChanged();
    }

    /**
     * Replace event with same visitId and event type if needed and update item
     */
    public void updateIfNeeded(StoryEvent event) {
        // Rejected events are ignored. Otherwise only the first row with the same visitId and
        // event type is replaced in place and redrawn alone.
        if (!filter.isRightObject(event)) {
            return;
        }
        for (int i = 0; i < storyEvents.size(); i++) {
            StoryEvent evt = storyEvents.get(i);
            if (event.getVisitId() == evt.getVisitId() && event.getEventType() == evt.getEventType()) {
                storyEvents.set(i, event);
                notifyItemChanged(i);
                return;
            }
        }
        return;
    }

    /**
     * Set leaderboard collection and refresh adapter
     */
    public void setLeaderboardCollection(LeaderboardCollection leaderboardCollection) {
        // Redraws position 0, which holds the leaderboard only when setEvents ran with hasLeader
        // true; otherwise the first normal row is simply rebound.
        this.leaderboardCollection = leaderboardCollection;
        notifyItemChanged(0);
    }

    //**************************************************************************
    //  Base holder
    //**************************************************************************

    public abstract class NewsBaseViewHolder extends RecyclerView.ViewHolder {

        /**
         * Same object as itemView, kept for lookups in subclasses.
         */
        View rootView;

        public NewsBaseViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }

        /**
         * Called on every bind with the event at pos; it must reset any state a recycled row could
         * carry over.
         */
        public abstract void doBind(StoryEvent storyEvent, int pos);
    }

    //**************************************************************************
    //  Visit holder
    //**************************************************************************

    public class NewsVisitViewHolder extends NewsBaseViewHolder {

        private ImageView userAvatar;
        private TextView userName;
        private TextView resortName;
        private TextView eventTime;

        private VisitOverview visitOverviewView;
        private VisitOverviewControl visitOverviewControl;

        /**
         * Each visit row owns a VisitOverviewControl built from the interactor, so setInteractor
         * must have run before these rows are created.
         */
        public NewsVisitViewHolder(View itemView) {
            super(itemView);
            visitOverviewView = (VisitOverview) itemView.findViewById(R.id.newsVisitOverview);
            visitOverviewControl = new VisitOverviewControl(
                    visitOverviewView,
                    interactor.getInteractor());

            userAvatar = (ImageView) rootView.findViewById(R.id.vi_img_avatar);
            userName = (TextView) rootView.findViewById(R.id.vi_user_name);
            resortName = (TextView) rootView.findViewById(R.id.vi_resort_name);
            eventTime = (TextView) rootView.findViewById(R.id.vi_time);
        }

        @Override
        public void doBind(final StoryEvent storyEvent, final int pos) {

            //Reinit view
            visitOverviewView.reset();

            //Set event data
            visitOverviewControl.setEvent(storyEvent);

            // Links in the overview carry the user id as the URI query. Long.valueOf throws
            // NumberFormatException if the query is not numeric.
            visitOverviewControl.setUserClickedListener(new LinkClickableHelper.LinkClickListener() {
                @Override
                public void onLinkClicked(URI uriClicked) {
                    if (userClickCallback != null) {
                        String query = uriClicked.getQuery();
                        userClickCallback.showUserProfile(Long.valueOf(query));
                    }
                }
            });

            //Assign user and its click listener
            final MiniUser user = storyEvent.getUser();
            // The placeholder goes in first so a recycled row never shows the previous user's
            // photo while the new one loads.
            userAvatar.setImageResource(com.sytevel.trace_theme.R.drawable.icon_profile);

            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getUserPic100(), userAvatar);
                View.OnClickListener userClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (userClickCallback != null) {
                            userClickCallback.showUserProfile(user.getUserId());
                        }
                    }
                };

                //Set data and listener to user elements
                userName.setText(user.getShortName());
                userName.setOnClickListener(userClickListener);
                userAvatar.setOnClickListener(userClickListener);

            } else {
                // Clears text and listeners so a recycled row keeps no click target from its
                // previous user.
                userName.setText("");
                userName.setOnClickListener(null);
                userAvatar.setOnClickListener(null);
            }

            //Set visit photo click listener
            visitOverviewView.setPhotoClickCallback(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening visit details needs both the callback and a user id, so rows without
                    // a user ignore photo taps.
                    if (userClickCallback != null && user != null) {
                        userClickCallback.showVisitDetails(user.getUserId(), storyEvent.getVisitId());
                    }
                }
            });

            //Set comment click callback, assign view listeners
            visitOverviewControl.setCommentListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userClickCallback != null) {
                        userClickCallback.showComments(storyEvent.getUserId(), storyEvent.getVisitId(), storyEvent.getEventId());
                    }
                }
            });

            //Set share click callback, assign view listeners
            visitOverviewControl.setShareListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (userClickCallback != null) {
                        // One listener serves both share buttons; it tells them apart by comparing
                        // the tapped view with the Instagram share button.
                        if (view == visitOverviewControl.getOverview().getButtonInstaShare()) {
                            userClickCallback.shareVisitInstagram(storyEvent.getUser(), storyEvent.getVisit());
                        } else {
                            userClickCallback.shareVisit(storyEvent.getUser(), storyEvent.getVisit());
                        }
                    }
                }
            });

            // Assumes every visit event has a visit; resortTitle is read without a null check.
            resortName.setText(storyEvent.getVisit().resortTitle);
            eventTime.setText(storyEvent.getDaysPassed());
        }
    }

    //**************************************************************************
    //  Follow holder
    //**************************************************************************

    public class NewsFollowViewHolder extends NewsBaseViewHolder implements LinkClickableHelper.LinkClickListener {

        private ImageView userAvatar1;
        private ImageView userAvatar2;
        private TextView textView;

        public NewsFollowViewHolder(View itemView) {
            super(itemView);

            userAvatar1 = (ImageView) rootView.findViewById(R.id.vi_img_avatar1);
            userAvatar2 = (ImageView) rootView.findViewById(R.id.vi_img_avatar2);
            textView = (TextView) rootView.findViewById(R.id.vi_text);
            // LinkMovementMethod is needed for the clickable spans from makeClickable to receive
            // taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setLinksClickable(true);
        }

        @Override
        public void doBind(StoryEvent storyEvent, int pos) {

            MiniUser user = storyEvent.getUser();
            final MiniUser follower = storyEvent.getFollower();

            setAvatar(user, userAvatar1);
            setAvatar(follower, userAvatar2);

            //Create followed text
            String textFormat = context.getResources().getString(R.string.followed_other);
            // The format takes four arguments in order: user id, user name, follower id, follower
            // name. onLinkClicked expects each clicked link's query to be a numeric user id.
            String text = String.format(
                    textFormat,
                    user.getUserId(), user.getShortName(),
                    follower.getUserId(), follower.getShortName());
            textView.setText(LinkClickableHelper.makeClickable(text, this));
        }

        /**
         * Sets the placeholder first, then loads the photo and a profile click listener only when
         * a user is present.
         */
        private void setAvatar(final MiniUser user, ImageView imageView) {
            //Assign user and its click listener
            imageView.setImageResource(com.sytevel.trace_theme.R.drawable.icon_profile);

            if (user != null) {
                ImageLoader.getInstance().displayImage(user.getUserPic100(), imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (userClickCallback != null) {
                            userClickCallback.showUserProfile(user.getUserId());
                        }
                    }
                });
            }
        }

        @Override
        public void onLinkClicked(URI uriClicked) {
            if (userClickCallback != null) {
                String query = uriClicked.getQuery();
                userClickCallback.showUserProfile(Long.valueOf(query));
            }
        }
    }

    //**************************************************************************
    //  Leaderboard holder
    //**************************************************************************

    public class LeaderboardViewHolder extends NewsBaseViewHolder {

        private LeaderboardView leaderboardView;
        private LeaderboardViewControl viewControl;

        /**
         * The inflated row is itself the LeaderboardView, so it is cast directly. Each holder gets
         * its own control and, through it, its own page adapter.
         */
        public LeaderboardViewHolder(View itemView) {
            super(itemView);

            leaderboardView = (LeaderboardView) itemView;
            viewControl = new LeaderboardViewControl(context, leaderboardView);
        }

        @Override
        public void doBind(StoryEvent storyEvent, int pos) {
            //Update data with latest value
            viewControl.reset();
            viewControl.setLeaderboardCollection(leaderboardCollection);

            //Set user click callback
            viewControl.setUserClickCallback(new LeaderboardPageAdapter.UserClickCallback() {
                @Override
                public boolean onUserClick(LeaderboardEntry row) {
                    if (userClickCallback != null) {
                        if (!row.iFollow) {
                            userClickCallback.doFollowUser(row);
                            return true;
                        } else {
                            userClickCallback.showUserProfile(row.userId);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onUserClickFace(LeaderboardEntry row) {
                    if (userClickCallback != null) {
                        userClickCallback.showUserProfile(row.userId);
                    }
                    return false;
                }
            });

            //Set sport change callback
            leaderboardView.getChangeSportButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (userClickCallback != null) {
                        String currentSubSport;
                        if(leaderboardCollection != null){
                            //Use subsport from collection, because selected subsport may differ
                            currentSubSport = leaderboardCollection.sportType;
                        }
                        else{
                            //Use current subsport
                            Api mApi = AppConfig.getApiInstance();
                            currentSubSport = mApi.currentSport().getKey();
                        }
                        userClickCallback.chooseSubSport(currentSubSport);
                    }
                }
            });
        }
    }

    //**************************************************************************
    //  No Data holder
    //**************************************************************************

    public class NewsNoDataViewHolder extends NewsBaseViewHolder {

        /**
         * Looked up by id and checked for null before use in doBind.
         */
        Button retryButton;
        TextView noDataView;

        public NewsNoDataViewHolder(View itemView) {
            super(itemView);

            retryButton = (Button) rootView.findViewById(R.id.news_btn_retry);
            noDataView = (TextView) rootView.findViewById(R.id.news_no_data_txt);
        }

        @Override
        public void doBind(StoryEvent storyEvent, int pos) {

            Api mApi = AppConfig.getApiInstance();
            // A positive following count with no rows is taken as a network failure; a count of
            // zero gets the "not following anyone" message.
            if (mApi.currentUser().getFollowingCount() > 0) {
                //No internet connection
                noDataView.setText(R.string.err_no_inet);
            } else {
                //User not following anyone, or not yet loaded
                noDataView.setText(R.string.err_no_following);
            }

            // The retry listener is set again on every bind; a retry asks the callback for a
            // refresh.
            if (retryButton != null) {
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //If refresh callback is set
                        if (userClickCallback != null) {
                            userClickCallback.doRefresh();
                        }
                    }
                });
            }
        }
    }

}
