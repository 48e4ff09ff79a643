/*
 * Receives friend-discovery events: new suggested friends, new search results, the success of a
 * follow or an unfollow, and the start and end of loading. The private proxy forwards each event,
 * with its stored handle, to a matching native method. The handle is released at most once, by
 * destroy or by finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FindFriendsInteractorListener {
    public abstract void onFriendsChanged(ArrayList<SuggestedFriend> friends);

    public abstract void onSearchResultsChanged(ArrayList<SuggestedFriend> friendsFound);

    public abstract void onFollowFriendCompleted(boolean success);

    public abstract void onUnfollowFriendCompleted(boolean success);

    public abstract void onLoadingStarted();

    public abstract void onLoadingCompleted();

    private static final class CppProxy extends FindFriendsInteractorListener
    {
        /**
         * Handle of the native listener. It is set once and checked to be nonzero.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused, so every forwarded event carries a nonzero one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet makes release idempotent: only the call that sees the old value false runs
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            // Releases the native listener on collection if destroy was not called; the flag
            // prevents a double release.
            super.finalize();
        }
        @Override
        public void onFriendsChanged(ArrayList<SuggestedFriend> friends)
        {
            // The list is forwarded unchanged. Like every method here, the destroyed check depends
            // on assertions being enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onFriendsChanged(this.nativeRef, friends);
        }
        private native void native_onFriendsChanged(long _nativeRef, ArrayList<SuggestedFriend> friends);

        @Override
        public void onSearchResultsChanged(ArrayList<SuggestedFriend> friendsFound)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onSearchResultsChanged(this.nativeRef, friendsFound);
        }
        private native void native_onSearchResultsChanged(long _nativeRef, ArrayList<SuggestedFriend> friendsFound);

        @Override
        public void onFollowFriendCompleted(boolean success)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean outcome is forwarded as is; follow and unfollow results arrive through
            // separate callbacks.
            native_onFollowFriendCompleted(this.nativeRef, success);
        }
        private native void native_onFollowFriendCompleted(long _nativeRef, boolean success);

        @Override
        public void onUnfollowFriendCompleted(boolean success)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onUnfollowFriendCompleted(this.nativeRef, success);
        }
        private native void native_onUnfollowFriendCompleted(long _nativeRef, boolean success);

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

        private native void nativeDestroy(long nativeRef);
    }
}
