// Stand-in for Google Play services (common) because it is not served here.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

/**
 * Play services are always reported available.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * Always SUCCESS here; the real check reports missing or outdated Play services.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public void makeGooglePlayServicesAvailable(Activity activity) {
    }
}
