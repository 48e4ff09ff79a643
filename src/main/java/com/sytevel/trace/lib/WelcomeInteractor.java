/*
 * Declares account operations: password login, signup with profile data, login with a third-party
 * user id and access token, restoring a session from a Token, two validation checks, and
 * forceStop. The four account actions return nothing, while validateLogin and validateSignup
 * return their boolean answer directly. CppProxy passes every call's arguments, in declared order,
 * to a native method along with nativeRef. The handle is nonzero and fixed at construction,
 * nativeDestroy runs at most once through destroy or finalize, and use after destroy is guarded
 * only by assertions.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class WelcomeInteractor {
    public abstract void login(String email,
                               String password);
    public abstract void signup(String email,
                                String password,
                                String firstName,
                                String lastName,
                                Sport sport,
                                String country);
    public abstract void loginWithFacebook(String email,
                                           String firstName,
                                           String lastName,
                                           String fbUserId,
                                           String fbAccessToken);
    public abstract void restoreMe(Token token);

    /**
     * Unlike login and signup, this returns its answer synchronously as a boolean, so input can be
     * checked before an action starts.
     */
    public abstract boolean validateLogin(String email,
                                          String password);
    public abstract boolean validateSignup(String email,
                                           String password,
                                           String firstName,
                                           String lastName);

    public abstract void forceStop();

    /**
     * A private class with a private constructor, so Java code outside this class cannot
     * instantiate it.
     */
    private static final class CppProxy
            extends WelcomeInteractor {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        /**
         * A zero nativeRef is refused with a RuntimeException before the field is set.
         */
        private CppProxy(long nativeRef)
        {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Only the caller whose getAndSet sees false calls nativeDestroy. Every later call,
         * including the one from finalize, returns without effect.
         */
        public void destroy()
        {
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        /**
         * Lets garbage collection trigger destroy, then defers to Object.finalize.
         */
        protected void finalize() throws Throwable
        {
            destroy();
            super.finalize();
        }

        @Override
        public void login(String email,
                          String password)
        {
            // With assertions disabled this line does nothing, and the call is forwarded even on a
            // destroyed proxy.
            assert !destroyed.get() : "trying to use a destroyed object";
            native_login(nativeRef, email, password);
        }
        private native void native_login(long _nativeRef,
                                         String email,
                                         String password);

        @Override
        public void signup(String email,
                           String password,
                           String firstName,
                           String lastName,
                           Sport sport,
                           String country)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            // The Sport object is passed to native code as given, with no null check here.
            native_signup(nativeRef, email, password, firstName, lastName, sport, country);
        }
        private native void native_signup(long _nativeRef,
                                          String email,
                                          String password,
                                          String firstName,
                                          String lastName,
                                          Sport sport,
                                          String country);

        @Override
        public void loginWithFacebook(String email,
                                      String firstName,
                                      String lastName,
                                      String fbUserId,
                                      String fbAccessToken)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            // The user id and access token strings are forwarded as given, with no checks on the
            // Java side.
            native_loginWithFacebook(nativeRef, email, firstName, lastName, fbUserId, fbAccessToken);
        }
        private native void native_loginWithFacebook(long _nativeRef,
                                                     String email,
                                                     String firstName,
                                                     String lastName,
                                                     String fbUserId,
                                                     String fbAccessToken);

        @Override
        public void restoreMe(Token token)
        {
            assert !destroyed.get() : "trying to use a destroyed object";
            native_restoreMe(nativeRef, token);
        }
        private native void native_restoreMe(long _nativeRef, Token token);

        @Override
        public boolean validateLogin(String email,
                                     String password) {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_validateLogin(nativeRef, email, password);
        }
        private native boolean native_validateLogin(long nativeRef,
                                                    String email,
                                                    String password);

        @Override
        public boolean validateSignup(String email,
                                      String password,
                                      String firstName,
                                      String lastName) {
            assert !destroyed.get() : "trying to use a destroyed object";
            return native_validateSignup(nativeRef, email, password, firstName, lastName);
        }
        /**
         * Here the last two parameters are named first_name and last_name; they receive firstName
         * and lastName by position.
         */
        private native boolean native_validateSignup(long nativeRef,
                                                     String email,
                                                     String password,
                                                     String first_name,
                                                     String last_name);

        @Override
        public void forceStop() {
            assert !destroyed.get() : "trying to use a destroyed object";
            // forceStop is guarded by the same assertion as every other forwarding method.
            native_forceStop(nativeRef);
        }
        private native void native_forceStop(long nativeRef);

        private native void nativeDestroy(long nativeRef);
    }
}
