/*
 * Keeps two static registries that map sport keys to Android string-array resource ids for
 * season-leader stats: a full table and a mini table. Both are filled once in the static
 * initializer and never changed afterwards. The lookup methods return the entry for a sport key
 * and fall back to the entry for defaultSport when the key is empty or unknown. Returned
 * SubSportResource objects read their stat arrays through a caller-supplied Context. rankString
 * formats a rank for display.
 */
package com.sytevel.core.stores;

import android.content.Context;
import android.text.TextUtils;

import com.sytevel.core.R;

import java.util.HashMap;
import java.util.Map;

public class LeaderUtils {
    /**
     * Uses the same eleven keys as subSportResourceMap, each pointing at the mini_ variants of the
     * resource arrays.
     */
    private static Map<String, SubSportResource> subSportMiniResourceMap = new HashMap();
    private static Map<String, SubSportResource> subSportResourceMap = new HashMap();

    /**
     * Holds three string-array resource ids plus the sport key as typeName. Entries are built only
     * in LeaderUtils' static initializer.
     */
    public static class SubSportResource {
        public int formatId;
        public int keyId;
        public int nameId;
        public String typeName;

        /**
         * The argument order is typeName, keyId, formatId, nameId. The initializer passes the
         * _types, _formats and _names arrays in that order, so keyId is the types array. Keep this
         * order when adding entries.
         */
        private SubSportResource(String typeName, int keyId, int formatId, int nameId) {
            this.keyId = keyId;
            this.formatId = formatId;
            this.nameId = nameId;
            this.typeName = typeName;
        }

        /**
         * Each of these getters loads the array from resources again on every call and caches
         * nothing.
         */
        public String[] getStatNames(Context context) {
            return context.getResources().getStringArray(this.nameId);
        }

        public String[] getStatFormats(Context context) {
            return context.getResources().getStringArray(this.formatId);
        }

        public String[] getStatTypes(Context context) {
            return context.getResources().getStringArray(this.keyId);
        }

        // Falls back to the first stat when the key is unknown
        public int getIndexByKey(String key, Context context) {
            String[] keys = getStatTypes(context);
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(key)) {
                    return i;
                }
            }
            return 0;
        }
    }

    static {
        // Each map key equals the typeName passed to the entry, so getSubSportResource("kite",
        // ...) returns an entry whose typeName is "kite".
        subSportResourceMap.put("surfing", new SubSportResource("surfing", R.array.season_leaders_surfing_types, R.array.season_leaders_surfing_formats, R.array.season_leaders_surfing_names));
        subSportResourceMap.put("sup_surf", new SubSportResource("sup_surf", R.array.season_leaders_sup_surf_types, R.array.season_leaders_sup_surf_formats, R.array.season_leaders_sup_surf_names));
        subSportResourceMap.put("sup_race", new SubSportResource("sup_race", R.array.season_leaders_sup_race_types, R.array.season_leaders_sup_race_formats, R.array.season_leaders_sup_race_names));
        subSportResourceMap.put("kayak", new SubSportResource("kayak", R.array.season_leaders_kayak_types, R.array.season_leaders_kayak_formats, R.array.season_leaders_kayak_names));
        subSportResourceMap.put("kite", new SubSportResource("kite", R.array.season_leaders_kite_types, R.array.season_leaders_kite_formats, R.array.season_leaders_kite_names));
        subSportResourceMap.put("wake", new SubSportResource("wake", R.array.season_leaders_wake_types, R.array.season_leaders_wake_formats, R.array.season_leaders_wake_names));
        subSportResourceMap.put("wind", new SubSportResource("wind", R.array.season_leaders_wind_types, R.array.season_leaders_wind_formats, R.array.season_leaders_wind_names));
        subSportResourceMap.put("snow", new SubSportResource("snow", R.array.season_leaders_snow_types, R.array.season_leaders_snow_formats, R.array.season_leaders_snow_names));
        // Lookups must use the map key "snowboarders", even though the resource names use
        // "snowboarder". The same holds for "skiers" and "skier".
        subSportResourceMap.put("snowboarders", new SubSportResource("snowboarders", R.array.season_leaders_snowboarder_types, R.array.season_leaders_snowboarder_formats, R.array.season_leaders_snowboarder_names));
        subSportResourceMap.put("skiers", new SubSportResource("skiers", R.array.season_leaders_skier_types, R.array.season_leaders_skier_formats, R.array.season_leaders_skier_names));
        subSportResourceMap.put("mountain_bike", new SubSportResource("mountain_bike", R.array.season_leaders_mountain_bike_types, R.array.season_leaders_mountain_bike_formats, R.array.season_leaders_mountain_bike_names));
        subSportMiniResourceMap.put("surfing", new SubSportResource("surfing", R.array.mini_season_leaders_surfing_types, R.array.mini_season_leaders_surfing_formats, R.array.mini_season_leaders_surfing_names));
        subSportMiniResourceMap.put("sup_surf", new SubSportResource("sup_surf", R.array.mini_season_leaders_sup_surf_types, R.array.mini_season_leaders_sup_surf_formats, R.array.mini_season_leaders_sup_surf_names));
        subSportMiniResourceMap.put("sup_race", new SubSportResource("sup_race", R.array.mini_season_leaders_sup_race_types, R.array.mini_season_leaders_sup_race_formats, R.array.mini_season_leaders_sup_race_names));
        subSportMiniResourceMap.put("kayak", new SubSportResource("kayak", R.array.mini_season_leaders_kayak_types, R.array.mini_season_leaders_kayak_formats, R.array.mini_season_leaders_kayak_names));
        subSportMiniResourceMap.put("kite", new SubSportResource("kite", R.array.mini_season_leaders_kite_types, R.array.mini_season_leaders_kite_formats, R.array.mini_season_leaders_kite_names));
        subSportMiniResourceMap.put("wake", new SubSportResource("wake", R.array.mini_season_leaders_wake_types, R.array.mini_season_leaders_wake_formats, R.array.mini_season_leaders_wake_names));
        subSportMiniResourceMap.put("wind", new SubSportResource("wind", R.array.mini_season_leaders_wind_types, R.array.mini_season_leaders_wind_formats, R.array.mini_season_leaders_wind_names));
        subSportMiniResourceMap.put("snow", new SubSportResource("snow", R.array.mini_season_leaders_snow_types, R.array.mini_season_leaders_snow_formats, R.array.mini_season_leaders_snow_names));
        subSportMiniResourceMap.put("snowboarders", new SubSportResource("snowboarders", R.array.mini_season_leaders_snowboarder_types, R.array.mini_season_leaders_snowboarder_formats, R.array.mini_season_leaders_snowboarder_names));
        subSportMiniResourceMap.put("skiers", new SubSportResource("skiers", R.array.mini_season_leaders_skier_types, R.array.mini_season_leaders_skier_formats, R.array.mini_season_leaders_skier_names));
        subSportMiniResourceMap.put("mountain_bike", new SubSportResource("mountain_bike", R.array.mini_season_leaders_mountain_bike_types, R.array.mini_season_leaders_mountain_bike_formats, R.array.mini_season_leaders_mountain_bike_names));
    }

    /**
     * A null or empty sportType skips the table. Both an empty and an unknown key fall back to
     * defaultSport, so getSubSportResource("chess", "surfing") returns the surfing entry. If
     * defaultSport is not a key either, the result is null.
     */
    public static SubSportResource getSubSportResource(String sportType, String defaultSport) {
        SubSportResource resource = null;
        if (!TextUtils.isEmpty(sportType)) {
            resource = subSportResourceMap.get(sportType);
        }
        if (resource == null) {
            return subSportResourceMap.get(defaultSport);
        }
        return resource;
    }

    public static SubSportResource getSubSportMiniResource(String sportType, String defaultSport) {
        // There is no emptiness check here, but HashMap.get(null) returns null and "" is never put
        // as a key. So an empty or null sportType still reaches the defaultSport fallback, as in
        // the other overloads.
        SubSportResource resource = subSportMiniResourceMap.get(sportType);
        if (resource == null) {
            return subSportMiniResourceMap.get(defaultSport);
        }
        return resource;
    }

    /**
     * Does the same lookup and fallback as getSubSportResource, but against the mini table. A
     * defaultSport outside the table yields null.
     */
    public static SubSportResource getSubSportMiniResource(String sportType, Context context, String defaultSport) {
        SubSportResource resource = null;
        if (!TextUtils.isEmpty(sportType)) {
            resource = subSportMiniResourceMap.get(sportType);
        }
        if (resource == null) {
            return subSportMiniResourceMap.get(defaultSport);
        }
        return resource;
    }

    /**
     * Formats positive ranks as decimal text, so 7 gives "7". Zero and negative ranks both give
     * "-".
     */
    public static String rankString(long rank) {
        return rank > 0 ? String.format("%d", new Object[]{Long.valueOf(rank)}) : "-";
    }
}
