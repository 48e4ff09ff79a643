/*
 * Holds the scheme, host, API value and two token-and-secret pairs that describe HTTP requests,
 * and its getters return each stored string exactly as it was given.
 */
package com.sytevel.trace.lib;

/**
 * An HTTP configuration with the request variables
 */
public final class HttpConfig {

    /** HTTP or HTTPS */
    final String mScheme;

    /** Server name or IP */
    final String mHost;

    /** API */
    final String mApi;

    /** Consumer token */
    final String mConsumerToken;

    /** Consumer secret */
    final String mConsumerSecret;

    /** Access token */
    final String mAccessToken;

    /** Access secret */
    final String mAccessSecret;

    /**
     * Arguments are stored in the order given with no null or format check, so a null passed here
     * comes back from the matching getter; the fields are package-private and final, so code in
     * this package can read them directly but nothing can change them.
     */
    public HttpConfig(
            String scheme,
            String host,
            String api,
            String consumerToken,
            String consumerSecret,
            String accessToken,
            String accessSecret) {
        this.mScheme = scheme;
        this.mHost = host;
        this.mApi = api;
        this.mConsumerToken = consumerToken;
        this.mConsumerSecret = consumerSecret;
        this.mAccessToken = accessToken;
        this.mAccessSecret = accessSecret;
    }

    public String getScheme() {
        return mScheme;
    }

    public String getHost() {
        return mHost;
    }

    public String getApi() {
        return mApi;
    }

    public String getConsumerToken() {
        return mConsumerToken;
    }

    public String getConsumerSecret() {
        return mConsumerSecret;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getAccessSecret() {
        return mAccessSecret;
    }
}
