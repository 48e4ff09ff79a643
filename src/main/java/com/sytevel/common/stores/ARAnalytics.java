/*
 * Keeps no state: each call builds one line and hands it straight to Log.info, so calls may come
 * in any order.
 */
package com.sytevel.common.stores;

import android.content.Context;

import com.sytevel.trace.lib.Log;

/**
 * Records the pages a user opens and the events a user triggers. Each entry goes to the log as
 * one line with the screen (the context's class) and the page or event name.
 */
public class ARAnalytics {

    public static void track(Context context, String event) {
        // A null context is still tracked, under an unknown screen.
        String screen = (context != null) ? context.getClass().getSimpleName() : "unknown";
        // For an activity class named MainActivity and the event "open", the line reads
        // "ARAnalytics: MainActivity open".
        Log.info("ARAnalytics: " + screen + " " + event);
    }
}
