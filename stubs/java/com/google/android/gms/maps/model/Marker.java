// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mSnippet;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mSnippet = options.mSnippet;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    /**
     * No info window is drawn.
     */
    public void showInfoWindow() {
    }
}
