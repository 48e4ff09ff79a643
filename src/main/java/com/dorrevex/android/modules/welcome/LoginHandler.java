/*
 * Sits between WelcomeFragment and the WelcomeInteractor. Each request method sets or clears the
 * pending Facebook token, then forwards to the interactor. The interactor's
 * authenticationCompleted callback stores that token on success, tells the fragment, and posts
 * navigation. The token is the only state carried from a request to its callback.
 */
package com.dorrevex.android.modules.welcome;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.WelcomeInteractor;
import com.sytevel.trace.lib.WelcomeInteractorListener;

import de.greenrobot.event.EventBus;

/**
 * Presenter of the welcome screen. It sends login, sign up and Facebook login to the interactor
 * and, once authenticated, navigates to the logged in home through the /logged route. The input
 * and the output must be set before the fragment uses it.
 */
public class LoginHandler extends WelcomeInteractorListener {

    /**
     * Must be set through setInput before any request; the request methods use it without a null
     * check.
     */
    private WelcomeInteractor mInput;
    private WelcomeFragment mOutput;

    /**
     * The Facebook token of the login in progress, stored once the login succeeds. Null for an
     * e-mail login or sign up.
     */
    private String mFacebookToken;

    public void login(String email, String password) {
        // Clears a token left by an earlier Facebook attempt, so a later e-mail success does not
        // mark Facebook as connected.
        mFacebookToken = null;
        mInput.login(email, password);
    }

    public void signup(String email, String password, String firstName, String lastName, Sport sport, String country) {
        mFacebookToken = null;
        mInput.signup(email, password, firstName, lastName, sport, country);
    }

    public void loginWithFacebook(String email, String firstName, String lastName, String fbUserId, String fbToken) {
        mFacebookToken = fbToken;
        mInput.loginWithFacebook(email, firstName, lastName, fbUserId, fbToken);
    }

    @Override
    public void authenticationCompleted(boolean success) {
        Log.debug("LoginHandler::authenticationCompleted " + success);
        if (success) {
            if (mFacebookToken != null) {
                // Only a successful Facebook login stores the token and the connected flag; the
                // field is then cleared for the next attempt.
                AppConfig.getApiInstance().setStringSettingForKey("facebook_token", mFacebookToken);
                AppConfig.getApiInstance().setBoolSettingsForKey("is_facebook_connected", true);
                mFacebookToken = null;
            }
            // The output may be null, yet navigation is still posted, so a success always leaves
            // the welcome screen.
            if (mOutput != null) {
                mOutput.onAuthenticationCompleted();
            }
            EventBus.getDefault().post(new NavigationEvent().path("/logged").build());
        } else {
            // A failure drops the token without storing it.
            mFacebookToken = null;
            if (mOutput != null) {
                mOutput.onAuthenticationFailed();
            }
        }
    }

    public void setInput(WelcomeInteractor input) {
        this.mInput = input;
    }

    public void setOutput(WelcomeFragment output) {
        this.mOutput = output;
    }
}
