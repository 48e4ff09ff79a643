// Stand-in for Google Play services (maps) because it is not served here.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Fetches no tiles: the map is a plain background. The lifecycle calls have nothing to do.
 */
public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.rgb(0xE5, 0xE3, 0xDF);

    private GoogleMap mMap;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(BACKGROUND_COLOR);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Hands this view's one map to the callback on the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }
}
