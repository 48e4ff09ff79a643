// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * An empty body, unlike the Facebook SDK, which sets up its state here.
     */
    public static void sdkInitialize(Context context) {
    }
}
