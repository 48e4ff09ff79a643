// Stand-in for Dexter (its String-callback API) because it is not served here.
package com.karumi.dexter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.karumi.dexter.listener.PermissionListener;

/**
 * Asks the user nothing: a permission is reported granted only when the context already holds it,
 * and denied otherwise. The answer reaches the listener on the main looper.
 */
public final class Dexter {

    private static Context sContext;

    private Dexter() {
    }

    public static synchronized void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * @throws IllegalStateException when initialize has not been called
     */
    public static void checkPermission(final String permission, final PermissionListener listener) {
        final Context context;
        synchronized (Dexter.class) {
            context = sContext;
        }
        if (context == null) {
            throw new IllegalStateException("Dexter.initialize must be called first");
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                    listener.onPermissionGranted(permission);
                } else {
                    listener.onPermissionDenied(permission);
                }
            }
        });
    }
}
