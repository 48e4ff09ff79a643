// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

/**
 * There is no current token until a test sets one with setCurrentAccessToken.
 */
public final class AccessToken {

    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Live trackers are told of the change on the main looper.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Nothing is saved, unlike the Facebook SDK, which also caches the current token on the
        // device.
        AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = sCurrentAccessToken;
            sCurrentAccessToken = accessToken;
        }
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.postChange(oldAccessToken, accessToken);
        }
    }

    /**
     * Nothing is fetched: with a current token the live trackers are told of it again, without
     * one nothing happens.
     */
    public static void refreshCurrentAccessTokenAsync() {
        AccessToken accessToken = getCurrentAccessToken();
        if (accessToken != null) {
            AccessTokenTracker.postChange(accessToken, accessToken);
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }
}
