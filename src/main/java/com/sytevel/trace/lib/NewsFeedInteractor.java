/*
 * Declares the news-feed operations as abstract methods and implements them in one private nested
 * proxy that forwards each call across JNI to a native object identified by a long handle. Each
 * proxy method first asserts that the proxy has not been destroyed. It then passes the handle and
 * its own arguments unchanged to a matching private native method and returns that method's result
 * exactly as produced. The handle is fixed at construction and released at most once, through an
 * explicit destroy() or later when the garbage collector finalizes the proxy; calls are meant to
 * happen only before that release.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The interactor that manages the logic of the news feed
 */
public abstract class NewsFeedInteractor {
    public abstract void load(long storyType);
    /**
     * Callers hand over the whole filter list; the proxy passes the same list object to native
     * code without copying or checking it, so null or empty lists arrive there as given.
     */
    public abstract void loadLeaderboard(java.util.ArrayList<LeaderboardFilter> filter);
    public abstract void reload();
    public abstract void likeStory(long story_id);
    public abstract void unlikeStory(long story_id);
    public abstract void commentOnStory(long story_id, String comment);
    public abstract boolean isLoading();
    public abstract boolean isOffline();
    public abstract User currentUser();
    public abstract ArrayList<Story> stories();
    public abstract ArrayList<Leader> leaders(String stat);
    public abstract ArrayList<LeaderboardFilter> leaderboardFilters();
    public abstract ArrayList<Comment> commentsForStory(long storyId);
    public abstract ArrayList<Like> likesForStory(long storyId);
    public abstract void followFriend(long friendId);
    public abstract Sport getCurrentSport();
    public abstract void setCurrentSport(Sport sport);
    public abstract ArrayList<Sport> allSports();
    public abstract void forceStop();

    /**
     * The only implementation in this file; it is final and its constructor is private, so Java
     * code outside this class cannot create or subclass it.
     */
    private static final class CppProxy extends NewsFeedInteractor
    {
        /**
         * Opaque handle of the native object this proxy stands for; it is final, never zero once
         * construction succeeds, and is passed first to every native method so the native side
         * knows which instance to act on.
         */
        private final long nativeRef;
        /**
         * Set to true once the handle has been released; an AtomicBoolean lets destroy() and
         * finalize(), possibly on different threads, agree on which of them performs the release.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero up front means every proxy that exists holds some non-zero handle;
            // with 0 the constructor throws RuntimeException and no object is created.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Frees the native object for the given handle; the only caller here is destroy(), which
         * lets it run at most once per proxy.
         */
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old value and stores true in one atomic step, so only the
            // first caller sees false; for example destroy() called by hand and later again by
            // finalize() releases the handle once, not twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Fallback for proxies nobody destroyed explicitly: finalization runs destroy(), which
         * does nothing if the handle is already released, and then the superclass finalizer.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void load(long storyType)
        {
            // Java assert statements are only evaluated when assertions are enabled, for example
            // with -ea; otherwise this check is skipped and the call goes straight to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_load(this.nativeRef,storyType);
        }
        private native void native_load(long nativeRef, long storyType);

        @Override
        public void loadLeaderboard(java.util.ArrayList<LeaderboardFilter> filter)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_loadLeaderboard(this.nativeRef,filter);
        }
        private native void native_loadLeaderboard(long nativeRef, java.util.ArrayList<LeaderboardFilter> filter);

        @Override
        public void reload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_reload(this.nativeRef);
        }
        private native void native_reload(long nativeRef);

        @Override
        public void likeStory(long story_id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_likeStory(this.nativeRef,story_id);
        }
        private native void native_likeStory(long nativeRef, long story_id);

        @Override
        public void unlikeStory(long story_id)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_unlikeStory(this.nativeRef,story_id);
        }
        private native void native_unlikeStory(long nativeRef, long story_id);

        @Override
        public void commentOnStory(long story_id, String comment)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // The comment text is passed as a Java String and the proxy neither trims nor checks
             // it, so an empty or null string reaches native code as is.
             native_commentOnStory(this.nativeRef,story_id,comment);
        }
        private native void native_commentOnStory(long nativeRef, long story_id, String comment);

        @Override
        public boolean isLoading()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Nothing is cached on the Java side; each call crosses into native code and returns
            // its answer directly.
            return native_isLoading(this.nativeRef);
        }
        private native boolean native_isLoading(long nativeRef);

        @Override
        public boolean isOffline()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isOffline(this.nativeRef);
        }
        private native boolean native_isOffline(long nativeRef);

        @Override
        public User currentUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The User object comes straight from native code; the proxy adds no null check, so
            // whatever the native side returns, null included, reaches the caller.
            return native_currentUser(this.nativeRef);
        }
        private native User native_currentUser(long nativeRef);

        @Override
        public ArrayList<Story> stories()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list returned is whatever object native code builds; the proxy does not wrap it
            // or make a copy before returning it.
            return native_stories(this.nativeRef);
        }
        private native ArrayList<Story> native_stories(long nativeRef);

        @Override
        public ArrayList<Leader> leaders(String stat)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_leaders(this.nativeRef,stat);
        }
        private native ArrayList<Leader> native_leaders(long nativeRef, String stat);

        @Override
        public ArrayList<LeaderboardFilter> leaderboardFilters()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_leaderboardFilters(this.nativeRef);
        }
        private native ArrayList<LeaderboardFilter> native_leaderboardFilters(long nativeRef);

        @Override
        public ArrayList<Comment> commentsForStory(long storyId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_commentsForStory(this.nativeRef,storyId);
        }
        private native ArrayList<Comment> native_commentsForStory(long nativeRef, long storyId);

        @Override
        public ArrayList<Like> likesForStory(long storyId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_likesForStory(this.nativeRef,storyId);
        }
        private native ArrayList<Like> native_likesForStory(long nativeRef, long storyId);

        @Override
        public void followFriend(long friendId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_followFriend(this.nativeRef,friendId);
        }
        private native void native_followFriend(long nativeRef, long friendId);

        @Override
        public Sport getCurrentSport()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getCurrentSport(this.nativeRef);
        }
        private native Sport native_getCurrentSport(long nativeRef);

        @Override
        public void setCurrentSport(Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // The Sport argument is passed through unchanged; the proxy keeps no copy of it, so
             // getCurrentSport() also asks native code again rather than echoing this value.
             native_setCurrentSport(this.nativeRef,sport);
        }
        private native void native_setCurrentSport(long nativeRef, Sport sport);

        @Override
        public ArrayList<Sport> allSports()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_allSports(this.nativeRef);
        }
        private native ArrayList<Sport> native_allSports(long nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // Goes through the same destroyed-check and forwarding as the other calls; it does
             // not release the handle, which only destroy() does.
             native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long nativeRef);
    }
}
