/*
 * Declares the callbacks a profile listener receives and implements them in a private proxy, so a
 * listener living in native code can be called from Java. Each proxy callback asserts the proxy is
 * not destroyed, then forwards the handle and its arguments unchanged to a private native method.
 * Most callbacks return nothing; statConfigForSport is the one that returns a value, a list
 * produced by native code and handed back to the Java caller. The native handle is released at
 * most once, by destroy() or by finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The listener for changes in the model
 */
public abstract class ProfileInteractorListener {
    public abstract void onUserChanged(User user);
    public abstract void onSportChanged(Sport sport);
    public abstract void onFollowingChanged(long count);
    public abstract void onFollowersChanged(long count);
    public abstract void onVisitsChanged(java.util.ArrayList<Visit> visits);
    public abstract void onStatProgressionsChanged(java.util.ArrayList<StatProgression> stats);
    public abstract void onPersonalRecordsLoaded(java.util.ArrayList<StatProgression> stats);
    public abstract void onLoadingStarted();
    public abstract void onLoadingCompleted();
    public abstract java.util.ArrayList<StatInfo> statConfigForSport(Sport sport);

    /**
     * Final proxy with a private constructor; it holds only the native handle and the destroyed
     * flag, no listener state of its own.
     */
    private static final class CppProxy extends ProfileInteractorListener
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Refusing a zero handle means every live proxy forwards its callbacks to some native
            // object.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Atomic getAndSet lets only the first of several destroy calls, including the one
            // from finalize(), release the native listener.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Lets the garbage collector release the native side for proxies never destroyed by hand;
         * destroy() makes a second release a no-op.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        @Override
        public void onUserChanged(User user)
        {
            // The User object is passed by reference to native code; the proxy makes no copy and
            // does no null check.
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onUserChanged(this.nativeRef,user);
        }
        private native void native_onUserChanged(long nativeRef, User user);

        @Override
        public void onSportChanged(Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onSportChanged(this.nativeRef,sport);
        }
        private native void native_onSportChanged(long nativeRef, Sport sport);

        @Override
        public void onFollowingChanged(long count)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             // The count is passed as a Java long with no range check, so zero or negative values
             // reach the native side unchanged.
             native_onFollowingChanged(this.nativeRef,count);
        }
        private native void native_onFollowingChanged(long nativeRef, long count);

        @Override
        public void onFollowersChanged(long count)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onFollowersChanged(this.nativeRef,count);
        }
        private native void native_onFollowersChanged(long nativeRef, long count);

        @Override
        public void onVisitsChanged(java.util.ArrayList<Visit> visits)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onVisitsChanged(this.nativeRef,visits);
        }
        private native void native_onVisitsChanged(long nativeRef, java.util.ArrayList<Visit> visits);

        @Override
        public void onStatProgressionsChanged(java.util.ArrayList<StatProgression> stats)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onStatProgressionsChanged(this.nativeRef,stats);
        }
        private native void native_onStatProgressionsChanged(long nativeRef, java.util.ArrayList<StatProgression> stats);

        @Override
        public void onPersonalRecordsLoaded(java.util.ArrayList<StatProgression> stats)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
             native_onPersonalRecordsLoaded(this.nativeRef,stats);
        }
        private native void native_onPersonalRecordsLoaded(long nativeRef, java.util.ArrayList<StatProgression> stats);

        @Override
        public void onLoadingStarted()
        {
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
        public java.util.ArrayList<StatInfo> statConfigForSport(Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The one callback that returns a value: native code builds the StatInfo list and the
            // proxy returns it as is, null included.
            return native_statConfigForSport(this.nativeRef,sport);
        }
        private native java.util.ArrayList<StatInfo> native_statConfigForSport(long nativeRef, Sport sport);
    }
}
