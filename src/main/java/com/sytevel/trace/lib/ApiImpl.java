/*
 * Core state shared by all interactors. Login state is only whether an access token is in
 * Settings. The current user is kept as JSON there and restored in the constructor. Requests run
 * through RestClient, which parses responses off the event loop (StoryPage, notification lists);
 * done callbacks then merge results into the caches through synchronized store methods. Everything
 * that reads or writes the caches or the current user locks this object. logout clears the account
 * keys, stops this object's own RestClient and empties every cache. Interactors get this object
 * from the factories and build their own RestClients on it.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The Java core behind Api: settings, login state, sports, directories, the caches that several
 * interactors share, and the interactor factories.
 */
public class ApiImpl extends Api {

    /**
     * These keys share one Settings store with the public setting methods, so
     * setStringSettingForKey can read or overwrite them by name.
     */
    static final String KEY_ACCESS_TOKEN = "core.access_token";
    static final String KEY_ACCESS_SECRET = "core.access_secret";
    static final String KEY_CURRENT_USER = "core.current_user";
    static final String KEY_CURRENT_SPORT_KEY = "core.current_sport_key";
    static final String KEY_CURRENT_SPORT_NAME = "core.current_sport_name";
    static final String KEY_LAST_VISIT = "core.last_visit";
    static final String KEY_LEADERBOARD_CONFIG = "core.lb_config.";

    /**
     * Kept as strings because they go straight into the String map built by params.
     */
    static final String NEWSFEED_LIMIT = "50";
    static final String NOTIFICATIONS_LIMIT = "50";

    private final String mRootDir;
    private final HttpConfig mBaseConfig;
    private final Http mHttp;
    private final EventLoop mEventLoop;
    private final ThreadLauncher mThreadLauncher;
    private final Settings mSettings;
    private final RestClient mRest;

    /**
     * Kept in registration order; registerSport removes the key before putting it, so a sport
     * registered again moves to the end of allSports.
     */
    private final LinkedHashMap<String, Sport> mSports = new LinkedHashMap<String, Sport>();
    /**
     * Null until setDefaultSport; defaultSport then hands out a Sport with an empty name and key
     * instead.
     */
    private Sport mDefaultSport;
    /**
     * Never null: the constructor restores it or uses a blank user with id 0, and logout resets it
     * to that blank user. Guarded by this.
     */
    private User mCurrentUser;

    // caches shared by the interactors
    private final ArrayList<Story> mStories = new ArrayList<Story>();
    /**
     * Keyed by story id. storeStories merges into these maps without clearing them, so entries for
     * stories that dropped out of mStories stay until logout.
     */
    private final HashMap<Long, ArrayList<Comment>> mStoryComments = new HashMap<Long, ArrayList<Comment>>();
    private final HashMap<Long, ArrayList<Like>> mStoryLikes = new HashMap<Long, ArrayList<Like>>();
    private final ArrayList<Notification> mNotifications = new ArrayList<Notification>();
    private final HashMap<Long, VisitInteractorImpl.Detail> mVisitDetails = new HashMap<Long, VisitInteractorImpl.Detail>();
    /**
     * Ids of visits deleted here; withoutRemoved filters them out of later lists until
     * setVisitDetail stores a detail for the same id again.
     */
    private final Set<Long> mRemovedVisits = new HashSet<Long>();

    public ApiImpl(String dataDirectory, HttpConfig httpConfig, Http http, EventLoop eventLoop, ThreadLauncher threadLauncher) {
        mRootDir = dataDirectory;
        mBaseConfig = httpConfig;
        mHttp = http;
        mEventLoop = eventLoop;
        mThreadLauncher = threadLauncher;
        // The subdirectory getters build on mRootDir, so it must be assigned first; mkdirs results
        // are not checked.
        new File(getRootDir()).mkdirs();
        new File(getOutboxDir()).mkdirs();
        new File(getProcessDir()).mkdirs();
        new File(getTrackCacheDir()).mkdirs();
        mSettings = new Settings(dataDirectory);
        // Needs mSettings, so it must come after the Settings line.
        mCurrentUser = readCurrentUser();
        mRest = new RestClient(this, null);
        // The log reads mCurrentUser, which was set two lines above.
        Log.debug("core: created in " + dataDirectory + (loggedIn() ? ", logged in as " + mCurrentUser.getUserId() : ""));
    }

    // ---- plumbing for the interactors

    Http http() {
        return mHttp;
    }

    /**
     * A new config is built on every call from the current stored tokens, so a login or logout
     * takes effect on the next request without rebuilding anything.
     */
    HttpConfig signedConfig() {
        return new HttpConfig(mBaseConfig.getScheme(), mBaseConfig.getHost(), mBaseConfig.getApi(),
                mBaseConfig.getConsumerToken(), mBaseConfig.getConsumerSecret(),
                mSettings.getString(KEY_ACCESS_TOKEN), mSettings.getString(KEY_ACCESS_SECRET));
    }

    /**
     * Same server and consumer keys, but the access token and secret are empty.
     */
    HttpConfig anonymousConfig() {
        return new HttpConfig(mBaseConfig.getScheme(), mBaseConfig.getHost(), mBaseConfig.getApi(),
                mBaseConfig.getConsumerToken(), mBaseConfig.getConsumerSecret(), "", "");
    }

    /**
     * Runs r later on the event loop.
     */
    void post(final Runnable r) {
        // Wraps the Runnable so it runs on the event loop; with AndroidEventLoop that means later
        // on the main thread.
        mEventLoop.post(new AsyncTask() {
            @Override
            public void execute() {
                r.run();
            }
        });
    }

    void startThread(String name, final Runnable r) {
        // Each call gets its own thread through the launcher; nothing limits how many run at once.
        mThreadLauncher.start(name, new AsyncTask() {
            @Override
            public void execute() {
                r.run();
            }
        });
    }

    Settings settings() {
        return mSettings;
    }

    /**
     * Stores the token pair and the user that login or signup returned.
     */
    void storeLogin(String token, String secret, User user) {
        mSettings.setString(KEY_ACCESS_TOKEN, token);
        mSettings.setString(KEY_ACCESS_SECRET, secret);
        setCurrentUser(user);
        // Copies the account's units only when no local choice exists: stored "" with user units
        // "imperial" gives "imperial", but a stored "metric" is kept.
        if (mSettings.getString(SETTING_UNITS).length() == 0 && user.getUnits().length() > 0) {
            mSettings.setString(SETTING_UNITS, user.getUnits());
        }
    }

    synchronized void setCurrentUser(User user) {
        // Persists the copy as JSON under KEY_CURRENT_USER so the next constructor restores the
        // same user.
        mCurrentUser = JsonMappers.copyUser(user, true, user.getFollowerCount(), user.getFollowingCount(), false);
        mSettings.setString(KEY_CURRENT_USER, JsonMappers.toJson(mCurrentUser).toString());
    }

    /**
     * Takes a freshly loaded user as the current one when it is the logged-in user.
     */
    synchronized void updateCurrentUserIfMe(User user) {
        // Id 0 marks the blank user, so a loaded user without an id never replaces the current
        // one.
        if (loggedIn() && user.getUserId() != 0 && user.getUserId() == mCurrentUser.getUserId()) {
            setCurrentUser(user);
        }
    }

    synchronized void adjustFollowingCount(int delta) {
        // No account to adjust for the blank user.
        if (mCurrentUser.getUserId() == 0) {
            return;
        }
        // Clamped at zero: following 0 with delta -1 stays 0 instead of going to -1.
        long count = Math.max(0, mCurrentUser.getFollowingCount() + delta);
        setCurrentUser(JsonMappers.copyUser(mCurrentUser, true, mCurrentUser.getFollowerCount(), count, false));
    }

    long currentUserId() {
        return currentUser().getUserId();
    }

    /**
     * Falls back to a blank user with id 0 when the JSON is missing or fails to parse; the token
     * may still be stored, so loggedIn can be true with a blank user.
     */
    private User readCurrentUser() {
        String json = mSettings.getString(KEY_CURRENT_USER);
        if (json.length() > 0) {
            try {
                JsonObject o = JsonParser.parseString(json).getAsJsonObject();
                User user = JsonMappers.user(o, 0);
                return JsonMappers.copyUser(user, true, user.getFollowerCount(), user.getFollowingCount(), false);
            } catch (Exception e) {
                Log.warn("core: stored user unreadable: " + e);
            }
        }
        return JsonMappers.blankUser(0);
    }

    /**
     * Parses the stored JSON on each call and returns a blank visit when it is missing or
     * unreadable.
     */
    synchronized Visit lastVisit() {
        String json = mSettings.getString(KEY_LAST_VISIT);
        if (json.length() > 0) {
            try {
                return JsonMappers.visit(JsonParser.parseString(json).getAsJsonObject());
            } catch (Exception e) {
                Log.warn("core: stored visit unreadable: " + e);
            }
        }
        return JsonMappers.blankVisit();
    }

    synchronized void setLastVisit(Visit visit) {
        mSettings.setString(KEY_LAST_VISIT, JsonMappers.toJson(visit).toString());
    }

    /**
     * Marks the id so later lists drop it, forgets its cached detail, and clears the stored last
     * visit only when that visit is the one removed.
     */
    synchronized void visitRemoved(long visitId) {
        mRemovedVisits.add(visitId);
        mVisitDetails.remove(visitId);
        if (lastVisit().getVisitId() == visitId) {
            mSettings.remove(KEY_LAST_VISIT);
        }
    }

    /**
     * Builds a new list and leaves the argument untouched.
     */
    synchronized ArrayList<Visit> withoutRemoved(ArrayList<Visit> visits) {
        ArrayList<Visit> list = new ArrayList<Visit>();
        for (Visit v : visits) {
            if (!mRemovedVisits.contains(v.getVisitId())) {
                list.add(v);
            }
        }
        return list;
    }

    synchronized VisitInteractorImpl.Detail visitDetail(long visitId) {
        return mVisitDetails.get(visitId);
    }

    /**
     * A null detail just drops the cache entry; a real one also clears the removed mark, so a
     * visit loaded again shows up in lists again.
     */
    synchronized void setVisitDetail(long visitId, VisitInteractorImpl.Detail detail) {
        if (detail == null) {
            mVisitDetails.remove(visitId);
        } else {
            mVisitDetails.put(visitId, detail);
            mRemovedVisits.remove(visitId);
        }
    }

    // ---- story and notification caches

    /**
     * Stories with their likes and comments, parsed off the event loop.
     */
    static final class StoryPage {
        final ArrayList<Story> stories = new ArrayList<Story>();
        final HashMap<Long, ArrayList<Comment>> comments = new HashMap<Long, ArrayList<Comment>>();
        final HashMap<Long, ArrayList<Like>> likes = new HashMap<Long, ArrayList<Like>>();

        /**
         * Built in a RestClient parse callback outside any lock; storeStories then merges it under
         * the lock. Each story's comments and likes come from that story's own JSON object.
         */
        StoryPage(JsonObject data) {
            for (JsonObject o : JsonMappers.objects(data, "stories")) {
                Story story = JsonMappers.story(o);
                stories.add(story);
                comments.put(story.getStoryId(), JsonMappers.comments(o));
                likes.put(story.getStoryId(), JsonMappers.likes(o));
            }
        }
    }

    /**
     * Replaces the story cache and returns how many of its stories were not there before.
     */
    synchronized int storeStories(StoryPage page) {
        HashSet<Long> known = new HashSet<Long>();
        for (Story s : mStories) {
            known.add(s.getStoryId());
        }
        int fresh = 0;
        for (Story s : page.stories) {
            if (!known.contains(s.getStoryId())) {
                fresh++;
            }
        }
        mStories.clear();
        mStories.addAll(page.stories);
        mStoryComments.putAll(page.comments);
        mStoryLikes.putAll(page.likes);
        return fresh;
    }

    /**
     * Replaces every cached story with the same id but never adds a story that is not cached. Null
     * lists leave the cached comments or likes as they were; non-null ones are copied, so later
     * changes by the caller do not reach the cache.
     */
    synchronized void storeStory(Story story, ArrayList<Comment> comments, ArrayList<Like> likes) {
        for (int i = 0; i < mStories.size(); i++) {
            if (mStories.get(i).getStoryId() == story.getStoryId()) {
                mStories.set(i, story);
            }
        }
        if (comments != null) {
            mStoryComments.put(story.getStoryId(), new ArrayList<Comment>(comments));
        }
        if (likes != null) {
            mStoryLikes.put(story.getStoryId(), new ArrayList<Like>(likes));
        }
    }

    synchronized Story cachedStory(long storyId) {
        for (Story s : mStories) {
            if (s.getStoryId() == storyId) {
                return s;
            }
        }
        return null;
    }

    /**
     * Returns a copy, or an empty list when none is cached, so callers may change the result
     * freely.
     */
    synchronized ArrayList<Comment> commentsForStory(long storyId) {
        ArrayList<Comment> list = mStoryComments.get(storyId);
        return list == null ? new ArrayList<Comment>() : new ArrayList<Comment>(list);
    }

    synchronized ArrayList<Like> likesForStory(long storyId) {
        ArrayList<Like> list = mStoryLikes.get(storyId);
        return list == null ? new ArrayList<Like>() : new ArrayList<Like>(list);
    }

    synchronized void storeStoryComments(long storyId, ArrayList<Comment> comments) {
        mStoryComments.put(storyId, new ArrayList<Comment>(comments));
    }

    /**
     * Appends to the cached list in place and raises the cached story's comment count by one. The
     * nested calls re-enter the lock this thread already holds, which Java allows.
     */
    synchronized void addStoryComment(long storyId, Comment comment) {
        ArrayList<Comment> list = mStoryComments.get(storyId);
        if (list == null) {
            list = new ArrayList<Comment>();
            mStoryComments.put(storyId, list);
        }
        list.add(comment);
        Story story = cachedStory(storyId);
        if (story != null) {
            storeStory(JsonMappers.copyStory(story, story.getIsLiked(), story.getNumberOfLikes(),
                    story.getNumberOfComments() + 1), null, null);
        }
    }

    /**
     * Records a like or unlike of the current user on a cached story.
     */
    synchronized void storyLiked(long storyId, boolean liked, Story fromServer) {
        // A copy of the cached likes, so nothing is changed until storeStory or the put below
        // stores it.
        ArrayList<Like> likes = likesForStory(storyId);
        User me = currentUser();
        // Walks backwards so removing an index does not skip the entry after it; every like by the
        // current user is dropped before at most one is added back.
        for (int i = likes.size() - 1; i >= 0; i--) {
            if (likes.get(i).getUserId() == me.getUserId()) {
                likes.remove(i);
            }
        }
        if (liked) {
            likes.add(new Like(storyId, "Story", (me.getFirstName() + " " + me.getLastName()).trim(), me.getUserId()));
        }
        // Uses the server's story only when its id matches; otherwise the cached one, which may be
        // null.
        Story story = fromServer != null && fromServer.getStoryId() == storyId ? fromServer : cachedStory(storyId);
        if (story != null) {
            // Without a server story the count comes from the local list: 3 likes including mine,
            // then an unlike, gives 2.
            long count = fromServer != null ? story.getNumberOfLikes() : likes.size();
            storeStory(JsonMappers.copyStory(story, liked, count, story.getNumberOfComments()), null, likes);
        } else {
            // No cached story to update, so only the likes list is stored.
            mStoryLikes.put(storyId, likes);
        }
    }

    /**
     * Replaces the notification cache and returns how many ids were not there before.
     */
    synchronized int storeNotifications(ArrayList<Notification> notifications) {
        HashSet<Long> known = new HashSet<Long>();
        for (Notification n : mNotifications) {
            known.add(n.getNotificationId());
        }
        int fresh = 0;
        for (Notification n : notifications) {
            if (!known.contains(n.getNotificationId())) {
                fresh++;
            }
        }
        mNotifications.clear();
        mNotifications.addAll(notifications);
        return fresh;
    }

    synchronized ArrayList<Notification> notifications() {
        return new ArrayList<Notification>(mNotifications);
    }

    /**
     * Reads the arguments as key/value pairs: a trailing key with no value is dropped, a null
     * value becomes "", and a repeated key keeps its last value. params("a", null, "b") gives
     * {a=""}.
     */
    static HashMap<String, String> params(String... keysAndValues) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1] == null ? "" : keysAndValues[i + 1]);
        }
        return map;
    }

    // ---- settings

    @Override
    public void setStringSettingForKey(String key, String value) {
        mSettings.setString(key, value);
    }

    @Override
    public void setIntegerSettingForKey(String key, long value) {
        mSettings.setInteger(key, value);
    }

    @Override
    public void setDoubleSettingForKey(String key, double value) {
        mSettings.setDouble(key, value);
    }

    @Override
    public void setBoolSettingsForKey(String key, boolean value) {
        mSettings.setBool(key, value);
    }

    @Override
    public String getSettingStringForKey(String key) {
        return mSettings.getString(key);
    }

    @Override
    public long getSettingIntegerForKey(String key) {
        return mSettings.getInteger(key);
    }

    @Override
    public double getSettingDoubleForKey(String key) {
        return mSettings.getDouble(key);
    }

    @Override
    public boolean getSettingBoolForKey(String key) {
        return mSettings.getBool(key);
    }

    @Override
    public boolean isImperial() {
        // A local units setting wins; when it is empty the current user's units decide. Anything
        // other than exactly "imperial", including "", counts as metric.
        String units = mSettings.getString(SETTING_UNITS);
        if (units.length() == 0) {
            units = currentUser().getUnits();
        }
        return "imperial".equals(units);
    }

    // ---- login state

    @Override
    public boolean loggedIn() {
        // Only the token counts, so this can be true while the current user is still the blank
        // one.
        return mSettings.getString(KEY_ACCESS_TOKEN).length() > 0;
    }

    @Override
    public synchronized User currentUser() {
        return mCurrentUser;
    }

    @Override
    public void logout() {
        // The signed-out account's own links go with it.
        mSettings.remove(KEY_ACCESS_TOKEN, KEY_ACCESS_SECRET, KEY_CURRENT_USER, KEY_LAST_VISIT,
                SETTING_FACEBOOK_TOKEN_KEY, SETTING_IS_FACEBOOK_CONNECTED_KEY,
                SETTING_DROPBOX_TOKEN_KEY, SETTING_DROPBOX_SECRET_KEY, SETTING_IS_DROPBOX_CONNECTED_KEY,
                SETTING_TWITTER_TOKEN_KEY, SETTING_TWITTER_SECRET_KEY, SETTING_IS_TWITTER_CONNECTED_KEY);
        mRest.forceStop();
        synchronized (this) {
            mCurrentUser = JsonMappers.blankUser(0);
            mStories.clear();
            mStoryComments.clear();
            mStoryLikes.clear();
            mNotifications.clear();
            mVisitDetails.clear();
            mRemovedVisits.clear();
        }
        Log.info("core: logged out");
    }

    @Override
    public void followFriend(long friendId, String name) {
        mRest.send("POST", "users/" + friendId + "/follow", null, null, false, true, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (success) {
                    // The following count is changed locally only after the server reports
                    // success; nothing is fetched again.
                    adjustFollowingCount(1);
                }
            }
        });
    }

    @Override
    public void unfollowFriend(long friendId) {
        mRest.send("POST", "users/" + friendId + "/unfollow", null, null, false, true, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (success) {
                    adjustFollowingCount(-1);
                }
            }
        });
    }

    @Override
    public Story storyWithId(long storyId) {
        return null;
    }

    @Override
    public void updateNewsfeed(final String tag, final ApiUpdateHandler handler) {
        // Logged out: the failure with 0 changes is still posted, so the handler is always called
        // later and never inside this call.
        if (!loggedIn()) {
            post(new Runnable() {
                @Override
                public void run() {
                    handler.apiUpdateOperationCompleted(tag, false, 0);
                }
            });
            return;
        }
        // two requests; the handler hears once, after both
        final int[] pending = {2};
        final boolean[] allOk = {true};
        final long[] changes = {0};
        final StoryPage[] page = new StoryPage[1];
        final ArrayList<Notification> notifications = new ArrayList<Notification>();
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (--pending[0] == 0) {
                    handler.apiUpdateOperationCompleted(tag, allOk[0], changes[0]);
                }
            }
        };
        mRest.send("GET", "stories", params("type", String.valueOf(Story.STORY_TYPE_ANY), "limit", NEWSFEED_LIMIT),
                null, false, true, new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        // parse fills the slot; done reads it only on success, so page[0] is not
                        // used when parsing was skipped.
                        page[0] = new StoryPage(data);
                    }

                    @Override
                    void done(boolean success) {
                        if (success) {
                            changes[0] += storeStories(page[0]);
                        }
                        allOk[0] &= success;
                        finish.run();
                    }
                });
        mRest.send("GET", "users/self/notifications", params("limit", NOTIFICATIONS_LIMIT),
                null, false, true, new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        notifications.addAll(JsonMappers.notifications(data));
                    }

                    @Override
                    void done(boolean success) {
                        if (success) {
                            changes[0] += storeNotifications(notifications);
                        }
                        allOk[0] &= success;
                        finish.run();
                    }
                });
    }

    /**
     * Refreshes the notification cache in the background (E12), with no callback.
     */
    void refreshNotifications() {
        // Logged out: no request is sent.
        if (!loggedIn()) {
            return;
        }
        final ArrayList<Notification> notifications = new ArrayList<Notification>();
        mRest.send("GET", "users/self/notifications", params("limit", NOTIFICATIONS_LIMIT),
                null, false, true, new RestClient.Call() {
                    @Override
                    void parse(JsonObject data) {
                        notifications.addAll(JsonMappers.notifications(data));
                    }

                    @Override
                    void done(boolean success) {
                        if (success) {
                            // The fresh count is not used here; only the cache is replaced.
                            storeNotifications(notifications);
                        }
                    }
                });
    }

    // ---- sports

    @Override
    public synchronized ArrayList<Sport> allSports() {
        return new ArrayList<Sport>(mSports.values());
    }

    @Override
    public synchronized void registerSport(Sport sport) {
        mSports.remove(sport.getKey());
        mSports.put(sport.getKey(), sport);
    }

    @Override
    public synchronized Sport currentSport() {
        // A stored key wins. The stored name is used when present, otherwise the registered
        // sport's name, otherwise "". A new Sport is returned on every call.
        String key = mSettings.getString(KEY_CURRENT_SPORT_KEY);
        if (key.length() > 0) {
            String name = mSettings.getString(KEY_CURRENT_SPORT_NAME);
            if (name.length() == 0) {
                Sport registered = mSports.get(key);
                name = registered == null ? "" : registered.getName();
            }
            return new Sport(name, key);
        }
        return defaultSport();
    }

    @Override
    public synchronized void setCurrentSport(Sport sport) {
        // Passing null stores empty strings, so currentSport falls back to defaultSport.
        mSettings.setString(KEY_CURRENT_SPORT_NAME, sport == null ? "" : sport.getName());
        mSettings.setString(KEY_CURRENT_SPORT_KEY, sport == null ? "" : sport.getKey());
    }

    @Override
    public synchronized Sport defaultSport() {
        return mDefaultSport == null ? new Sport("", "") : mDefaultSport;
    }

    @Override
    public synchronized void setDefaultSport(Sport sport) {
        mDefaultSport = sport;
    }

    @Override
    public synchronized Sport sportByKey(String key) {
        // An unknown key still gives a Sport carrying that key with an empty name; a null key
        // gives an empty key too.
        Sport sport = key == null ? null : mSports.get(key);
        return sport == null ? new Sport("", key == null ? "" : key) : sport;
    }

    // ---- factories

    @Override
    public ProfileInteractor createProfileInteractor(long userId, ProfileInteractorListener output) {
        // Each factory passes this object, so every interactor works on the same caches, settings
        // and login state.
        return new ProfileInteractorImpl(this, userId, output);
    }

    @Override
    public SessionListInteractor createSessionListInteractor(long userId, SessionListListener output) {
        return null;
    }

    @Override
    public WelcomeInteractor createWelcomeInteractor(WelcomeInteractorListener output) {
        return new WelcomeInteractorImpl(this, output);
    }

    @Override
    public FriendListInteractor createFriendListInteractor(long userId, boolean following, FriendListInteractorListener output) {
        return new FriendListInteractorImpl(this, userId, following, output);
    }

    @Override
    public NewsFeedInteractor createNewsFeedInteractor(NewsFeedInteractorListener output) {
        return new NewsFeedInteractorImpl(this, output);
    }

    @Override
    public CommentsInteractor createCommentsInteractor(CommentsInteractorListener output) {
        return new CommentsInteractorImpl(this, output);
    }

    @Override
    public VisitInteractor createVisitInteractor(long visitId, long userId, VisitInteractorListener output) {
        return new VisitInteractorImpl(this, visitId, userId, output);
    }

    @Override
    public UserRecordsInteractor createUserRecordsInteractor(long userId, ArrayList<StatInfo> statConfig, UserRecordsListener output) {
        return null;
    }

    @Override
    public LeaderboardInteractor createLeaderboardInteractor(long userId, LeaderboardListener output) {
        return new LeaderboardInteractorImpl(this, userId, output);
    }

    @Override
    public UploadManager createUploadManager(UploadManagerDelegate delegate) {
        return new UploadManagerImpl(this, delegate);
    }

    @Override
    public EditProfileInteractor createEditProfileInteractor(EditProfileListener output) {
        return new EditProfileInteractorImpl(this, output);
    }

    @Override
    public NotificationsInteractor createNotificationsInteractor() {
        return new NotificationsInteractorImpl(this);
    }

    @Override
    public EquipmentDatasource createEquipmentDatasource() {
        return null;
    }

    @Override
    public FindFriendsInteractor createFindFriendsInteractor(FindFriendsInteractorListener output) {
        return new FindFriendsInteractorImpl(this, output);
    }

    @Override
    public NetworkInteractor createNetworkInteractor(NetworkInteractorListener output) {
        return new NetworkInteractorImpl(this, output);
    }

    @Override
    public WearInteractor createWearInteractor(WearInteractorListener output) {
        return new WearInteractorImpl(this, output);
    }

    // ---- directories

    @Override
    public String getRootDir() {
        return mRootDir;
    }

    @Override
    public String getOutboxDir() {
        // Fixed subdirectories of the root, created in the constructor.
        return mRootDir + "/outbox";
    }

    @Override
    public String getProcessDir() {
        return mRootDir + "/process";
    }

    @Override
    public String getTrackCacheDir() {
        return mRootDir + "/tracks";
    }

    @Override
    public void importUserCredentials(String token, String secret, ApiUpdateHandler handler) {
    }

    @Override
    public HashMap<String, JsValue> jsonMap(String path, String jsonString) {
        // Passes the path and JSON text straight to JsonMappers.flatten.
        return JsonMappers.flatten(path, jsonString);
    }
}
