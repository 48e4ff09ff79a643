/*
 * Declares the API for one visit: a load keyed by visit and user ids, reload, status queries,
 * accessors for the visit, its user, story and weather, and several lists of related records. It
 * also declares actions that change the visit or its story. A private nested proxy implements
 * every operation by passing its native handle and any arguments to a matching JNI method and
 * returning that method's result. The Java proxy keeps no data besides the handle and a destroyed
 * flag, so each value an accessor returns comes from the native call made at that moment.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

abstract public class VisitInteractor {
    /**
     * load is the only operation that takes the visit and user ids; reload() and the accessors
     * take no arguments beyond the handle the proxy supplies.
     */
    abstract public void load(long visit_id, long user_id);

    abstract public void reload();

    abstract public boolean isLoading();

    abstract public boolean isVisitForCurrentUser();

    abstract public boolean isOffline();

    abstract public User user();

    abstract public Visit visit();

    abstract public Story story();

    abstract public ArrayList<Like> likes();

    abstract public ArrayList<Comment> comments();

    abstract public ArrayList<VisitSegment> segments();

    abstract public ArrayList<VisitEvent> events();

    abstract public ArrayList<VisitTrail> trails();

    /**
     * trackSegments and trackPaddleSegments return the same TrackSegment element type but come
     * from separate native calls, so the two lists are fetched independently.
     */
    abstract public ArrayList<TrackSegment> trackSegments();

    abstract public ArrayList<TrackSegment> trackPaddleSegments();

    abstract public ArrayList<StatProgression> personalRecords();

    abstract public VisitWeather weather();

    abstract public void removeVisit();

    /**
     * Takes a Sport object rather than the String sport held by Visit and User.
     */
    abstract public void reprocessVisit(Sport sport);

    abstract public void uploadVisitPhoto(String path);

    abstract public void likeStory();

    abstract public void unlikeStory();

    abstract public void forceStop();

    /**
     * Final and private, so no other class can extend it or refer to it from outside
     * VisitInteractor. Its private constructor is not called anywhere in VisitInteractor's Java
     * code; JNI can invoke it regardless of access.
     */
    final private static class CppProxy extends VisitInteractor
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Refuses a zero handle; because nativeRef is final, every native method below
            // receives a nonzero one.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first call sees false from getAndSet and releases the native object.
            // Repeated calls, or the finalizer after an explicit destroy(), do nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Garbage collection triggers destroy() if the owner never called it. Because destroy()
         * checks the flag, an earlier explicit call leaves only super.finalize() to run.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void load(long visit_id, long user_id)
        {
            // Checks for use after destroy() only when assertions are enabled with -ea; otherwise
            // the call is forwarded with the stored handle regardless.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The ids are passed as primitive longs with no range check in Java, so zero or
            // negative ids reach native code unchanged.
            native_load(this.nativeRef, visit_id, user_id);
        }
        private native void native_load(long _nativeRef, long visit_id, long user_id);

        @Override
        public void reload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_reload(this.nativeRef);
        }
        private native void native_reload(long _nativeRef);

        @Override
        public boolean isLoading()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isLoading(this.nativeRef);
        }
        private native boolean native_isLoading(long _nativeRef);

        @Override
        public boolean isVisitForCurrentUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isVisitForCurrentUser(this.nativeRef);
        }
        private native boolean native_isVisitForCurrentUser(long _nativeRef);

        @Override
        public boolean isOffline()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isOffline(this.nativeRef);
        }
        private native boolean native_isOffline(long _nativeRef);

        @Override
        public User user()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_user(this.nativeRef);
        }
        private native User native_user(long _nativeRef);

        @Override
        public Visit visit()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_visit(this.nativeRef);
        }
        private native Visit native_visit(long _nativeRef);

        @Override
        public Story story()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_story(this.nativeRef);
        }
        private native Story native_story(long _nativeRef);

        @Override
        public ArrayList<Like> likes()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list comes straight from the native call; Java adds no copy or null check of its
            // own.
            return native_likes(this.nativeRef);
        }
        private native ArrayList<Like> native_likes(long _nativeRef);

        @Override
        public ArrayList<Comment> comments()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_comments(this.nativeRef);
        }
        private native ArrayList<Comment> native_comments(long _nativeRef);

        @Override
        public ArrayList<VisitSegment> segments()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_segments(this.nativeRef);
        }
        private native ArrayList<VisitSegment> native_segments(long _nativeRef);

        @Override
        public ArrayList<VisitEvent> events()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_events(this.nativeRef);
        }
        private native ArrayList<VisitEvent> native_events(long _nativeRef);

        @Override
        public ArrayList<VisitTrail> trails()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_trails(this.nativeRef);
        }
        private native ArrayList<VisitTrail> native_trails(long _nativeRef);

        @Override
        public ArrayList<TrackSegment> trackSegments()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_trackSegments(this.nativeRef);
        }
        private native ArrayList<TrackSegment> native_trackSegments(long _nativeRef);

        @Override
        public ArrayList<TrackSegment> trackPaddleSegments()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_trackPaddleSegments(this.nativeRef);
        }
        private native ArrayList<TrackSegment> native_trackPaddleSegments(long _nativeRef);

        @Override
        public ArrayList<StatProgression> personalRecords()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_personalRecords(this.nativeRef);
        }
        private native ArrayList<StatProgression> native_personalRecords(long _nativeRef);

        @Override
        public VisitWeather weather()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_weather(this.nativeRef);
        }
        private native VisitWeather native_weather(long _nativeRef);

        @Override
        public void removeVisit()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_removeVisit(this.nativeRef);
        }
        private native void native_removeVisit(long _nativeRef);

        @Override
        public void reprocessVisit(Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Sport reference is forwarded as is; a null value is not rejected on the Java
            // side.
            native_reprocessVisit(this.nativeRef, sport);
        }
        private native void native_reprocessVisit(long _nativeRef, Sport sport);

        @Override
        public void uploadVisitPhoto(String path)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The path string is forwarded unchanged, with no null or file-existence check in
            // Java.
            native_uploadVisitPhoto(this.nativeRef, path);
        }
        private native void native_uploadVisitPhoto(long _nativeRef, String path);

        @Override
        public void likeStory()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_likeStory(this.nativeRef);
        }
        private native void native_likeStory(long _nativeRef);

        @Override
        public void unlikeStory()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_unlikeStory(this.nativeRef);
        }
        private native void native_unlikeStory(long _nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long _nativeRef);
    }
}
