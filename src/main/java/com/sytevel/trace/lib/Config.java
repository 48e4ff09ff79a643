/*
 * Holds string constants for two follow events and the key of a boolean notifications setting, all
 * readable without an instance. The nested proxy carries only a native handle and its one-time
 * release; it declares no other operations.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Config {//dummy static class holding config constants
    public static final String EVENT_FOLLOW_FRIEND = "event_follow_friend";
    public static final String EVENT_UNFOLLOW_FRIEND = "event_unfollow_friend";

    public static final String SETTING_NOTIFICATIONS_ENABLED_KEY_FOR_BOOL = "notifications_enabled";

    private static final class CppProxy extends Config
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            // The handle is stored only after the zero check above has passed.
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            // Only the call that flips the flag from false to true runs nativeDestroy. Later
            // calls, including the one from finalize, skip it.
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }
        private native void nativeDestroy(long nativeRef);
    }
}
