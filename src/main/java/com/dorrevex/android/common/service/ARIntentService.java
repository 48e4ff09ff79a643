/*
 * Queues every non-null start intent as a Message on a handler bound to a private HandlerThread,
 * and that handler passes each intent to onHandleIntent in arrival order. The thread and its
 * looper live from onCreate until onDestroy quits the looper, so work runs only while the service
 * is alive. START_STICKY asks the system to recreate the service after it is killed.
 */
package com.dorrevex.android.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * Like IntentService, started intents are handled one at a time by onHandleIntent on a worker
 * thread with a looper. Unlike it, the service does not stop itself after each intent: a recording
 * must outlive the command that started it, so subclasses call stopSelf when they are done.
 * The worker handler is open to subclasses for their own runnables.
 */
public abstract class ARIntentService extends Service {
    private volatile Looper mServiceLooper;
    /**
     * Set in onCreate; from then on subclasses may post runnables to it, and they run on the same
     * thread between intents.
     */
    protected volatile Handler mServiceHandler;
    private String mName;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runnables posted with post() are run by Handler itself and never reach this method;
            // messages from onStartCommand carry their Intent in obj.
            onHandleIntent((Intent) msg.obj);
        }
    }

    public ARIntentService(String name) {
        super();
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ARIntentService[" + mName + "]");
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent: there is no command to run then.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = startId;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Looper.quit drops the messages still queued, so intents not yet handled when the service
        // is destroyed never run.
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service startable only, not bindable.
        return null;
    }

    /**
     * Runs on the worker thread, one intent at a time.
     */
    protected abstract void onHandleIntent(Intent intent);
}
