// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A tracker is live from its construction until it is no longer referenced.
 */
public abstract class AccessTokenTracker {

    private static final List<WeakReference<AccessTokenTracker>> sTrackers = new ArrayList<>();

    /**
     * A tracker here has no stopTracking and is dropped only once collected, while the Facebook
     * SDK keeps a tracker registered until stopTracking is called.
     */
    public AccessTokenTracker() {
        synchronized (sTrackers) {
            sTrackers.add(new WeakReference<AccessTokenTracker>(this));
        }
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    static void postChange(final AccessToken oldAccessToken, final AccessToken currentAccessToken) {
        final List<AccessTokenTracker> trackers = new ArrayList<>();
        synchronized (sTrackers) {
            Iterator<WeakReference<AccessTokenTracker>> it = sTrackers.iterator();
            while (it.hasNext()) {
                AccessTokenTracker tracker = it.next().get();
                if (tracker == null) {
                    it.remove();
                } else {
                    trackers.add(tracker);
                }
            }
        }
        if (trackers.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AccessTokenTracker tracker : trackers) {
                    tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
                }
            }
        });
    }
}
