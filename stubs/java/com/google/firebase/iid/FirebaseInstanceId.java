// Stand-in for Firebase (iid) because it is not served here.
package com.google.firebase.iid;

/**
 * There is no token until a test sets one with setToken.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private static volatile String sToken;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public static void setToken(String token) {
        sToken = token;
    }

    public String getToken() {
        return sToken;
    }
}
