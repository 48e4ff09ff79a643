/*
 * Declares operations that send GET, POST and POST-with-files requests to a resource path with
 * string parameters, plus a way to stop work in progress. The nested CppProxy forwards each call,
 * with its stored handle, to a native method of the same name. None of these methods returns a
 * value, so nothing about the outcome comes back from the call itself.
 */
package com.sytevel.trace.lib;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NetworkInteractor {
    public abstract void makeGetRequest(String resourcePath, HashMap<String, String> params);

    public abstract void makePostRequest(String resourcePath, HashMap<String, String> params);

    /**
     * Takes two separate string-to-string maps, one for plain parameters and one for files, and
     * the proxy passes both on as they are.
     */
    public abstract void makePostWithFilesRequest(String resourcePath, HashMap<String, String> params, HashMap<String, String> files);

    public abstract void forceStop();

    private final static class CppProxy extends NetworkInteractor
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused at construction, so every proxy starts with a nonzero
            // reference.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // Only the first destroy, whether called directly or from finalize, reaches
            // nativeDestroy, because getAndSet reports whether the flag was already set.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws java.lang.Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void makeGetRequest(String resourcePath, HashMap<String, String> params)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_makeGetRequest(this.nativeRef, resourcePath, params);
        }
        private native void native_makeGetRequest(long _nativeRef, String resourcePath, HashMap<String, String> params);

        @Override
        public void makePostRequest(String resourcePath, HashMap<String, String> params)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_makePostRequest(this.nativeRef, resourcePath, params);
        }
        private native void native_makePostRequest(long _nativeRef, String resourcePath, HashMap<String, String> params);

        @Override
        public void makePostWithFilesRequest(String resourcePath, HashMap<String, String> params, HashMap<String, String> files)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_makePostWithFilesRequest(this.nativeRef, resourcePath, params, files);
        }
        private native void native_makePostWithFilesRequest(long _nativeRef, String resourcePath, HashMap<String, String> params, HashMap<String, String> files);

        @Override
        public void forceStop()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_forceStop(this.nativeRef);
        }
        private native void native_forceStop(long _nativeRef);
    }
}
