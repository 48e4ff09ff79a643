/*
 * Converts the web service's JSON into the core's records and turns users and visits back into
 * JSON, using Gson. Lenient field readers turn missing, null or mistyped values into defaults and
 * coerce between strings, numbers and booleans, and every record builder is made of them. The list
 * builders walk an array under a fixed key and skip items that aren't objects. Dates use a UTC
 * format object created afresh on each call. flatten turns a JSON object into a map from dotted
 * keys to values holding both text and number.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * JSON of the web service to records and back. Missing strings become "", numbers 0, booleans
 * false, dates new Date(0) and lists empty, so no record holds a null.
 */
final class JsonMappers {

    /**
     * Used for both parsing and formatting, so toJson(Visit) writes visit_date in a form date()
     * reads back.
     */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private JsonMappers() {
    }

    // ---- field readers

    static String str(JsonObject o, String key) {
        // A null object, or a missing, JSON null, array or object value, all give ""; JsonNull is
        // not a primitive, so it takes this branch.
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return "";
        }
        // Numbers and booleans come back as their text, so 3 gives "3" and true gives "true".
        return e.getAsString();
    }

    static long lng(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            JsonPrimitive p = e.getAsJsonPrimitive();
            // Booleans map to 1 or 0.
            if (p.isBoolean()) {
                return p.getAsBoolean() ? 1 : 0;
            }
            // The value is parsed as a double and then truncated toward zero, so "12.9" and 12.9
            // both give 12 and -2.7 gives -2.
            return (long) Double.parseDouble(p.getAsString());
        } catch (Exception ex) {
            // Non-numeric text such as "abc" makes parseDouble throw, and the result is 0.
            return 0;
        }
    }

    /**
     * Same coercions as lng but without truncation, so "1.5" gives 1.5.
     */
    static double dbl(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return 0;
        }
        try {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                return p.getAsBoolean() ? 1 : 0;
            }
            return Double.parseDouble(p.getAsString());
        } catch (Exception ex) {
            return 0;
        }
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // Numbers are true when non-zero; strings are true only for "true" in any case or exactly
        // "1", so "yes" or " 1" give false.
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsDouble() != 0;
        }
        String s = p.getAsString();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" in UTC, or a number of epoch seconds.
     */
    static Date date(JsonObject o, String key) {
        // A missing or non-primitive value gives the epoch.
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || !e.isJsonPrimitive()) {
            return new Date(0);
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            // Numbers are epoch seconds scaled to milliseconds before the cast, so 1.5 becomes
            // 1500 ms.
            return new Date((long) (p.getAsDouble() * 1000));
        }
        try {
            // Text that doesn't match the format gives the epoch; DateFormat.parse reads only from
            // the start of the string, so text after a full match is ignored.
            return dateFormat().parse(p.getAsString());
        } catch (ParseException ex) {
            return new Date(0);
        }
    }

    static String formatDate(Date date) {
        // A null date formats as the epoch, 1970-01-01 00:00:00.
        return dateFormat().format(date == null ? new Date(0) : date);
    }

    private static SimpleDateFormat dateFormat() {
        // A new instance on each call because SimpleDateFormat keeps mutable state and is not
        // thread-safe; the fixed locale keeps output independent of device settings.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, java.util.Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * A JSON object's compact text; a string value is taken as is.
     */
    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Unlike str, an object or array value is kept as JSON text instead of becoming "", so
        // stats_data arrives as a String whether the server sends a string or an embedded object.
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // Returns null, not an empty object, when the value is absent or not an object, so callers
        // must check.
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    /**
     * Never returns null: a missing key or non-array gives an empty list, and non-object items are
     * dropped, so [{}, 3, null] yields one object.
     */
    static ArrayList<JsonObject> objects(JsonObject o, String key) {
        ArrayList<JsonObject> list = new ArrayList<JsonObject>();
        JsonElement e = o == null ? null : o.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    list.add(item.getAsJsonObject());
                }
            }
        }
        return list;
    }

    // ---- records

    // The JSON holds date_of_birth in epoch seconds; the User record holds milliseconds, as
    // EditProfileActivity reads it.
    static User user(JsonObject o, long meId) {
        // me is true only when a non-zero meId equals the parsed id, so passing 0 marks no user as
        // the current one.
        long id = lng(o, "user_id");
        return new User(id, str(o, "email"), str(o, "first_name"), str(o, "last_name"), str(o, "avatar_url"),
                str(o, "sport"), str(o, "units"), str(o, "gender"), meId != 0 && id == meId, bool(o, "premium"),
                dbl(o, "weight"), lng(o, "date_of_birth") * 1000, lng(o, "home_location_id"), str(o, "home_location_title"),
                lng(o, "follower_count"), lng(o, "following_count"), str(o, "bio"), str(o, "equipment"),
                str(o, "invite_code"), bool(o, "is_followed"));
    }

    static User blankUser(long userId) {
        // Same id as requested with every other field empty, zero or false.
        return new User(userId, "", "", "", "", "", "", "", false, false, 0, 0, 0, "", 0, 0, "", "", "", false);
    }

    /**
     * Copies every field from u except the me flag, the two counts and isFollowed, which take the
     * arguments.
     */
    static User copyUser(User u, boolean me, long followerCount, long followingCount, boolean isFollowed) {
        return new User(u.getUserId(), u.getEmail(), u.getFirstName(), u.getLastName(), u.getAvatarUrl(), u.getSport(),
                u.getUnits(), u.getGender(), me, u.getPremium(), u.getWeight(), u.getDateOfBirth(),
                u.getHomeLocationId(), u.getHomeLocationTitle(), followerCount, followingCount, u.getBio(),
                u.getEquipment(), u.getInviteCode(), isFollowed);
    }

    static JsonObject toJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.getUserId());
        o.addProperty("email", u.getEmail());
        o.addProperty("first_name", u.getFirstName());
        o.addProperty("last_name", u.getLastName());
        o.addProperty("avatar_url", u.getAvatarUrl());
        o.addProperty("sport", u.getSport());
        o.addProperty("units", u.getUnits());
        o.addProperty("gender", u.getGender());
        o.addProperty("me", u.getMe());
        o.addProperty("premium", u.getPremium());
        o.addProperty("weight", u.getWeight());
        // Milliseconds go back to seconds by integer division, mirroring user(), so any sub-second
        // part is dropped.
        o.addProperty("date_of_birth", u.getDateOfBirth() / 1000);
        o.addProperty("home_location_id", u.getHomeLocationId());
        o.addProperty("home_location_title", u.getHomeLocationTitle());
        o.addProperty("follower_count", u.getFollowerCount());
        o.addProperty("following_count", u.getFollowingCount());
        o.addProperty("bio", u.getBio());
        o.addProperty("equipment", u.getEquipment());
        o.addProperty("invite_code", u.getInviteCode());
        o.addProperty("is_followed", u.getIsFollowed());
        return o;
    }

    static Visit visit(JsonObject o) {
        // Parsed visits are always marked synced, and toJson writes that flag under "synced".
        return new Visit(lng(o, "visit_id"), lng(o, "user_id"), date(o, "visit_date"), str(o, "update_time"),
                str(o, "device_type"), str(o, "equipment"), str(o, "location_name"), lng(o, "segment_count"),
                str(o, "season"), str(o, "session_sheet_url"), str(o, "track_url"), str(o, "track_paddle_url"),
                true, str(o, "sport"), text(o, "stats_data"));
    }

    static Visit blankVisit() {
        // The only visit built here with synced false.
        return new Visit(0, 0, new Date(0), "", "", "", "", 0, "", "", "", "", false, "", "");
    }

    static JsonObject toJson(Visit v) {
        JsonObject o = new JsonObject();
        o.addProperty("visit_id", v.getVisitId());
        o.addProperty("user_id", v.getUserId());
        // The Date is written as formatted UTC text, not a number.
        o.addProperty("visit_date", formatDate(v.getVisitDate()));
        o.addProperty("update_time", v.getUpdateTime());
        o.addProperty("device_type", v.getDeviceType());
        o.addProperty("equipment", v.getEquipment());
        o.addProperty("location_name", v.getLocationName());
        o.addProperty("segment_count", v.getSegmentCount());
        o.addProperty("season", v.getSeason());
        o.addProperty("session_sheet_url", v.getSessionSheetUrl());
        o.addProperty("track_url", v.getTrackUrl());
        o.addProperty("track_paddle_url", v.getTrackPaddleUrl());
        o.addProperty("synced", v.getSynced());
        o.addProperty("sport", v.getSport());
        o.addProperty("stats_data", v.getStatsData());
        return o;
    }

    static ArrayList<Visit> visits(JsonObject data) {
        ArrayList<Visit> list = new ArrayList<Visit>();
        for (JsonObject o : objects(data, "visits")) {
            list.add(visit(o));
        }
        return list;
    }

    static VisitSegment segment(JsonObject o) {
        return new VisitSegment(lng(o, "segment_id"), lng(o, "visit_id"), lng(o, "start_time"), str(o, "lift_name"),
                dbl(o, "lift_start_latitude"), dbl(o, "lift_start_longitude"), dbl(o, "lift_end_latitude"),
                dbl(o, "lift_end_longitude"), str(o, "track_id"), text(o, "stats_data"));
    }

    static VisitEvent event(JsonObject o) {
        return new VisitEvent(lng(o, "event_id"), lng(o, "visit_id"), lng(o, "segment_id"), lng(o, "offset"),
                str(o, "event_type"), text(o, "stats_data"));
    }

    static VisitTrail trail(JsonObject o) {
        return new VisitTrail(lng(o, "trail_id"), lng(o, "segment_id"), lng(o, "visit_id"), str(o, "trail_key"),
                str(o, "location"), str(o, "name"), str(o, "trail_type"), lng(o, "start_time"), lng(o, "end_time"));
    }

    static VisitWeather weather(JsonObject o) {
        return new VisitWeather(lng(o, "location_id"), str(o, "icon"), date(o, "sunrise"), date(o, "sunset"),
                dbl(o, "tide"), date(o, "time"), dbl(o, "wave_bearing"), dbl(o, "wave_height"), dbl(o, "wave_period"),
                dbl(o, "wind_speed"), dbl(o, "wind_strength"), dbl(o, "temperature"), dbl(o, "temperature_min"),
                dbl(o, "temperature_max"), dbl(o, "humidity"), dbl(o, "pressure"), str(o, "conditions"));
    }

    static Story story(JsonObject o) {
        // The story date is kept as the raw long from the JSON, not converted to a Date.
        return new Story(str(o, "context_data"), lng(o, "context_id"), str(o, "context_location"),
                str(o, "context_location_name"), str(o, "context_url"), lng(o, "date"), lng(o, "story_id"),
                lng(o, "story_type"), bool(o, "is_liked"), lng(o, "number_of_comments"), lng(o, "number_of_likes"),
                lng(o, "user_id"), str(o, "user_image_url"), str(o, "user_name"), str(o, "updated_at"));
    }

    static Story blankStory() {
        // A blank story still gets a concrete type, STORY_TYPE_VISIT_ADDED, rather than 0.
        return new Story("", 0, "", "", "", 0, 0, Story.STORY_TYPE_VISIT_ADDED, false, 0, 0, 0, "", "", "");
    }

    static Story copyStory(Story s, boolean liked, long likes, long comments) {
        // The constructor takes comments before likes, while this method takes likes before
        // comments; the arguments are swapped here to match.
        return new Story(s.getContextData(), s.getContextId(), s.getContextLocation(), s.getContextLocationName(),
                s.getContextUrl(), s.getDate(), s.getStoryId(), s.getStoryType(), liked, comments, likes,
                s.getUserId(), s.getUserImageUrl(), s.getUserName(), s.getUpdatedAt());
    }

    static Comment comment(JsonObject o) {
        return new Comment(lng(o, "comment_id"), lng(o, "commentable_id"), str(o, "commentable_type"), lng(o, "date"),
                bool(o, "is_deletable"), bool(o, "is_like"), str(o, "message"), lng(o, "user_id"),
                str(o, "user_image_url"), str(o, "user_name"));
    }

    static ArrayList<Comment> comments(JsonObject data) {
        ArrayList<Comment> list = new ArrayList<Comment>();
        for (JsonObject o : objects(data, "comments")) {
            list.add(comment(o));
        }
        return list;
    }

    static Like like(JsonObject o) {
        return new Like(lng(o, "likable_id"), str(o, "likable_type"), str(o, "user_name"), lng(o, "user_id"));
    }

    static ArrayList<Like> likes(JsonObject data) {
        ArrayList<Like> list = new ArrayList<Like>();
        for (JsonObject o : objects(data, "likes")) {
            list.add(like(o));
        }
        return list;
    }

    static Friend friend(JsonObject o, long forUserId) {
        // forUserId, the owner of the list, comes first; the friend's own id is read from user_id.
        return new Friend(forUserId, lng(o, "user_id"), str(o, "first_name"), str(o, "last_name"),
                str(o, "avatar_url"), bool(o, "following"), bool(o, "follower"));
    }

    static SuggestedFriend suggestedFriend(JsonObject o) {
        ArrayList<String> emails = new ArrayList<String>();
        // Only primitive items of emails are kept, as text, so a number becomes its digits and
        // nested arrays or objects are dropped.
        JsonElement e = o.get("emails");
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) {
                if (item.isJsonPrimitive()) {
                    emails.add(item.getAsString());
                }
            }
        }
        return new SuggestedFriend(lng(o, "user_id"), str(o, "name"), str(o, "avatar_url"), bool(o, "following"),
                str(o, "home_resort"), emails, str(o, "phone_number"));
    }

    static SuggestedFriend copySuggestedFriend(SuggestedFriend f, boolean following) {
        // The email list is copied so the new record doesn't share it with f.
        return new SuggestedFriend(f.getUserId(), f.getName(), f.getAvatarUrl(), following, f.getHomeResort(),
                new ArrayList<String>(f.getEmails()), f.getPhoneNumber());
    }

    static ArrayList<SuggestedFriend> suggestedFriends(JsonObject data) {
        ArrayList<SuggestedFriend> list = new ArrayList<SuggestedFriend>();
        for (JsonObject o : objects(data, "users")) {
            list.add(suggestedFriend(o));
        }
        return list;
    }

    static Leader leader(JsonObject o) {
        return new Leader(lng(o, "user_id"), str(o, "user_name"), str(o, "user_sport"), str(o, "avatar_url"),
                lng(o, "rank"), str(o, "location_name"), dbl(o, "stat_value"), bool(o, "following"),
                lng(o, "visit_id"));
    }

    static ArrayList<Leader> leaders(JsonObject data) {
        ArrayList<Leader> list = new ArrayList<Leader>();
        for (JsonObject o : objects(data, "leaders")) {
            list.add(leader(o));
        }
        return list;
    }

    static ChoiceItem choiceItem(JsonObject o) {
        return new ChoiceItem(str(o, "name"), str(o, "name_key"), str(o, "value"));
    }

    static StatInfo statInfo(JsonObject o) {
        return new StatInfo(str(o, "name"), str(o, "stat"), str(o, "key"), str(o, "format"), bool(o, "locked"),
                str(o, "tally_method"));
    }

    static StatProgression statProgression(JsonObject o) {
        ArrayList<StatProgressionValue> values = new ArrayList<StatProgressionValue>();
        for (JsonObject v : objects(o, "values")) {
            // Each value pairs a raw long date with a double.
            values.add(new StatProgressionValue(lng(v, "date"), dbl(v, "value")));
        }
        return new StatProgression(str(o, "stat_type"), dbl(o, "average_value"), dbl(o, "base_value"),
                dbl(o, "total_value"), dbl(o, "max_value"), dbl(o, "min_value"), dbl(o, "range_total"),
                dbl(o, "range_average"), dbl(o, "range_max"), dbl(o, "range_min"), dbl(o, "personal_record_value"),
                lng(o, "personal_record_visit_id"), lng(o, "personal_record_date"), values);
    }

    /**
     * The array key is a parameter because progressions come under more than one key.
     */
    static ArrayList<StatProgression> statProgressions(JsonObject data, String key) {
        ArrayList<StatProgression> list = new ArrayList<StatProgression>();
        for (JsonObject o : objects(data, key)) {
            list.add(statProgression(o));
        }
        return list;
    }

    static Locale locale(JsonObject o, long forUserId) {
        // Locale here is the core's record, which is why dateFormat names java.util.Locale in
        // full.
        return new Locale(lng(o, "location_id"), str(o, "title"), str(o, "name"), forUserId);
    }

    static ArrayList<Locale> locales(JsonObject data, long forUserId) {
        ArrayList<Locale> list = new ArrayList<Locale>();
        for (JsonObject o : objects(data, "locations")) {
            list.add(locale(o, forUserId));
        }
        return list;
    }

    static Notification notification(JsonObject o) {
        return new Notification(lng(o, "notification_id"), date(o, "date"), str(o, "message"), str(o, "type"),
                lng(o, "user_id"), str(o, "user_name"), str(o, "user_avatar_url"), lng(o, "visit_id"),
                lng(o, "visit_user_id"), lng(o, "story_id"), str(o, "story_user_name"), str(o, "story_image_url"),
                bool(o, "hidden"));
    }

    static ArrayList<Notification> notifications(JsonObject data) {
        ArrayList<Notification> list = new ArrayList<Notification>();
        for (JsonObject o : objects(data, "notifications")) {
            list.add(notification(o));
        }
        return list;
    }

    /**
     * The track file: {"segments":[{"segment_id":"..","points":[[time,lat,lon,alt,speed],..]}]}.
     */
    static ArrayList<TrackSegment> trackSegments(String body) {
        ArrayList<TrackSegment> list = new ArrayList<TrackSegment>();
        // The body must be a JSON object: invalid text makes parseString throw, and any other root
        // makes getAsJsonObject throw, and neither is caught here.
        JsonObject root = JsonParser.parseString(body).getAsJsonObject();
        for (JsonObject s : objects(root, "segments")) {
            ArrayList<TrackPoint> points = new ArrayList<TrackPoint>();
            JsonElement e = s.get("points");
            if (e != null && e.isJsonArray()) {
                for (JsonElement p : e.getAsJsonArray()) {
                    // Entries that aren't arrays or hold fewer than five values are skipped, and
                    // values after the fifth are ignored.
                    if (p.isJsonArray() && p.getAsJsonArray().size() >= 5) {
                        JsonArray a = p.getAsJsonArray();
                        points.add(new TrackPoint(a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                                a.get(2).getAsDouble(), a.get(3).getAsDouble(), a.get(4).getAsDouble()));
                    }
                }
            }
            // A segment without usable points still gets an entry with an empty list.
            list.add(new TrackSegment(str(s, "segment_id"), points));
        }
        return list;
    }

    /**
     * The members of the object at path ("" is the root, a dotted path walks into nested objects),
     * with nested objects flattened to "a.b" keys. JSON null and arrays are left out.
     */
    static HashMap<String, JsValue> flatten(String path, String json) {
        HashMap<String, JsValue> map = new HashMap<String, JsValue>();
        // Null, empty or unparsable text gives an empty map.
        if (json == null || json.length() == 0) {
            return map;
        }
        JsonElement node;
        try {
            node = JsonParser.parseString(json);
        } catch (Exception e) {
            return map;
        }
        if (path != null && path.length() > 0) {
            // Each dotted part steps into one key, so path "a.b" on {"a":{"b":{"c":1}}} reaches
            // {"c":1}; a missing step or a non-object returns the empty map.
            for (String part : path.split("\\.")) {
                if (node == null || !node.isJsonObject()) {
                    return map;
                }
                node = node.getAsJsonObject().get(part);
            }
        }
        // A path that ends on a non-object or on a missing last key also gives an empty map.
        if (node != null && node.isJsonObject()) {
            flattenInto(map, "", node.getAsJsonObject());
        }
        return map;
    }

    private static void flattenInto(HashMap<String, JsValue> map, String prefix, JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // The prefix builds dotted keys, so {"a":{"b":2}} yields "a.b".
            String key = prefix + e.getKey();
            JsonElement value = e.getValue();
            if (value.isJsonObject()) {
                flattenInto(map, key + ".", value.getAsJsonObject());
            } else if (value.isJsonPrimitive()) {
                JsonPrimitive p = value.getAsJsonPrimitive();
                if (p.isBoolean()) {
                    // Booleans keep the text "true" or "false" with the number 1 or 0.
                    map.put(key, new JsValue(p.getAsBoolean() ? "true" : "false", p.getAsBoolean() ? 1 : 0));
                } else if (p.isNumber()) {
                    double d = p.getAsDouble();
                    // Numbers keep their JSON text alongside the double, so 2.50 stays "2.50" with
                    // the number 2.5.
                    map.put(key, new JsValue(p.getAsString(), d));
                } else {
                    String s = p.getAsString();
                    double d = 0;
                    try {
                        // The string is trimmed only for parsing; text such as "n/a" keeps its
                        // string with the number 0.
                        d = Double.parseDouble(s.trim());
                    } catch (NumberFormatException ex) {
                        d = 0;
                    }
                    map.put(key, new JsValue(s, d));
                }
            }
        }
    }
}
