/*
 * Robolectric tests that drive MainActivity through welcome, sign-up, login, Facebook login,
 * logout and push-token registration against WebServiceStub. Each test starts the stub with an
 * empty store, clears the Firebase and Facebook tokens and drops the process-wide Api. It then
 * opens the activity, taps views and polls with waitFor until the fragment in R.id.content
 * changes. A restart is imitated by restartApp followed by a new activity, so anything that
 * survives it must have been read back from stored settings.
 */
package com.dorrevex.android;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.restartApp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.phonerecord.ControlsFragment;
import com.dorrevex.android.modules.settings.SettingsFragment;
import com.dorrevex.android.modules.welcome.WelcomeFragment;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Start, log in, sign up, log out and push registration, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Set by open and by the tests that build their own controller; all of the helpers below read
     * it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        WebServiceStub.start();
        WebServiceStub.reset();
        FirebaseInstanceId.setToken(null);
        AccessToken.setCurrentAccessToken(null);
        // The new-session screen hides its tab bar on phones without Bluetooth LE, which
        // Robolectric's TabHost cannot do before the view is attached.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Runs after the tokens are cleared, so the next AppConfig.getInstance builds a new Api
        // that reads this empty state.
        restartApp();
    }

    @After
    public void tearDown() {
        WebServiceStub.stop();
    }

    private MainActivity open() {
        // setup() takes the activity through create, start, resume and visible, so its first
        // fragment is already in place.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return mActivity;
    }

    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    /**
     * The tap on txt_switch_mode comes first because the welcome screen opens in login mode (see
     * loginRefusesEmptyFields…). Every sign-up made here gets the name Ann Lee.
     */
    private void submitSignup(String email, String password) throws Exception {
        mActivity.findViewById(R.id.txt_switch_mode).performClick();
        type(R.id.txt_email, email);
        type(R.id.txt_password, password);
        type(R.id.txt_first_name, "Ann");
        type(R.id.txt_last_name, "Lee");
        mActivity.findViewById(R.id.btn_submit).performClick();
    }

    private void waitForHome() throws Exception {
        waitFor("the new-session screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current() instanceof ControlsFragment;
            }
        });
    }

    /**
     * Passes as soon as any dialog has been shown, so the caller checks the title itself.
     */
    private void waitForDialog() throws Exception {
        waitFor("a dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
    }

    @Test
    public void signUpLandsOnNewSessionWithTheNameInTheDrawerAndStaysLoggedInAfterRestart() throws Exception {
        open();
        assertTrue(current() instanceof WelcomeFragment);
        // The welcome screen runs with the action bar hidden; it shows only once the user is
        // logged in (see below).
        assertFalse(mActivity.getSupportActionBar().isShowing());

        submitSignup("ann@example.com", "secret1");
        waitForHome();
        WebServiceStore.Account account = WebServiceStub.store().accountByEmail("ann@example.com");
        assertEquals("Ann Lee", account.fullName());
        // The drawer shows the name in upper case, while the store keeps it as it was typed.
        assertEquals("ANN LEE", ((TextView) mActivity.findViewById(R.id.uprof_txt_user_name)).getText().toString());

        // A new Api after a restart still lands on the new-session screen, so the login must have
        // been read back from storage.
        restartApp();
        open();
        ShadowAlertDialog.reset();
        waitForHome();
        assertTrue(mActivity.getSupportActionBar().isShowing());
    }

    /**
     * Covers a top-level domain longer than three letters and a recreated activity. After
     * recreate, exactly one fragment may sit in R.id.content, which fails if the restored fragment
     * and a newly added one are both attached there.
     */
    @Test
    public void aLongTopLevelDomainSignsUpAndARecreatedMainScreenShowsOneScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = main.get();
        submitSignup("ann@example.travel", "secret1");
        waitForHome();
        assertNotNull(WebServiceStub.store().accountByEmail("ann@example.travel"));

        mActivity = main.recreate().get();
        waitForHome();
        int shown = 0;
        for (Fragment f : mActivity.getSupportFragmentManager().getFragments()) {
            shown += f.getId() == R.id.content ? 1 : 0;
        }
        assertEquals(1, shown);
    }

    @Test
    public void takenEmailIsRefusedAtSignUp() throws Exception {
        // The account exists before the activity opens, so the sign-up below reaches the service
        // and is refused there.
        WebServiceStub.store().addAccount("ann@example.com", "secret1", "Ann", "Lee", "snow");
        open();
        submitSignup("ann@example.com", "other12");
        waitForDialog();
        assertEquals(mActivity.getString(R.string.welcome_signup_failed_title),
                shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(current() instanceof WelcomeFragment);
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordThenLogsIn() throws Exception {
        WebServiceStub.store().addAccount("bob@example.com", "secret1", "Bob", "Ray", "snow");
        open();
        // With both fields empty, only the email toast shows, so the email is checked before the
        // password.
        mActivity.findViewById(R.id.btn_submit).performClick();
        assertEquals(mActivity.getString(R.string.msg_email_empty), ShadowToast.getTextOfLatestToast());

        type(R.id.txt_email, "bob@example.com");
        mActivity.findViewById(R.id.btn_submit).performClick();
        assertEquals(mActivity.getString(R.string.error_no_pass), ShadowToast.getTextOfLatestToast());

        type(R.id.txt_password, "wrong12");
        mActivity.findViewById(R.id.btn_submit).performClick();
        // Both fields are filled, so this is the first attempt to reach the service, and it is
        // refused with a dialog rather than a toast.
        waitForDialog();
        assertEquals(mActivity.getString(R.string.welcome_login_failed_title),
                shadowTitle(ShadowAlertDialog.getLatestAlertDialog()));
        // The failure dialog is closed before the correct password is tried.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(R.id.txt_password, "secret1");
        mActivity.findViewById(R.id.btn_submit).performClick();
        waitForHome();
        assertTrue(AppConfig.getApiInstance().loggedIn());
    }

    @Test
    public void logOutFromSettingsReturnsToWelcomeAndLeavesNoAccountLinksForTheNextUser() throws Exception {
        open();
        // Gives the Graph stub the profile of user fb-7, and sets a current token before the
        // Facebook button is tapped.
        GraphRequest.setUserFields("fb-7", new JSONObject().put("email", "fay@example.com").put("first_name", "Fay").put("last_name", "Wong"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-7", "fb-7"));
        mActivity.findViewById(R.id.btn_facebook).performClick();
        waitForHome();
        assertTrue(AppConfig.getApiInstance().getSettingBoolForKey("is_facebook_connected"));

        NavigationView nav = (NavigationView) mActivity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        final String logOut = mActivity.getString(R.string.settings_log_out);
        waitFor("the settings screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // layout is needed because the settings list creates its rows only after a measure
                // and layout pass.
                return current() instanceof SettingsFragment
                        && findByText(layout(mActivity.getWindow().getDecorView()), logOut) != null;
            }
        });
        View row = findByText(mActivity.getWindow().getDecorView(), logOut);
        // The matching view is the row's label; the climb goes up to the first clickable ancestor,
        // which is the row that holds the click handler.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // The positive button confirms the logout.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the welcome screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current() instanceof WelcomeFragment;
            }
        });

        restartApp();
        open();
        assertTrue(current() instanceof WelcomeFragment);
        assertFalse(AppConfig.getApiInstance().loggedIn());

        // A new user signs up on the same device after the Facebook user logged out. After another
        // restart, that user's settings must show no Facebook link and an empty Facebook token.
        submitSignup("cy@example.com", "secret1");
        waitForHome();
        restartApp();
        open();
        waitForHome();
        assertFalse(AppConfig.getApiInstance().getSettingBoolForKey("is_facebook_connected"));
        assertEquals("", AppConfig.getApiInstance().getSettingStringForKey("facebook_token"));
    }

    @Test
    public void pushTokenIsRegisteredOnStartWhenLoggedIn() throws Exception {
        open();
        submitSignup("dee@example.com", "secret1");
        waitForHome();
        final WebServiceStore.Account account = WebServiceStub.store().accountByEmail("dee@example.com");
        // The push token was set to null in setUp, so sign-up stores an empty registration id.
        assertEquals("", account.registrationId);

        // The token is set before the restart, so only the start of a logged-in app can register
        // it.
        FirebaseInstanceId.setToken("push-token-1");
        restartApp();
        open();
        // Polls the same Account object fetched before the restart, so it relies on the store
        // updating that instance in place.
        waitFor("the push registration", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "push-token-1".equals(account.registrationId);
            }
        });
    }

    private static String shadowTitle(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getTitle().toString();
    }
}
