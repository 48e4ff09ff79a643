// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps what is added to it and where the camera points; nothing is drawn.
 */
public class GoogleMap {

    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    /**
     * Pixels per degree when no bounds have set the scale.
     */
    private static final double DEFAULT_SCALE = 100000;

    private final View mView;
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<PolylineOptions> mPolylines = new ArrayList<>();
    private final List<CircleOptions> mCircles = new ArrayList<>();
    private int mMapType = 1;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mOnMarkerClickListener;
    private LatLng mCameraTarget = new LatLng(0, 0);
    private double mCameraScale = DEFAULT_SCALE;

    GoogleMap(View view) {
        mView = view;
    }

    public void setMapType(int mapType) {
        mMapType = mapType;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public Projection getProjection() {
        return new Projection(mCameraTarget, mCameraScale, mView.getWidth(), mView.getHeight());
    }

    /**
     * Jumps at once here; the real map animates the camera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Fits the bounds with one flat pixels-per-degree scale, unlike the real map: e.g. a 1000 px
     * wide view, no padding, 0.01° of longitude gives 100000. A zero-sized view keeps
     * DEFAULT_SCALE, where the real map throws IllegalStateException.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.mBounds == null) {
            mCameraTarget = update.mTarget;
            return;
        }
        LatLng sw = update.mBounds.southwest;
        LatLng ne = update.mBounds.northeast;
        mCameraTarget = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double width = mView.getWidth() - 2 * update.mPadding;
        double height = mView.getHeight() - 2 * update.mPadding;
        double latSpan = ne.latitude - sw.latitude;
        double lngSpan = ne.longitude - sw.longitude;
        double scale = Double.MAX_VALUE;
        if (lngSpan > 0 && width > 0) {
            scale = width / lngSpan;
        }
        if (latSpan > 0 && height > 0) {
            scale = Math.min(scale, height / latSpan);
        }
        mCameraScale = scale == Double.MAX_VALUE ? DEFAULT_SCALE : scale;
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mCircles.clear();
    }

    /**
     * Returns no Polyline here, unlike the real method.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public void addCircle(CircleOptions options) {
        mCircles.add(options);
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(mPolylines);
    }

    public interface InfoWindowAdapter {

        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }
}
