// Stand-in for Google Play services (common.api) because it is not served here.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.concurrent.TimeUnit;

/**
 * Connects to nothing: connecting and disconnecting do nothing.
 */
public class GoogleApiClient {

    private GoogleApiClient() {
    }

    /**
     * Connects nowhere here; the real call blocks and returns a ConnectionResult.
     */
    public void blockingConnect(long timeout, TimeUnit unit) {
    }

    public void disconnect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
