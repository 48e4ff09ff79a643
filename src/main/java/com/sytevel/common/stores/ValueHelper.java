/*
 * Two stateless static formatters. locationString needs a Context only to read the fallback string
 * resource.
 */
package com.sytevel.common.stores;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevex.android.core.R;

/**
 * Formats values for display.
 */
public class ValueHelper {

    /**
     * Capitalises only the first character, so "snowboard" gives "Snowboard" and the rest of the
     * text is kept as it is. Null and empty text come back unchanged.
     */
    public static String upcaseFirstLetter(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // Upper-cases only the first char: "x" gives "X", and "snow board" gives "Snow board".
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Gives the trimmed location name, or the "unknown resort" text when there is no name.
     */
    public static String locationString(String locationName, Context context) {
        if (locationName == null || locationName.trim().length() == 0) {
            return context.getString(R.string.unknown_resort);
        }
        // "  Zermatt " gives "Zermatt", while a name of only spaces falls back to the resource
        // text, as null does.
        return locationName.trim();
    }
}
