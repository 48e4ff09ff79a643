/*
 * Declares the callbacks of a friend list: one when loading starts, one when it completes, and one
 * that delivers the changed friends. The private proxy forwards each callback with its stored
 * native handle. It releases that handle once, through destroy or finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FriendListInteractorListener {
    public abstract void onLoadingStarted();

    public abstract void onLoadingCompleted();

    public abstract void onFriendsChanged(ArrayList<Friend> friends);

    private static final class CppProxy extends FriendListInteractorListener
    {
        /**
         * Handle of the native listener, passed first to each native callback.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the first destroy call, explicit or from finalize, releases the native
            // listener.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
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
        public void onFriendsChanged(ArrayList<Friend> friends)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The friends list is forwarded unchanged; the destroyed check applies only with
            // assertions enabled.
            native_onFriendsChanged(this.nativeRef, friends);
        }
        private native void native_onFriendsChanged(long _nativeRef, ArrayList<Friend> friends);

        private native void nativeDestroy(long nativeRef);
    }
}
