// Part of the stand-in for the app's web service: the in-memory store (accounts, tokens, follows, visits, stories, likes, comments, notifications, locations, firmware) and the JSON it answers with.
package com.dorrevex.stubs.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebServiceStore {

    public static class StoreException extends Exception {
        public final int status;
        public final String id;

        public StoreException(int status, String id, String message) {
            super(message);
            this.status = status;
            this.id = id;
        }
    }

    public static class Account {
        public long id;
        public String email;
        public String password;
        public String firstName = "";
        public String lastName = "";
        public String avatarUrl = "";
        public String sport = "";
        public String units = "metric";
        public String gender = "";
        public String country = "";
        public boolean premium;
        public double weight;
        public long dateOfBirth;
        public long homeLocationId;
        public String bio = "";
        public String equipment = "";
        public String facebookId = "";
        public String facebookToken = "";
        public String registrationId = "";

        public String fullName() {
            return (firstName + " " + lastName).trim();
        }
    }

    public static class Location {
        public long id;
        public String title;
        public String name;
        public String kind;
        public double lat;
        public double lon;
    }

    public static class VisitRecord {
        public long id;
        public long userId;
        public String sport;
        public String deviceType;
        public String equipment = "";
        public String fileName;
        public byte[] raw;
        public long locationId;
        public long updated;
        public String photoPath = "";
        public SessionFileAnalyser.Analysis analysis;
    }

    public static class StoryRecord {
        public long id;
        public long type;
        public long userId;
        public long contextId;
        public long date;
        public long updated;
    }

    public static class CommentRecord {
        public long id;
        public long storyId;
        public long userId;
        public String message;
        public long date;
    }

    public static class NotificationRecord {
        public long id;
        public long toUserId;
        public long fromUserId;
        public String type;
        public String message;
        public long visitId;
        public long storyId;
        public long date;
        public boolean hidden;
    }

    public static class Firmware {
        public String hardware;
        public String version;
        public String minVersion = "";
        public String fileName;
        public String bootFileName;
        public byte[] file;
        public byte[] boot;
        public long released;

        public String zipName() {
            return "trace-firmware-" + hardware + "-" + version + ".zip";
        }
    }

    public static class StoredFile {
        public final String contentType;
        public final byte[] bytes;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private static final String CONSUMER_KEY = "app-client-token";

    private final SecureRandom mRandom = new SecureRandom();
    private final LinkedHashMap<Long, Account> mAccounts = new LinkedHashMap<>();
    private final HashMap<String, Long> mTokens = new HashMap<>();
    private final HashMap<String, String> mSecrets = new HashMap<>();
    private final HashMap<Long, LinkedHashSet<Long>> mFollowing = new HashMap<>();
    private final LinkedHashMap<Long, Location> mLocations = new LinkedHashMap<>();
    private final LinkedHashMap<Long, VisitRecord> mVisits = new LinkedHashMap<>();
    private final LinkedHashMap<Long, StoryRecord> mStories = new LinkedHashMap<>();
    private final HashMap<Long, LinkedHashSet<Long>> mLikes = new HashMap<>();
    private final LinkedHashMap<Long, CommentRecord> mComments = new LinkedHashMap<>();
    private final LinkedHashMap<Long, NotificationRecord> mNotifications = new LinkedHashMap<>();
    private final List<Firmware> mFirmware = new ArrayList<>();
    private final HashMap<String, StoredFile> mFiles = new HashMap<>();
    private final List<String> mVideos = new ArrayList<>();
    private long mNextId = 1;
    private Long mNow;
    private String mBaseUrl = "http://127.0.0.1:18080";

    public WebServiceStore() {
        seed();
    }

    public synchronized void reset() {
        mAccounts.clear();
        mTokens.clear();
        mSecrets.clear();
        mFollowing.clear();
        mLocations.clear();
        mVisits.clear();
        mStories.clear();
        mLikes.clear();
        mComments.clear();
        mNotifications.clear();
        mFirmware.clear();
        mFiles.clear();
        mVideos.clear();
        mNextId = 1;
        mNow = null;
        seed();
    }

    private void seed() {
        addLocation("Verbier", "verbier", "snow", 46.0961, 7.2286);
        addLocation("Zermatt", "zermatt", "snow", 46.0207, 7.7491);
        addLocation("Chamonix", "chamonix", "snow", 45.9237, 6.8694);
        addLocation("Val d'Isere", "val_disere", "snow", 45.4481, 6.9800);
        addLocation("St. Anton", "st_anton", "snow", 47.1297, 10.2682);
        addLocation("Whistler Blackcomb", "whistler_blackcomb", "snow", 50.1163, -122.9574);
        addLocation("Aspen Snowmass", "aspen_snowmass", "snow", 39.2084, -106.9490);
        addLocation("Niseko", "niseko", "snow", 42.8048, 140.6874);
        addLocation("Pipeline", "pipeline", "water", 21.6650, -158.0530);
        addLocation("Mavericks", "mavericks", "water", 37.4950, -122.4970);
        addLocation("Hossegor", "hossegor", "water", 43.6650, -1.4400);
        addLocation("Tarifa", "tarifa", "water", 36.0143, -5.6044);
        addLocation("Jeffreys Bay", "jeffreys_bay", "water", -34.0333, 24.9333);
        addLocation("Nazare", "nazare", "water", 39.6021, -9.0710);
        for (int hw = 1; hw <= 4; hw++) {
            addFirmware("v" + hw, "2.0.0", "");
        }
    }

    // ---- test and server set-up ----

    public synchronized void setBaseUrl(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public synchronized String baseUrl() {
        return mBaseUrl;
    }

    /** Fixes the server clock (ms) for leaderboard periods and new records; null uses the real clock. */
    public synchronized void setNow(Long nowMs) {
        mNow = nowMs;
    }

    public synchronized long now() {
        return mNow != null ? mNow : System.currentTimeMillis();
    }

    public synchronized Location addLocation(String title, String name, String kind, double lat, double lon) {
        Location l = new Location();
        l.id = mNextId++;
        l.title = title;
        l.name = name;
        l.kind = kind;
        l.lat = lat;
        l.lon = lon;
        mLocations.put(l.id, l);
        return l;
    }

    public synchronized Account addAccount(String email, String password, String firstName, String lastName, String sport) {
        Account a = new Account();
        a.id = mNextId++;
        a.email = email.trim();
        a.password = password;
        a.firstName = firstName;
        a.lastName = lastName;
        a.sport = sport == null ? "" : sport;
        mAccounts.put(a.id, a);
        return a;
    }

    public synchronized Account account(long id) {
        return mAccounts.get(id);
    }

    public synchronized Account accountByEmail(String email) {
        for (Account a : mAccounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    public synchronized String[] issueToken(long userId) {
        String token = hex(16);
        String secret = hex(20);
        mTokens.put(token, userId);
        mSecrets.put(token, secret);
        return new String[] {token, secret};
    }

    public synchronized void follow(long followerId, long followedId) {
        LinkedHashSet<Long> set = mFollowing.get(followerId);
        if (set == null) {
            set = new LinkedHashSet<>();
            mFollowing.put(followerId, set);
        }
        if (followerId != followedId && set.add(followedId)) {
            StoryRecord s = newStory(2, followerId, followedId);
            notifyUser(followedId, followerId, "follow", account(followerId).fullName() + " started following you", 0, s.id);
        }
    }

    public synchronized boolean isFollowing(long followerId, long followedId) {
        LinkedHashSet<Long> set = mFollowing.get(followerId);
        return set != null && set.contains(followedId);
    }

    public synchronized List<VisitRecord> visits() {
        return new ArrayList<>(mVisits.values());
    }

    public synchronized VisitRecord visit(long id) {
        return mVisits.get(id);
    }

    public synchronized List<String> videos() {
        return new ArrayList<>(mVideos);
    }

    public synchronized Firmware addFirmware(String hardware, String version, String minVersion) {
        Firmware f = new Firmware();
        f.hardware = hardware;
        f.version = version;
        f.minVersion = minVersion == null ? "" : minVersion;
        f.fileName = "trace-" + hardware + "-" + version + ".bin";
        f.bootFileName = "boot-" + hardware + "-" + version + ".bin";
        f.file = firmwareImage("system", hardware, version, 48 * 1024);
        f.boot = firmwareImage("boot", hardware, version, 8 * 1024);
        f.released = now();
        mFirmware.add(f);
        return f;
    }

    public synchronized void clearFirmware() {
        mFirmware.clear();
    }

    // ---- OAuth ----

    /** The account for the Authorization header, null when no user token is needed and none given. */
    public synchronized Account authenticate(String authorization, boolean needUser) throws StoreException {
        // Only oauth_consumer_key and oauth_token are read from the header here, and the secret
        // that issueToken stores is never used to check a request. An OAuth 1.0 server verifies
        // oauth_signature, which is made with the consumer and token secrets, along with the
        // timestamp and nonce. This stub accepts any header that carries the known consumer key
        // and a known token, whatever its signature.
        Map<String, String> oauth = parseOAuth(authorization);
        if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
            throw new StoreException(401, "oauth_authentication_failed", "unknown consumer key");
        }
        String token = oauth.get("oauth_token");
        if (token == null || token.length() == 0) {
            if (needUser) {
                throw new StoreException(401, "oauth_authentication_failed", "access token required");
            }
            return null;
        }
        Long userId = mTokens.get(token);
        if (userId == null || !mAccounts.containsKey(userId)) {
            if (!needUser) {
                // A call that needs no user (log in, sign up) is not refused for a stale token.
                return null;
            }
            throw new StoreException(401, "oauth_authentication_failed", "unknown access token");
        }
        return mAccounts.get(userId);
    }

    static Map<String, String> parseOAuth(String header) {
        HashMap<String, String> out = new HashMap<>();
        if (header == null) {
            return out;
        }
        String h = header.trim();
        if (h.regionMatches(true, 0, "OAuth ", 0, 6)) {
            h = h.substring(6);
        }
        for (String part : h.split(",")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim();
            String value = part.substring(eq + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            try {
                value = java.net.URLDecoder.decode(value, "UTF-8");
            } catch (Exception e) {
                // kept as is
            }
            out.put(key, value);
        }
        return out;
    }

    // ---- accounts (E1, E2, E3, O1, profile edits) ----

    public synchronized JsonObject login(String email, String password) throws StoreException {
        require(email, "email");
        require(password, "password");
        Account a = accountByEmail(email);
        if (a == null || !a.password.equals(password)) {
            throw new StoreException(401, "invalid_credentials", "wrong e-mail or password");
        }
        return tokenData(a);
    }

    public synchronized JsonObject signup(Map<String, String> p) throws StoreException {
        String email = require(p.get("email"), "email");
        String password = require(p.get("password"), "password");
        if (!email.matches("(?i)^\\S+@\\S+\\.[a-z]+$")) {
            throw new StoreException(400, "invalid_parameters", "bad e-mail");
        }
        if (password.length() < 6) {
            throw new StoreException(400, "invalid_parameters", "password too short");
        }
        if (accountByEmail(email) != null) {
            throw new StoreException(409, "email_taken", "e-mail already registered");
        }
        Account a = addAccount(email, password, str(p.get("first_name")), str(p.get("last_name")), str(p.get("sport")));
        a.country = str(p.get("country"));
        return tokenData(a);
    }

    public synchronized JsonObject loginWithFacebook(Map<String, String> p) throws StoreException {
        String fbId = require(p.get("facebook_id"), "facebook_id");
        Account found = null;
        for (Account a : mAccounts.values()) {
            if (fbId.equals(a.facebookId)) {
                found = a;
            }
        }
        String email = str(p.get("email"));
        if (found == null && email.length() > 0) {
            found = accountByEmail(email);
        }
        if (found == null) {
            require(email, "email");
            found = addAccount(email, hex(12), str(p.get("first_name")), str(p.get("last_name")), "");
        }
        found.facebookId = fbId;
        found.facebookToken = str(p.get("facebook_token"));
        return tokenData(found);
    }

    private JsonObject tokenData(Account a) {
        String[] pair = issueToken(a.id);
        JsonObject data = new JsonObject();
        data.addProperty("token", pair[0]);
        data.addProperty("secret", pair[1]);
        data.add("user", userJson(a, a));
        return data;
    }

    public synchronized JsonObject user(Account viewer, long id) throws StoreException {
        JsonObject data = new JsonObject();
        data.add("user", userJson(needAccount(id), viewer));
        return data;
    }

    public synchronized JsonObject updateUser(Account me, Map<String, String> p) throws StoreException {
        if (p.containsKey("email")) {
            String email = p.get("email").trim();
            Account other = accountByEmail(email);
            if (other != null && other.id != me.id) {
                throw new StoreException(409, "email_taken", "e-mail already registered");
            }
            if (email.length() > 0) {
                me.email = email;
            }
        }
        if (p.containsKey("first_name")) {
            me.firstName = p.get("first_name");
        }
        if (p.containsKey("last_name")) {
            me.lastName = p.get("last_name");
        }
        if (p.containsKey("sport")) {
            me.sport = p.get("sport");
        }
        if (p.containsKey("units")) {
            me.units = p.get("units");
        }
        if (p.containsKey("gender")) {
            me.gender = p.get("gender");
        }
        if (p.containsKey("bio")) {
            me.bio = p.get("bio");
        }
        if (p.containsKey("equipment")) {
            me.equipment = p.get("equipment");
        }
        if (p.containsKey("password") && p.get("password").length() >= 6) {
            me.password = p.get("password");
        }
        try {
            if (p.containsKey("weight")) {
                me.weight = Double.parseDouble(p.get("weight"));
            }
            if (p.containsKey("date_of_birth")) {
                me.dateOfBirth = (long) Double.parseDouble(p.get("date_of_birth"));
            }
            if (p.containsKey("home_location_id")) {
                me.homeLocationId = (long) Double.parseDouble(p.get("home_location_id"));
            }
        } catch (NumberFormatException e) {
            throw new StoreException(400, "invalid_parameters", "bad number");
        }
        return user(me, me.id);
    }

    public synchronized JsonObject updateAvatar(Account me, byte[] image, String contentType) throws StoreException {
        if (image == null || image.length == 0) {
            throw new StoreException(400, "invalid_parameters", "avatar file missing");
        }
        String path = "/files/avatars/" + me.id + "-" + hex(4) + extension(contentType);
        mFiles.put(path, new StoredFile(contentType, image));
        me.avatarUrl = mBaseUrl + path;
        return user(me, me.id);
    }

    public synchronized JsonObject setFacebookCredentials(Account me, Map<String, String> p) throws StoreException {
        me.facebookId = require(p.get("facebook_id"), "facebook_id");
        me.facebookToken = str(p.get("facebook_token"));
        return new JsonObject();
    }

    public synchronized JsonObject registerPushToken(Account me, Map<String, String> p) throws StoreException {
        me.registrationId = require(p.get("registration_id"), "registration_id");
        return new JsonObject();
    }

    // ---- follows, friends (E6 to E11) ----

    public synchronized JsonObject followUser(Account me, long id, boolean follow) throws StoreException {
        Account other = needAccount(id);
        if (follow) {
            follow(me.id, other.id);
        } else {
            LinkedHashSet<Long> set = mFollowing.get(me.id);
            if (set != null) {
                set.remove(other.id);
            }
        }
        JsonObject data = new JsonObject();
        data.add("user", userJson(other, me));
        return data;
    }

    public synchronized JsonObject friends(Account me, long id, boolean following) throws StoreException {
        Account owner = needAccount(id);
        JsonArray list = new JsonArray();
        for (Account a : mAccounts.values()) {
            boolean match = following ? isFollowing(owner.id, a.id) : isFollowing(a.id, owner.id);
            if (!match) {
                continue;
            }
            JsonObject f = new JsonObject();
            f.addProperty("user_id", a.id);
            f.addProperty("first_name", a.firstName);
            f.addProperty("last_name", a.lastName);
            f.addProperty("avatar_url", a.avatarUrl);
            f.addProperty("following", isFollowing(me.id, a.id));
            f.addProperty("follower", isFollowing(a.id, me.id));
            list.add(f);
        }
        JsonObject data = new JsonObject();
        data.add("friends", list);
        return data;
    }

    public synchronized JsonObject findByEmails(Account me, String emailsJson) throws StoreException {
        Set<String> wanted = new LinkedHashSet<>();
        try {
            JsonElement e = JsonParser.parseString(require(emailsJson, "emails"));
            if (e.isJsonArray()) {
                for (JsonElement item : e.getAsJsonArray()) {
                    wanted.add(item.getAsString().trim().toLowerCase(Locale.US));
                }
            } else {
                wanted.add(e.getAsString().trim().toLowerCase(Locale.US));
            }
        } catch (RuntimeException ex) {
            for (String s : emailsJson.split(",")) {
                wanted.add(s.trim().toLowerCase(Locale.US));
            }
        }
        JsonArray list = new JsonArray();
        for (Account a : mAccounts.values()) {
            if (a.id != me.id && wanted.contains(a.email.toLowerCase(Locale.US))) {
                list.add(suggestedJson(a, me));
            }
        }
        JsonObject data = new JsonObject();
        data.add("users", list);
        return data;
    }

    public synchronized JsonObject search(Account me, String q) {
        String term = str(q).trim().toLowerCase(Locale.US);
        JsonArray list = new JsonArray();
        if (term.length() > 0) {
            for (Account a : mAccounts.values()) {
                if (a.id == me.id) {
                    continue;
                }
                if (a.fullName().toLowerCase(Locale.US).contains(term) || a.email.toLowerCase(Locale.US).contains(term)) {
                    list.add(suggestedJson(a, me));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("users", list);
        return data;
    }

    private JsonObject suggestedJson(Account a, Account viewer) {
        JsonObject f = new JsonObject();
        f.addProperty("user_id", a.id);
        f.addProperty("name", a.fullName());
        f.addProperty("avatar_url", a.avatarUrl);
        f.addProperty("following", isFollowing(viewer.id, a.id));
        Location home = homeLocation(a);
        f.addProperty("home_resort", home == null ? "" : home.title);
        JsonArray emails = new JsonArray();
        emails.add(a.email);
        f.add("emails", emails);
        f.addProperty("phone_number", "");
        return f;
    }

    // ---- visits (E4, E18 to E21, E25, O2, track file) ----

    public synchronized JsonObject upload(Account me, String fileName, byte[] file, String sport, String deviceType) throws StoreException {
        if (file == null || file.length == 0) {
            throw new StoreException(400, "invalid_parameters", "session file missing");
        }
        String sportKey = str(sport).length() > 0 ? sport : me.sport;
        VisitRecord v = new VisitRecord();
        v.userId = me.id;
        v.fileName = str(fileName);
        v.raw = file;
        v.sport = sportKey;
        String dt = str(deviceType);
        if (dt.length() == 0) {
            dt = v.fileName.toLowerCase(Locale.US).endsWith(".trz") ? "trace" : "phone";
        }
        v.deviceType = dt;
        v.equipment = me.equipment;
        analyse(v, me);
        v.id = mNextId++;
        v.updated = now();
        mVisits.put(v.id, v);
        StoryRecord s = newStory(1, me.id, v.id);
        s.date = v.analysis.endTime() / 1000;
        JsonObject data = new JsonObject();
        data.add("visit", visitJson(v));
        return data;
    }

    private void analyse(VisitRecord v, Account owner) throws StoreException {
        try {
            double kg = owner.weight > 0 ? owner.weight / 1000.0 : 75.0;
            v.analysis = SessionFileAnalyser.analyse(v.raw, v.sport, kg);
        } catch (IOException e) {
            throw new StoreException(400, "invalid_session_file", e.getMessage());
        }
        SessionFileAnalyser.Point first = v.analysis.first();
        v.locationId = locationFor(first.lat, first.lon, v.analysis.waterMode ? "water" : "snow").id;
    }

    /** The nearest known location within 25 km, else a new one named after the position. */
    private Location locationFor(double lat, double lon, String kind) {
        Location best = null;
        double bestDist = 25000;
        for (Location l : mLocations.values()) {
            double d = SessionFileAnalyser.distance(lat, lon, l.lat, l.lon);
            if (d < bestDist) {
                best = l;
                bestDist = d;
            }
        }
        if (best == null) {
            String title = String.format(Locale.US, "Spot %.2f%s %.2f%s", Math.abs(lat), lat >= 0 ? "N" : "S",
                    Math.abs(lon), lon >= 0 ? "E" : "W");
            best = addLocation(title, title.toLowerCase(Locale.US).replace(' ', '_').replace('.', '_'), kind,
                    SessionFileAnalyser.round(lat, 4), SessionFileAnalyser.round(lon, 4));
        }
        return best;
    }

    public synchronized JsonObject userVisits(Account viewer, long userId, int limit) throws StoreException {
        needAccount(userId);
        List<VisitRecord> list = visitsOf(userId, "");
        JsonArray arr = new JsonArray();
        for (int i = list.size() - 1; i >= 0 && arr.size() < limit; i--) {
            arr.add(visitJson(list.get(i)));
        }
        JsonObject data = new JsonObject();
        data.add("visits", arr);
        return data;
    }

    /**
     * Whether a visit counts for a sport filter: "" is every sport, "snow" every snow visit,
     * "skiers"/"snowboarders" the snow visits of users with that profile sport.
     */
    private boolean sportMatches(String filter, VisitRecord v) {
        if (filter.length() == 0 || filter.equals(v.sport)) {
            return true;
        }
        boolean snowVisit = SessionFileAnalyser.isSnowSport(v.sport) && !v.sport.equals("mountain_bike");
        if (filter.equals("snow")) {
            return snowVisit;
        }
        if (filter.equals("skiers") || filter.equals("snowboarders")) {
            Account owner = mAccounts.get(v.userId);
            return snowVisit && owner != null && filter.equals(owner.sport);
        }
        return false;
    }

    /** Visits of a user, oldest first, of one sport or (sport "") all. */
    private List<VisitRecord> visitsOf(long userId, String sport) {
        List<VisitRecord> out = new ArrayList<>();
        for (VisitRecord v : mVisits.values()) {
            if (v.userId == userId && sportMatches(sport, v)) {
                out.add(v);
            }
        }
        Collections.sort(out, new Comparator<VisitRecord>() {
            @Override
            public int compare(VisitRecord l, VisitRecord r) {
                return Long.compare(l.analysis.startTime(), r.analysis.startTime());
            }
        });
        return out;
    }

    public synchronized JsonObject visitDetail(Account viewer, long id) throws StoreException {
        VisitRecord v = needVisit(id);
        SessionFileAnalyser.Analysis a = v.analysis;
        Location loc = mLocations.get(v.locationId);
        JsonObject data = new JsonObject();
        data.add("visit", visitJson(v));
        data.add("user", userJson(mAccounts.get(v.userId), viewer));
        JsonArray segments = new JsonArray();
        JsonArray trails = new JsonArray();
        for (SessionFileAnalyser.Run run : a.runs) {
            JsonObject s = new JsonObject();
            s.addProperty("segment_id", segmentId(v, run.index));
            s.addProperty("visit_id", v.id);
            s.addProperty("start_time", run.startTime / 1000);
            s.addProperty("lift_name", run.liftStart == null ? "" : "Lift " + run.index);
            s.addProperty("lift_start_latitude", run.liftStart == null ? 0 : run.liftStart.lat);
            s.addProperty("lift_start_longitude", run.liftStart == null ? 0 : run.liftStart.lon);
            s.addProperty("lift_end_latitude", run.liftEnd == null ? 0 : run.liftEnd.lat);
            s.addProperty("lift_end_longitude", run.liftEnd == null ? 0 : run.liftEnd.lon);
            s.addProperty("track_id", run.trackId);
            s.add("stats_data", numbers(run.stats));
            segments.add(s);
            JsonObject t = new JsonObject();
            t.addProperty("trail_id", segmentId(v, run.index));
            t.addProperty("segment_id", segmentId(v, run.index));
            t.addProperty("visit_id", v.id);
            t.addProperty("trail_key", loc.name + "-" + run.trailType + "-" + run.index);
            t.addProperty("location", loc.title);
            t.addProperty("name", (a.waterMode ? "Wave " : "Run ") + run.index);
            t.addProperty("trail_type", run.trailType);
            t.addProperty("start_time", run.startTime / 1000);
            t.addProperty("end_time", run.endTime / 1000);
            trails.add(t);
        }
        data.add("segments", segments);
        JsonArray events = new JsonArray();
        int n = 0;
        for (SessionFileAnalyser.Event e : a.events) {
            n++;
            JsonObject o = new JsonObject();
            o.addProperty("event_id", v.id * 100000 + n);
            o.addProperty("visit_id", v.id);
            o.addProperty("segment_id", segmentId(v, e.runIndex));
            o.addProperty("offset", e.time / 1000);
            o.addProperty("event_type", e.type);
            JsonObject stats = numbers(e.stats);
            if (e.bottomTurn != null) {
                stats.add("bottom_turn", numbers(e.bottomTurn));
            }
            o.add("stats_data", stats);
            events.add(o);
        }
        data.add("events", events);
        data.add("trails", trails);
        data.add("weather", visitWeather(v, loc));
        StoryRecord story = storyFor(1, v.id);
        data.add("story", story == null ? JsonNull.INSTANCE : storyJson(story, viewer, true));
        data.add("personal_records", personalRecordsOf(v));
        return data;
    }

    private static long segmentId(VisitRecord v, int runIndex) {
        return v.id * 1000 + runIndex;
    }

    public synchronized JsonObject deleteVisit(Account me, long id) throws StoreException {
        VisitRecord v = ownVisit(me, id);
        mVisits.remove(v.id);
        StoryRecord s = storyFor(1, v.id);
        if (s != null) {
            removeStory(s);
        }
        for (NotificationRecord n : new ArrayList<>(mNotifications.values())) {
            if (n.visitId == v.id) {
                mNotifications.remove(n.id);
            }
        }
        mFiles.remove(v.photoPath);
        return new JsonObject();
    }

    public synchronized JsonObject reprocessVisit(Account me, long id, String sport) throws StoreException {
        VisitRecord v = ownVisit(me, id);
        String old = v.sport;
        v.sport = require(sport, "sport");
        try {
            analyse(v, me);
        } catch (StoreException e) {
            v.sport = old;
            throw e;
        }
        v.updated = now();
        JsonObject data = new JsonObject();
        data.add("visit", visitJson(v));
        return data;
    }

    public synchronized JsonObject visitPhoto(Account me, long id, byte[] image, String contentType) throws StoreException {
        VisitRecord v = ownVisit(me, id);
        if (image == null || image.length == 0) {
            throw new StoreException(400, "invalid_parameters", "photo file missing");
        }
        mFiles.remove(v.photoPath);
        v.photoPath = "/files/photos/" + v.id + "-" + hex(4) + extension(contentType);
        mFiles.put(v.photoPath, new StoredFile(contentType, image));
        v.updated = now();
        StoryRecord s = storyFor(1, v.id);
        if (s != null) {
            s.updated = now() / 1000;
        }
        JsonObject data = new JsonObject();
        data.addProperty("session_sheet_url", sheetUrl(v));
        return data;
    }

    public synchronized JsonObject visitComment(Account me, long id, Map<String, String> p, byte[] image, String contentType) throws StoreException {
        VisitRecord v = ownVisit(me, id);
        if (p.containsKey("equipment")) {
            v.equipment = p.get("equipment");
        }
        String comment = str(p.get("comment")).trim();
        StoryRecord s = storyFor(1, v.id);
        if (comment.length() > 0 && s != null) {
            addComment(me, s, comment);
        }
        if (image != null && image.length > 0) {
            visitPhoto(me, id, image, contentType);
        }
        return new JsonObject();
    }

    public synchronized JsonObject uploadVideo(Account me, String fileName, byte[] video) throws StoreException {
        if (video == null || video.length == 0) {
            throw new StoreException(400, "invalid_parameters", "video file missing");
        }
        String path = "/files/videos/" + me.id + "-" + hex(4) + "-" + str(fileName).replaceAll("[^A-Za-z0-9._-]", "_");
        mFiles.put(path, new StoredFile("video/mp4", video));
        mVideos.add(path);
        return new JsonObject();
    }

    private VisitRecord needVisit(long id) throws StoreException {
        VisitRecord v = mVisits.get(id);
        if (v == null) {
            throw new StoreException(404, "not_found", "no visit " + id);
        }
        return v;
    }

    private VisitRecord ownVisit(Account me, long id) throws StoreException {
        VisitRecord v = needVisit(id);
        if (v.userId != me.id) {
            throw new StoreException(403, "forbidden", "not your visit");
        }
        return v;
    }

    private JsonObject visitJson(VisitRecord v) {
        SessionFileAnalyser.Analysis a = v.analysis;
        Location loc = mLocations.get(v.locationId);
        JsonObject o = new JsonObject();
        o.addProperty("visit_id", v.id);
        o.addProperty("user_id", v.userId);
        o.addProperty("visit_date", dateTime(a.startTime()));
        o.addProperty("update_time", dateTime(v.updated));
        o.addProperty("device_type", v.deviceType);
        o.addProperty("equipment", v.equipment);
        o.addProperty("location_name", loc.title);
        o.addProperty("location_id", loc.id);
        o.addProperty("segment_count", a.runs.size());
        o.addProperty("season", season(a.startTime(), v.sport));
        o.addProperty("session_sheet_url", sheetUrl(v));
        o.addProperty("track_url", mBaseUrl + "/files/tracks/" + v.id + ".json");
        o.addProperty("track_paddle_url", a.waterMode ? mBaseUrl + "/files/tracks/" + v.id + "-paddle.json" : "");
        o.addProperty("synced", true);
        o.addProperty("sport", v.sport);
        o.add("stats_data", numbers(a.stats));
        return o;
    }

    private String sheetUrl(VisitRecord v) {
        if (v.photoPath.length() > 0) {
            return mBaseUrl + v.photoPath;
        }
        return mBaseUrl + "/files/sheets/" + v.id + ".png";
    }

    /** The track file: one segment per run (its id is the run's track_id) with [time,lat,lon,alt,speed] points. */
    public synchronized String trackFile(long visitId, boolean paddle) {
        VisitRecord v = mVisits.get(visitId);
        if (v == null) {
            return null;
        }
        SessionFileAnalyser.Analysis a = v.analysis;
        JsonArray segments = new JsonArray();
        if (!paddle) {
            for (SessionFileAnalyser.Run run : a.runs) {
                segments.add(trackSegment(run.trackId, a.points, run.from, run.to));
            }
        } else {
            int from = 0;
            int n = 0;
            for (SessionFileAnalyser.Run run : a.runs) {
                if (run.from - from >= 2) {
                    segments.add(trackSegment(String.format(Locale.US, "paddle-%d", ++n), a.points, from, run.from));
                }
                from = run.to;
            }
            if (a.points.size() - 1 - from >= 2) {
                segments.add(trackSegment(String.format(Locale.US, "paddle-%d", ++n), a.points, from, a.points.size() - 1));
            }
        }
        JsonObject root = new JsonObject();
        root.add("segments", segments);
        return root.toString();
    }

    private static JsonObject trackSegment(String id, List<SessionFileAnalyser.Point> points, int from, int to) {
        JsonArray arr = new JsonArray();
        for (int i = from; i <= to; i++) {
            SessionFileAnalyser.Point p = points.get(i);
            JsonArray pt = new JsonArray();
            pt.add(p.time / 1000.0);
            pt.add(p.lat);
            pt.add(p.lon);
            pt.add(p.alt);
            pt.add(p.speed);
            arr.add(pt);
        }
        JsonObject seg = new JsonObject();
        seg.addProperty("segment_id", id);
        seg.add("points", arr);
        return seg;
    }

    /** A PNG of the whole track (runs drawn darker) for visits without a photo. */
    public synchronized byte[] sessionSheet(long visitId) {
        VisitRecord v = mVisits.get(visitId);
        if (v == null) {
            return null;
        }
        return TrackImage.render(v.analysis);
    }

    public synchronized StoredFile file(String path) {
        return mFiles.get(path);
    }

    // ---- stories, likes, comments, notifications (E12 to E17) ----

    private StoryRecord newStory(long type, long userId, long contextId) {
        StoryRecord s = new StoryRecord();
        s.id = mNextId++;
        s.type = type;
        s.userId = userId;
        s.contextId = contextId;
        s.date = now() / 1000;
        s.updated = s.date;
        mStories.put(s.id, s);
        return s;
    }

    private StoryRecord storyFor(long type, long contextId) {
        for (StoryRecord s : mStories.values()) {
            if (s.type == type && s.contextId == contextId) {
                return s;
            }
        }
        return null;
    }

    private void removeStory(StoryRecord s) {
        mStories.remove(s.id);
        mLikes.remove(s.id);
        for (CommentRecord c : new ArrayList<>(mComments.values())) {
            if (c.storyId == s.id) {
                mComments.remove(c.id);
            }
        }
        for (NotificationRecord n : new ArrayList<>(mNotifications.values())) {
            if (n.storyId == s.id) {
                mNotifications.remove(n.id);
            }
        }
    }

    private StoryRecord needStory(long id) throws StoreException {
        StoryRecord s = mStories.get(id);
        if (s == null) {
            throw new StoreException(404, "not_found", "no story " + id);
        }
        return s;
    }

    /** The viewer's feed: stories by the viewer, by the users the viewer follows and follows of the viewer, newest first. */
    public synchronized JsonObject stories(Account me, long type, int limit) {
        List<StoryRecord> list = new ArrayList<>();
        for (StoryRecord s : mStories.values()) {
            boolean aboutMe = s.type == 2 && s.contextId == me.id;
            if ((type < 0 || s.type == type) && (s.userId == me.id || aboutMe || isFollowing(me.id, s.userId))) {
                list.add(s);
            }
        }
        Collections.sort(list, new Comparator<StoryRecord>() {
            @Override
            public int compare(StoryRecord l, StoryRecord r) {
                return l.date != r.date ? Long.compare(r.date, l.date) : Long.compare(r.id, l.id);
            }
        });
        JsonArray arr = new JsonArray();
        for (StoryRecord s : list) {
            if (arr.size() >= limit) {
                break;
            }
            arr.add(storyJson(s, me, true));
        }
        JsonObject data = new JsonObject();
        data.add("stories", arr);
        return data;
    }

    public synchronized JsonObject like(Account me, long storyId, boolean like) throws StoreException {
        StoryRecord s = needStory(storyId);
        LinkedHashSet<Long> set = mLikes.get(s.id);
        if (set == null) {
            set = new LinkedHashSet<>();
            mLikes.put(s.id, set);
        }
        if (like) {
            if (set.add(me.id) && s.userId != me.id) {
                notifyUser(s.userId, me.id, "like", me.fullName() + " liked your " + storySubject(s), s.type == 1 ? s.contextId : 0, s.id);
            }
        } else {
            set.remove(me.id);
        }
        JsonObject data = new JsonObject();
        data.add("story", storyJson(s, me, true));
        return data;
    }

    public synchronized JsonObject comments(Account me, long storyId) throws StoreException {
        StoryRecord s = needStory(storyId);
        JsonObject data = new JsonObject();
        data.add("comments", commentsJson(s, me));
        return data;
    }

    public synchronized JsonObject comment(Account me, long storyId, String message) throws StoreException {
        StoryRecord s = needStory(storyId);
        String text = require(message, "message").trim();
        if (text.length() == 0) {
            throw new StoreException(400, "invalid_parameters", "empty message");
        }
        CommentRecord c = addComment(me, s, text);
        JsonObject data = new JsonObject();
        data.add("comment", commentJson(c, s, me));
        return data;
    }

    private CommentRecord addComment(Account me, StoryRecord s, String text) {
        CommentRecord c = new CommentRecord();
        c.id = mNextId++;
        c.storyId = s.id;
        c.userId = me.id;
        c.message = text;
        c.date = now() / 1000;
        mComments.put(c.id, c);
        s.updated = c.date;
        if (s.userId != me.id) {
            notifyUser(s.userId, me.id, "comment", me.fullName() + " commented on your " + storySubject(s) + ": " + text,
                    s.type == 1 ? s.contextId : 0, s.id);
        }
        return c;
    }

    private String storySubject(StoryRecord s) {
        if (s.type == 1) {
            VisitRecord v = mVisits.get(s.contextId);
            Location l = v == null ? null : mLocations.get(v.locationId);
            return l == null ? "session" : "session at " + l.title;
        }
        return "post";
    }

    private void notifyUser(long toUserId, long fromUserId, String type, String message, long visitId, long storyId) {
        NotificationRecord n = new NotificationRecord();
        n.id = mNextId++;
        n.toUserId = toUserId;
        n.fromUserId = fromUserId;
        n.type = type;
        n.message = message;
        n.visitId = visitId;
        n.storyId = storyId;
        n.date = now();
        mNotifications.put(n.id, n);
    }

    public synchronized JsonObject notifications(Account me, int limit) {
        List<NotificationRecord> list = new ArrayList<>();
        for (NotificationRecord n : mNotifications.values()) {
            if (n.toUserId == me.id) {
                list.add(n);
            }
        }
        Collections.reverse(list);
        JsonArray arr = new JsonArray();
        for (NotificationRecord n : list) {
            if (arr.size() >= limit) {
                break;
            }
            Account from = mAccounts.get(n.fromUserId);
            Account to = mAccounts.get(n.toUserId);
            StoryRecord s = mStories.get(n.storyId);
            JsonObject o = new JsonObject();
            o.addProperty("notification_id", n.id);
            o.addProperty("date", dateTime(n.date));
            o.addProperty("message", n.message);
            o.addProperty("type", n.type);
            o.addProperty("user_id", n.fromUserId);
            o.addProperty("user_name", from == null ? "" : from.fullName());
            o.addProperty("user_avatar_url", from == null ? "" : from.avatarUrl);
            o.addProperty("visit_id", n.visitId);
            o.addProperty("visit_user_id", n.toUserId);
            o.addProperty("story_id", n.storyId);
            o.addProperty("story_user_name", to == null ? "" : to.fullName());
            o.addProperty("story_image_url", s == null ? "" : storyContextUrl(s));
            o.addProperty("hidden", n.hidden);
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("notifications", arr);
        return data;
    }

    private String storyContextUrl(StoryRecord s) {
        if (s.type == 1) {
            VisitRecord v = mVisits.get(s.contextId);
            return v == null ? "" : sheetUrl(v);
        }
        Account a = mAccounts.get(s.contextId);
        return a == null ? "" : a.avatarUrl;
    }

    private JsonObject storyJson(StoryRecord s, Account viewer, boolean embed) {
        Account owner = mAccounts.get(s.userId);
        LinkedHashSet<Long> likes = mLikes.get(s.id);
        int comments = 0;
        for (CommentRecord c : mComments.values()) {
            if (c.storyId == s.id) {
                comments++;
            }
        }
        JsonObject o = new JsonObject();
        if (s.type == 1) {
            VisitRecord v = mVisits.get(s.contextId);
            Location l = v == null ? null : mLocations.get(v.locationId);
            o.addProperty("context_data", v == null ? "" : numbers(v.analysis.stats).toString());
            o.addProperty("context_id", s.contextId);
            o.addProperty("context_location", l == null ? "" : l.title);
            o.addProperty("context_location_name", l == null ? "" : l.name);
        } else {
            Account other = mAccounts.get(s.contextId);
            o.addProperty("context_data", other == null ? "" : other.fullName());
            o.addProperty("context_id", s.contextId);
            o.addProperty("context_location", "");
            o.addProperty("context_location_name", "");
        }
        o.addProperty("context_url", storyContextUrl(s));
        o.addProperty("date", s.date);
        o.addProperty("story_id", s.id);
        o.addProperty("story_type", s.type);
        o.addProperty("is_liked", likes != null && likes.contains(viewer.id));
        o.addProperty("number_of_comments", comments);
        o.addProperty("number_of_likes", likes == null ? 0 : likes.size());
        o.addProperty("user_id", s.userId);
        o.addProperty("user_image_url", owner == null ? "" : owner.avatarUrl);
        o.addProperty("user_name", owner == null ? "" : owner.fullName());
        o.addProperty("updated_at", dateTime(s.updated * 1000));
        if (embed) {
            JsonArray likeArr = new JsonArray();
            if (likes != null) {
                for (Long id : likes) {
                    Account a = mAccounts.get(id);
                    JsonObject l = new JsonObject();
                    l.addProperty("likable_id", s.id);
                    l.addProperty("likable_type", "Story");
                    l.addProperty("user_name", a == null ? "" : a.fullName());
                    l.addProperty("user_id", id);
                    likeArr.add(l);
                }
            }
            o.add("likes", likeArr);
            o.add("comments", commentsJson(s, viewer));
        }
        return o;
    }

    private JsonArray commentsJson(StoryRecord s, Account viewer) {
        JsonArray arr = new JsonArray();
        for (CommentRecord c : mComments.values()) {
            if (c.storyId == s.id) {
                arr.add(commentJson(c, s, viewer));
            }
        }
        return arr;
    }

    private JsonObject commentJson(CommentRecord c, StoryRecord s, Account viewer) {
        Account a = mAccounts.get(c.userId);
        JsonObject o = new JsonObject();
        o.addProperty("comment_id", c.id);
        o.addProperty("commentable_id", s.id);
        o.addProperty("commentable_type", "Story");
        o.addProperty("date", c.date);
        o.addProperty("is_deletable", c.userId == viewer.id || s.userId == viewer.id);
        o.addProperty("is_like", false);
        o.addProperty("message", c.message);
        o.addProperty("user_id", c.userId);
        o.addProperty("user_image_url", a == null ? "" : a.avatarUrl);
        o.addProperty("user_name", a == null ? "" : a.fullName());
        return o;
    }

    // ---- users ----

    private Account needAccount(long id) throws StoreException {
        Account a = mAccounts.get(id);
        if (a == null) {
            throw new StoreException(404, "not_found", "no user " + id);
        }
        return a;
    }

    /** The home location: the one set in the profile, else the one visited most. */
    private Location homeLocation(Account a) {
        if (a.homeLocationId > 0 && mLocations.containsKey(a.homeLocationId)) {
            return mLocations.get(a.homeLocationId);
        }
        HashMap<Long, Integer> counts = new HashMap<>();
        Location best = null;
        int bestCount = 0;
        for (VisitRecord v : mVisits.values()) {
            if (v.userId != a.id) {
                continue;
            }
            Integer c = counts.get(v.locationId);
            int n = c == null ? 1 : c + 1;
            counts.put(v.locationId, n);
            if (n > bestCount) {
                bestCount = n;
                best = mLocations.get(v.locationId);
            }
        }
        return best;
    }

    JsonObject userJson(Account a, Account viewer) {
        int followers = 0;
        for (Map.Entry<Long, LinkedHashSet<Long>> e : mFollowing.entrySet()) {
            if (e.getValue().contains(a.id) && mAccounts.containsKey(e.getKey())) {
                followers++;
            }
        }
        LinkedHashSet<Long> following = mFollowing.get(a.id);
        Location home = homeLocation(a);
        JsonObject o = new JsonObject();
        o.addProperty("user_id", a.id);
        o.addProperty("email", a.email);
        o.addProperty("first_name", a.firstName);
        o.addProperty("last_name", a.lastName);
        o.addProperty("avatar_url", a.avatarUrl);
        o.addProperty("sport", a.sport);
        o.addProperty("units", a.units);
        o.addProperty("gender", a.gender);
        o.addProperty("me", viewer != null && viewer.id == a.id);
        o.addProperty("premium", a.premium);
        o.addProperty("weight", a.weight);
        o.addProperty("date_of_birth", a.dateOfBirth);
        o.addProperty("home_location_id", home == null ? 0 : home.id);
        o.addProperty("home_location_title", home == null ? "" : home.title);
        o.addProperty("follower_count", followers);
        o.addProperty("following_count", following == null ? 0 : following.size());
        o.addProperty("bio", a.bio);
        o.addProperty("equipment", a.equipment);
        o.addProperty("invite_code", "INV" + Long.toString(a.id * 7919 + 1000, 36).toUpperCase(Locale.US));
        o.addProperty("is_followed", viewer != null && isFollowing(viewer.id, a.id));
        return o;
    }

    // ---- stats and leaderboards (E5, E22, E23, E24) ----

    /** How a stat adds up over visits: "max", "average" or "total", from its name. */
    public static String tallyMethod(String stat) {
        String s = stat.toLowerCase(Locale.US);
        if (s.startsWith("max") || s.contains("longest") || s.contains("sharpest") || s.contains("biggest")
                || s.contains("highest") || s.contains("fastest") || s.startsWith("top_") || s.endsWith("_max")) {
            return "max";
        }
        if (s.startsWith("avg") || s.contains("average") || s.endsWith("_avg") || s.contains("rate")
                || s.contains("per_") || s.equals("distance_stroke") || s.equals("speed_gain_stroke")
                || s.equals("strokes_side")) {
            return "average";
        }
        return "total";
    }

    static double visitValue(VisitRecord v, String stat) {
        Double d = v.analysis.stats.get(stat);
        return d == null ? 0 : d;
    }

    static double tally(String method, List<Double> values) {
        if (values.isEmpty()) {
            return 0;
        }
        double sum = 0, max = -Double.MAX_VALUE;
        for (double d : values) {
            sum += d;
            max = Math.max(max, d);
        }
        if (method.equals("max")) {
            return max;
        }
        if (method.equals("average")) {
            return sum / values.size();
        }
        return sum;
    }

    public synchronized JsonObject stats(long userId, String statsCsv, long days, String sport, String interval) throws StoreException {
        needAccount(userId);
        List<VisitRecord> visits = visitsOf(userId, str(sport));
        long rangeStart = days > 0 ? now() - days * 86400000L : Long.MIN_VALUE;
        JsonArray arr = new JsonArray();
        for (String raw : require(statsCsv, "stats").split(",")) {
            String stat = raw.trim();
            if (stat.length() == 0) {
                continue;
            }
            String method = tallyMethod(stat);
            List<Double> all = new ArrayList<>();
            List<Double> range = new ArrayList<>();
            List<Double> before = new ArrayList<>();
            double pr = 0;
            VisitRecord prVisit = null;
            JsonArray values = new JsonArray();
            LinkedHashMap<Long, List<Double>> months = new LinkedHashMap<>();
            for (VisitRecord v : visits) {
                double value = visitValue(v, stat);
                long start = v.analysis.startTime();
                all.add(value);
                if (prVisit == null || value > pr) {
                    pr = value;
                    prVisit = v;
                }
                if (start < rangeStart) {
                    before.add(value);
                    continue;
                }
                range.add(value);
                if ("month".equals(interval)) {
                    long month = monthStart(start);
                    if (!months.containsKey(month)) {
                        months.put(month, new ArrayList<Double>());
                    }
                    months.get(month).add(value);
                } else {
                    JsonObject point = new JsonObject();
                    point.addProperty("date", start / 1000);
                    point.addProperty("value", value);
                    values.add(point);
                }
            }
            for (Map.Entry<Long, List<Double>> e : months.entrySet()) {
                JsonObject point = new JsonObject();
                point.addProperty("date", e.getKey() / 1000);
                point.addProperty("value", tally(method, e.getValue()));
                values.add(point);
            }
            JsonObject p = new JsonObject();
            p.addProperty("stat_type", stat);
            p.addProperty("average_value", tally("average", all));
            p.addProperty("base_value", method.equals("total") ? tally("total", before) : 0);
            p.addProperty("total_value", tally("total", all));
            p.addProperty("max_value", tally("max", all));
            p.addProperty("min_value", all.isEmpty() ? 0 : -tally("max", negate(all)));
            p.addProperty("range_total", tally("total", range));
            p.addProperty("range_average", tally("average", range));
            p.addProperty("range_max", tally("max", range));
            p.addProperty("range_min", range.isEmpty() ? 0 : -tally("max", negate(range)));
            p.addProperty("personal_record_value", prVisit == null ? 0 : pr);
            p.addProperty("personal_record_visit_id", prVisit == null ? 0 : prVisit.id);
            p.addProperty("personal_record_date", prVisit == null ? 0 : prVisit.analysis.startTime() / 1000);
            p.add("values", values);
            arr.add(p);
        }
        JsonObject data = new JsonObject();
        data.add("progressions", arr);
        return data;
    }

    private static List<Double> negate(List<Double> in) {
        List<Double> out = new ArrayList<>();
        for (double d : in) {
            out.add(-d);
        }
        return out;
    }

    private static long monthStart(long ms) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(ms);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The stats of this visit that are the owner's best (max) over the visits of the same sport. */
    private JsonArray personalRecordsOf(VisitRecord v) {
        JsonArray arr = new JsonArray();
        List<VisitRecord> visits = visitsOf(v.userId, v.sport);
        for (String stat : StatKeys.PROGRESSION_STATS) {
            double value = visitValue(v, stat);
            if (value <= 0) {
                continue;
            }
            boolean best = true;
            for (VisitRecord other : visits) {
                if (other.id != v.id && visitValue(other, stat) >= value) {
                    best = false;
                }
            }
            if (!best) {
                continue;
            }
            try {
                JsonObject all = stats(v.userId, stat, 0, v.sport, "").getAsJsonArray("progressions").get(0).getAsJsonObject();
                arr.add(all);
            } catch (StoreException e) {
                // the owner exists
            }
        }
        return arr;
    }

    public static String season(long ms, String sport) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(ms);
        int year = c.get(Calendar.YEAR);
        if (!SessionFileAnalyser.isWaterSport(sport) && c.get(Calendar.MONTH) < Calendar.JULY) {
            year--;
        }
        return String.valueOf(year);
    }

    public synchronized JsonObject leaderboard(Account me, Map<String, String> p) throws StoreException {
        String stat = require(p.get("stat"), "stat");
        String period = str(p.get("period")).length() == 0 ? "season" : p.get("period");
        String sport = str(p.get("sport"));
        String season = str(p.get("season"));
        long locationId = parseLong(p.get("location_id"), 0);
        String gender = str(p.get("gender"));
        String age = str(p.get("age"));
        boolean following = str(p.get("following")).length() > 0 && !"0".equals(p.get("following"));
        int limit = (int) parseLong(p.get("limit"), 100);
        long now = now();
        String seasonNow = season(now, sport);
        String method = tallyMethod(stat);
        LinkedHashMap<Long, List<VisitRecord>> byUser = new LinkedHashMap<>();
        for (VisitRecord v : mVisits.values()) {
            long start = v.analysis.startTime();
            if (!sportMatches(sport, v)) {
                continue;
            }
            if (locationId > 0 && v.locationId != locationId) {
                continue;
            }
            if (period.equals("day") && !sameUtcDay(start, now)) {
                continue;
            }
            if (period.equals("week") && (start < now - 7 * 86400000L || start > now + 86400000L)) {
                continue;
            }
            if (period.equals("season") && !"all".equals(season)
                    && !season(start, v.sport).equals(season.length() == 0 ? seasonNow : season)) {
                continue;
            }
            Account a = mAccounts.get(v.userId);
            if (a == null || (gender.length() > 0 && !gender.equalsIgnoreCase(a.gender)) || !ageMatches(a, age, now)) {
                continue;
            }
            if (following && a.id != me.id && !isFollowing(me.id, a.id)) {
                continue;
            }
            if (!byUser.containsKey(a.id)) {
                byUser.put(a.id, new ArrayList<VisitRecord>());
            }
            byUser.get(a.id).add(v);
        }
        List<JsonObject> rows = new ArrayList<>();
        for (Map.Entry<Long, List<VisitRecord>> e : byUser.entrySet()) {
            List<Double> values = new ArrayList<>();
            VisitRecord bestVisit = null;
            double bestValue = -Double.MAX_VALUE;
            for (VisitRecord v : e.getValue()) {
                double value = visitValue(v, stat);
                values.add(value);
                if (value > bestValue || (!method.equals("max") && bestVisit != null
                        && v.analysis.startTime() > bestVisit.analysis.startTime())) {
                    bestValue = Math.max(bestValue, value);
                    bestVisit = v;
                }
            }
            double value = tally(method, values);
            if (value <= 0) {
                continue;
            }
            Account a = mAccounts.get(e.getKey());
            JsonObject l = new JsonObject();
            l.addProperty("user_id", a.id);
            l.addProperty("user_name", a.fullName());
            l.addProperty("user_sport", a.sport.length() > 0 ? a.sport : bestVisit.sport);
            l.addProperty("avatar_url", a.avatarUrl);
            l.addProperty("rank", 0);
            l.addProperty("location_name", mLocations.get(bestVisit.locationId).title);
            l.addProperty("stat_value", SessionFileAnalyser.round(value, 2));
            l.addProperty("following", isFollowing(me.id, a.id));
            l.addProperty("visit_id", bestVisit.id);
            rows.add(l);
        }
        Collections.sort(rows, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject l, JsonObject r) {
                int c = Double.compare(r.get("stat_value").getAsDouble(), l.get("stat_value").getAsDouble());
                return c != 0 ? c : Long.compare(l.get("user_id").getAsLong(), r.get("user_id").getAsLong());
            }
        });
        JsonArray leaders = new JsonArray();
        JsonObject mine = null;
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i);
            row.addProperty("rank", i + 1);
            if (row.get("user_id").getAsLong() == me.id) {
                mine = row;
            }
            if (i < limit) {
                leaders.add(row);
            }
        }
        JsonObject data = new JsonObject();
        data.add("leaders", leaders);
        data.add("me", mine == null ? JsonNull.INSTANCE : mine);
        return data;
    }

    private static boolean sameUtcDay(long a, long b) {
        return a / 86400000L == b / 86400000L;
    }

    /** Age filter values "min-max" in years ("" = all). */
    private static boolean ageMatches(Account a, String age, long now) {
        if (age.length() == 0) {
            return true;
        }
        if (a.dateOfBirth == 0) {
            return false;
        }
        String[] parts = age.split("-");
        try {
            double years = (now / 1000.0 - a.dateOfBirth) / (365.25 * 86400);
            int min = Integer.parseInt(parts[0].trim());
            int max = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 200;
            return years >= min && years < max + 1;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public synchronized JsonObject leaderboardConfig(String sport) {
        JsonArray stats = new JsonArray();
        for (String[] s : StatKeys.leaderboardStats(str(sport))) {
            JsonObject o = new JsonObject();
            o.addProperty("name", s[0]);
            o.addProperty("stat", s[1]);
            o.addProperty("key", s[1]);
            o.addProperty("format", s[2]);
            o.addProperty("locked", false);
            o.addProperty("tally_method", tallyMethod(s[1]));
            stats.add(o);
        }
        JsonArray ages = new JsonArray();
        ages.add(choice("All", "all", ""));
        ages.add(choice("Under 18", "under_18", "0-17"));
        ages.add(choice("18 to 29", "18_29", "18-29"));
        ages.add(choice("30 to 44", "30_44", "30-44"));
        ages.add(choice("45 and over", "45_plus", "45-200"));
        JsonArray filters = new JsonArray();
        filters.add(choice("All Users", "all", ""));
        filters.add(choice("Following", "following", "1"));
        JsonObject data = new JsonObject();
        data.add("stats", stats);
        data.add("ages", ages);
        data.add("user_filters", filters);
        return data;
    }

    private static JsonObject choice(String name, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("name_key", key);
        o.addProperty("value", value);
        return o;
    }

    public synchronized JsonObject locations(Map<String, String> p) {
        String q = str(p.get("q")).trim().toLowerCase(Locale.US);
        String sport = str(p.get("sport"));
        String kind = sport.length() == 0 ? "" : SessionFileAnalyser.isWaterSport(sport) ? "water" : "snow";
        final boolean byPosition = p.containsKey("latitude") && p.containsKey("longitude");
        final double lat = byPosition ? parseDouble(p.get("latitude")) : 0;
        final double lon = byPosition ? parseDouble(p.get("longitude")) : 0;
        List<Location> list = new ArrayList<>();
        for (Location l : mLocations.values()) {
            if (kind.length() > 0 && !kind.equals(l.kind)) {
                continue;
            }
            if (q.length() > 0 && !l.title.toLowerCase(Locale.US).contains(q) && !l.name.contains(q)) {
                continue;
            }
            if (byPosition && SessionFileAnalyser.distance(lat, lon, l.lat, l.lon) > 200000) {
                continue;
            }
            list.add(l);
        }
        if (byPosition) {
            Collections.sort(list, new Comparator<Location>() {
                @Override
                public int compare(Location l, Location r) {
                    return Double.compare(SessionFileAnalyser.distance(lat, lon, l.lat, l.lon),
                            SessionFileAnalyser.distance(lat, lon, r.lat, r.lon));
                }
            });
        }
        JsonArray arr = new JsonArray();
        for (Location l : list) {
            JsonObject o = new JsonObject();
            o.addProperty("location_id", l.id);
            o.addProperty("title", l.title);
            o.addProperty("name", l.name);
            o.addProperty("latitude", l.lat);
            o.addProperty("longitude", l.lon);
            arr.add(o);
        }
        JsonObject data = new JsonObject();
        data.add("locations", arr);
        return data;
    }

    // ---- weather and firmware ----

    private JsonObject visitWeather(VisitRecord v, Location loc) {
        SessionFileAnalyser.Point p = v.analysis.first();
        WeatherModel w = WeatherModel.at(p.lat, p.lon);
        long start = v.analysis.startTime();
        long[] sun = WeatherModel.sunriseSunset(p.lat, p.lon, start);
        JsonObject o = new JsonObject();
        o.addProperty("location_id", loc.id);
        o.addProperty("icon", w.icon);
        o.addProperty("sunrise", dateTime(sun[0]));
        o.addProperty("sunset", dateTime(sun[1]));
        o.addProperty("tide", SessionFileAnalyser.round(WeatherModel.tide(p.lon, start), 2));
        o.addProperty("time", dateTime(start));
        o.addProperty("wave_bearing", w.waveBearing);
        o.addProperty("wave_height", w.waveHeight);
        o.addProperty("wave_period", w.wavePeriod);
        o.addProperty("wind_speed", w.windSpeed);
        o.addProperty("wind_strength", w.windStrength);
        o.addProperty("temperature", w.celsius);
        o.addProperty("temperature_min", w.celsiusMin);
        o.addProperty("temperature_max", w.celsiusMax);
        o.addProperty("humidity", w.humidity);
        o.addProperty("pressure", w.pressure);
        o.addProperty("conditions", w.description);
        return o;
    }

    public synchronized String firmwareIndex() {
        long updated = 0;
        JsonArray list = new JsonArray();
        for (Firmware f : mFirmware) {
            updated = Math.max(updated, f.released);
            JsonObject o = new JsonObject();
            o.addProperty("version", f.version);
            o.addProperty("url", mBaseUrl + "/firmware/files/" + f.zipName());
            o.addProperty("hardware", f.hardware);
            o.addProperty("file", f.fileName);
            o.addProperty("file_hash", md5(f.file));
            o.addProperty("boot", f.bootFileName);
            o.addProperty("boot_hash", md5(f.boot));
            if (f.minVersion.length() > 0) {
                o.addProperty("min_firmware_version", f.minVersion);
            }
            list.add(o);
        }
        JsonObject root = new JsonObject();
        root.addProperty("last_updated_at", dateTime(updated == 0 ? now() : updated));
        root.add("firmware", list);
        return root.toString();
    }

    public synchronized byte[] firmwareZip(String zipName) {
        for (Firmware f : mFirmware) {
            if (f.zipName().equals(zipName)) {
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ZipOutputStream zip = new ZipOutputStream(out);
                    zip.putNextEntry(new ZipEntry(f.fileName));
                    zip.write(f.file);
                    zip.closeEntry();
                    zip.putNextEntry(new ZipEntry(f.bootFileName));
                    zip.write(f.boot);
                    zip.closeEntry();
                    zip.close();
                    return out.toByteArray();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** A firmware image: a text header then bytes drawn from a generator seeded by the release. */
    private static byte[] firmwareImage(String part, String hardware, String version, int size) {
        byte[] header = ("TRACE " + part + " firmware " + hardware + " " + version + "\n").getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[size];
        new Random((part + hardware + version).hashCode()).nextBytes(out);
        System.arraycopy(header, 0, out, 0, header.length);
        return out;
    }

    // ---- helpers ----

    static JsonObject numbers(Map<String, Double> map) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, Double> e : map.entrySet()) {
            double d = e.getValue();
            if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                o.addProperty(e.getKey(), (long) d);
            } else {
                o.addProperty(e.getKey(), d);
            }
        }
        return o;
    }

    public static String dateTime(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    static String md5(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(bytes)) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.US, "%02x", x));
        }
        return sb.toString();
    }

    private static String extension(String contentType) {
        String ct = str(contentType).toLowerCase(Locale.US);
        if (ct.contains("png")) {
            return ".png";
        }
        if (ct.contains("gif")) {
            return ".gif";
        }
        return ".jpg";
    }

    static String str(String s) {
        return s == null ? "" : s;
    }

    static String require(String value, String name) throws StoreException {
        if (value == null || value.trim().length() == 0) {
            throw new StoreException(400, "invalid_parameters", "missing " + name);
        }
        return value;
    }

    static long parseLong(String s, long def) {
        try {
            return s == null || s.trim().length() == 0 ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
