/*
 * Declares the notifications operations and implements them in a private proxy that forwards each
 * call to a native object through a long handle. Each forwarded call asserts the proxy is still
 * live, and destroy() or finalization releases the handle once.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NotificationsInteractor {
    public abstract User getUser();

    /**
     * Gets the list of notifications
     */
    public abstract ArrayList<Notification> getNotifications();

    /**
     * Force the interactor to stop all requests
     */
    public abstract void forceStop();

    /**
     * Final proxy with a private constructor; each method hands this.nativeRef and its arguments
     * to native code and returns the result unchanged.
     */
    private static final class CppProxy extends NotificationsInteractor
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
            // The atomic getAndSet makes repeated or racing destroy calls release the native
            // object only once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public User getUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUser(this.nativeRef);
        }
        private native User native_getUser(long nativeRef);

        @Override
        public ArrayList<Notification> getNotifications()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list comes directly from native code; the proxy neither copies nor filters it,
            // so hidden notifications are not removed here.
            return native_getNotifications(this.nativeRef);
        }
        private native ArrayList<Notification> native_getNotifications(long nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long nativeRef);
    }
}
