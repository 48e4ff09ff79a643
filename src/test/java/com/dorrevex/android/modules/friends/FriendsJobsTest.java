/*
 * Runs follow, unfollow and find-friends flows on MainActivity against the accounts held by
 * WebServiceStub. setUp signs up three accounts in turn and leaves the last one, mAnn, signed in.
 * Tests reach profiles by posting NavigationEvents on EventBus or by driving the drawer menu.
 * Because results arrive asynchronously, every step waits for text through AppTestSupport.waitFor
 * instead of reading it at once. The Contacts provider feeds the find-friends screen an address
 * book whose single e-mail matches the mBea account.
 */
package com.dorrevex.android.modules.friends;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.core.R;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.sytevel.models.NavigationEvent;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Follow and unfollow, followers and following lists, find friends. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobsTest {

    /** The phone's address book: one contact with Bea's e-mail. */
    public static class Contacts extends ContentProvider {
        /**
         * Returning true marks the provider as loaded.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the uri, projection, selection and order, and always returns one row in the
            // Email.DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[]{"bea@example.com"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and update and delete report 0 rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Kept so tests can pause and resume MainActivity, for example to bring the drawer's counts up
     * to date.
     */
    private ActivityController<MainActivity> mMain;
    /**
     * The activity that text lookups search; the find-friends test points it at
     * FindFriendsActivity for a while.
     */
    private Activity mScreen;
    private long mBea;
    private long mCy;
    private long mAnn;

    @Before
    public void setUp() throws Exception {
        WebServiceStub.start();
        WebServiceStub.reset();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Only the last signUp stays signed in, so mAnn is the current user and the own profile
        // shows "ANN LEE".
        mBea = signUp("bea@example.com", "Bea", "Ray").currentUser().getUserId();
        mCy = signUp("cy@example.com", "Cy", "Fox").currentUser().getUserId();
        mAnn = signUp("ann@example.com", "Ann", "Lee").currentUser().getUserId();
        // setup() takes the activity through create, start and resume, so it is in front before
        // any test runs.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        mScreen = mMain.get();
    }

    @After
    public void tearDown() {
        // Off EventBus, as a main screen that leaves the front is
        mMain.pause();
        WebServiceStub.stop();
    }

    private String text(int id) {
        // The cast fails if the id belongs to a view that isn't a TextView, and a missing id
        // throws a NullPointerException.
        return ((TextView) mScreen.findViewById(id)).getText().toString();
    }

    private void waitForText(final int id, final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exact match; profile names show upper-cased, so callers pass "BEA RAY", not "Bea
                // Ray".
                return text(id).equals(text);
            }
        });
    }

    /** Waits until a view showing the text is on screen and returns it. */
    private View shown(final String text) throws Exception {
        waitFor(text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Lays the window out before searching, so views just added are found.
                return findByText(layout(mScreen.getWindow().getDecorView()), text) != null;
            }
        });
        // Reuses the layout from the last poll.
        return findByText(mScreen.getWindow().getDecorView(), text);
    }

    private void openProfile(long userId, String name) throws Exception {
        // The profile opens through the screen's EventBus subscription, keyed by the user_id
        // parameter.
        EventBus.getDefault().post(new NavigationEvent().path("/profile").param("user_id", userId).build());
        waitForText(R.id.txt_user_name, name);
    }

    /** Taps the profile's button and waits for its new label and follower count. */
    private void tapFollow(String label, String followers) throws Exception {
        // On someone else's profile this button is the follow toggle; its label reads
        // profile_follow or profile_following.
        mScreen.findViewById(R.id.btn_find_friends).performClick();
        waitForText(R.id.btn_find_friends, label);
        waitForText(R.id.txt_followers_count, followers);
    }

    @Test
    public void followAndUnfollowOnAProfileChangeBothProfilesAndTheDrawer() throws Exception {
        openProfile(mBea, "BEA RAY");
        waitForText(R.id.btn_find_friends, mScreen.getString(R.string.profile_follow));
        // Following turns the label to profile_following and raises that profile's follower count
        // from 0 to 1.
        tapFollow(mScreen.getString(R.string.profile_following), "1");

        ((NavigationView) mScreen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitForText(R.id.txt_user_name, "ANN LEE");
        // The own profile counts the single account being followed.
        waitForText(R.id.txt_following_count, "1");
        // the drawer shows the new count once the app comes back to the front
        mMain.pause().resume();
        // The drawer header keeps its own following count, separate from the profile's.
        assertEquals("1", text(R.id.uprof_txt_following_count));

        openProfile(mBea, "BEA RAY");
        // Unfollowing brings the label back to profile_follow and both counts back to 0.
        tapFollow(mScreen.getString(R.string.profile_follow), "0");
        mMain.pause().resume();
        assertEquals("0", text(R.id.uprof_txt_following_count));
    }

    @Test
    public void drawerListsFollowingAndAProfileListsFollowers() throws Exception {
        openProfile(mBea, "BEA RAY");
        tapFollow(mScreen.getString(R.string.profile_following), "1");
        openProfile(mCy, "CY FOX");
        tapFollow(mScreen.getString(R.string.profile_following), "1");

        // The drawer's following list shows both followed accounts.
        mScreen.findViewById(R.id.uprof_ll_following).performClick();
        shown("Cy Fox");
        View row = shown("Bea Ray");
        // The text view isn't clickable itself, so the climb goes up to the row that takes the
        // tap.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        waitForText(R.id.txt_user_name, "BEA RAY");
        mScreen.findViewById(R.id.ll_followers).performClick();
        // mBea's followers are only the signed-in account; mCy followed nobody and must not be
        // listed.
        shown("Ann Lee");
        assertNull(findByText(mScreen.getWindow().getDecorView(), "Cy Fox"));
    }

    @Test
    public void findFriendsSuggestsContactsFollowsAndSearches() throws Exception {
        // Registered under the platform contacts authority, so the screen's contact query reaches
        // the Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        mScreen.findViewById(R.id.uprof_btn_find_friends).performClick();
        // The intent the button started is used to build FindFriendsActivity, as the system would.
        Intent intent = Shadows.shadowOf(mScreen).getNextStartedActivity();
        // Paused so MainActivity drops off EventBus while the other screen is in front.
        mMain.pause();
        FindFriendsActivity find = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        mScreen = find;

        View row = (View) shown("Bea Ray").getParent();
        // Tapping the suggestion's value follows the contact, which the test checks in the store,
        // not on screen.
        row.findViewById(R.id.txt_value).performClick();
        waitFor("the follow", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebServiceStub.store().isFollowing(mAnn, mBea);
            }
        });

        SearchView search = (SearchView) find.getSupportActionBar().getCustomView();
        // A query that matches nobody shows the list_no_results text.
        search.setQuery("nobody", false);
        shown(find.getString(R.string.list_no_results));
        // "fox" matches the last name of the mCy account.
        search.setQuery("fox", false);
        View result = shown("Cy Fox");
        ListView list = find.getListView();
        // The result is climbed up to a direct child of the list, so getPositionForView gives the
        // row's position.
        while (result.getParent() != list) {
            result = (View) result.getParent();
        }
        list.performItemClick(result, list.getPositionForView(result), 0);

        // Back on the main screen, Cy's profile shows, once
        find.finish();
        mScreen = mMain.resume().get();
        waitForText(R.id.txt_user_name, "CY FOX");
        // Only the contact was followed; opening the search result doesn't add a follow, so the
        // count is 1.
        assertEquals("1", text(R.id.uprof_txt_following_count));
        ((NavigationView) mScreen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitForText(R.id.txt_user_name, "ANN LEE");
        mMain.pause().resume();
        // After another pause and resume the own profile stays in front, so the earlier navigation
        // to mCy's profile isn't replayed.
        assertEquals("ANN LEE", text(R.id.txt_user_name));
    }
}
