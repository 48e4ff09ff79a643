/*
 * Puts each posted task on the main thread's message queue, so execute runs later on that thread
 * in post order and never inside the caller's post call.
 */
package com.sytevel.trace.lib;

import android.os.Handler;
import android.os.Looper;

/**
 * EventLoop on the Android main Looper.
 */
public class AndroidEventLoop extends EventLoop {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AndroidEventLoop() {
    }

    @Override
    public void post(final AsyncTask task) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        });
    }
}
