/*
 * Declares the library's abstract entry point and a proxy that forwards each of its calls to a
 * native object through JNI. createApi builds the shared instance and getInstance returns it, and
 * both lock on the class, so any thread sees the most recent instance. The abstract methods fall
 * into groups: typed settings read and written by string key (the SETTING_ constants), session
 * state, friends, stories and newsfeed, sports, factory methods (most take a listener or
 * delegate), directory paths, credential import and JSON parsing. CppProxy holds one native handle
 * and passes it as the first argument of a native method for every call, until destroy or
 * finalization releases it.
 */
package com.sytevel.trace.lib;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * createApi always builds an ApiImpl, so that is what getInstance hands out; the nested CppProxy
 * is a separate subclass in which a native object backs every method.
 */
public abstract class Api {

    /**
     * The instance that the last createApi call built, or null before the first one.
     */
    public static synchronized Api getInstance() {
        // Reads under the same class lock that createApi writes under, so a thread calling this
        // after createApi has returned sees the new object.
        return sInstance;
    }

    /**
     * Builds the instance from a data directory and four caller-supplied collaborators for HTTP
     * configuration, HTTP, the event loop and thread launching. They are handed to the Java core
     * (ApiImpl) unchanged, with no checks.
     */
    public static synchronized Api createApi(String dataDirectory, HttpConfig httpConfig, Http http, EventLoop eventLoop, ThreadLauncher threadLauncher) {
        // Each call overwrites the shared slot, so after a second call getInstance returns the
        // newer object while code that kept the first reference goes on using it.
        sInstance = new ApiImpl(dataDirectory, httpConfig, http, eventLoop, threadLauncher);
        return sInstance;
    }

    /**
     * Private, and touched only by the two synchronized static methods above, so every read and
     * write of it happens under the class lock.
     */
    private static Api sInstance;



    /**
     * Keys for the typed setting methods below. Only the string value reaches those methods, so a
     * constant can be renamed freely, but editing its string makes later reads use a different
     * key.
     */
    public static final String SETTING_SPORT_KEY = "setting_sport";

    public static final String SETTING_USE_TRACE_FOR_NEW_SESSION = "use_trace_for_new_session";

    public static final String SETTING_IS_PREMIUM_KEY = "setting_is_premium";

    public static final String SETTING_HAS_PAIRED_TRACE_KEY = "setting_has_paired_trace";

    /**
     * Three keys in this block start with settings_ (this one, SETTING_UNITS and
     * SETTING_ALLOW_NOTIFICATIONS) and four start with setting_. Keep each string exactly as
     * written.
     */
    public static final String SETTING_LAST_SYNC_GOPRO_AT_KEY = "settings_last_synced_gopro_at";

    public static final String SETTING_TRACE_FIRMWARE_VERSION_KEY = "setting_trace_firmware_version";

    public static final String SETTING_UNITS = "settings_units";

    public static final String SETTING_ALLOW_NOTIFICATIONS = "settings_send_notifications";



    /**
     * Each linked account gets a token key, a secret key and a connected flag key; the two groups
     * below follow the same pattern, except that the last one has no secret key.
     */
    public static final String SETTING_DROPBOX_TOKEN_KEY = "dropbox_token";

    public static final String SETTING_DROPBOX_SECRET_KEY = "dropbox_secret";

    public static final String SETTING_IS_DROPBOX_CONNECTED_KEY = "is_dropbox_connected";



    public static final String SETTING_TWITTER_TOKEN_KEY = "twitter_token";

    public static final String SETTING_TWITTER_SECRET_KEY = "twitter_secret";

    public static final String SETTING_IS_TWITTER_CONNECTED_KEY = "is_twitter_connected";



    public static final String SETTING_FACEBOOK_TOKEN_KEY = "facebook_token";

    public static final String SETTING_IS_FACEBOOK_CONNECTED_KEY = "is_facebook_connected";



    /**
     * The setters and getters come as four typed pairs, each addressed by a string key; integer
     * values use a Java long in both directions.
     */
    public abstract void setStringSettingForKey(String key, String value);

    public abstract void setIntegerSettingForKey(String key, long value);

    public abstract void setDoubleSettingForKey(String key, double value);

    /**
     * This setter is spelled setBoolSettingsForKey, with a plural, unlike its getter
     * getSettingBoolForKey; overrides and callers must use that spelling.
     */
    public abstract void setBoolSettingsForKey(String key, boolean value);



    /**
     * Each getter matches the setter of the same type; the value for a key that was never set is
     * decided by the implementation.
     */
    public abstract String getSettingStringForKey(String key);

    public abstract long getSettingIntegerForKey(String key);

    public abstract double getSettingDoubleForKey(String key);

    public abstract boolean getSettingBoolForKey(String key);



    public abstract boolean isImperial();



    public abstract boolean loggedIn();

    public abstract com.sytevel.trace.lib.User currentUser();

    public abstract void logout();



    /**
     * Following takes the friend's name as well as the id, while unfollowing needs only the id.
     */
    public abstract void followFriend(long friendId, String name);

    public abstract void unfollowFriend(long friendId);



    public abstract com.sytevel.trace.lib.Story storyWithId(long storyId);

    /**
     * Completion is reported through the handler's apiUpdateOperationCompleted, which receives a
     * tag, a success flag and a count of changes.
     */
    public abstract void updateNewsfeed(String tag, com.sytevel.trace.lib.ApiUpdateHandler handler);



    /**
     * Returns an ArrayList of Sport; sportByKey below looks up by string key, not by position in
     * this list.
     */
    public abstract java.util.ArrayList<com.sytevel.trace.lib.Sport> allSports();

    public abstract void registerSport(com.sytevel.trace.lib.Sport sport);

    public abstract com.sytevel.trace.lib.Sport currentSport();

    /**
     * The current sport and the default sport have separate setters, and each takes a Sport object
     * rather than its key.
     */
    public abstract void setCurrentSport(com.sytevel.trace.lib.Sport sport);

    public abstract com.sytevel.trace.lib.Sport defaultSport();

    public abstract void setDefaultSport(com.sytevel.trace.lib.Sport sport);

    public abstract com.sytevel.trace.lib.Sport sportByKey(String key);



    /**
     * Each factory returns an interactor for the given ids and the listener it reports to; only
     * the notifications and equipment factories take no listener.
     */
    public abstract com.sytevel.trace.lib.ProfileInteractor createProfileInteractor(long userId, com.sytevel.trace.lib.ProfileInteractorListener output);

    public abstract com.sytevel.trace.lib.SessionListInteractor createSessionListInteractor(long userId, com.sytevel.trace.lib.SessionListListener output);

    public abstract com.sytevel.trace.lib.WelcomeInteractor createWelcomeInteractor(com.sytevel.trace.lib.WelcomeInteractorListener output);

    public abstract com.sytevel.trace.lib.FriendListInteractor createFriendListInteractor(long userId, boolean following, com.sytevel.trace.lib.FriendListInteractorListener output);

    public abstract com.sytevel.trace.lib.NewsFeedInteractor createNewsFeedInteractor(com.sytevel.trace.lib.NewsFeedInteractorListener output);

    public abstract com.sytevel.trace.lib.CommentsInteractor createCommentsInteractor(com.sytevel.trace.lib.CommentsInteractorListener output);

    public abstract com.sytevel.trace.lib.VisitInteractor createVisitInteractor(long visitId, long userId, com.sytevel.trace.lib.VisitInteractorListener output);

    public abstract com.sytevel.trace.lib.UserRecordsInteractor createUserRecordsInteractor(long userId, java.util.ArrayList<com.sytevel.trace.lib.StatInfo> statConfig, com.sytevel.trace.lib.UserRecordsListener output);

    public abstract com.sytevel.trace.lib.LeaderboardInteractor createLeaderboardInteractor(long userId, com.sytevel.trace.lib.LeaderboardListener output);

    /**
     * Unlike the other factories, this one takes an UploadManagerDelegate instead of a listener.
     */
    public abstract com.sytevel.trace.lib.UploadManager createUploadManager(com.sytevel.trace.lib.UploadManagerDelegate delegate);

    public abstract com.sytevel.trace.lib.EditProfileInteractor createEditProfileInteractor(com.sytevel.trace.lib.EditProfileListener output);

    public abstract com.sytevel.trace.lib.NotificationsInteractor createNotificationsInteractor();

    public abstract com.sytevel.trace.lib.EquipmentDatasource createEquipmentDatasource();

    public abstract com.sytevel.trace.lib.FindFriendsInteractor createFindFriendsInteractor(com.sytevel.trace.lib.FindFriendsInteractorListener output);

    public abstract com.sytevel.trace.lib.NetworkInteractor createNetworkInteractor(com.sytevel.trace.lib.NetworkInteractorListener output);

    public abstract com.sytevel.trace.lib.WearInteractor createWearInteractor(com.sytevel.trace.lib.WearInteractorListener output);



    /**
     * The four directory accessors return paths as plain String values.
     */
    public abstract String getRootDir();

    public abstract String getOutboxDir();

    public abstract String getProcessDir();

    public abstract String getTrackCacheDir();



    /**
     * Returns void, so the caller learns the outcome only through the handler's completion
     * callback.
     */
    public abstract void importUserCredentials(String token, String secret, com.sytevel.trace.lib.ApiUpdateHandler handler);

    /**
     * Builds a HashMap from String keys to JsValue entries out of jsonString; path is passed
     * alongside it as given.
     */
    public abstract java.util.HashMap<String, com.sytevel.trace.lib.JsValue> jsonMap(String path, String jsonString);



    /**
     * Java face of a native object. It owns one nonzero handle, forwards each call to a matching
     * private native method with that handle first, and releases the native side exactly once,
     * through destroy or when the garbage collector finalizes it.
     */
    private static final class CppProxy extends Api
    {
        /**
         * Native handle; final, so it is fixed for the proxy's whole life.
         */
        private final long nativeRef;
        /**
         * Becomes true on the first destroy; destroy and the assertion at the top of every
         * forwarding method both read it.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);

        private CppProxy(long nativeRef)
        {
            // A zero handle is refused at construction, so every native call made later receives a
            // nonzero handle.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

        /**
         * Releases the native object behind the handle; destroy calls it at most once per proxy.
         */
        private native void nativeDestroy(long nativeRef);
        public void destroy()
        {
            // getAndSet returns the old flag and sets it in one atomic step. If two threads call
            // destroy at once, or an explicit destroy is followed by finalization, only the first
            // call sees false and calls nativeDestroy.
            boolean destroyed = this.destroyed.getAndSet(true);
            if (!destroyed) nativeDestroy(this.nativeRef);
        }
        protected void finalize() throws Throwable
        {
            // Releases the native object if the caller never called destroy; after an explicit
            // destroy this does nothing.
            destroy();
            // Calls the inherited finalizer only after the native release, keeping the usual order
            // of a finalizer chain.
            super.finalize();
        }

        @Override
        public void setStringSettingForKey(String key, String value)
        {
            // The check runs only when assertions are enabled (java -ea); the same guard opens
            // every forwarding method below.
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each public method forwards to a native_ method of the same name, passing nativeRef
            // first and then its own arguments in order.
            native_setStringSettingForKey(this.nativeRef, key, value);
        }
        private native void native_setStringSettingForKey(long _nativeRef, String key, String value);

        @Override
        public void setIntegerSettingForKey(String key, long value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The long value crosses JNI as a 64-bit jlong, with no narrowing in Java.
            native_setIntegerSettingForKey(this.nativeRef, key, value);
        }
        private native void native_setIntegerSettingForKey(long _nativeRef, String key, long value);

        @Override
        public void setDoubleSettingForKey(String key, double value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The double is passed across as a 64-bit jdouble.
            native_setDoubleSettingForKey(this.nativeRef, key, value);
        }
        private native void native_setDoubleSettingForKey(long _nativeRef, String key, double value);

        @Override
        public void setBoolSettingsForKey(String key, boolean value)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setBoolSettingsForKey(this.nativeRef, key, value);
        }
        private native void native_setBoolSettingsForKey(long _nativeRef, String key, boolean value);

        @Override
        public String getSettingStringForKey(String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The String is returned straight from the native call, with no defaulting or
            // conversion in Java.
            return native_getSettingStringForKey(this.nativeRef, key);
        }
        private native String native_getSettingStringForKey(long _nativeRef, String key);

        @Override
        public long getSettingIntegerForKey(String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The result is the jlong produced by the native side, unchanged.
            return native_getSettingIntegerForKey(this.nativeRef, key);
        }
        private native long native_getSettingIntegerForKey(long _nativeRef, String key);

        @Override
        public double getSettingDoubleForKey(String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getSettingDoubleForKey(this.nativeRef, key);
        }
        private native double native_getSettingDoubleForKey(long _nativeRef, String key);

        @Override
        public boolean getSettingBoolForKey(String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The boolean comes straight from the native call.
            return native_getSettingBoolForKey(this.nativeRef, key);
        }
        private native boolean native_getSettingBoolForKey(long _nativeRef, String key);

        @Override
        public boolean isImperial()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The result is whatever the native side decides; this method holds no unit state in
            // Java.
            return native_isImperial(this.nativeRef);
        }
        private native boolean native_isImperial(long _nativeRef);

        @Override
        public boolean loggedIn()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Login state lives entirely behind the handle; the proxy keeps no Java-side field for
            // it.
            return native_loggedIn(this.nativeRef);
        }
        private native boolean native_loggedIn(long _nativeRef);

        @Override
        public com.sytevel.trace.lib.User currentUser()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The User object is built by the native call and returned as is.
            return native_currentUser(this.nativeRef);
        }
        private native com.sytevel.trace.lib.User native_currentUser(long _nativeRef);

        @Override
        public void logout()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Only the handle goes across; the method takes no arguments.
            native_logout(this.nativeRef);
        }
        private native void native_logout(long _nativeRef);

        @Override
        public void followFriend(long friendId, String name)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The id and the name go across in the same order as in the public signature.
            native_followFriend(this.nativeRef, friendId, name);
        }
        private native void native_followFriend(long _nativeRef, long friendId, String name);

        @Override
        public void unfollowFriend(long friendId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_unfollowFriend(this.nativeRef, friendId);
        }
        private native void native_unfollowFriend(long _nativeRef, long friendId);

        @Override
        public com.sytevel.trace.lib.Story storyWithId(long storyId)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Story for the id comes back directly from the native call.
            return native_storyWithId(this.nativeRef, storyId);
        }
        private native com.sytevel.trace.lib.Story native_storyWithId(long _nativeRef, long storyId);

        @Override
        public void updateNewsfeed(String tag, com.sytevel.trace.lib.ApiUpdateHandler handler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The tag and the handler reference are handed to the native call together.
            native_updateNewsfeed(this.nativeRef, tag, handler);
        }
        private native void native_updateNewsfeed(long _nativeRef, String tag, com.sytevel.trace.lib.ApiUpdateHandler handler);

        @Override
        public java.util.ArrayList<com.sytevel.trace.lib.Sport> allSports()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The ArrayList is returned directly from the native call.
            return native_allSports(this.nativeRef);
        }
        private native java.util.ArrayList<com.sytevel.trace.lib.Sport> native_allSports(long _nativeRef);

        @Override
        public void registerSport(com.sytevel.trace.lib.Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The Sport object reference is forwarded unchanged.
            native_registerSport(this.nativeRef, sport);
        }
        private native void native_registerSport(long _nativeRef, com.sytevel.trace.lib.Sport sport);

        @Override
        public com.sytevel.trace.lib.Sport currentSport()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Reads the current sport from the native side on every call; nothing is held in Java.
            return native_currentSport(this.nativeRef);
        }
        private native com.sytevel.trace.lib.Sport native_currentSport(long _nativeRef);

        @Override
        public void setCurrentSport(com.sytevel.trace.lib.Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Passes the Sport object, not its key.
            native_setCurrentSport(this.nativeRef, sport);
        }
        private native void native_setCurrentSport(long _nativeRef, com.sytevel.trace.lib.Sport sport);

        @Override
        public com.sytevel.trace.lib.Sport defaultSport()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Like currentSport, the result is fetched from the native side on every call.
            return native_defaultSport(this.nativeRef);
        }
        private native com.sytevel.trace.lib.Sport native_defaultSport(long _nativeRef);

        @Override
        public void setDefaultSport(com.sytevel.trace.lib.Sport sport)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            native_setDefaultSport(this.nativeRef, sport);
        }
        private native void native_setDefaultSport(long _nativeRef, com.sytevel.trace.lib.Sport sport);

        @Override
        public com.sytevel.trace.lib.Sport sportByKey(String key)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The lookup key is passed through, and the Sport found by the native side is
            // returned.
            return native_sportByKey(this.nativeRef, key);
        }
        private native com.sytevel.trace.lib.Sport native_sportByKey(long _nativeRef, String key);

        @Override
        public com.sytevel.trace.lib.ProfileInteractor createProfileInteractor(long userId, com.sytevel.trace.lib.ProfileInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The user id and the listener reference cross to native code together; the interactor
            // returned is the one the native call produced.
            return native_createProfileInteractor(this.nativeRef, userId, output);
        }
        private native com.sytevel.trace.lib.ProfileInteractor native_createProfileInteractor(long _nativeRef, long userId, com.sytevel.trace.lib.ProfileInteractorListener output);

        @Override
        public com.sytevel.trace.lib.SessionListInteractor createSessionListInteractor(long userId, com.sytevel.trace.lib.SessionListListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Forwards the user id and the session list listener.
            return native_createSessionListInteractor(this.nativeRef, userId, output);
        }
        private native com.sytevel.trace.lib.SessionListInteractor native_createSessionListInteractor(long _nativeRef, long userId, com.sytevel.trace.lib.SessionListListener output);

        @Override
        public com.sytevel.trace.lib.WelcomeInteractor createWelcomeInteractor(com.sytevel.trace.lib.WelcomeInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Takes no id, so only the handle and the listener go across.
            return native_createWelcomeInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.WelcomeInteractor native_createWelcomeInteractor(long _nativeRef, com.sytevel.trace.lib.WelcomeInteractorListener output);

        @Override
        public com.sytevel.trace.lib.FriendListInteractor createFriendListInteractor(long userId, boolean following, com.sytevel.trace.lib.FriendListInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The following flag is forwarded unchanged, after the user id.
            return native_createFriendListInteractor(this.nativeRef, userId, following, output);
        }
        private native com.sytevel.trace.lib.FriendListInteractor native_createFriendListInteractor(long _nativeRef, long userId, boolean following, com.sytevel.trace.lib.FriendListInteractorListener output);

        @Override
        public com.sytevel.trace.lib.NewsFeedInteractor createNewsFeedInteractor(com.sytevel.trace.lib.NewsFeedInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Only the handle and the listener are forwarded.
            return native_createNewsFeedInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.NewsFeedInteractor native_createNewsFeedInteractor(long _nativeRef, com.sytevel.trace.lib.NewsFeedInteractorListener output);

        @Override
        public com.sytevel.trace.lib.CommentsInteractor createCommentsInteractor(com.sytevel.trace.lib.CommentsInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_createCommentsInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.CommentsInteractor native_createCommentsInteractor(long _nativeRef, com.sytevel.trace.lib.CommentsInteractorListener output);

        @Override
        public com.sytevel.trace.lib.VisitInteractor createVisitInteractor(long visitId, long userId, com.sytevel.trace.lib.VisitInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Two ids, the visit id then the user id, are forwarded in signature order.
            return native_createVisitInteractor(this.nativeRef, visitId, userId, output);
        }
        private native com.sytevel.trace.lib.VisitInteractor native_createVisitInteractor(long _nativeRef, long visitId, long userId, com.sytevel.trace.lib.VisitInteractorListener output);

        @Override
        public com.sytevel.trace.lib.UserRecordsInteractor createUserRecordsInteractor(long userId, java.util.ArrayList<com.sytevel.trace.lib.StatInfo> statConfig, com.sytevel.trace.lib.UserRecordsListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The statConfig list is handed over as an object reference, between the user id and
            // the listener.
            return native_createUserRecordsInteractor(this.nativeRef, userId, statConfig, output);
        }
        private native com.sytevel.trace.lib.UserRecordsInteractor native_createUserRecordsInteractor(long _nativeRef, long userId, java.util.ArrayList<com.sytevel.trace.lib.StatInfo> statConfig, com.sytevel.trace.lib.UserRecordsListener output);

        @Override
        public com.sytevel.trace.lib.LeaderboardInteractor createLeaderboardInteractor(long userId, com.sytevel.trace.lib.LeaderboardListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Forwards the user id and the leaderboard listener.
            return native_createLeaderboardInteractor(this.nativeRef, userId, output);
        }
        private native com.sytevel.trace.lib.LeaderboardInteractor native_createLeaderboardInteractor(long _nativeRef, long userId, com.sytevel.trace.lib.LeaderboardListener output);

        @Override
        public com.sytevel.trace.lib.UploadManager createUploadManager(com.sytevel.trace.lib.UploadManagerDelegate delegate)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // A delegate takes the listener's place here, but it is forwarded in the same way.
            return native_createUploadManager(this.nativeRef, delegate);
        }
        private native com.sytevel.trace.lib.UploadManager native_createUploadManager(long _nativeRef, com.sytevel.trace.lib.UploadManagerDelegate delegate);

        @Override
        public com.sytevel.trace.lib.EditProfileInteractor createEditProfileInteractor(com.sytevel.trace.lib.EditProfileListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_createEditProfileInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.EditProfileInteractor native_createEditProfileInteractor(long _nativeRef, com.sytevel.trace.lib.EditProfileListener output);

        @Override
        public com.sytevel.trace.lib.NotificationsInteractor createNotificationsInteractor()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // No listener parameter, so the handle is the only argument.
            return native_createNotificationsInteractor(this.nativeRef);
        }
        private native com.sytevel.trace.lib.NotificationsInteractor native_createNotificationsInteractor(long _nativeRef);

        @Override
        public com.sytevel.trace.lib.EquipmentDatasource createEquipmentDatasource()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Also has no listener; only the handle crosses.
            return native_createEquipmentDatasource(this.nativeRef);
        }
        private native com.sytevel.trace.lib.EquipmentDatasource native_createEquipmentDatasource(long _nativeRef);

        @Override
        public com.sytevel.trace.lib.FindFriendsInteractor createFindFriendsInteractor(com.sytevel.trace.lib.FindFriendsInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Forwards only the listener after the handle.
            return native_createFindFriendsInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.FindFriendsInteractor native_createFindFriendsInteractor(long _nativeRef, com.sytevel.trace.lib.FindFriendsInteractorListener output);

        @Override
        public com.sytevel.trace.lib.NetworkInteractor createNetworkInteractor(com.sytevel.trace.lib.NetworkInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Forwards the handle and the listener.
            return native_createNetworkInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.NetworkInteractor native_createNetworkInteractor(long _nativeRef, com.sytevel.trace.lib.NetworkInteractorListener output);

        @Override
        public com.sytevel.trace.lib.WearInteractor createWearInteractor(com.sytevel.trace.lib.WearInteractorListener output)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Forwards the handle and the listener; the interactor comes back from the native
            // call.
            return native_createWearInteractor(this.nativeRef, output);
        }
        private native com.sytevel.trace.lib.WearInteractor native_createWearInteractor(long _nativeRef, com.sytevel.trace.lib.WearInteractorListener output);

        @Override
        public String getRootDir()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Each directory getter passes only the handle and returns the native String.
            return native_getRootDir(this.nativeRef);
        }
        private native String native_getRootDir(long _nativeRef);

        @Override
        public String getOutboxDir()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getOutboxDir(this.nativeRef);
        }
        private native String native_getOutboxDir(long _nativeRef);

        @Override
        public String getProcessDir()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getProcessDir(this.nativeRef);
        }
        private native String native_getProcessDir(long _nativeRef);

        @Override
        public String getTrackCacheDir()
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            return native_getTrackCacheDir(this.nativeRef);
        }
        private native String native_getTrackCacheDir(long _nativeRef);

        @Override
        public void importUserCredentials(String token, String secret, com.sytevel.trace.lib.ApiUpdateHandler handler)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // The token, the secret and the completion handler all go across in one native call.
            native_importUserCredentials(this.nativeRef, token, secret, handler);
        }
        private native void native_importUserCredentials(long _nativeRef, String token, String secret, com.sytevel.trace.lib.ApiUpdateHandler handler);

        @Override
        public java.util.HashMap<String, com.sytevel.trace.lib.JsValue> jsonMap(String path, String jsonString)
        {
            assert !this.destroyed.get() : "trying to use a destroyed object";
            // Both strings go to native code, which builds and returns the HashMap of JsValue.
            return native_jsonMap(this.nativeRef, path, jsonString);
        }
        private native java.util.HashMap<String, com.sytevel.trace.lib.JsValue> native_jsonMap(long _nativeRef, String path, String jsonString);
    }
}
