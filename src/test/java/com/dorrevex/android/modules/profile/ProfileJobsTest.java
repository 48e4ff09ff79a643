package com.dorrevex.android.modules.profile;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static com.dorrevex.android.SessionFiles.uploadSnowSession;
import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.models.MonthStat;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.leaders.ui.LeadersListFragment;
import com.dorrevex.android.modules.profile.ui.AllTimeTotalsFragment;
import com.dorrevex.android.modules.profile.ui.PersonalRecordsFragment;
import com.dorrevex.android.modules.profile.ui.UserProfileFragment;
import com.dorrevex.android.modules.profile.ui.VisitsFragment;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.sytevel.core.stores.TraceUnitConverter;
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

import java.util.concurrent.Callable;

/** Profile, all sessions, personal records and all-time totals, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, so the uploads in openOwnProfile can be dated
     * relative to now.
     */
    private static final long DAY = 86400000L;

    private MainActivity mActivity;
    /**
     * User id of the first account signed up, kept so a test can navigate to that account's
     * profile while the second account is signed in.
     */
    private long mBea;

    @Before
    public void setUp() throws Exception {
        // Start, then reset, so no account or session left by an earlier test changes counts such
        // as the follower total or the session list.
        WebServiceStub.start();
        WebServiceStub.reset();
        // Sets the Bluetooth LE system feature on the shadowed package manager before any activity
        // is built.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mBea = signUp("bea@example.com", "Bea", "Ray").currentUser().getUserId();
        // This second sign-up is the account the profile later shows: openOwnProfile waits for
        // this name, not the first one's.
        signUp("ann@example.com", "Ann", "Lee");
    }

    @After
    public void tearDown() {
        WebServiceStub.stop();
    }

    /** Uploads two sessions of Ann's, 2 and 60 days old, and opens her profile from the drawer. */
    private UserProfileFragment openOwnProfile() throws Exception {
        // The two ages are far apart, so a short chart period holds only the recent session while
        // a longer one holds both; chartTotalsCoverTheChosenPeriod relies on this.
        uploadSnowSession(System.currentTimeMillis() - 2 * DAY);
        uploadSnowSession(System.currentTimeMillis() - 60 * DAY);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        // Loading is asynchronous, so the fragment and the name are not enough: the progress view
        // must also be gone and the chart shown, or later assertions could read a half-filled
        // screen.
        waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current() instanceof UserProfileFragment && text(R.id.txt_user_name).equals("ANN LEE")
                        && mActivity.findViewById(R.id.prof_progress).getVisibility() == View.GONE
                        && mActivity.findViewById(R.id.ll_active_chart_view).getVisibility() == View.VISIBLE;
            }
        });
        return (UserProfileFragment) current();
    }

    private Fragment current() {
        // The fragment now in the R.id.content container, or null before any has been added.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Taps a profile row and waits for the screen it opens to show the given text. */
    private void openRow(int id, final Class<? extends Fragment> screen, final String shows) throws Exception {
        mActivity.findViewById(id).performClick();
        waitFor(screen.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // When shows is null only the fragment type matters; otherwise the text must also
                // be found in the window, which makes the wait last until the list has filled.
                return screen.isInstance(current()) && (shows == null || findByText(layout(mActivity.getWindow().getDecorView()), shows) != null);
            }
        });
    }

    /** The value shown in the records list row titled title. */
    private String rowValue(String title) {
        // Goes two parents up from the title's TextView to reach the row, so this depends on the
        // title sitting two levels below the row view; a title that is not shown throws
        // NullPointerException.
        View row = (View) findByText(layout(mActivity.getWindow().getDecorView()), title).getParent().getParent();
        return ((TextView) row.findViewById(R.id.txt_value)).getText().toString();
    }

    /** The sum or the best of a stat over the sessions the server analysed. */
    private static double stat(String key, boolean sum) {
        // Starts at 0, so with no visits both modes give 0. For example, vertical drops of 300 and
        // 500 give 800 when summing and 500 as the best.
        double value = 0;
        for (WebServiceStore.VisitRecord visit : WebServiceStub.store().visits()) {
            // The map value is unboxed, so a visit whose analysis lacks the key throws
            // NullPointerException.
            double one = visit.analysis.stats.get(key);
            value = sum ? value + one : Math.max(value, one);
        }
        return value;
    }

    private static String format(double value, String format) {
        // Uses the app's own converter so the expected string matches what the screen prints, unit
        // text included.
        return TraceUnitConverter.formatValue(value, format, false, true);
    }

    @Test
    public void ownProfileShowsHeaderChartSessionsAndRowsAndAnotherUsersHasAFollowButton() throws Exception {
        UserProfileFragment profile = openOwnProfile();
        // Nobody follows a new account, and on your own profile the button offers to find friends
        // rather than to follow.
        assertEquals("0", text(R.id.txt_followers_count));
        assertEquals(mActivity.getString(R.string.profile_find_friends), text(R.id.btn_find_friends));
        // With two sessions uploaded, session views 0 and 1 are filled and view 2 stays hidden.
        assertEquals(View.VISIBLE, profile.visitViews.get(1).getVisibility());
        assertEquals(View.GONE, profile.visitViews.get(2).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rl_personal_records).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.rl_all_time_totals).getVisibility());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.btn_more_sessios).getVisibility());
        openRow(R.id.rl_leaderboards, LeadersListFragment.class, null);

        // Opens the first account's profile by posting the same navigation event the app routes
        // on, not through the UI.
        EventBus.getDefault().post(new NavigationEvent().path("/profile").param("user_id", mBea).build());
        waitFor("Bea's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.txt_user_name).equals("BEA RAY")
                        && text(R.id.btn_find_friends).equals(mActivity.getString(R.string.profile_follow));
            }
        });
        // The first account uploaded nothing, so its profile shows the empty-session view in place
        // of the chart.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.ll_no_active_session_view).getVisibility());
    }

    @Test
    public void moreSessionsListsEverySessionByMonth() throws Exception {
        openOwnProfile();
        openRow(R.id.btn_more_sessios, VisitsFragment.class, null);
        final VisitsFragment visits = (VisitsFragment) current();
        // Counts visits across all month groups, so the check holds whether the two sessions fall
        // in one month or two.
        waitFor("both sessions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                int count = 0;
                for (int i = 0; i < visits.getListAdapter().getCount(); i++) {
                    count += ((MonthStat) visits.getListAdapter().getItem(i)).visits.size();
                }
                return count == 2;
            }
        });
    }

    @Test
    public void personalRecordsShowTheBestSessionPerStatAndLockSensorStats() throws Exception {
        openOwnProfile();
        openRow(R.id.rl_personal_records, PersonalRecordsFragment.class, "Most runs");
        // Each uploaded session is expected to count 2 runs: the record is the best single
        // session, 2, while the totals test expects their sum, 4.
        assertEquals(format(2, "runs"), rowValue("Most runs"));
        assertEquals(format(stat("max_speed", false), "speed"), rowValue("Max speed"));
        assertEquals(format(stat("vertical_drop", false), "vertical"), rowValue("Vertical drop"));
        assertEquals(format(stat("distance", false), "distance"), rowValue("Longest distance"));
        // Jumps have no recorded value here, so their row shows the personal_records_get_trace
        // prompt in place of a number.
        assertEquals(mActivity.getString(R.string.personal_records_get_trace), rowValue("Most jumps"));
    }

    @Test
    public void allTimeTotalsSumEverySession() throws Exception {
        openOwnProfile();
        openRow(R.id.rl_all_time_totals, AllTimeTotalsFragment.class, "Total runs");
        assertEquals(format(4, "runs"), rowValue("Total runs"));
        // Vertical is summed over the sessions and shown with the large_vertical format, while top
        // speed is the best single value, not a sum.
        assertEquals(format(stat("vertical_drop", true), "large_vertical"), rowValue("Total vertical"));
        assertEquals(format(stat("max_speed", false), "speed"), rowValue("Top speed"));
    }

    @Test
    public void chartTotalsCoverTheChosenPeriod() throws Exception {
        openOwnProfile();
        // Selects the runs stat. The default period already covers both sessions, so the total
        // reads 4 straight away.
        mActivity.findViewById(R.id.btn_progression_stat4).performClick();
        assertEquals(format(4, "runs"), text(R.id.txt_progression_total_value));
        // The first period holds only the 2-day-old session, so 2 runs. The third reaches back to
        // the 60-day-old one, so 4.
        showsTotal(R.id.btn_progression_time1, format(2, "runs"));
        showsTotal(R.id.btn_progression_time3, format(4, "runs"));
    }

    private void showsTotal(int period, final String total) throws Exception {
        mActivity.findViewById(period).performClick();
        // The total redraws asynchronously after a period change, so this polls instead of
        // asserting at once.
        waitFor("the total " + total, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(R.id.txt_progression_total_value).equals(total);
            }
        });
    }
}
