/*
 * Declares the events an upload manager reports: start, progress with a status snapshot, a yes/no
 * query about whether the manager should complete, and completion. The nested proxy forwards each
 * event and its UploadManagerStatus to a native object named by a nonzero handle. It returns the
 * native answer for the query and releases the native object at most once.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Delegate notified of upload manager events.
 */
public abstract class UploadManagerDelegate {
    /**
     * Triggered when uploading has started
     */
    public abstract void uploadingStarted();

    public abstract void uploadingProgressChanged(UploadManagerStatus status);

    /**
     * Unlike the other events, this one returns an answer, so the implementation is consulted here
     * rather than only notified.
     */
    public abstract boolean shouldUploadManagerComplete(UploadManagerStatus status);

    public abstract void uploadingCompleted(UploadManagerStatus status);

    private static final class CppProxy extends UploadManagerDelegate
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // Rejecting zero here means a later nativeDestroy never receives an empty handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Only the call that flips the flag from false to true frees the native side, so
            // destroy followed by finalization frees it just once.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void uploadingStarted()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_uploadingStarted(this.nativeRef);
        }
        private native void native_uploadingStarted(long _nativeRef);

        @Override
        public void uploadingProgressChanged(UploadManagerStatus status)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_uploadingProgressChanged(this.nativeRef, status);
        }
        private native void native_uploadingProgressChanged(long _nativeRef, UploadManagerStatus status);

        @Override
        public boolean shouldUploadManagerComplete(UploadManagerStatus status)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The native result is passed back unchanged as the delegate's answer.
            return native_shouldUploadManagerComplete(this.nativeRef, status);
        }
        private native boolean native_shouldUploadManagerComplete(long _nativeRef, UploadManagerStatus status);

        @Override
        public void uploadingCompleted(UploadManagerStatus status)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_uploadingCompleted(this.nativeRef, status);
        }
        private native void native_uploadingCompleted(long _nativeRef, UploadManagerStatus status);

        private native void nativeDestroy(long nativeRef);
    }
}
