/*
 * Defines a callback that receives the whole visit list on every change. A private proxy forwards
 * that callback to a native object held by a long handle, and frees that object at most once,
 * through destroy or finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Callback to be notified when the session list changes.
 */
public abstract class SessionListListener {
    /**
     * Triggered when session list changes. The entire visit list is passed.
     */
    public abstract void onVisitsChanged(ArrayList<Visit> sessions);

    private static final class CppProxy extends SessionListListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is rejected up front, so every live proxy holds a nonzero reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the previous flag, so a repeated destroy or a later finalize skips
            // the native release.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onVisitsChanged(ArrayList<Visit> sessions)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onVisitsChanged(this.nativeRef, sessions);
        }
        private native void native_onVisitsChanged(long _nativeRef, ArrayList<Visit> sessions);

        private native void nativeDestroy(long nativeRef);
    }
}
