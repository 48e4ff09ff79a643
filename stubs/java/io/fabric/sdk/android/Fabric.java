// Stand-in for Fabric because it is not served here.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Records nothing: with only marks it initialized.
 */
public final class Fabric {

    private static volatile boolean sInitialized;

    private Fabric() {
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void with(Context context, Object... kits) {
        sInitialized = true;
    }
}
