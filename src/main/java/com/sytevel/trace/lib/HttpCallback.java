/*
 * Defines three callbacks that report how an HTTP exchange went: a network error with a boolean
 * flag and a short code, a success with a short code and the result text, and progress as bytes so
 * far against a total. The nested CppProxy implements them for a native object by passing its
 * stored handle, followed by the same arguments, to matching native methods.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class HttpCallback {
    
    public abstract void onNetworkError(boolean status, short code);

    public abstract void onSuccess(short code, String result);

    public abstract void onProgress(long bytes, long total);

    private final static class CppProxy extends HttpCallback
    {
        /**
         * Handle given to every native call; it is never zero, because the constructor rejects
         * zero.
         */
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
            // getAndSet returns the old flag and sets it in one step, so only the first of several
            // destroy calls, including the one from finalize, releases the native handle.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onNetworkError(boolean status, short code)
        {
            // This check runs only when the JVM has assertions enabled; otherwise the call goes
            // straight to the native method.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onNetworkError(this.nativeRef, status, code);
        }
        private native void native_onNetworkError(long _nativeRef, boolean status, short code);

        @Override
        public void onSuccess(short code, String result)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onSuccess(this.nativeRef, code, result);
        }
        private native void native_onSuccess(long _nativeRef, short code, String result);

        @Override
        public void onProgress(long bytes, long total)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onProgress(this.nativeRef, bytes, total);
        }
        private native void native_onProgress(long _nativeRef, long bytes, long total);
    }
}
