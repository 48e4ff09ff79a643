/*
 * Holds the leaderboard screen's filter and the choice lists it picks from, and fetches leaders,
 * stat config and locations through a RestClient whose loading events go straight to the listener.
 * Each filter part is a plain string written under the instance lock. Every setter changes one
 * part and then calls loadLeaders, which snapshots the whole filter through filter() and replaces
 * mLeaders and mMe only on success. The stat, age and user-filter lists come from a config JSON
 * cached in settings under a per-sport key, and applyConfig rebuilds all three from it with
 * defaults. loadConfigAndLocations refreshes that cache and tells the listener only when the text
 * changed, and start() fetches with whatever filter is set at that moment.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The leaderboard screen: its config (E23, cached per sport in the settings so it is there at
 * construction), the locations to filter by (E24), and the leaders for the current filter (E22).
 */
public class LeaderboardInteractorImpl extends LeaderboardInteractor {

    /**
     * Package-visible because the news feed reuses leaderboardParams. It is kept as a string
     * because params are a string map, and it is sent as the limit on every leaders request.
     */
    static final String LEADERS_LIMIT = "100";

    /**
     * One shared marker row that leaders() inserts wherever ranks skip. The same instance is added
     * at every gap.
     */
    private static final Leader TORN_ROW = new Leader(-500, "", "", "", 0, "", 0, false, 0);

    private final ApiImpl mApi;
    private final LeaderboardListener mListener;
    private final RestClient mRest;

    /**
     * One field per LeaderboardFilter part. An empty string means the part is not set, and
     * putIfSet then leaves it out of requests.
     */
    private String mStat = "";
    private String mLocationId = "";
    private String mSport = "";
    private String mGender = "";
    private String mAge = "";
    private String mSeason = "";
    private String mFollowing = "";

    /**
     * These lists are replaced by reference, never edited in place, so a list handed out or copied
     * earlier never changes underneath its reader.
     */
    private ArrayList<StatInfo> mStats = new ArrayList<StatInfo>();
    private ArrayList<ChoiceItem> mAges = new ArrayList<ChoiceItem>();
    private ArrayList<ChoiceItem> mUserFilters = new ArrayList<ChoiceItem>();
    private ArrayList<Locale> mLocations = new ArrayList<Locale>();
    private ArrayList<Leader> mLeaders = new ArrayList<Leader>();
    /**
     * The current user's own row from the last successful leaders response. It is null before any
     * load, and also when that response had no me object.
     */
    private Leader mMe;

    LeaderboardInteractorImpl(ApiImpl api, long userId, LeaderboardListener listener) {
        mApi = api;
        mListener = listener;
        // Loading start and completion are forwarded unchanged to the listener.
        mRest = new RestClient(api, new RestClient.Loading() {
            @Override
            void started() {
                mListener.onLoadingStarted();
            }

            @Override
            void completed() {
                mListener.onLoadingCompleted();
            }
        });
        // The sport is not known yet, so this reads the cache under the bare key. When nothing is
        // cached, applyConfig(null) installs the built-in defaults, so selectedStat() and
        // selected() always have a first item to fall back on.
        applyConfig(cachedConfig(""));
    }

    /**
     * E22 params for a filter: "" values (and a "0" location) are left out.
     */
    static HashMap<String, String> leaderboardParams(LeaderboardFilter f, String period) {
        HashMap<String, String> params = new HashMap<String, String>();
        putIfSet(params, "stat", f.getStat());
        putIfSet(params, "sport", f.getSport());
        if (!"0".equals(f.getLocationId())) {
            putIfSet(params, "location_id", f.getLocationId());
        }
        putIfSet(params, "gender", f.getGender());
        putIfSet(params, "age", f.getAge());
        putIfSet(params, "season", f.getSeason());
        putIfSet(params, "following", f.getFollowing());
        // period and limit are always sent. For example, stat "max_speed", sport "", location "0"
        // and period "season" yield {stat=max_speed, period=season, limit=100}.
        params.put("period", period);
        params.put("limit", LEADERS_LIMIT);
        return params;
    }

    /**
     * Skips both null and empty values, so an unset part never appears as an empty query param.
     */
    private static void putIfSet(HashMap<String, String> params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.put(key, value);
        }
    }

    /**
     * Keeps the filter fields non-null, so calls such as mSport.length() in selectedSport never
     * see null.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns the parsed config stored for a sport key, or null when the stored string is empty or
     * unreadable. Callers treat null as "keep the current lists".
     */
    private JsonObject cachedConfig(String sport) {
        String json = mApi.settings().getString(ApiImpl.KEY_LEADERBOARD_CONFIG + sport);
        if (json.length() > 0) {
            try {
                // Any parse failure, including JSON that is not an object, is logged and turns
                // into null instead of throwing into the constructor or a setter.
                return JsonParser.parseString(json).getAsJsonObject();
            } catch (Exception e) {
                Log.warn("core: cached leaderboard config unreadable: " + e);
            }
        }
        return null;
    }

    /**
     * Builds all three lists off to the side and assigns them together under the lock, so a reader
     * never sees a half-built set. Each list that ends up empty gets a default. For example, a
     * config with only stats keeps those stats, gets age "All" with value "", and gets the two
     * user filters.
     */
    private synchronized void applyConfig(JsonObject config) {
        ArrayList<StatInfo> stats = new ArrayList<StatInfo>();
        ArrayList<ChoiceItem> ages = new ArrayList<ChoiceItem>();
        ArrayList<ChoiceItem> userFilters = new ArrayList<ChoiceItem>();
        if (config != null) {
            for (JsonObject o : JsonMappers.objects(config, "stats")) {
                stats.add(JsonMappers.statInfo(o));
            }
            for (JsonObject o : JsonMappers.objects(config, "ages")) {
                ages.add(JsonMappers.choiceItem(o));
            }
            for (JsonObject o : JsonMappers.objects(config, "user_filters")) {
                userFilters.add(JsonMappers.choiceItem(o));
            }
        }
        if (stats.isEmpty()) {
            stats.add(new StatInfo("Max Speed", "max_speed", "max_speed", "speed", false, "max"));
        }
        if (ages.isEmpty()) {
            ages.add(new ChoiceItem("All", "all", ""));
        }
        // The user filters are "" for all users and "1" for following. mFollowing takes the chosen
        // value, and leaderboardParams sends it as following.
        if (userFilters.isEmpty()) {
            userFilters.add(new ChoiceItem("All Users", "all", ""));
            userFilters.add(new ChoiceItem("Following", "following", "1"));
        }
        mStats = stats;
        mAges = ages;
        mUserFilters = userFilters;
    }

    @Override
    public void setInitialLeaderboardFilter(LeaderboardFilter filter) {
        synchronized (this) {
            mStat = nonNull(filter.getStat());
            mLocationId = nonNull(filter.getLocationId());
            mSport = nonNull(filter.getSport());
            mGender = nonNull(filter.getGender());
            mAge = nonNull(filter.getAge());
            mSeason = nonNull(filter.getSeason());
            mFollowing = nonNull(filter.getFollowing());
            // A location of "0" is stored as "", the same as in setLocationFilter. That makes
            // selectedLocationFilterItem match the World Wide item, whose value is "".
            if ("0".equals(mLocationId)) {
                mLocationId = "";
            }
        }
        // Switches to the chosen sport's cached config if one exists, otherwise the previous lists
        // stay. No request is made here.
        JsonObject config = cachedConfig(mSport);
        if (config != null) {
            applyConfig(config);
        }
    }

    @Override
    public void start() {
        // The two loads are issued one after the other, and neither waits for the other's result.
        loadConfigAndLocations();
        loadLeaders();
    }

    private void loadConfigAndLocations() {
        // The sport is snapshotted under the lock so the cache key written in done() is the one
        // this request was made for, even if the sport changes meanwhile.
        final String sport;
        synchronized (this) {
            sport = mSport;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        putIfSet(params, "sport", sport);
        // A one-element holder that lets parse() hand the raw JSON text to done().
        final String[] text = new String[1];
        mRest.get("leaderboards/config", params, new RestClient.Call() {
            @Override
            void parse(JsonObject data) throws Exception {
                // A config without stats is rejected by throwing from parse, before text[0] is
                // set.
                if (JsonMappers.objects(data, "stats").isEmpty()) {
                    throw new Exception("no stats");
                }
                text[0] = data.toString();
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    return;
                }
                String key = ApiImpl.KEY_LEADERBOARD_CONFIG + sport;
                // Compares against the cached text, so applyConfig and onStatsConfigChanged run
                // only when the server's config differs from what is stored. An identical response
                // changes nothing.
                if (!text[0].equals(mApi.settings().getString(key))) {
                    mApi.settings().setString(key, text[0]);
                    applyConfig(JsonParser.parseString(text[0]).getAsJsonObject());
                    mListener.onStatsConfigChanged();
                }
            }
        });
        final ArrayList<Locale> locations = new ArrayList<Locale>();
        // The locations request gets its own copy of the sport-only params rather than sharing the
        // map with the config request.
        mRest.get("locations", new HashMap<String, String>(params), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                locations.addAll(JsonMappers.locales(data, mApi.currentUserId()));
            }

            @Override
            void done(boolean success) {
                if (success) {
                    synchronized (LeaderboardInteractorImpl.this) {
                        // Only a successful response replaces the locations. On failure
                        // availableLocations keeps showing the previous ones.
                        mLocations = locations;
                    }
                }
            }
        });
    }

    private void loadLeaders() {
        final ArrayList<Leader> leaders = new ArrayList<Leader>();
        final Leader[] me = new Leader[1];
        // Always asks for the season period, while the news feed tries the day period first.
        mRest.get("leaderboards", leaderboardParams(filter(), "season"), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                leaders.addAll(JsonMappers.leaders(data));
                JsonObject o = JsonMappers.obj(data, "me");
                if (o != null) {
                    me[0] = JsonMappers.leader(o);
                }
            }

            @Override
            void done(boolean success) {
                if (success) {
                    synchronized (LeaderboardInteractorImpl.this) {
                        mLeaders = leaders;
                        mMe = me[0];
                    }
                }
                // Fires even on failure, with the previous leaders still in place, so the listener
                // hears back once per load either way.
                mListener.onLeadersChanged();
            }
        });
    }

    @Override
    public void forceStop() {
    }

    @Override
    public ArrayList<ChoiceItem> availableSports() {
        ArrayList<ChoiceItem> list = new ArrayList<ChoiceItem>();
        // "All" carries the value "", the same as an unset mSport, so picking it clears the sport
        // filter. Each sport's key serves as both its name-id and its value.
        list.add(new ChoiceItem("All", "all", ""));
        for (Sport s : mApi.allSports()) {
            list.add(new ChoiceItem(s.getName(), s.getKey(), s.getKey()));
        }
        return list;
    }

    @Override
    public synchronized ArrayList<ChoiceItem> availableUserFilters() {
        return new ArrayList<ChoiceItem>(mUserFilters);
    }

    @Override
    public synchronized ArrayList<ChoiceItem> availableLocations() {
        ArrayList<ChoiceItem> list = new ArrayList<ChoiceItem>();
        // World Wide carries "", matching an unset location. Each location's id becomes its string
        // value, which setLocationFilter then stores.
        list.add(new ChoiceItem("World Wide", "world", ""));
        for (Locale l : mLocations) {
            list.add(new ChoiceItem(l.getTitle(), l.getName(), String.valueOf(l.getLocationId())));
        }
        return list;
    }

    @Override
    public synchronized ArrayList<ChoiceItem> availableAges() {
        return new ArrayList<ChoiceItem>(mAges);
    }

    @Override
    public synchronized LeaderboardFilter filter() {
        // A snapshot of the fields: setters called later don't change a filter that was already
        // returned.
        return new LeaderboardFilter(mStat, mLocationId, mSport, mGender, mAge, mSeason, mFollowing);
    }

    @Override
    public void setSportFilter(ChoiceItem sportItem) {
        synchronized (this) {
            // Only a sport change reloads config and locations, because the cache key and the
            // requests are per sport. The other setters just reload leaders.
            mSport = nonNull(sportItem.getStringValue());
        }
        // The cached config for the new sport is applied first, so the lists match that sport
        // before the server answers.
        JsonObject config = cachedConfig(mSport);
        if (config != null) {
            applyConfig(config);
        }
        loadConfigAndLocations();
        loadLeaders();
    }

    @Override
    public void setUserFilter(ChoiceItem userItem) {
        synchronized (this) {
            mFollowing = nonNull(userItem.getStringValue());
        }
        loadLeaders();
    }

    @Override
    public void setLocationFilter(ChoiceItem locationItem) {
        synchronized (this) {
            mLocationId = nonNull(locationItem.getStringValue());
            if ("0".equals(mLocationId)) {
                mLocationId = "";
            }
        }
        loadLeaders();
    }

    @Override
    public void setAgeFilter(ChoiceItem ageItem) {
        synchronized (this) {
            mAge = nonNull(ageItem.getStringValue());
        }
        loadLeaders();
    }

    @Override
    public void setStatFilter(StatInfo statItem) {
        synchronized (this) {
            mStat = nonNull(statItem.getStat());
        }
        loadLeaders();
    }

    @Override
    public boolean loading() {
        return false;
    }

    @Override
    public User user() {
        return mApi.currentUser();
    }

    @Override
    public synchronized Leader leaderForCurrentUser() {
        return mMe;
    }

    @Override
    public synchronized StatInfo selectedStat() {
        // Returns the stat whose key equals mStat. When nothing matches, for example with mStat ""
        // or a stat the new config lacks, it falls back to the first stat, which applyConfig
        // guarantees exists.
        for (StatInfo info : mStats) {
            if (info.getStat().equals(mStat)) {
                return info;
            }
        }
        return mStats.get(0);
    }

    @Override
    public synchronized Sport selectedSport() {
        // An empty key means all sports. A key that sportByKey returns with an empty name becomes
        // a Sport built from the key itself; for example, "ski" gives Sport("ski", "ski").
        if (mSport.length() == 0) {
            return new Sport("All", "");
        }
        Sport sport = mApi.sportByKey(mSport);
        return sport.getName().length() == 0 ? new Sport(mSport, mSport) : sport;
    }

    @Override
    public synchronized ChoiceItem selectedUserFilterItem() {
        return selected(mUserFilters, mFollowing);
    }

    @Override
    public synchronized ChoiceItem selectedLocationFilterItem() {
        // Matches against availableLocations() so that an empty location finds World Wide. That
        // nested synchronized call re-enters the same lock.
        return selected(availableLocations(), mLocationId);
    }

    @Override
    public synchronized ChoiceItem selectedAgeFilterItem() {
        return selected(mAges, mAge);
    }

    /**
     * Returns the first item whose value equals value, or else the first item overall. Every list
     * passed here has at least one item, from applyConfig or availableLocations.
     */
    private static ChoiceItem selected(ArrayList<ChoiceItem> items, String value) {
        for (ChoiceItem item : items) {
            if (item.getStringValue().equals(value)) {
                return item;
            }
        }
        return items.get(0);
    }

    @Override
    public synchronized ArrayList<Leader> leaders() {
        ArrayList<Leader> list = new ArrayList<Leader>();
        long previousRank = 0;
        for (Leader leader : mLeaders) {
            // Inserts TORN_ROW wherever a rank is more than one past the previous rank. For
            // example, ranks 1, 2, 3, 57 give 1, 2, 3, TORN_ROW, 57. No marker goes before the
            // first row, and tied or consecutive ranks add none.
            if (!list.isEmpty() && leader.getRank() > previousRank + 1) {
                list.add(TORN_ROW);
            }
            list.add(leader);
            previousRank = leader.getRank();
        }
        return list;
    }

    @Override
    public synchronized ArrayList<StatInfo> statsConfig() {
        return new ArrayList<StatInfo>(mStats);
    }
}
