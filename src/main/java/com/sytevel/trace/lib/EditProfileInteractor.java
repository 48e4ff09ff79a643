/*
 * Exposes reading and changing a profile. It fetches the user and the units string, sends an
 * updated user or a new avatar from a local image path, changes units, and can stop pending work.
 * Each call goes through the private proxy, which passes its stored native handle and the
 * arguments to a native method and returns that method's result. The update methods return
 * nothing, so any outcome has to arrive some other way than a return value here. The handle is
 * released once, by the first destroy call or by finalization.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EditProfileInteractor {
    public abstract User getUser();

    public abstract String getUnits();

    public abstract void updateUser(User user);

    public abstract void updateUserAvatar(User user, String localImagePath);

    public abstract void setUnits(String units);

    public abstract void forceStop();

    private static final class CppProxy extends EditProfileInteractor
    {
        /**
         * Nonzero handle, checked in the constructor and passed to every native call.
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
            // Atomically marks the proxy destroyed and learns whether it already was, so
            // nativeDestroy cannot run twice.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Covers the case where destroy was never called explicitly; the flag prevents a
            // second release.
            destroy();
            super.finalize();
        }
        @Override
        public User getUser()
        {
            // The assertion is active only with assertions enabled; otherwise this goes directly
            // to native_getUser.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUser(this.nativeRef);
        }
        private native User native_getUser(long _nativeRef);

        @Override
        public String getUnits()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getUnits(this.nativeRef);
        }
        private native String native_getUnits(long _nativeRef);

        @Override
        public void updateUser(User user)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_updateUser(this.nativeRef, user);
        }
        private native void native_updateUser(long _nativeRef, User user);

        @Override
        public void updateUserAvatar(User user, String localImagePath)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_updateUserAvatar(this.nativeRef, user, localImagePath);
        }
        private native void native_updateUserAvatar(long _nativeRef, User user, String localImagePath);

        @Override
        public void setUnits(String units)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setUnits(this.nativeRef, units);
        }
        private native void native_setUnits(long _nativeRef, String units);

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
