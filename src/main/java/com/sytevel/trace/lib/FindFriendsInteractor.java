/*
 * Drives friend discovery against native code. It submits contact entries or a search term,
 * exposes the current search results and suggested friends as lists, follows or unfollows a user
 * by id, and can stop pending work. The methods that start work return void, so results are read
 * back through searchResults and suggestedFriends instead. The private proxy forwards each call
 * with its stored native handle and releases that handle once, via destroy or finalize.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FindFriendsInteractor {
    public abstract void findFriendsWithEmails(ArrayList<SuggestedFriend> contacts);

    public abstract void searchForFriends(String term);

    public abstract ArrayList<SuggestedFriend> searchResults();

    public abstract ArrayList<SuggestedFriend> suggestedFriends();

    public abstract void followFriend(long userId);

    public abstract void unfollowFriend(long userId);

    public abstract void forceStop();

    private static final class CppProxy extends FindFriendsInteractor
    {
        /**
         * Nonzero handle passed as the first argument to each native method.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Construction fails for a zero handle before anything is stored.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap means exactly one destroy call, explicit or from finalize, reaches
            // nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // A fallback release for proxies that were never destroyed explicitly.
            destroy();
            super.finalize();
        }
        @Override
        public void findFriendsWithEmails(ArrayList<SuggestedFriend> contacts)
        {
            // Each forwarding method checks the destroyed flag first, but only when assertions are
            // enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_findFriendsWithEmails(this.nativeRef, contacts);
        }
        private native void native_findFriendsWithEmails(long _nativeRef, ArrayList<SuggestedFriend> contacts);

        @Override
        public void searchForFriends(String term)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_searchForFriends(this.nativeRef, term);
        }
        private native void native_searchForFriends(long _nativeRef, String term);

        @Override
        public ArrayList<SuggestedFriend> searchResults()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_searchResults(this.nativeRef);
        }
        private native ArrayList<SuggestedFriend> native_searchResults(long _nativeRef);

        @Override
        public ArrayList<SuggestedFriend> suggestedFriends()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_suggestedFriends(this.nativeRef);
        }
        private native ArrayList<SuggestedFriend> native_suggestedFriends(long _nativeRef);

        @Override
        public void followFriend(long userId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The user id is passed through unchanged, with no check on this side.
            native_followFriend(this.nativeRef, userId);
        }
        private native void native_followFriend(long _nativeRef, long userId);

        @Override
        public void unfollowFriend(long userId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_unfollowFriend(this.nativeRef, userId);
        }
        private native void native_unfollowFriend(long _nativeRef, long userId);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
