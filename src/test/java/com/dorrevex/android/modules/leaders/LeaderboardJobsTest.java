/*
 * Checks the leaderboards reached from the drawer. Each test seeds the web service store before
 * any screen starts: it signs up accounts, uploads snow sessions under whichever account signed up
 * last, and adds follows. Only then does it build MainActivity, signed in as the last account.
 * names() reads rider names from the list adapter, choose() picks an entry from a filter's dialog,
 * and open() waits until the leaders list and the lb_config setting have both arrived. Filters are
 * checked through the resulting names, compared as List.toString strings such as "[]".
 */
package com.dorrevex.android.modules.leaders;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.restartApp;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static com.dorrevex.android.SessionFiles.uploadSnowSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.leaders.ui.LeadersListFragment;
import com.dorrevex.android.modules.profile.ui.PersonalRecordsFragment;
import com.dorrevex.stubs.webservice.WebServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Leaderboards from the drawer, with their filters, the own row and a tap on a leader. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardJobsTest {

    /**
     * Built inside each test after seeding, so the first load already sees the uploaded sessions.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        WebServiceStub.start();
        WebServiceStub.reset();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        restartApp();
    }

    @After
    public void tearDown() {
        WebServiceStub.stop();
    }

    private Fragment current() {
        // The fragment currently in the main content container, or null if there is none.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private List<String> names() {
        ListView list = (ListView) layout(mActivity.getWindow().getDecorView()).findViewById(android.R.id.list);
        List<String> out = new ArrayList<String>();
        // Rows come from the adapter with a null convertView, so rows off screen count too; header
        // views are skipped.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.txt_name);
            // Rows without a txt_name view, such as the leaderboard's extra rows, are left out.
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    private void waitForNames(final String expected) throws Exception {
        waitFor("leaders " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compared as a string, so the order matters, and an empty board reads "[]".
                return expected.equals(names().toString());
            }
        });
    }

    private void choose(int button, String item) {
        mActivity.findViewById(button).performClick();
        // The dialog the button just opened is taken to be the latest AlertDialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched with equals, so only entries equal to the given string are found.
            if (item.equals(list.getAdapter().getItem(i))) {
                // Clicked with a null view; the listener gets the index as both position and id.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Ends the test when the dialog doesn't offer the item.
        throw new AssertionError(item + " not offered");
    }

    @Test
    public void leadersAreRankedAndFilteredWithTheOwnRowAndOpenAProfile() throws Exception {
        // Sessions start 48 h back and are spaced an hour apart; each one goes to the account
        // signed up just before it.
        long start = System.currentTimeMillis() - 48 * 3600 * 1000L;
        signUp("ann@example.com", "Ann", "Lee");
        uploadSnowSession(start);
        signUp("cy@example.com", "Cy", "Orr");
        uploadSnowSession(start + 3600 * 1000L);
        uploadSnowSession(start + 2 * 3600 * 1000L);
        signUp("bob@example.com", "Bob", "Ray");
        uploadSnowSession(start + 3 * 3600 * 1000L);
        // The first id follows the second, so the signed-in account follows the first one signed
        // up; the Following filter below relies on this.
        WebServiceStub.store().follow(WebServiceStub.store().accountByEmail("bob@example.com").id,
                WebServiceStub.store().accountByEmail("ann@example.com").id);

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // From Profile, then Personal records: the first visit shows the season's stats, as they
        // arrive, under the leaderboard's own bar.
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checked for null first, since the profile layout may not be inflated yet.
                return mActivity.findViewById(R.id.rl_personal_records) != null && mActivity.findViewById(R.id.rl_personal_records).isShown();
            }
        });
        mActivity.findViewById(R.id.rl_personal_records).performClick();
        waitFor("the records", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current() instanceof PersonalRecordsFragment;
            }
        });
        // Waits for all three riders and for the leaderboard configuration.
        open(R.id.nav_leaderboard, 3);
        // The leaderboard pager holds four pages.
        assertEquals(4, ((ViewPager) mActivity.findViewById(R.id.lead_pager)).getAdapter().getCount());
        assertTrue(mActivity.findViewById(R.id.abar_title_sport).isShown());
        // Vertical drop adds up over sessions: Cy's two rank first, then Ann and Bob level.
        ((ViewPager) mActivity.findViewById(R.id.lead_pager)).setCurrentItem(0);
        waitForNames("[Cy Orr, Ann Lee, Bob Ray]");
        View own = mActivity.findViewById(R.id.lead_header_user_lay);
        // The own row is pinned above the list and shows the signed-in account's place, here 3.
        assertTrue(own.isShown());
        assertEquals("Bob Ray", ((TextView) own.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("3", ((TextView) own.findViewById(R.id.txt_rank)).getText().toString());

        choose(R.id.lead_filter_but1, "Following");
        // Following keeps the signed-in account and the one it follows.
        waitForNames("[Ann Lee, Bob Ray]");
        choose(R.id.lead_filter_but2, "Zermatt");
        // No uploaded session lies at this resort, so the board is empty and the no_results view
        // shows.
        waitForNames("[]");
        assertTrue(mActivity.findViewById(R.id.no_results).isShown());
        choose(R.id.lead_filter_but2, "Chamonix");
        // The uploaded sessions are counted at this resort, so choosing it brings back the
        // Following board.
        waitForNames("[Ann Lee, Bob Ray]");
        choose(R.id.abar_title_sport, "Mountain bike");
        // The sessions are snow sessions, so the mountain-bike board is empty until Snow is chosen
        // again.
        waitForNames("[]");
        choose(R.id.abar_title_sport, "Snow");
        waitForNames("[Ann Lee, Bob Ray]");

        // The age filter is for premium riders: Bob gets the page that sells the sensor.
        mActivity.findViewById(R.id.lead_filter_but3).performClick();
        // Without premium the age filter opens no dialog; it starts a view intent for
        // get_trace_url.
        Intent page = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(mActivity.getString(R.string.get_trace_url), page.getDataString());

        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // The first row below the headers is the top leader still shown under the filters, whose
        // profile replaces the list.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        waitFor("Ann's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !(current() instanceof LeadersListFragment) && current().getView() != null
                        && findByText(layout(current().getView()), "ANN LEE") != null;
            }
        });
    }

    private void open(int item, final int leaders) throws Exception {
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        waitFor("the leaders and the season's stats", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An empty lb_config setting means the leaderboard configuration hasn't arrived
                // yet.
                return current() instanceof LeadersListFragment && names().size() == leaders
                        && AppConfig.getApiInstance().getSettingStringForKey("core.lb_config.").length() > 0;
            }
        });
    }

    @Test
    public void aPremiumRiderFiltersByAge() throws Exception {
        long start = System.currentTimeMillis() - 48 * 3600 * 1000L;
        signUp("ann@example.com", "Ann", "Lee");
        uploadSnowSession(start);
        signUp("bob@example.com", "Bob", "Ray");
        uploadSnowSession(start + 3600 * 1000L);
        WebServiceStub.store().accountByEmail("ann@example.com").dateOfBirth = 330000000L; // 1980
        WebServiceStub.store().accountByEmail("bob@example.com").dateOfBirth = 960000000L; // 2000
        // Set in the store only; the app learns of it when it next loads the account.
        WebServiceStub.store().accountByEmail("bob@example.com").premium = true;

        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Bob's own profile brings his account, now premium, into the app.
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the premium account", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the signed-in account loaded by the app reports premium, so the age
                // filter opens its dialog.
                return AppConfig.getApiInstance().currentUser().getPremium();
            }
        });
        open(R.id.nav_leaderboard, 2);
        choose(R.id.lead_filter_but3, "18 to 29");
        // Only the younger account falls in the lowest age band.
        waitForNames("[Bob Ray]");
        choose(R.id.lead_filter_but3, "45 and over");
        // Only the older account falls in the top band.
        waitForNames("[Ann Lee]");
        // The filter button shows the band currently chosen.
        assertEquals("45 and over", ((TextView) mActivity.findViewById(R.id.lead_filter_but3)).getText().toString());
    }
}
