// Stand-in for Google Play services (wearable) because it is not served here.
package com.google.android.gms.wearable;

public final class Wearable {

    /**
     * A plain Object here, not an Api.
     */
    public static final Object API = new Object();

    public static final MessageApi MessageApi = new MessageApi();

    private Wearable() {
    }
}
