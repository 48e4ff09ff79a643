/*
 * Handles login, signup and Facebook login by building form parameters and passing them to
 * authenticate. authenticate posts them and accepts the reply only if it holds a token and a user.
 * On success it stores the token, secret and user in ApiImpl and then reports the result to the
 * listener.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.HashMap;

/**
 * Login and signup against the web service. On success the token pair and the user are stored
 * before authenticationCompleted fires.
 */
public class WelcomeInteractorImpl extends WelcomeInteractor {

    private final ApiImpl mApi;
    private final WelcomeInteractorListener mListener;
    private final RestClient mRest;

    WelcomeInteractorImpl(ApiImpl api, WelcomeInteractorListener listener) {
        mApi = api;
        mListener = listener;
        mRest = new RestClient(api, null);
    }

    @Override
    public void login(String email, String password) {
        authenticate("users/login", ApiImpl.params("email", email, "password", password));
    }

    @Override
    public void signup(String email, String password, String firstName, String lastName, Sport sport, String country) {
        // A null sport is sent as an empty sport key.
        authenticate("users/signup", ApiImpl.params("email", email, "password", password, "first_name", firstName,
                "last_name", lastName, "sport", sport == null ? "" : sport.getKey(), "country", country));
    }

    @Override
    public void loginWithFacebook(String email, String firstName, String lastName, String fbUserId, String fbAccessToken) {
        authenticate("users/login/facebook", ApiImpl.params("email", email, "first_name", firstName,
                "last_name", lastName, "facebook_id", fbUserId, "facebook_token", fbAccessToken));
    }

    private void authenticate(final String path, HashMap<String, String> params) {
        // These one-element arrays carry what parse extracts over to done.
        final String[] credentials = new String[2];
        final User[] user = new User[1];
        mRest.send("POST", path, params, null, false, false, new RestClient.Call() {
            @Override
            void parse(JsonObject data) throws Exception {
                credentials[0] = JsonMappers.str(data, "token");
                credentials[1] = JsonMappers.str(data, "secret");
                JsonObject o = JsonMappers.obj(data, "user");
                // An empty token or a missing user is rejected by throwing; an empty secret is
                // accepted.
                if (credentials[0].length() == 0 || o == null) {
                    throw new Exception("no token or user");
                }
                // The user is mapped with 0 where other calls pass the current user id, since no
                // login is stored at this point.
                user[0] = JsonMappers.user(o, 0);
            }

            @Override
            void done(boolean success) {
                if (success) {
                    // The login is stored before the listener is called, so the listener already
                    // sees the new user and tokens.
                    mApi.storeLogin(credentials[0], credentials[1], user[0]);
                    Log.info("core: " + path + " succeeded for user " + user[0].getUserId());
                } else {
                    Log.info("core: " + path + " failed");
                }
                mListener.authenticationCompleted(success);
            }
        });
    }

    @Override
    public void restoreMe(Token token) {
    }

    @Override
    public boolean validateLogin(String email, String password) {
        return false;
    }

    @Override
    public boolean validateSignup(String email, String password, String firstName, String lastName) {
        return false;
    }

    @Override
    public void forceStop() {
    }
}
