// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    final LatLng mTarget;
    final LatLngBounds mBounds;
    final int mPadding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        mTarget = target;
        mBounds = bounds;
        mPadding = padding;
    }
}
