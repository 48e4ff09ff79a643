/*
 * Declares one callback reporting that a network request finished, with a success flag, the
 * resource path and the request method; the nested CppProxy relays it to a native object through
 * its stored handle.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Methods for network request events
 */
public abstract class NetworkInteractorListener {
    public abstract void onNetworkRequestCompleted(boolean success, String resourcePath, String requestMethod);

    private final static class CppProxy extends NetworkInteractorListener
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
            // The atomic flag makes the release happen only once, even if destroy and finalize
            // both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onNetworkRequestCompleted(boolean success, String resourcePath, String requestMethod)
        {
            // The destroyed check is an assert, so it runs only with assertions enabled; otherwise
            // the call goes straight through.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onNetworkRequestCompleted(this.nativeRef, success, resourcePath, requestMethod);
        }
        private native void native_onNetworkRequestCompleted(long _nativeRef, boolean success, String resourcePath, String requestMethod);
    }
}
