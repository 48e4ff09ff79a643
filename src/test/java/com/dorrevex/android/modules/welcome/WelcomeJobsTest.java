/*
 * Drives the welcome screen of MainActivity under Robolectric against an in-process web service
 * stub, covering Facebook login, a refused sign-up and the forgot-password link. Each test starts
 * from a reset stub, no current Facebook token and a restarted app, and only then builds the
 * activity. A test clicks views by id, then checks three things: which fragment R.id.content
 * holds, the API's current user and settings, and the accounts in the stub's store. A successful
 * login does not finish within the click, so that test polls with waitFor before asserting.
 */
package com.dorrevex.android.modules.welcome;

import static com.dorrevex.android.AppTestSupport.restartApp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.phonerecord.ControlsFragment;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Log in with Facebook from the welcome screen, and its refusals; the forgot-password page. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeJobsTest {

    /**
     * Built fresh in setUp for every test; all view lookups and the fragment manager come from it.
     */
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Start and then reset, so each test sees the stub's initial store and no accounts from an
        // earlier test.
        WebServiceStub.start();
        WebServiceStub.reset();
        // The cancelled-login test clicks the Facebook button without setting a token, so it
        // relies on this null; the success test overrides it before clicking.
        AccessToken.setCurrentAccessToken(null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // restartApp runs before the activity is built, so the activity starts from the state it
        // leaves.
        restartApp();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Pairs with the start in setUp, so the stub stops even when a test fails.
        WebServiceStub.stop();
    }

    /**
     * Returns whichever fragment R.id.content hosts now; tests use it to tell which screen is
     * showing.
     */
    private Fragment current() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    @Test
    public void firstFacebookLoginCreatesTheAccountFromTheFacebookProfile() throws Exception {
        // Seeds the profile that the Graph request returns for id fb-5, then makes a matching
        // token current, so the button click follows the logged-in path with this profile.
        GraphRequest.setUserFields("fb-5", new JSONObject().put("email", "fay@example.com").put("first_name", "Fay").put("last_name", "Wong"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-5", "fb-5"));
        mActivity.findViewById(R.id.btn_facebook).performClick();
        // Polls until the session controls fragment replaces the welcome screen, because the login
        // completes after the click returns.
        waitFor("the new-session screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current() instanceof ControlsFragment;
            }
        });
        assertEquals("fay@example.com", AppConfig.getApiInstance().currentUser().getEmail());
        // The profile name shows as first name, space, last name, upper-cased.
        assertEquals("FAY WONG", ((TextView) mActivity.findViewById(R.id.uprof_txt_user_name)).getText().toString());
        assertTrue(AppConfig.getApiInstance().getSettingBoolForKey("is_facebook_connected"));
        // The stub account found by the profile's email holds the Facebook id and token, which
        // shows the account was created from the Facebook data.
        assertEquals("fb-5", WebServiceStub.store().accountByEmail("fay@example.com").facebookId);
        assertEquals("fb-token-5", WebServiceStub.store().accountByEmail("fay@example.com").facebookToken);
    }

    @Test
    public void cancelledFacebookLoginAndNamelessSignUpStayOnWelcome() throws Exception {
        // With no current token the click ends as a cancelled login; after the main looper drains,
        // the progress overlay must be gone.
        mActivity.findViewById(R.id.btn_facebook).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, mActivity.findViewById(R.id.rlProgress).getVisibility());

        // Switches to sign-up mode and submits only an email and a password, leaving the first
        // name empty.
        mActivity.findViewById(R.id.txt_switch_mode).performClick();
        ((EditText) mActivity.findViewById(R.id.txt_email)).setText("nameless@example.com");
        ((EditText) mActivity.findViewById(R.id.txt_password)).setText("secret1");
        mActivity.findViewById(R.id.btn_submit).performClick();
        // The refusal shows as a toast; the checks below confirm the screen stays put and no
        // account reaches the stub.
        assertEquals(mActivity.getString(R.string.error_no_first_name), ShadowToast.getTextOfLatestToast());

        assertTrue(current() instanceof WelcomeFragment);
        assertFalse(AppConfig.getApiInstance().loggedIn());
        assertEquals(null, WebServiceStub.store().accountByEmail("nameless@example.com"));
    }

    @Test
    public void forgotPasswordOpensTheBrowser() throws Exception {
        // Robolectric records the started intent instead of launching a browser; its data string
        // must be the password-restoration page.
        mActivity.findViewById(R.id.txt_forgot_password).performClick();
        assertEquals("http://www.skiapp.example/account/send_password_restoration_email",
                Shadows.shadowOf(mActivity).getNextStartedActivity().getDataString());
    }
}
