package com.sytevel.core.util;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Class to take or release wakelock
 *
 * Logic of this wakelock is such:
 * - wakelock is referenced counted, so no need of manual logic -
 * need increase or decrease the count
 * - must call releaseAll on shutdown of application
 */
public class WakeLocker {
    private static final String TAG = "TRCWakeLock";

    // timeout for wakelock, ms
    private long wakeTimeout = 20000;
    /**
     * Null until ensure succeeds. Until then acquire only logs an error and release does nothing.
     */
    private PowerManager.WakeLock wakeLock;

    private Object mutex = new Object();

    private String name;

    /**
     * init runs inside the constructor, so an override runs before its subclass's own field
     * initializers.
     */
    public WakeLocker (String name) {
        this.name = name;
        init();
    }

    /**
     * Initializes the object giving the opportunity to do specific operations before the wakelock is ensured.
     */
    protected void init () {
        // nothing by default
    }

    /**
     * Acquire WakeLock
     *
     * @param context context
     * @param who     who called
     */
    public void acquire(Context context, String who) {
        ensure (context);
        acquire(who);
    }

    /**
     * Acquire WakeLock
     *
     * @param who     who called
     */
    public void acquire( String who) {
        // Each successful call adds one reference, which one release must undo.
        if (wakeLock == null)  {
            logErr("WakeLock exception in acquire for " + who, new RuntimeException("Wakelock is not initialized"));
        } else {
            try {
                wakeLock.acquire();
                log("WakeLock acquired by " + who + ", res=" + wakeLock.isHeld() );
            } catch (Exception ex) {
                logErr("WakeLock exception in acquire for " + who, ex);
            }
        }
    }

    /**
     * Release WakeLock
     *
     * @param who who called
     */
    public void release( String who) {
        if (wakeLock != null) {
            try {
                // Releasing a lock that is not held is skipped, which avoids the exception release
                // would throw.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
                log("WakeLock released by " + who + ", res=" + wakeLock.isHeld() );
            }
            catch (Exception ex) {
                logErr("WakeLock exception in release for " + who, ex);
            }
        }
    }

    /**
     * Release WakeLock
     *
     * @param context context
     * @param who     who called
     */
    public void release(Context context, String who) {
        ensure(context);
        release(who);
    }

    /**
     * Release all wakelocks. Be sure to call it at the end of use for app
     *
     * @param who     who called
     */
    public void releaseAll(String who) {
        log("WakeLock request for FULL release from " + who);
        if (wakeLock != null) {
            // Reference counting means one release drops one count, so this loops until every
            // acquire is undone.
            while (wakeLock.isHeld()) {
                release(who);
            }
        }
    }

    /**
     * Ensure that lock is created
     * @param context
     */
    public WakeLocker ensure (Context context) {
        // Checked again inside mutex so that concurrent first calls create only one lock.
        if (wakeLock == null) {
            synchronized (mutex) {
                if (wakeLock == null) {
                    try {
                        PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // On any failure, including a null context, the exception is logged and
                        // wakeLock stays null.
                        wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                                "com.sytevel." + name);
                        wakeLock.setReferenceCounted(true);
                    } catch (Exception ex) {
                        logErr("Exception creating WakeLock", ex);
                    }
                }
            }
        }

        return this;
    }

    /**
     * Only stored and returned here; acquire takes no timeout, so this value does not limit how
     * long the lock is held.
     */
    public long getWakeTimeout() {
        return wakeTimeout;
    }

    public WakeLocker setWakeTimeout(long wakeTimeout) {
        this.wakeTimeout = wakeTimeout;
        return this;
    }

    protected void log(String logString) {
        Log.d(TAG,logString);
    }
    protected void logErr (String logError, Exception ex) {
        Log.e(TAG,logError, ex);
    }
}
