/*
 * Declares two result callbacks, one for a profile update and one for an avatar update, each
 * reporting success as a boolean. The private proxy forwards both to native methods along with its
 * stored handle and releases that handle at most once.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EditProfileListener {
    public abstract void onUserUpdated(boolean success);

    public abstract void onUserAvatarUpdated(boolean success);

    private static final class CppProxy extends EditProfileListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejects a zero handle, so no native call here ever receives zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the call that changed the flag from false to true releases the native side.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void onUserUpdated(boolean success)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The success flag is forwarded as is; this method adds no handling of its own.
            native_onUserUpdated(this.nativeRef, success);
        }
        private native void native_onUserUpdated(long _nativeRef, boolean success);

        @Override
        public void onUserAvatarUpdated(boolean success)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onUserAvatarUpdated(this.nativeRef, success);
        }
        private native void native_onUserAvatarUpdated(long _nativeRef, boolean success);

        private native void nativeDestroy(long nativeRef);
    }
}
