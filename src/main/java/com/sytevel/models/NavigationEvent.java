/*
 * Builds a Uri with the trace scheme through chained path and param calls, or wraps a Uri given
 * directly. The result is cached in uri: build always rebuilds it from the builder, while getUri
 * builds only when no Uri exists yet.
 */
package com.sytevel.models;

import android.net.Uri;

public class NavigationEvent {

    private Uri.Builder builder;
    private Uri uri;

    public NavigationEvent() {
        builder = new Uri.Builder();
        builder.scheme("trace");
    }

    public NavigationEvent path(String path) {
        // One leading slash is stripped, so "/home" and "home" both append the segment home.
        if (path.startsWith("/")) path = path.substring(1);
        builder.appendPath(path);
        return this;
    }

    public NavigationEvent param(String key, int value) {
        builder.appendQueryParameter(key, String.valueOf(value));
        return this;
    }

    public NavigationEvent param(String key, double value) {
        builder.appendQueryParameter(key, String.valueOf(value));
        return this;
    }

    public NavigationEvent param(String key, long value) {
        builder.appendQueryParameter(key, String.valueOf(value));
        return this;
    }

    public NavigationEvent param(String key, String value) {
        builder.appendQueryParameter(key, value);
        return this;
    }

    /**
     * This constructor leaves builder null, so path and param must not be called on such an event.
     */
    public NavigationEvent(Uri uri) {
        this.uri = uri;
    }

    public NavigationEvent build() {
        if (builder != null) {
            uri = builder.build();
        }
        return this;
    }

    public Uri getUri() {
        if ((uri == null) && (builder != null)) {
            uri = builder.build();
        }
        return uri;
    }

}
