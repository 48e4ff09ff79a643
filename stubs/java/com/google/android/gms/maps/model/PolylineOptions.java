// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> mPoints = new ArrayList<>();
    private float mWidth = 10;
    private int mColor = 0xff000000;

    public PolylineOptions() {
    }

    public PolylineOptions width(float width) {
        mWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }
}
