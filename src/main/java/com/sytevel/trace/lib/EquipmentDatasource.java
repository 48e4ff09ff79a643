/*
 * Wraps a native equipment store. It can be set up from a file path, loaded, queried for
 * suggestions matching a term, changed by adding or removing item strings, and read back as a list
 * of names. isSetup reports a boolean taken straight from native code. Each method in the private
 * proxy is a thin forwarder: it passes the stored native handle and its arguments to a native
 * method and returns that method's result unchanged. The handle is released at most once, by
 * destroy or by finalization.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class EquipmentDatasource {
    public abstract boolean isSetup();

    public abstract void setupWithEquipmentFile(String filePath);

    public abstract void load();

    public abstract ArrayList<String> suggestionsForTerm(String term);

    public abstract void add(String item);

    public abstract void remove(String item);

    public abstract ArrayList<String> equipment();

    private static final class CppProxy extends EquipmentDatasource
    {
        /**
         * Handle identifying the native store. It is passed first to every native method below.
         */
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle fails construction with a RuntimeException, so no proxy ever holds
            // zero.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        public void destroy()
        {
            // The first caller gets false back and runs nativeDestroy; concurrent or repeated
            // callers get true and skip it.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Releases the native store if destroy was never called; after an explicit destroy,
            // this does nothing.
            destroy();
            super.finalize();
        }
        @Override
        public boolean isSetup()
        {
            // This use-after-destroy check only fires when the JVM runs with assertions enabled.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_isSetup(this.nativeRef);
        }
        private native boolean native_isSetup(long _nativeRef);

        @Override
        public void setupWithEquipmentFile(String filePath)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setupWithEquipmentFile(this.nativeRef, filePath);
        }
        private native void native_setupWithEquipmentFile(long _nativeRef, String filePath);

        @Override
        public void load()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_load(this.nativeRef);
        }
        private native void native_load(long _nativeRef);

        @Override
        public ArrayList<String> suggestionsForTerm(String term)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The list comes back from native code as is; this side neither filters nor sorts it.
            return native_suggestionsForTerm(this.nativeRef, term);
        }
        private native ArrayList<String> native_suggestionsForTerm(long _nativeRef, String term);

        @Override
        public void add(String item)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_add(this.nativeRef, item);
        }
        private native void native_add(long _nativeRef, String item);

        @Override
        public void remove(String item)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_remove(this.nativeRef, item);
        }
        private native void native_remove(long _nativeRef, String item);

        @Override
        public ArrayList<String> equipment()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_equipment(this.nativeRef);
        }
        private native ArrayList<String> native_equipment(long _nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
