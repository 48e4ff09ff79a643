/*
 * Declares one callback that reports whether authentication succeeded. CppProxy forwards it with
 * nativeRef to native code, rejects a zero handle, and calls nativeDestroy at most once through
 * destroy or finalize.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WelcomeInteractorListener {
    public abstract void authenticationCompleted(boolean success);

    private static final class CppProxy
            extends WelcomeInteractorListener {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet lets only the first destroy, whether explicit or from finalize, reach
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void authenticationCompleted(boolean success)
        {
            // Checked only when assertions are enabled.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_authenticationCompleted(nativeRef, success);
        }
        private native void native_authenticationCompleted(long _nativeRef,
                                                           boolean success);

        private native void nativeDestroy(long nativeRef);
    }
}
