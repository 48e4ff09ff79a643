/*
 * Declares a small session-list interface and implements it in a private proxy that forwards each
 * call to a native object through a long handle. Every call asserts the proxy is live, and the
 * handle is released once through destroy() or finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SessionListInteractor {
    abstract public void load();
    abstract public ArrayList<Visit> allVisits();
    abstract public void forceStop();

    private static final class CppProxy extends SessionListInteractor
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            // Construction with 0 throws RuntimeException, so a proxy always holds a non-zero
            // handle.
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet(true) lets only the first destroy call, manual or from finalize(), free
            // the native object.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void load()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_load(this.nativeRef);
        }
        private native void native_load(long nativeRef);

        @Override
        public ArrayList<Visit> allVisits()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Visit list comes directly from native code and is returned without copying.
            return native_allVisits(this.nativeRef);
        }
        private native ArrayList<Visit> native_allVisits(long nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long nativeRef);
    }
}
