/*
 * Declares two kinds of operation. Requests return nothing: location search by name or by
 * position, loading leaderboards and loading monthly stats. Queries return data: the last visit,
 * the leaderboard count and entries, stat progressions and locations. forceStop completes the set.
 * The nested CppProxy implements every method by passing its arguments, with a handle fixed at
 * construction, to a matching native method. destroy releases that handle at most once, and calls
 * after destroy are guarded only by assert statements.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WearInteractor {

    public abstract void findLocationByName(String term);
    /**
     * longitude comes before latitude, and CppProxy passes the two on in that same order.
     */
    public abstract void findLocationByPosition(double longitude,
                                                double latitude);
    public abstract void loadLeaderboards(String sportKey,
                                          long resortId,
                                          ArrayList<String> weeklyStats,
                                          ArrayList<String> totalStats);
    public abstract void loadMonthlyStats(ArrayList<String> statKeys);
    public abstract Visit lastVisit();
    public abstract int numLeaderboards();
    /**
     * CppProxy passes index straight to native code with no bounds check on the Java side.
     */
    public abstract Leaderboard leaderboard(int index);
    public abstract ArrayList<StatProgression> statProgressions();
    public abstract ArrayList<Locale> locations();

    public abstract void forceStop();

    /**
     * Wraps a native object identified by nativeRef. Its constructor is private, so no Java code
     * outside this class can create one.
     */
    private static final class CppProxy extends WearInteractor
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero handle is rejected with a RuntimeException, so every live proxy holds a nonzero
         * reference.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * getAndSet(true) returns the previous flag atomically. When destroy runs repeatedly or on
         * several threads, including from finalize, only the first call reaches nativeDestroy.
         */
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * When the garbage collector finalizes the proxy, nativeDestroy still runs even if destroy
         * was never called explicitly. The atomic flag stops an earlier explicit destroy from
         * causing a second call.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void findLocationByName(String term)
        {
            // This check runs only when the JVM has assertions enabled (-ea). Without them, a
            // destroyed proxy still forwards the call.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_findLocationByName(this.nativeRef, term);
        }
        private native void native_findLocationByName(long _nativeRef, String term);

        @Override
        public void findLocationByPosition(double longitude, double latitude)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_findLocationByPosition(this.nativeRef, longitude, latitude);
        }
        private native void native_findLocationByPosition(long _nativeRef, double longitude, double latitude);

        @Override
        public void loadLeaderboards(String sport_key,
                                     long resortId,
                                     ArrayList<String> weeklyStats,
                                     ArrayList<String> totalStats) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both ArrayList references go to native code unchanged; this method neither copies
            // nor inspects the lists.
            native_loadLeaderboards(this.nativeRef, sport_key, resortId, weeklyStats, totalStats);
        }
        private native void native_loadLeaderboards(long nativeRef,
                                                    String sport_key,
                                                    long resortId,
                                                    ArrayList<String> weeklyStats,
                                                    ArrayList<String> totalStats);

        @Override
        public void loadMonthlyStats(ArrayList<String> statKeys) {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_loadMonthlyStats(this.nativeRef, statKeys);
        }
        private native void native_loadMonthlyStats(long nativeRef,
                                                    ArrayList<String> statKeys);

        @Override
        public Visit lastVisit() {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_lastVisit(nativeRef);
        }
        private native Visit native_lastVisit(long nativeRef);

        @Override
        public int numLeaderboards() {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_numLeaderboards(nativeRef);
        }

        private native int native_numLeaderboards(long nativeRef);

        @Override
        public Leaderboard leaderboard(int index) {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_leaderboard(nativeRef, index);
        }
        private native Leaderboard native_leaderboard(long nativeRef, int index);

        @Override
        public ArrayList<StatProgression> statProgressions() {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_statProgressions(nativeRef);
        }
        private native ArrayList<StatProgression> native_statProgressions(long nativeRef);

        @Override
        public ArrayList<Locale> locations() {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_locations(nativeRef);
        }
        private native ArrayList<Locale> native_locations(long nativeRef);

        @Override
        public void forceStop() {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_forceStop(nativeRef);
        }
        private native void native_forceStop(long nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
