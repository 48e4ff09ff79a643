/*
 * Exposes a native friend list: start a load or a reload, ask whether loading is in progress, read
 * the current friends, or stop pending work. The load calls return void, so the list is read
 * separately through friends. The private proxy forwards each call with its stored native handle
 * and returns the native result unchanged. The handle is released once, by destroy or by
 * finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FriendListInteractor {
    public abstract void load();

    public abstract void reload();

    public abstract boolean isLoading();

    public abstract ArrayList<Friend> friends();

    public abstract void forceStop();

    private static final class CppProxy extends FriendListInteractor
    {
        /**
         * Nonzero handle, checked at construction and used by every native call.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // Atomic test-and-set, so nativeDestroy runs only for the first destroy call.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Releases the native list if the owner never called destroy.
            destroy();
            super.finalize();
        }
        @Override
        public void load()
        {
            // The use-after-destroy assertion is evaluated only when assertions are enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_load(this.nativeRef);
        }
        private native void native_load(long _nativeRef);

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
        public ArrayList<Friend> friends()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Returns whatever list native code produces at this moment.
            return native_friends(this.nativeRef);
        }
        private native ArrayList<Friend> native_friends(long _nativeRef);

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
