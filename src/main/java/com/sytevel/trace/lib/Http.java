/*
 * Abstract transport that the platform subclasses and the core calls for network access. get, post
 * and upload address paths under the configured API and take an HttpConfig, while getExternal
 * takes an absolute URL. Each of them returns the token that cancelRequest accepts. The two
 * reachability queries report network state.
 */
package com.sytevel.trace.lib;

import java.util.HashMap;

/**
 * HTTP transport that the platform hands to the core. Every call returns a request id for
 * cancelRequest and reports through its callback on a transport thread.
 */
public abstract class Http {

    /**
     * GET of path under the configured API, with params as the query string.
     */
    public abstract long get(String path, HashMap<String, String> params, HttpConfig conf, HttpCallback cb);

    /**
     * POST of path under the configured API, with params as a form body.
     */
    public abstract long post(String path, HashMap<String, String> params, HttpConfig conf, HttpCallback cb);

    /**
     * Unsigned GET of an absolute URL.
     */
    public abstract long getExternal(String url, HttpCallback cb);

    /**
     * Multipart POST. files maps a form field to a local file path.
     */
    public abstract long upload(String path, HashMap<String, String> params, HashMap<String, String> files, HttpConfig conf, HttpCallback cb);

    public abstract boolean isReachable();

    public abstract boolean isReachableViaWifi();

    public abstract void cancelRequest(long token);
}
