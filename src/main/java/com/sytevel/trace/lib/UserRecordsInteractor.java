/*
 * Declares an abstract API of six operations and supplies a private nested proxy that carries each
 * call into native code. The proxy keeps only a native handle and a destroyed flag. Every override
 * asserts that the proxy is still live, then passes the handle to a matching JNI method and
 * returns that method's result. destroy() releases the handle at most once, and the finalizer
 * calls it as a fallback.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class UserRecordsInteractor {
    abstract public void load();

    abstract public void reload();

    abstract public boolean isLoading();

    abstract public User user();

    abstract public ArrayList<StatProgression> stats();

    abstract public void forceStop();

    /**
     * The constructor is private and nothing in this class calls it from Java; native code can
     * still create instances through JNI regardless of access.
     */
    private static final class CppProxy extends UserRecordsInteractor
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused up front, so each later native call receives a nonzero
            // value.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the earlier flag, so only the first call, whether explicit or from
            // the finalizer, sees false and reaches nativeDestroy; later calls do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void load()
        {
            // The assert only runs when the JVM has assertions enabled; without them the call is
            // forwarded even after destroy().
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_load(this.nativeRef);
        }
        private native void native_load(long _nativeRef);

        @Override
        public void reload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_reload(this.nativeRef);
        }
        private native void native_reload(long _nativeRef);

        @Override
        public boolean isLoading()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isLoading(this.nativeRef);
        }
        private native boolean native_isLoading(long _nativeRef);

        @Override
        public User user()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_user(this.nativeRef);
        }
        private native User native_user(long _nativeRef);

        @Override
        public ArrayList<StatProgression> stats()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_stats(this.nativeRef);
        }
        private native ArrayList<StatProgression> native_stats(long _nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long _nativeRef);
    }
}
