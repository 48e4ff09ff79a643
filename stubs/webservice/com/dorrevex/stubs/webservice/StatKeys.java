// Part of the stand-in for the app's web service: the stat keys it ranks and reports (the names of the app's resource arrays).
package com.dorrevex.stubs.webservice;

import java.util.ArrayList;
import java.util.List;

public class StatKeys {

    /** Stats checked for personal records in a visit's detail. */
    static final String[] PROGRESSION_STATS = {
            "max_speed", "vertical_drop", "distance", "run_count", "jumps", "air_time", "turns", "duration",
            "ride_time", "longest_ride", "paddle_distance", "max_air_height", "stroke_rate", "distance_stroke",
            "strokes", "sharpest_turn"
    };

    /** Leaderboard stats of a sport: {name, stat, format}. */
    static List<String[]> leaderboardStats(String sport) {
        List<String[]> out = new ArrayList<>();
        if (sport.equals("mountain_bike")) {
            add(out, "Top speed", "max_speed", "speed");
            add(out, "Distance", "distance", "large_distance");
            add(out, "Vertical drop", "vertical_drop", "large_vertical");
        } else if (sport.equals("surfing") || sport.equals("sup_surf") || sport.equals("wake_surf")) {
            add(out, "Waves", "run_count", "waves");
            add(out, "Top speed", "max_speed", "speed");
            add(out, "Longest ride", "longest_ride", "distance");
            add(out, "Ride time", "ride_time", "time");
        } else if (sport.equals("sup_race") || sport.equals("kayak")) {
            add(out, "Distance", "distance", "large_distance");
            add(out, "Average speed", "avg_speed", "speed");
            add(out, "Top speed", "max_speed", "speed");
        } else if (sport.equals("kite") || sport.equals("wind")) {
            add(out, "Top speed", "max_speed", "speed");
            add(out, "Highest jump", "max_air_height", "height");
            add(out, "Air time", "air_time", "seconds");
            add(out, "Distance", "distance", "large_distance");
        } else if (sport.equals("wake")) {
            add(out, "Highest jump", "max_air_height", "height");
            add(out, "Air time", "air_time", "seconds");
            add(out, "Jumps", "jumps", "jumps");
            add(out, "Top speed", "max_speed", "speed");
        } else {
            add(out, "Vertical drop", "vertical_drop", "large_vertical");
            add(out, "Top speed", "max_speed", "speed");
            add(out, "Distance", "distance", "large_distance");
            add(out, "Runs", "run_count", "runs");
        }
        return out;
    }

    private static void add(List<String[]> out, String name, String stat, String format) {
        out.add(new String[] {name, stat, format});
    }
}
