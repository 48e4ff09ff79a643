/*
 * Declares the callbacks for comment loading: one when loading starts, one when it completes, and
 * one that delivers the changed list of comments. The private proxy forwards each callback,
 * together with its stored native handle, to a matching native method. It releases that handle
 * once, through destroy or finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CommentsInteractorListener {
    public abstract void onLoadingStarted();

    public abstract void onLoadingCompleted();

    public abstract void onCommentsChanged(ArrayList<Comment> comments);

    private static final class CppProxy extends CommentsInteractorListener
    {
        /**
         * Handle of the native listener. Every forwarded callback passes it first.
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
            // Atomic swap, so only the first of several destroy calls, explicit or from finalize,
            // reaches nativeDestroy.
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
            // As in every forwarding method here, this guards against use after destroy only when
            // assertions are enabled.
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
        public void onCommentsChanged(ArrayList<Comment> comments)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onCommentsChanged(this.nativeRef, comments);
        }
        private native void native_onCommentsChanged(long _nativeRef, ArrayList<Comment> comments);

        private native void nativeDestroy(long nativeRef);
    }
}
