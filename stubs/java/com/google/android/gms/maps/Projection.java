// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * A flat projection: the camera target sits at the centre of the view, with the same number of
 * pixels per degree on both axes.
 */
public class Projection {

    private final LatLng mTarget;
    private final double mScale;
    private final int mCenterX;
    private final int mCenterY;

    Projection(LatLng target, double scale, int width, int height) {
        mTarget = target;
        mScale = scale;
        mCenterX = width / 2;
        mCenterY = height / 2;
    }

    public Point toScreenLocation(LatLng location) {
        int x = (int) Math.round(mCenterX + (location.longitude - mTarget.longitude) * mScale);
        int y = (int) Math.round(mCenterY - (location.latitude - mTarget.latitude) * mScale);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mTarget.latitude - (point.y - mCenterY) / mScale,
                mTarget.longitude + (point.x - mCenterX) / mScale);
    }
}
