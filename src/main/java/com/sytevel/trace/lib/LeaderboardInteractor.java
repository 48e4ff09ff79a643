/*
 * Defines the operations a screen uses to browse leaderboards: reading option lists for sports,
 * user filters, locations and ages, setting each filter, reading the current selections, the
 * leaders and the stats configuration, and starting or stopping work. The only implementation
 * here, CppProxy, keeps a native handle and turns every call into a native call that takes the
 * handle first and the original arguments after it. None of the filter, selection or loading state
 * is kept in Java; the proxy holds only the handle and a destroyed flag.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Allow to browse global leaderboards.
 *
 * Can be considered as an API for the leaderboard section of the app
 */
public abstract class LeaderboardInteractor {

    /** Starts the interactor */
    public abstract void start();

    /** Cancels any on-going operations */
    public abstract void forceStop();

    /**
     * Returns ChoiceItem entries, the same type that setSportFilter, setUserFilter,
     * setLocationFilter and setAgeFilter accept.
     */
    public abstract ArrayList<ChoiceItem> availableSports();

    public abstract ArrayList<ChoiceItem> availableUserFilters();

    public abstract ArrayList<ChoiceItem> availableLocations();

    public abstract ArrayList<ChoiceItem> availableAges();

    /**
     * Returns the current filter as a LeaderboardFilter, whose fields are all strings, while the
     * setters below take ChoiceItem or StatInfo values.
     */
    public abstract LeaderboardFilter filter();

    public abstract void setSportFilter(ChoiceItem sportItem);

    public abstract void setUserFilter(ChoiceItem userItem);

    public abstract void setLocationFilter(ChoiceItem locationItem);

    public abstract void setAgeFilter(ChoiceItem ageItem);

    /**
     * Unlike the other filter setters, the stat filter takes a StatInfo, the same type that
     * statsConfig lists and selectedStat returns.
     */
    public abstract void setStatFilter(StatInfo statItem);

    /**
     * Accepts a whole LeaderboardFilter at once, where each of the other setters changes a single
     * filter.
     */
    public abstract void setInitialLeaderboardFilter(LeaderboardFilter filter);

    /** Are we loading anything right now */
    public abstract boolean loading();

    /** Current user */
    public abstract User user();

    /** Leader entry for current user */
    public abstract Leader leaderForCurrentUser();

    /** Current stat */
    public abstract StatInfo selectedStat();

    /** Current sport */
    public abstract Sport selectedSport();

    /** Current user filter item */
    public abstract ChoiceItem selectedUserFilterItem();

    /** Current location filter item */
    public abstract ChoiceItem selectedLocationFilterItem();

    /** Current age filter item */
    public abstract ChoiceItem selectedAgeFilterItem();

    /** List of leaders to display */
    public abstract ArrayList<Leader> leaders();

    /** Stats configuration */
    public abstract ArrayList<StatInfo> statsConfig();

    /**
     * Java side of a native leaderboard object; its private constructor is not called from Java
     * here, so instances are created through JNI, which can call private constructors.
     */
    private final static class CppProxy extends LeaderboardInteractor
    {
        /**
         * Passed as the first argument of every native call; it is final and, because of the
         * constructor check, never zero.
         */
        private final long nativeRef;
        /**
         * Set once by destroy and read by every forwarding method's assertion; being atomic lets
         * destroy run from any thread, including the finalizer thread.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero guarantees nativeRef is nonzero for the whole life of the proxy.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the previous value: the first caller sees false and calls
            // nativeDestroy, and every later caller sees true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Releases the native object when the collector finalizes a proxy that was never
         * destroyed; after an explicit destroy this call changes nothing.
         */
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public ArrayList<ChoiceItem> availableSports()
        {
            // The destroyed check is an assert, so it runs only when the JVM has assertions
            // enabled; every forwarding method below follows the same check-then-forward pattern.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_availableSports(this.nativeRef);
        }
        private native ArrayList<ChoiceItem> native_availableSports(long _nativeRef);

        @Override
        public ArrayList<ChoiceItem> availableUserFilters()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_availableUserFilters(this.nativeRef);
        }
        private native ArrayList<ChoiceItem> native_availableUserFilters(long _nativeRef);

        @Override
        public ArrayList<ChoiceItem> availableLocations()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_availableLocations(this.nativeRef);
        }
        private native ArrayList<ChoiceItem> native_availableLocations(long _nativeRef);

        @Override
        public ArrayList<ChoiceItem> availableAges()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_availableAges(this.nativeRef);
        }
        private native ArrayList<ChoiceItem> native_availableAges(long _nativeRef);

        @Override
        public LeaderboardFilter filter()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Nothing is cached in Java, so each call to filter goes to native code again.
            return native_filter(this.nativeRef);
        }
        private native LeaderboardFilter native_filter(long _nativeRef);

        @Override
        public void setSportFilter(ChoiceItem sportItem)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The item is handed on as is, with no null check in Java.
            native_setSportFilter(this.nativeRef, sportItem);
        }
        private native void native_setSportFilter(long _nativeRef, ChoiceItem sportItem);

        @Override
        public void setUserFilter(ChoiceItem userItem)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setUserFilter(this.nativeRef, userItem);
        }
        private native void native_setUserFilter(long _nativeRef, ChoiceItem userItem);

        @Override
        public void setLocationFilter(ChoiceItem locationItem)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setLocationFilter(this.nativeRef, locationItem);
        }
        private native void native_setLocationFilter(long _nativeRef, ChoiceItem locationItem);

        @Override
        public void setAgeFilter(ChoiceItem ageItem)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setAgeFilter(this.nativeRef, ageItem);
        }
        private native void native_setAgeFilter(long _nativeRef, ChoiceItem ageItem);

        @Override
        public void setStatFilter(StatInfo statItem)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setStatFilter(this.nativeRef, statItem);
        }
        private native void native_setStatFilter(long _nativeRef, StatInfo statItem);

        @Override
        public void setInitialLeaderboardFilter(LeaderboardFilter filter)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The filter object is passed to the native method without any check in Java.
            native_setInitialLeaderboardFilter(this.nativeRef, filter);
        }
        private native void native_setInitialLeaderboardFilter(long _nativeRef, LeaderboardFilter filter);

        @Override
        public boolean loading()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The loading flag is read from the native object at each call, not stored in the
            // proxy.
            return native_loading(this.nativeRef);
        }
        private native boolean native_loading(long _nativeRef);

        @Override
        public User user()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns the User built by the native call; like the other getters, the proxy adds
            // nothing to the result.
            return native_user(this.nativeRef);
        }
        private native User native_user(long _nativeRef);

        @Override
        public Leader leaderForCurrentUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_leaderForCurrentUser(this.nativeRef);
        }
        private native Leader native_leaderForCurrentUser(long _nativeRef);

        @Override
        public StatInfo selectedStat()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectedStat(this.nativeRef);
        }
        private native StatInfo native_selectedStat(long _nativeRef);

        @Override
        public Sport selectedSport()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectedSport(this.nativeRef);
        }
        private native Sport native_selectedSport(long _nativeRef);

        @Override
        public ChoiceItem selectedUserFilterItem()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectedUserFilterItem(this.nativeRef);
        }
        private native ChoiceItem native_selectedUserFilterItem(long _nativeRef);

        @Override
        public ChoiceItem selectedLocationFilterItem()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectedLocationFilterItem(this.nativeRef);
        }
        private native ChoiceItem native_selectedLocationFilterItem(long _nativeRef);

        @Override
        public ChoiceItem selectedAgeFilterItem()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_selectedAgeFilterItem(this.nativeRef);
        }
        private native ChoiceItem native_selectedAgeFilterItem(long _nativeRef);

        @Override
        public ArrayList<Leader> leaders()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The leaders list comes straight from the native call; the proxy neither copies nor
            // filters it in Java.
            return native_leaders(this.nativeRef);
        }
        private native ArrayList<Leader> native_leaders(long _nativeRef);

        @Override
        public ArrayList<StatInfo> statsConfig()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns StatInfo values, the type that setStatFilter takes and selectedStat returns.
            return native_statsConfig(this.nativeRef);
        }
        private native ArrayList<StatInfo> native_statsConfig(long _nativeRef);

        @Override
        public void start()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // start is forwarded like every other call; the proxy does not track whether the
            // interactor has been started.
            native_start(this.nativeRef);
        }
        private native void native_start(long _nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // forceStop does not set the destroyed flag, so the proxy's methods can still be
            // called afterwards, and only destroy releases the native object.
            native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long _nativeRef);
    }
}
