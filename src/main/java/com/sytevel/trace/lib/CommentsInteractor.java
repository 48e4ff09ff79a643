/*
 * Declares the comment operations for one story: load it, reload it, post a message on it, report
 * whether loading is in progress, and read back the current user and the loaded comments.
 * forceStop is declared alongside them. The private proxy implements each method by passing its
 * stored native handle, plus any arguments, to a matching native method, and returns that method's
 * result unchanged. The handle is released at most once, either by an explicit destroy or by
 * finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CommentsInteractor {
    public abstract void load(long storyId);

    public abstract void reload();

    public abstract void commentOnStory(long storyId, String message);

    public abstract boolean isLoading();

    public abstract User currentUser();

    public abstract ArrayList<Comment> comments();

    public abstract void forceStop();

    private static final class CppProxy extends CommentsInteractor
    {
        /**
         * Opaque handle sent as the first argument of every native call. It is fixed at
         * construction and never zero.
         */
        private final long nativeRef;
        /**
         * Starts false and is flipped once by destroy. It keeps the native release from running
         * twice, even if destroy and finalize run on different threads.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused here, so every later native call receives a nonzero value.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // getAndSet returns the old value atomically. The first caller sees false and releases
            // the native side; every later caller sees true and does nothing.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Releases the native side when the owner never called destroy. If destroy already
            // ran, the flag turns this call into a no-op.
            destroy();
            super.finalize();
        }
        @Override
        public void load(long storyId)
        {
            // The destroyed check runs only when the JVM has assertions enabled. Without them, the
            // call goes straight through to native code.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_load(this.nativeRef, storyId);
        }
        private native void native_load(long _nativeRef, long storyId);

        @Override
        public void reload()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_reload(this.nativeRef);
        }
        private native void native_reload(long _nativeRef);

        @Override
        public void commentOnStory(long storyId, String message)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_commentOnStory(this.nativeRef, storyId, message);
        }
        private native void native_commentOnStory(long _nativeRef, long storyId, String message);

        @Override
        public boolean isLoading()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isLoading(this.nativeRef);
        }
        private native boolean native_isLoading(long _nativeRef);

        @Override
        public User currentUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_currentUser(this.nativeRef);
        }
        private native User native_currentUser(long _nativeRef);

        @Override
        public ArrayList<Comment> comments()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_comments(this.nativeRef);
        }
        private native ArrayList<Comment> native_comments(long _nativeRef);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
