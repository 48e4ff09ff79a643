/*
 * Covers the news feed, likes, comments, the notification bell and push messages, all from
 * MainActivity. Tests seed accounts, sessions, follows, likes and comments straight into
 * WebServiceStub's store, then open the feed from the drawer. They act on views and check both
 * what the screen shows and the store's stories and notifications JSON. Helpers lay out the window
 * before searching by text and poll with waitFor, because the app's results arrive asynchronously.
 * VisitActivity and CommentsActivity are built from the intents the previous screen started, with
 * MainActivity paused while they are in front.
 */
package com.dorrevex.android.modules.newsfeed;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.restartApp;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static com.dorrevex.android.SessionFiles.uploadSnowSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.service.GCMMessagingService;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.CommentsListFragment;
import com.dorrevex.android.modules.visits.VisitActivity;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytevel.util.SubSportSelectDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** News feed, likes, comments, notification history, push, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedJobsTest {

    /**
     * Null until a test builds MainActivity, so tearDown only pauses an activity that exists.
     */
    private ActivityController<MainActivity> mMain;
    private MainActivity mActivity;
    /**
     * The store's account objects for the two riders, used for ids and for store calls made on
     * their behalf.
     */
    private WebServiceStore.Account mAnn;
    private WebServiceStore.Account mBob;

    @Before
    public void setUp() throws Exception {
        WebServiceStub.start();
        WebServiceStub.reset();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Runs before any account exists; each test signs up its own accounts afterwards.
        restartApp();
    }

    @After
    public void tearDown() {
        if (mMain != null) {
            mMain.pause(); // off the EventBus, so it does not take a later test's sticky event
        }
        WebServiceStub.stop();
    }

    /** Ann and Bob each upload a session; Bob follows Ann and is the one logged in. */
    private void twoRiders() throws Exception {
        // Sessions start three hours back, an hour apart.
        long start = System.currentTimeMillis() - 3 * 3600 * 1000L;
        signUp("ann@example.com", "Ann", "Lee");
        uploadSnowSession(start);
        signUp("bob@example.com", "Bob", "Ray");
        uploadSnowSession(start + 3600 * 1000L);
        mAnn = WebServiceStub.store().accountByEmail("ann@example.com");
        mBob = WebServiceStub.store().accountByEmail("bob@example.com");
        // The first id follows the second; this adds the "follow" entry that later notification
        // lists end with.
        WebServiceStub.store().follow(mBob.id, mAnn.id);
    }

    private NewsFeedTabbedFragment openFeed() throws Exception {
        // Built only after seeding, so the feed's first load sees the seeded stories.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_newsfeed, 0);
        waitForScreen("the news feed", NewsFeedTabbedFragment.class);
        return (NewsFeedTabbedFragment) current();
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void waitForScreen(String what, final Class<? extends Fragment> type) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A null fragment isn't an instance of any type, so the wait keeps going.
                return type.isInstance(current());
            }
        });
    }

    /** The list of the tab whose adapter is the presenter's i-th (0 "Me", 1 "Following"). */
    private RecyclerView page(NewsFeedTabbedFragment feed, int i) {
        ViewGroup pager = (ViewGroup) feed.getView().findViewById(R.id.news_pager);
        for (int c = 0; c < pager.getChildCount(); c++) {
            RecyclerView list = (RecyclerView) pager.getChildAt(c).findViewById(R.id.newsList);
            // Matched by adapter identity, not by child index, so the right list is found whatever
            // order the pager holds its pages in.
            if (list.getAdapter() == feed.getPresenter().getAdapter(i)) {
                return list;
            }
        }
        // Null when that tab's page hasn't been created.
        return null;
    }

    private View waitForText(final View root, final String text) throws Exception {
        // The failure message captures the screen's texts once, when the wait begins.
        waitFor("\"" + text + "\" on screen " + texts(root, 0), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(root.getRootView());
                return findByText(root, text) != null;
            }
        });
        return findByText(root, text);
    }

    /** The texts of the shown views with the given id (0: all text views). */
    private static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<String>();
        // Both INVISIBLE and GONE views are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Buttons and other TextView subclasses count too; with a non-zero id only views carrying
        // that id are collected.
        if (view instanceof TextView && (id == 0 || view.getId() == id)) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return out;
    }

    @Test
    public void feedShowsOwnAndFollowedSessionsInTheirTabsWithMiniLeaderboards() throws Exception {
        twoRiders();
        NewsFeedTabbedFragment feed = openFeed();
        View decor = mActivity.getWindow().getDecorView();
        assertNotNull(waitForText(decor, "Me"));
        assertNotNull(waitForText(decor, "Following"));
        // Tab 0 holds the signed-in account's own cards.
        final RecyclerView me = page(feed, 0);
        // Tab 1 holds the cards of followed accounts.
        final RecyclerView following = page(feed, 1);
        waitFor("both tabs' cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(mActivity.getWindow().getDecorView());
                // Both tabs must have a card, and the mini leaderboard rows (lii_user_name) must
                // already list the signed-in rider.
                return texts(me, R.id.vi_user_name).size() > 0 && texts(following, R.id.vi_user_name).size() > 0
                        && texts(following, R.id.lii_user_name).contains("Bob Ray");
            }
        });
        assertEquals("[Bob Ray]", texts(me, R.id.vi_user_name).toString());
        assertEquals("[Ann Lee]", texts(following, R.id.vi_user_name).toString());
        // The mini leaderboard ranks the followed rider alongside the signed-in one.
        assertTrue(texts(following, R.id.lii_user_name).contains("Ann Lee"));

        // The sport picker on the mini leaderboard: Bob rides as a skier, Ann does not.
        mBob.sport = "skiers";
        // Opens the sub-sport picker from the first mini leaderboard on screen.
        mActivity.findViewById(R.id.li_btn_sub_sport).performClick();
        SubSportSelectDialog picker = (SubSportSelectDialog) ShadowDialog.getLatestDialog();
        ((ListView) picker.findViewById(R.id.subsport_listview)).setItemChecked(1, true);
        // Confirms the choice; the row checked at position 1 leads to the Skiers label asserted
        // below.
        picker.findViewById(R.id.subsport_ok_btn).performClick();
        waitFor("the skiers' board", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(mActivity.getWindow().getDecorView());
                // On the skiers' board only the account whose sport was set to "skiers" remains.
                return texts(following, R.id.lii_user_name).contains("Bob Ray")
                        && !texts(following, R.id.lii_user_name).contains("Ann Lee");
            }
        });
        assertEquals("Skiers", ((TextView) following.findViewById(R.id.li_btn_sub_sport)).getText().toString());
    }

    @Test
    public void aNewRiderWhoFollowsNobodyIsAskedToFollowFriends() throws Exception {
        signUp("cy@example.com", "Cy", "Orr");
        NewsFeedTabbedFragment feed = openFeed();
        // An account that follows nobody sees err_no_following on the Following tab.
        View text = waitForText(page(feed, 1), mActivity.getString(R.string.err_no_following));
        // The retry button is a sibling of the message and shows with it.
        assertTrue(((View) text.getParent()).findViewById(R.id.news_btn_retry).isShown());
    }

    private JsonObject annStory() {
        // Reads up to 50 stories on page 1 as the store serves them to mAnn, and returns the first
        // one mAnn owns.
        for (JsonElement story : WebServiceStub.store().stories(mAnn, 1, 50).getAsJsonArray("stories")) {
            if (story.getAsJsonObject().get("user_id").getAsLong() == mAnn.id) {
                return story.getAsJsonObject();
            }
        }
        return null;
    }

    private void waitForLikes(String what, final int likes) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reads the count from the store, so the wait ends only once the like has reached
                // the server.
                return annStory().get("number_of_likes").getAsInt() == likes;
            }
        });
    }

    private List<String> annNotifications() {
        List<String> out = new ArrayList<String>();
        for (JsonElement n : WebServiceStub.store().notifications(mAnn, 50).getAsJsonArray("notifications")) {
            // Each entry becomes "type userId", for example "like 2" for a like by user 2.
            out.add(n.getAsJsonObject().get("type").getAsString() + " " + n.getAsJsonObject().get("user_id").getAsLong());
        }
        return out;
    }

    @Test
    public void likeAndUnlikeFromAFeedCardReachTheServerAndTheOwner() throws Exception {
        twoRiders();
        final NewsFeedTabbedFragment feed = openFeed();
        waitForText(page(feed, 1), "Ann Lee");
        CompoundButton like = (CompoundButton) page(feed, 1).findViewById(R.id.toggle_like);
        assertFalse(like.isChecked());
        like.performClick();
        // The toggle is checked at once, before the server answers.
        assertTrue(like.isChecked());
        waitForLikes("the like", 1);
        // Newest first: the like comes before the follow that twoRiders seeded earlier.
        assertEquals("[like " + mBob.id + ", follow " + mBob.id + "]", annNotifications().toString());
        // Only a refresh reloads the card with the likes line.
        feed.getPresenter().doRefresh();
        waitForText(page(feed, 1), "Bob Ray likes this");

        // Looked up again after the refresh, which can rebind the card's views.
        like = (CompoundButton) page(feed, 1).findViewById(R.id.toggle_like);
        assertTrue(like.isChecked());
        like.performClick();
        // Unliking takes the store count back to 0.
        waitForLikes("the unlike", 0);
        feed.getPresenter().doRefresh();
        waitFor("the likes line to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                layout(mActivity.getWindow().getDecorView());
                return findByText(page(feed, 1), "Bob Ray likes this") == null;
            }
        });
    }

    @Test
    public void likingOrCommentingOnYourOwnSessionNotifiesNobody() throws Exception {
        signUp("ann@example.com", "Ann", "Lee");
        // A single account owns the only story.
        uploadSnowSession(System.currentTimeMillis() - 3 * 3600 * 1000L);
        mAnn = WebServiceStub.store().accountByEmail("ann@example.com");
        // Seeded by the owner, so nothing here involves a second account.
        WebServiceStub.store().comment(mAnn, annStory().get("story_id").getAsLong(), "First run");
        NewsFeedTabbedFragment feed = openFeed();
        waitForText(page(feed, 0), "Ann Lee");
        page(feed, 0).findViewById(R.id.toggle_like).performClick();
        page(feed, 0).findViewById(R.id.btn_comment).performClick();
        waitForScreen("the comments", CommentsListFragment.class);
        // Comment rows read as author name followed by text.
        waitForText(current().getView(), "Ann Lee First run");
        send(mActivity, "Good day");
        waitForText(current().getView(), "Ann Lee Good day");
        waitForLikes("the like", 1);
        // Liking and commenting on one's own session add no notification, and with no follow the
        // list stays empty.
        assertEquals("[]", annNotifications().toString());
    }

    private void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.edit_comment)).setText(text);
        activity.findViewById(R.id.btn_send).performClick();
    }

    @Test
    public void commentsAreReadAndPostedFromAFeedCardAndFromTheSessionScreen() throws Exception {
        twoRiders();
        WebServiceStub.store().comment(mAnn, annStory().get("story_id").getAsLong(), "First run");
        NewsFeedTabbedFragment feed = openFeed();
        waitForText(page(feed, 1), "Ann Lee");
        page(feed, 1).findViewById(R.id.btn_comment).performClick();
        waitForScreen("the comments", CommentsListFragment.class);
        waitForText(current().getView(), "Ann Lee First run");
        // An empty comment isn't posted: the store count below is 2, the seeded comment plus "Nice
        // lines".
        send(mActivity, "");
        send(mActivity, "Nice lines");
        waitForText(current().getView(), "Bob Ray Nice lines");
        assertEquals(2, annStory().get("number_of_comments").getAsInt());
        assertEquals("[comment " + mBob.id + ", follow " + mBob.id + "]", annNotifications().toString());

        // The session screen, opened from the card's sheet, has its own comments screen.
        mActivity.onBackPressed();
        final NewsFeedTabbedFragment back = feed;
        waitFor("the feed again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The identity check makes sure the original feed fragment is back, not a new one.
                return current() == back && page(back, 1) != null;
            }
        });
        waitForText(page(feed, 1), "Ann Lee");
        page(feed, 1).findViewById(R.id.img_session_sheet).performClick();
        // Paused before the session screen is built from the started intent, as when it comes to
        // the front.
        mMain.pause();
        ActivityController<VisitActivity> session = Robolectric.buildActivity(VisitActivity.class,
                Shadows.shadowOf(mActivity).getNextStartedActivity()).setup();
        final VisitActivity visit = session.get();
        waitFor("the session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The progress view goes GONE once the session has loaded.
                return visit.findViewById(R.id.main_progress).getVisibility() == View.GONE;
            }
        });
        // Laid out first, so the comment button is in place to click; the tap starts
        // CommentsActivity.
        layout(visit.getWindow().getDecorView()).findViewById(R.id.btn_comment).performClick();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                Shadows.shadowOf(visit).getNextStartedActivity()).setup().get();
        View list = comments.findViewById(R.id.comments_container);
        waitForText(list, "Bob Ray Nice lines");
        send(comments, "Thanks");
        waitForText(list, "Bob Ray Thanks");
        // The store now holds three comments: the seeded one, "Nice lines" and "Thanks".
        assertEquals(3, annStory().get("number_of_comments").getAsInt());

        // The first comment's author, tapped, shows on the main screen once it is back in front.
        TextView first = (TextView) findByText(list, "Ann Lee First run");
        ((Spanned) first.getText()).getSpans(0, 7, ClickableSpan.class)[0].onClick(first);
        comments.finish();
        // The session screen is torn down, so MainActivity comes back to the front.
        session.pause().stop().destroy();
        mMain.resume();
        // The tapped author's profile shows once MainActivity resumes.
        waitForText(mActivity.getWindow().getDecorView(), "ANN LEE");
    }

    @Test
    public void aSessionOpenedAgainShowsItsLikeAndCommentsFromTheServer() throws Exception {
        twoRiders();
        WebServiceStub.store().comment(mAnn, annStory().get("story_id").getAsLong(), "First run");
        NewsFeedTabbedFragment feed = openFeed();
        waitForText(page(feed, 1), "Ann Lee");
        page(feed, 1).findViewById(R.id.toggle_like).performClick();
        waitForLikes("the like", 1);
        final RecyclerView following = page(feed, 1);
        // The session is opened twice; the second opening must again show the like and the comment
        // from the server.
        for (int opening = 1; opening <= 2; opening++) {
            waitFor("Ann's card", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    layout(following.getRootView());
                    return following.findViewById(R.id.img_session_sheet) != null;
                }
            });
            following.findViewById(R.id.img_session_sheet).performClick();
            ActivityController<VisitActivity> session = Robolectric.buildActivity(VisitActivity.class,
                    Shadows.shadowOf(mActivity).getNextStartedActivity()).setup();
            final VisitActivity visit = session.get();
            View screen = visit.getWindow().getDecorView();
            waitForText(screen, "Bob Ray likes this");
            waitForText(screen, "Ann Lee First run");
            // The like toggle reads "Liked" because the signed-in account liked the story before
            // opening it.
            assertEquals("Liked", ((TextView) screen.findViewById(R.id.toggle_like)).getText().toString());
            waitFor("the session's track, cached", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return visit.findViewById(R.id.main_progress).getVisibility() == View.GONE;
                }
            });
            // Each opening's activity is fully destroyed before the next one is built.
            session.pause().stop().destroy();
        }
    }

    /** The rows of the notification popup that the bell opens. */
    private ListView bell() throws Exception {
        mActivity.findViewById(R.id.news_alert_but).performClick();
        // The bell's popup is the newest window, so it is the last view the window manager holds.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
        ListView list = find(windows.get(windows.size() - 1), ListView.class);
        // Laid out so the rows exist as children before tap() searches them.
        layout(list);
        return list;
    }

    /** The first view of the given class in the tree, the root included. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, with the root checked first, so the nearest match on the first branch wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(ListView list, String text) {
        // Only rows that exist as children are searched, and the child index is passed as the
        // click position.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findByText(list.getChildAt(i), text) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // The failure message lists every text in the list.
        throw new AssertionError(text + " not in " + texts(list, 0));
    }

    @Test
    public void theBellListsLikesCommentsAndFollowsAndEachOpensWhatItNames() throws Exception {
        long start = System.currentTimeMillis() - 3 * 3600 * 1000L;
        signUp("bob@example.com", "Bob", "Ray");
        // Signed up last, so this account is the one logged in and owns the session.
        signUp("ann@example.com", "Ann", "Lee");
        long visitId = uploadSnowSession(start);
        mAnn = WebServiceStub.store().accountByEmail("ann@example.com");
        mBob = WebServiceStub.store().accountByEmail("bob@example.com");
        WebServiceStore store = WebServiceStub.store();
        long storyId = annStory().get("story_id").getAsLong();
        store.like(mBob, storyId, true);
        store.comment(mBob, storyId, "Nice lines");
        // The like, the comment and the follow are all by the other account, giving three
        // notifications.
        store.follow(mBob.id, mAnn.id);

        NewsFeedTabbedFragment feed = openFeed();
        waitForText(page(feed, 0), "Ann Lee");
        ListView list = bell();
        // One row each for the like, the comment and the follow.
        assertEquals(3, list.getCount());
        tap(list, "Bob Ray liked a session by you");
        Intent session = Shadows.shadowOf(mActivity).getNextStartedActivity();
        // The like row opens the session, passing its visit id and owner id as extras.
        assertEquals(visitId, session.getLongExtra("visit_id", 0));
        assertEquals(mAnn.id, session.getLongExtra("user_id", 0));

        // The follow row opens the follower's profile.
        tap(bell(), "Bob Ray started following you");
        waitFor("Bob's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current() != null && current().getView() != null
                        && findByText(layout(current().getView()), "BOB RAY") != null;
            }
        });
        mActivity.onBackPressed();
        waitForScreen("the feed again", NewsFeedTabbedFragment.class);
        // The comment row opens the comments screen with the comment in it.
        tap(bell(), "Bob Ray commented on a session by you");
        waitForText(mActivity.findViewById(R.id.content), "Bob Ray Nice lines");
        assertTrue(current() instanceof CommentsListFragment);
    }

    @Test
    public void noNotificationsGiveAToast() throws Exception {
        signUp("cy@example.com", "Cy", "Orr");
        openFeed();
        // An account with no notifications gets a toast in place of the popup.
        mActivity.findViewById(R.id.news_alert_but).performClick();
        assertEquals(mActivity.getString(R.string.main_no_notifications), ShadowToast.getTextOfLatestToast());
    }

    private void push(NotificationManager notifications) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("title", "New like");
        data.put("message", "Bob Ray liked your session");
        data.put("type", "new_like");
        // Earlier notifications are cleared, so the counts below see only this push.
        notifications.cancelAll();
        // A new service instance is created for each push and handed a data-only message.
        Robolectric.buildService(GCMMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aPushShowsANotificationOnlyWhenEnabledAndItsTapOpensTheFeed() throws Exception {
        signUp("ann@example.com", "Ann", "Lee");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mMain.get();
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = Shadows.shadowOf(manager);
        push(manager);
        // With notifications on, the push posts exactly one notification.
        assertEquals(1, notifications.size());
        android.app.Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("New like", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        Intent tap = Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                mActivity.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // Delivering the tap intent to the running activity takes it to the news feed.
        mMain.newIntent(tap);
        waitForScreen("the news feed", NewsFeedTabbedFragment.class);

        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        final String label = mActivity.getString(R.string.settings_notifications);
        waitFor("the settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return findByText(layout(mActivity.getWindow().getDecorView()), label) != null;
            }
        });
        View row = findByText(mActivity.getWindow().getDecorView(), label);
        // Climbs from the label up to the first ancestor holding a switch, which is the
        // notification setting's row.
        while (find(row, CompoundButton.class) == null) {
            row = (View) row.getParent();
        }
        // Turns notifications off.
        find(row, CompoundButton.class).performClick();
        push(manager);
        // The same push now posts nothing; cancelAll in push() keeps the earlier notification out
        // of this count.
        assertEquals(0, notifications.size());
    }
}
