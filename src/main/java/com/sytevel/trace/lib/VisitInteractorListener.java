/*
 * Declares eleven callbacks. They report loading start and end; changes to the user, visit, track,
 * personal records, story and weather; removal; reprocessing, with a sport-changed flag; and photo
 * upload, with a success flag. A private nested proxy forwards each callback to a native method,
 * passing its stored handle and any boolean argument. Its lifecycle matches the other proxies: a
 * nonzero handle is required, release happens once through an atomic flag, and finalization falls
 * back to destroy().
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

abstract public class VisitInteractorListener {
    abstract public void onLoadingStarted();

    abstract public void onLoadingCompleted();

    abstract public void onUserChanged();

    abstract public void onVisitChanged();

    abstract public void onTrackChanged();

    abstract public void onPersonalRecordsChanged();

    abstract public void onStoryChanged();

    abstract public void onWeatherChanged();

    abstract public void onVisitRemoved();

    /**
     * sport_changed is the only data this callback carries; no Sport value comes with it.
     */
    abstract public void onVisitReprocessed(boolean sport_changed);

    /**
     * Reports the upload outcome as a single flag, with no path or error detail.
     */
    abstract public void onVisitPhotoUploaded(boolean success);

    /**
     * Follows the same lifecycle as the interactor proxies; its only Java-side state is the native
     * handle and the destroyed flag.
     */
    final private static class CppProxy extends VisitInteractorListener {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef) {
            // A zero handle is rejected at once, so each callback below forwards a nonzero handle.
            if (nativeRef == 0) {
                throw new RuntimeException("nativeRef is zero");
            }
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);

        /**
         * Falls back to destroy() during garbage collection; destroy() skips the release if it
         * already ran.
         */
        @Override
        protected void finalize() throws Throwable {
            destroy();
            super.finalize();
        }

        public void destroy() {
            // success holds the flag's previous value, so it is false only on the first call, and
            // only that call reaches nativeDestroy.
            boolean success = destroyed.getAndSet(true);
            if (!success) {
                nativeDestroy(nativeRef);
            }
        }

        @Override
        public void onLoadingStarted()
        {
            // Assertions must be enabled for this check; otherwise callbacks forward to native
            // code even after destroy().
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

        @Override
        public void onUserChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onUserChanged(this.nativeRef);
        }
        private native void native_onUserChanged(long _nativeRef);

        @Override
        public void onVisitChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onVisitChanged(this.nativeRef);
        }
        private native void native_onVisitChanged(long _nativeRef);

        @Override
        public void onTrackChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onTrackChanged(this.nativeRef);
        }
        private native void native_onTrackChanged(long _nativeRef);

        @Override
        public void onPersonalRecordsChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onPersonalRecordsChanged(this.nativeRef);
        }
        private native void native_onPersonalRecordsChanged(long _nativeRef);

        @Override
        public void onStoryChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onStoryChanged(this.nativeRef);
        }
        private native void native_onStoryChanged(long _nativeRef);

        @Override
        public void onWeatherChanged()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onWeatherChanged(this.nativeRef);
        }
        private native void native_onWeatherChanged(long _nativeRef);

        @Override
        public void onVisitRemoved()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onVisitRemoved(this.nativeRef);
        }
        private native void native_onVisitRemoved(long _nativeRef);

        @Override
        public void onVisitReprocessed(boolean sport_changed)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean goes to native code unchanged next to the handle; the Java side does not
            // inspect it.
            native_onVisitReprocessed(this.nativeRef, sport_changed);
        }
        private native void native_onVisitReprocessed(long _nativeRef, boolean sport_changed);

        @Override
        public void onVisitPhotoUploaded(boolean success)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_onVisitPhotoUploaded(this.nativeRef, success);
        }
        private native void native_onVisitPhotoUploaded(long _nativeRef, boolean success);
    }
}
