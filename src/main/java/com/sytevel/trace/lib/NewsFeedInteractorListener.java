/*
 * Declares the callbacks a news-feed listener receives and implements them in a private proxy, so
 * a listener object that lives in native code can be called from Java like any other listener.
 * Each proxy callback asserts the proxy is not destroyed, then forwards the handle and all its
 * arguments unchanged to a private native method. The native handle is released at most once, by
 * destroy() or by finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The listener for changes in the model
 */
public abstract class NewsFeedInteractorListener {
    public abstract void onLoadingStarted();
    public abstract void onLoadingCompleted();
    public abstract void onStoriesChanged(java.util.ArrayList<Story> stories);
    public abstract void onLeadersChanged(LeaderboardFilter filter,
                                          java.util.ArrayList<Leader> leaders,
                                          boolean daily,
                                          boolean allDone);
    public abstract void onFollowFriendCompleted(boolean success);

    /**
     * Implementation for listeners whose real logic lives in native code; its constructor is
     * private, so no other Java class can create one.
     */
    private static final class CppProxy extends NewsFeedInteractorListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so no proxy can exist that forwards callbacks to no
            // object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the first destroy() call, manual or from finalize(), sees the flag still false
            // and frees the native listener.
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
            // This assertion only runs when assertions are enabled; with them disabled the
            // callback is forwarded without the check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onLoadingStarted(this.nativeRef);
        }
        private native void native_onLoadingStarted(long nativeRef);

        @Override
        public void onLoadingCompleted()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onLoadingCompleted(this.nativeRef);
        }
        private native void native_onLoadingCompleted(long nativeRef);

        @Override
        public void onStoriesChanged(java.util.ArrayList<Story> stories)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onStoriesChanged(this.nativeRef,stories);
        }
        private native void native_onStoriesChanged(long nativeRef, java.util.ArrayList<Story> stories);

        @Override
        public void onLeadersChanged(LeaderboardFilter filter,
                                     java.util.ArrayList<Leader> leaders,
                                     boolean daily,
                                     boolean allDone)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // All four values travel to native code in the same order as the Java parameters; the
             // two booleans are passed as is, with no Java-side meaning attached to them here.
             native_onLeadersChanged(this.nativeRef,filter,leaders,daily,allDone);
        }
        private native void native_onLeadersChanged(long nativeRef, LeaderboardFilter filter, java.util.ArrayList<Leader> leaders, boolean daily, boolean allDone);

        @Override
        public void onFollowFriendCompleted(boolean success)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onFollowFriendCompleted(this.nativeRef,success);
        }
        private native void native_onFollowFriendCompleted(long nativeRef, boolean success);
    }
}
