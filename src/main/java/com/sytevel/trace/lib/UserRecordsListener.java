/*
 * Declares three callbacks, for loading start, loading completion and stats arrival, plus a
 * private nested proxy that forwards each one to a native method together with its stored handle.
 * The proxy follows the same lifecycle as the interactor proxies: a nonzero handle at
 * construction, a release guarded by an atomic flag, and a finalizer that calls destroy().
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class UserRecordsListener {
    abstract public void onLoadingStarted();

    abstract public void onLoadingCompleted();

    abstract public void onStatsLoaded();

    private static final class CppProxy extends UserRecordsListener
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
            // The atomic swap makes the release happen at most once, even if destroy() and the
            // finalizer run on different threads.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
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
        public void onStatsLoaded()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onStatsLoaded(this.nativeRef);
        }
        private native void native_onStatsLoaded(long _nativeRef);
    }
}
