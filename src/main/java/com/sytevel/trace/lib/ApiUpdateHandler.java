/*
 * Callback for a finished update operation, given a tag, a success flag and a change count. The
 * nested CppProxy lets a native object act as the handler: it forwards each call together with its
 * handle, and releases that handle once.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ApiUpdateHandler {

    public abstract void apiUpdateOperationCompleted(String tag, boolean success, long changes);

    private static final class CppProxy extends ApiUpdateHandler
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
            // getAndSet lets nativeDestroy run only once, even when destroy and finalize both run.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void apiUpdateOperationCompleted(String tag, boolean success, long changes)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Arguments pass through unchanged, with the handle first.
            native_apiUpdateOperationCompleted(this.nativeRef, tag, success, changes);
        }
        private native void native_apiUpdateOperationCompleted(long _nativeRef, String tag, boolean success, long changes);
    }
}
