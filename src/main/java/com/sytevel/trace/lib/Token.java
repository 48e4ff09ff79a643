/*
 * Immutable pair of an authentication token and its secret, compared and hashed by both strings.
 */
package com.sytevel.trace.lib;

/**
 * Authentication token and secret.
 */
public final class Token {
    /** Authentication token */
    final String mToken;

    /** Authentication secret */
    final String mSecret;

    /**
     * Constructor
     */
    public Token(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    /**
     * Authentication token
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Authentication secret
     */
    public String getSecret() {
        return mSecret;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Token) {
            Token peer = (Token) o;
            // Both fields are dereferenced, so equality and hashing need a non-null token and
            // secret; objects of other classes are never equal.
            return ((mToken.equals(peer.mToken)) && (mSecret.equals(peer.mSecret)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 17;
        // Example: token hash 1 and secret hash 2 give (17*31+1)*31+2 = 16370, and larger values
        // wrap in int arithmetic.
        h = h * 31 + mToken.hashCode();
        h = h * 31 + mSecret.hashCode();
        return h;
    }
}
