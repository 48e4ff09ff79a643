/*
 * A unit of work exposed through one execute method. The nested CppProxy backs it with a native
 * object: it forwards execute along with the handle and releases that handle once, on destroy or
 * finalization.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncTask {

    public abstract void execute();

    private static final class CppProxy extends AsyncTask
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
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void execute()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // With assertions disabled, the destroyed check is skipped and the call forwards at
            // once.
            native_execute(this.nativeRef);
        }
        private native void native_execute(long _nativeRef);
    }
}
