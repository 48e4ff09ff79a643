/*
 * Holds personal-record progressions keyed by stat type, together with the stat types, names,
 * formats and lock flags kept in fields of PersonalRecordsHandler. setProgressionTypes fills those
 * arrays from string-array resources. Snow builds take four arrays as they are, while other builds
 * merge five sports' arrays by type and keep the first entry seen for each type. setProgressions
 * replaces the stored progressions, rebuilds the lookup map and records the time that needRefresh
 * compares against. Static maps translate camel-case stat keys to underscored progression keys and
 * back, returning the input unchanged when it has no mapping.
 */
package com.dorrevex.android.modules.profile.logic;

import android.content.Context;
import android.content.res.Resources;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.ui.PersonalRecordsHandler;
import com.sytevel.trace.lib.StatProgression;

import java.util.HashMap;
import java.util.Map;

public class PersonalRecordsProvider extends PersonalRecordsHandler {

    /**
     * Milliseconds since the epoch of the last setProgressions call. It is 0 until then, so
     * needRefresh returns true.
     */
    private long time;

    /**
     * Filled in the static block. PROGRESSION2STAT is built as its exact inverse.
     */
    private static final Map<String, String> STAT2PROGRESSION = new HashMap<String, String>();
    private static final Map<String, String> PROGRESSION2STAT = new HashMap<String, String>();
    private Map<String, StatProgression> progressionMap = new HashMap<String, StatProgression>();
    private boolean useCache = true;

    /**
     * Merged stat definitions for non-snow builds, keyed by type. Being a HashMap, it keeps no
     * resource order.
     */
    private Map<String, StatEntry> allEntries = new HashMap<String, StatEntry>();



    /**
     * For example "maxSpeed" gives "max_speed", while an unmapped key such as "jumps" comes back
     * as "jumps".
     */
    public static String getProgressionKeyByStat(String statKey) {
        String ret = STAT2PROGRESSION.get(statKey);
        if (ret == null) {
            ret = statKey;
        }

        return ret;
    }

    public static String getStatKeyByProgression(String progKey) {
        String ret = PROGRESSION2STAT.get(progKey);
        if (ret == null) {
            ret = progKey;
        }

        return ret;
    }

    private void setProgressionsData(StatProgression[] progressions) {
        // Cleared first so that types absent from the new array do not linger from an earlier
        // load.
        progressionMap.clear();
        this.progressions = progressions;
        for (StatProgression progression : progressions) {
            // If two progressions share a stat type, the later one replaces the earlier in the
            // map, but both stay in the progressions array.
            progressionMap.put(progression.getStatType(), progression);
        }
    }

    public void setProgressions(StatProgression[] progressions) {
        setProgressionsData(progressions);
        time = System.currentTimeMillis();
        serialize();
    }

    /**
     * True until setProgressions has been given at least one progression.
     */
    public boolean isEmpty() {
        return progressionMap.isEmpty();
    }

    private static class StatEntry {
        String type;
        String format;
        String name;
    }

    /**
     * The three arrays are parallel: names and formats must be at least as long as types, or
     * indexing throws. A type already present is skipped, so the first call wins. If wind and
     * kayak both list "max_speed", wind's name and format are kept.
     */
    public void addEntries(String[] atypes, String[] anames, String[] aformats) {
        for (int i=0;i<atypes.length;i++) {
            if (!allEntries.containsKey(atypes[i])) {
                StatEntry statEntry = new StatEntry();
                statEntry.type = atypes[i];
                statEntry.format = aformats[i];
                statEntry.name = anames[i];
                allEntries.put(atypes[i], statEntry);
            }
        }
    }

    /**
     * Sizes the four arrays to the merged entry count and fills them in HashMap iteration order,
     * which need not match resource order. Every stat is marked unlocked with the string "false".
     */
    private void fillTypesFromMap() {
        int len = allEntries.size();
        statTypes = new String[len];
        statFormats = new String[len];
        statNames = new String[len];
        statLocks = new String[len];
        int i=0;
        for (StatEntry entry : allEntries.values()) {
            statTypes[i] = entry.type;
            statNames[i] = entry.name;
            statFormats[i] = entry.format;
            statLocks[i] = "false";
            i++;
        }
    }

    @Override
    public void setProgressionTypes() {
        // Uses the context field that this class inherits from its superclass.
        Resources resources = context.getResources();

        // The snow branch takes lock flags from resources and never touches allEntries. The other
        // branch builds its arrays only through fillTypesFromMap.
        if (AppConfig.isSnowApp()) {
            statTypes = resources.getStringArray(R.array.prog_pers_snow_types);
            statNames = resources.getStringArray(R.array.prog_pers_snow_names);
            statFormats = resources.getStringArray(R.array.prog_pers_snow_formats);
            statLocks = resources.getStringArray(R.array.prog_pers_snow_locks);
        } else {
            addEntries(
                    resources.getStringArray(R.array.prog_pers_wind_types),
                    resources.getStringArray(R.array.prog_pers_wind_names),
                    resources.getStringArray(R.array.prog_pers_wind_formats)
            );
            addEntries(
                    resources.getStringArray(R.array.prog_pers_sup_race_types),
                    resources.getStringArray(R.array.prog_pers_sup_race_names),
                    resources.getStringArray(R.array.prog_pers_sup_race_formats)
            );
            addEntries(
                    resources.getStringArray(R.array.prog_pers_sup_surf_types),
                    resources.getStringArray(R.array.prog_pers_sup_surf_names),
                    resources.getStringArray(R.array.prog_pers_sup_surf_formats)
            );
            addEntries(
                    resources.getStringArray(R.array.prog_pers_kayak_types),
                    resources.getStringArray(R.array.prog_pers_kayak_names),
                    resources.getStringArray(R.array.prog_pers_kayak_formats)
            );
            addEntries(
                    resources.getStringArray(R.array.prog_pers_surfing_types),
                    resources.getStringArray(R.array.prog_pers_surfing_names),
                    resources.getStringArray(R.array.prog_pers_surfing_formats)
            );


            fillTypesFromMap();
        }

        // Runs after the type arrays are set, on both branches.
        deserialize();
    }

    public int getColorResource(String st) {
        // Turn stats map to the blue circle and air stats to the yellow circle. Any other key,
        // including an unknown one, maps to green. st must not be null.
        return st.equals("turns_num") || st.equals("sharpest_turn") ? R.drawable.blue_circle :
                (st.equals("air_time") || st.equals("jumps") || st.equals("max_air_height") ? R.drawable.yellow_circle :
                        R.drawable.green_circle);
    }

    public String[] getStatFormats() {
        return statFormats;
    }

    public String[] getStatNames() {
        return statNames;
    }

    /**
     * Linear search over statTypes, so setProgressionTypes must have run first. Returns -1 when
     * the type is not listed.
     */
    public int getStatIndex(String statType) {
        for (int i=0;i<statTypes.length;i++) {
            if (statType.equals(statTypes[i])) {
                return i;
            }

        }

        return -1;
    }

    public int getStatProgressionTimeRange() {
        return statProgressionTimeRange;
    }

    public String[] getStatTypes() {
        return statTypes;
    }

    public StatProgression getProgression(String st) {
        return progressionMap.get(st);
    }

    public StatProgression getProgressionByStat(String statType) {

        // For example "surfTurns" is translated to "turns_num" before the lookup. A key with no
        // mapping is looked up as it is.
        String progressionKey = getProgressionKeyByStat(statType);

        return getProgression(progressionKey);
    }

    public StatProgression[] getStatProgressions() {
        return progressions;
    }

    public PersonalRecordsProvider(Context context) {
        super(context);
    }

    private void serialize() {

    }

    private void deserialize() {
    }

    public boolean needRefresh(long profileTime) {
        // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. Refresh is needed if the data is more than
        // a day old or the profile changed after it was stored, e.g. time = T and profileTime = T
        // + 5 gives true.
        return System.currentTimeMillis() - time > 1000L * 60 * 60 * 24 || profileTime > time;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    static {
        STAT2PROGRESSION.put("totalDistance", "total_distance");
        STAT2PROGRESSION.put("maxSpeed", "max_speed");
        STAT2PROGRESSION.put("avgSpeed", "avg_speed");
        STAT2PROGRESSION.put("airTime", "air_time");
        STAT2PROGRESSION.put("surfRideTime", "ride_time");
        STAT2PROGRESSION.put("surfPaddleTime", "paddle_time");
        STAT2PROGRESSION.put("surfPaddleDistance", "paddle_distance");
        STAT2PROGRESSION.put("surfWaitTime", "wait_time");
        STAT2PROGRESSION.put("surfTurns", "turns_num");
        STAT2PROGRESSION.put("surfSharpestTurn", "sharpest_turn");
        STAT2PROGRESSION.put("surfStrokeDist", "distance_stroke");
        STAT2PROGRESSION.put("surfSpeedGainStroke", "speed_gain_stroke");
        STAT2PROGRESSION.put("surfStrokeRate", "stroke_rate");
        STAT2PROGRESSION.put("surfStrokeSide", "strokes_side");
        STAT2PROGRESSION.put("surfBiggestAir", "max_air_height");
        STAT2PROGRESSION.put("runCount", "num_waves");


        // All sixteen values are distinct, so the inverse map has one entry per forward entry and
        // no key is overwritten.
        for (Map.Entry<String, String> entry : STAT2PROGRESSION.entrySet()) {
            PROGRESSION2STAT.put(entry.getValue(), entry.getKey());
        }
    }
}
