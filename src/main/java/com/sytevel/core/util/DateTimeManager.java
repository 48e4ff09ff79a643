/*
 * Formats the current time for file names, formats epoch times for file content, and parses names
 * back to decide which files are old. Each call builds its own SimpleDateFormat, so the methods
 * can run on several threads at once.
 */
package com.sytevel.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time text for data files: the date-time part of their names, ISO time stamps inside
 * them, and the age check that clean-up uses.
 */
public class DateTimeManager {
    /** Data files older than this (30 days, in ms) are removed by clean-up. */
    public static final long MAX_KEEP_FILE_TIME = 30L * 24 * 60 * 60 * 1000;

    /**
     * Local time, e.g. "20240131_154502". It has no dot, because the text before the first dot of
     * a file name is taken as its date part, and it sorts in time order as a string.
     */
    private static final String FILE_NAME_FORMAT = "yyyyMMdd_HHmmss";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static String getDateTimeFileNamePart() {
        // Locale.US keeps the digits ASCII whatever the device's language.
        return new SimpleDateFormat(FILE_NAME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Formats epoch milliseconds as an ISO 8601 time stamp in UTC, e.g. 0 gives
     * "1970-01-01T00:00:00.000Z". A local epoch (UTC plus the zone offset) thus reads as the local
     * wall-clock time.
     */
    public static String getISOTimeStampFromUnixTime(long millis) {
        SimpleDateFormat df = new SimpleDateFormat(ISO_FORMAT, Locale.US);
        // Without UTC the text would shift by the device's zone offset yet still end in Z.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(millis));
    }

    /**
     * True when the date part of a file name (as made by getDateTimeFileNamePart) lies more than
     * maxKeepTime ms in the past. A name that is not such a date is never old, so files named
     * otherwise are kept.
     */
    public static boolean fileIsOld(String datePart, long maxKeepTime) {
        if (datePart == null) {
            return false;
        }
        SimpleDateFormat df = new SimpleDateFormat(FILE_NAME_FORMAT, Locale.US);
        // A strict parse rejects fields out of range, such as month 13, instead of rolling them
        // into the next year.
        df.setLenient(false);
        try {
            Date fileDate = df.parse(datePart);
            // The name is read in the device's time zone, as it was written; with maxKeepTime of
            // 30 days, a file dated 31 days ago is old and one dated 29 days ago is not.
            return System.currentTimeMillis() - fileDate.getTime() > maxKeepTime;
        } catch (ParseException e) {
            return false;
        }
    }
}
