/*
 * Declares the upload control interface: start uploading, queue comments with addComment, finish a
 * series with completeUpload, and read progress as an UploadManagerStatus snapshot. The nested
 * proxy passes its native handle and arguments straight to a matching native method for each call
 * and returns that method's result unchanged. It frees the native object at most once, through
 * destroy or finalization.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Upload manager class that manages the upload.
 */
public abstract class UploadManager {
    /**
     * Starts upload processing.
     */
    public abstract void startUpload();

    /**
     * Completes the current series of uploads.
     */
    public abstract boolean completeUpload();

    /**
     * Add a new upload comment to the upload manager
     * comment - Information the comment has to upload
     */
    public abstract void addComment(UploadComment comment);

    /**
     * The uploading process status information
     * return - Status of the upload process
     */
    public abstract UploadManagerStatus getStatus();

    private static final class CppProxy extends UploadManager
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The atomic swap returns the previous flag, so only the first of concurrent or
            // repeated calls reaches nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            // Finalization releases the native object if the owner never called destroy; after an
            // explicit destroy, this call does nothing.
            destroy();
            super.finalize();
        }

        @Override
        public void startUpload()
        {
            // This guard runs only when assertions are enabled; otherwise a call made after
            // destroy still goes through with the old handle.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_startUpload(this.nativeRef);
        }
        private native void native_startUpload(long _nativeRef);

        @Override
        public boolean completeUpload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_completeUpload(this.nativeRef);
        }
        private native boolean native_completeUpload(long _nativeRef);

        @Override
        public void addComment(UploadComment comment)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_addComment(this.nativeRef, comment);
        }
        private native void native_addComment(long _nativeRef, UploadComment comment);

        @Override
        public UploadManagerStatus getStatus()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getStatus(this.nativeRef);
        }
        private native UploadManagerStatus native_getStatus(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
