// Stand-in for Google Play services (wearable) because it is not served here.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Messages from the watch arrive only when a test calls onMessageReceived.
 */
public abstract class WearableListenerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null here; the real service binds to Play services.
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }
}
