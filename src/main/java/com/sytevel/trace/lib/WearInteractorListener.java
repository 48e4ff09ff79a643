/*
 * Declares four result callbacks: location matches for a search term, location matches for a
 * position, whether monthly stats loaded, and how many leaderboards loaded. CppProxy implements
 * each one by passing the stored nativeRef and the arguments to a matching native method. It has
 * the same lifecycle as the interactor proxies: it rejects a zero handle, calls nativeDestroy at
 * most once, and cleans up from finalize.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WearInteractorListener {
    public abstract void onLocationByName(String term, ArrayList<Locale> results);
    public abstract void onLocationByPosition(ArrayList<Locale> results);
    public abstract void onMonthlyStatsLoaded(boolean success);
    /**
     * num_loaded is forwarded unchanged, with no range check here.
     */
    public abstract void onLeaderboardsLoaded(int num_loaded);

    private static final class CppProxy
        extends WearInteractorListener {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap makes destroy idempotent, so a call from finalize after an explicit
            // destroy does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void onLocationByName(String term, ArrayList<Locale> results)
        {
            // Enforced only with assertions enabled; otherwise the callback is forwarded even
            // after destroy.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_onLocationByName(this.nativeRef, term, results);
        }
        private native void native_onLocationByName(long _nativeRef, String term, ArrayList<Locale> results);

        @Override
        public void onLocationByPosition(ArrayList<Locale> results)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_onLocationByPosition(this.nativeRef, results);
        }
        private native void native_onLocationByPosition(long _nativeRef, ArrayList<Locale> results);

        @Override
        public void onMonthlyStatsLoaded(boolean success) {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_onMonthlyStatsLoaded(nativeRef, success);
        }
        private native void native_onMonthlyStatsLoaded(long nativeRef, boolean success);

        @Override
        public void onLeaderboardsLoaded(int num_loaded) {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_onLeaderboardsLoaded(nativeRef, num_loaded);
        }
        private native void native_onLeaderboardsLoaded(long nativeRef, int num_loaded);

        private native void nativeDestroy(long nativeRef);
    }
}
