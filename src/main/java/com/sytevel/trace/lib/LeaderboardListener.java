/*
 * Declares four leaderboard events: loading started, loading completed, stats configuration
 * changed and leaders changed. The nested CppProxy implements each one by passing its stored
 * native handle to the matching native method, and it releases the handle once, the same way as
 * the other proxies in this package.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Events for LeaderboardInteractor
 */
public abstract class LeaderboardListener {

    /**
     * The names pair onLoadingStarted with onLoadingCompleted, but nothing here enforces that
     * order; the proxy forwards each call as it comes.
     */
    public abstract void onLoadingStarted();

    public abstract void onLoadingCompleted();

    public abstract void onStatsConfigChanged();

    public abstract void onLeadersChanged();

    private final static class CppProxy extends LeaderboardListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet sets the flag and returns its old value in one step, so a second destroy
            // or a later finalize skips nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * finalize calls destroy, so a listener that was never released explicitly is still
         * released when the collector finalizes it.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onLoadingStarted()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onLoadingStarted(this.nativeRef);
        }
        private native void native_onLoadingStarted(long _nativeRef);

        @Override
        public void onLoadingCompleted()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onLoadingCompleted(this.nativeRef);
        }
        private native void native_onLoadingCompleted(long _nativeRef);

        @Override
        public void onStatsConfigChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onStatsConfigChanged(this.nativeRef);
        }
        private native void native_onStatsConfigChanged(long _nativeRef);

        @Override
        public void onLeadersChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onLeadersChanged(this.nativeRef);
        }
        private native void native_onLeadersChanged(long _nativeRef);
    }
}
