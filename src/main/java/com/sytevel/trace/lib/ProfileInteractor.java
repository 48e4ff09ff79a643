/*
 * Declares the profile operations and implements them in one private proxy that forwards each call
 * across JNI to a native object identified by a long handle. Every proxy method asserts the proxy
 * is not destroyed, then passes the handle and its arguments unchanged to a matching private
 * native method and returns that result as is. The Java side holds no profile state beyond the
 * handle and the destroyed flag, so every query asks native code again. The handle is released at
 * most once, by an explicit destroy() or during finalization, and calls are meant to happen only
 * before that.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Brain behind the user's profile view
 */
public abstract class ProfileInteractor {
    abstract public void load();
    abstract public void loadStatProgressions(long days);
    abstract public void reload();
    abstract public void followUser();
    abstract public void unfollowUser();
    abstract public void forceStop();
    abstract public boolean isMe();
    abstract public boolean isLoading();
    abstract public boolean isFollowing();
    abstract public boolean isOffline();
    abstract public User user();
    abstract public long followingCount();
    abstract public long followersCount();
    abstract public ArrayList<Visit> recentVisits();
    abstract public ArrayList<Visit> allVisits();
    abstract public void loadVisitsOnly(long visits_limit);
    abstract public ArrayList<StatProgression> statProgressions();
    abstract public ArrayList<StatProgression> personalRecords();
    abstract public Sport sport();
    abstract public void setSport(Sport sport);

    /**
     * Final proxy with a private constructor, so Java code outside this class cannot create or
     * subclass it.
     */
    private static final class CppProxy extends ProfileInteractor
    {
        /**
         * Handle of the native profile object; it is final and non-zero after construction, and
         * every native call receives it first.
         */
        private final long nativeRef;
        /**
         * Records whether the handle was released; being atomic, it lets destroy() from any thread
         * and finalize() agree on a single release.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Construction with 0 throws RuntimeException, so every proxy that exists points at
            // some native object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet(true) returns the previous value, so the first caller gets false and frees
            // the handle while every later caller gets true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Runs destroy() for proxies that were never released by hand; after a manual destroy()
         * this call finds the flag set and skips the native release.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void load()
        {
            // The assert is evaluated only when assertions are enabled; otherwise load() forwards
            // to native code with no Java-side check at all.
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_load(this.nativeRef);
        }
        private native void native_load(long nativeRef);

        @Override
        public void loadStatProgressions(long days)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // days is passed through as a Java long with no range check, so zero or negative
             // values reach native code unchanged.
             native_loadStatProgressions(this.nativeRef,days);
        }
        private native void native_loadStatProgressions(long nativeRef, long days);

        @Override
        public void reload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_reload(this.nativeRef);
        }
        private native void native_reload(long nativeRef);

        @Override
        public void followUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_followUser(this.nativeRef);
        }
        private native void native_followUser(long nativeRef);

        @Override
        public void unfollowUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_unfollowUser(this.nativeRef);
        }
        private native void native_unfollowUser(long nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long nativeRef);

        @Override
        public boolean isMe()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isMe(this.nativeRef);
        }
        private native boolean native_isMe(long nativeRef);

        @Override
        public boolean isLoading()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isLoading(this.nativeRef);
        }
        private native boolean native_isLoading(long nativeRef);

        @Override
        public boolean isFollowing()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isFollowing(this.nativeRef);
        }
        private native boolean native_isFollowing(long nativeRef);

        @Override
        public boolean isOffline()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isOffline(this.nativeRef);
        }
        private native boolean native_isOffline(long nativeRef);

        @Override
        public User user()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_user(this.nativeRef);
        }
        private native User native_user(long nativeRef);

        @Override
        public long followingCount()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Counts come back as Java long values straight from native code; the proxy does not
            // cache them, so each call asks again.
            return native_followingCount(this.nativeRef);
        }
        private native long native_followingCount(long nativeRef);

        @Override
        public long followersCount()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_followersCount(this.nativeRef);
        }
        private native long native_followersCount(long nativeRef);

        @Override
        public ArrayList<Visit> recentVisits()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both visit lists come from separate native calls; the proxy returns each list object
            // as produced, without copying or merging.
            return native_recentVisits(this.nativeRef);
        }
        private native ArrayList<Visit> native_recentVisits(long nativeRef);

        @Override
        public ArrayList<Visit> allVisits()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_allVisits(this.nativeRef);
        }
        private native ArrayList<Visit> native_allVisits(long nativeRef);

        @Override
        public void loadVisitsOnly(long visits_limit)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // visits_limit goes to native code unchanged; no Java-side check rejects zero or
             // negative limits.
             native_loadVisitsOnly(this.nativeRef,visits_limit);
        }
        private native void native_loadVisitsOnly(long nativeRef, long visits_limit);

        @Override
        public ArrayList<StatProgression> statProgressions()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_statProgressions(this.nativeRef);
        }
        private native ArrayList<StatProgression> native_statProgressions(long nativeRef);

        @Override
        public ArrayList<StatProgression> personalRecords()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_personalRecords(this.nativeRef);
        }
        private native ArrayList<StatProgression> native_personalRecords(long nativeRef);

        @Override
        public Sport sport()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_sport(this.nativeRef);
        }
        private native Sport native_sport(long nativeRef);

        @Override
        public void setSport(Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // The Sport object is passed through without a copy; sport() afterwards queries
             // native code rather than returning this argument.
             native_setSport(this.nativeRef,sport);
        }
        private native void native_setSport(long nativeRef, Sport sport);
    }
}
