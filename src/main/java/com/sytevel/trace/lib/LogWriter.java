/*
 * Static, class-locked sink for log lines. write drops lines below the level, echoes the rest to
 * logcat, then appends a timestamped, tab-separated line to a file named after the prefix and
 * today's date. Until init supplies a prefix, file output is silently skipped. The writer is
 * opened lazily and reopened when the date changes, so logs roll over to a new file at midnight
 * without a restart.
 */
package com.sytevel.trace.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Backs the static Log calls: logcat (tag TRC) plus one append-only file per day,
 * prefix + "-yyyy-MM-dd.log".
 */
final class LogWriter {

    private static final String TAG = "TRC";
    /**
     * Indexed by the level after clamping it to 1 through 5, so index 0 is never used.
     */
    private static final String[] LEVEL_NAMES = {"", "DEBUG", "INFO", "WARN", "ERROR", "CRITICAL"};

    /**
     * Lines below this level reach neither logcat nor the file.
     */
    private static int sLevel = Log.LEVEL_DEBUG;
    private static String sPrefix;
    private static String sFileDay;
    private static Writer sWriter;
    /**
     * Cleared permanently the first time a logcat call throws.
     */
    private static boolean sLogcat = true;

    private LogWriter() {
    }

    static synchronized void setLevel(int level) {
        sLevel = level;
    }

    static synchronized void init(String banner, String prefix) {
        // Only a new, non-null prefix closes the current file. Re-init with the same prefix keeps
        // appending, and the banner is written in either case.
        if (prefix != null && !prefix.equals(sPrefix)) {
            close();
            sPrefix = prefix;
        }
        appendLine("=== Started " + banner);
    }

    static synchronized void shutdown() {
        close();
    }

    static synchronized void write(int level, String message) {
        if (level < sLevel) {
            return;
        }
        if (message == null) {
            message = "null";
        }
        logcat(level, message);
        // Clamps the level into the table: 0 becomes 1 (DEBUG) and 9 becomes 5 (CRITICAL).
        int index = level < 1 ? 1 : (level > 5 ? 5 : level);
        appendLine(format("yyyy-MM-dd HH:mm:ss") + "\t" + LEVEL_NAMES[index] + "\t" + message);
    }

    private static void logcat(int level, String message) {
        if (!sLogcat) {
            return;
        }
        try {
            int priority;
            switch (level) {
                case Log.LEVEL_DEBUG: priority = android.util.Log.DEBUG; break;
                case Log.LEVEL_INFO: priority = android.util.Log.INFO; break;
                case Log.LEVEL_WARN: priority = android.util.Log.WARN; break;
                case Log.LEVEL_ERROR: priority = android.util.Log.ERROR; break;
                // Any level other than the four named ones maps to ASSERT.
                default: priority = android.util.Log.ASSERT; break;
            }
            android.util.Log.println(priority, TAG, message);
        } catch (Throwable t) {
            // not on Android (a plain JVM): file only from now on
            sLogcat = false;
        }
    }

    private static void appendLine(String line) {
        if (sPrefix == null) {
            return;
        }
        try {
            String day = format("yyyy-MM-dd");
            // Opens a file when none is open or the date has changed, in append mode so lines from
            // an earlier run of the same day are kept.
            if (sWriter == null || !day.equals(sFileDay)) {
                close();
                File file = new File(sPrefix + "-" + day + ".log");
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                sWriter = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
                sFileDay = day;
            }
            sWriter.write(line);
            sWriter.write("\n");
            // Each line is flushed at once, so the file holds everything up to the last message.
            sWriter.flush();
        } catch (Exception e) {
            // Any failure drops the writer, and the next line tries to reopen the file.
            close();
        }
    }

    private static void close() {
        if (sWriter != null) {
            try {
                sWriter.close();
            } catch (IOException e) {
                // nothing left to do
            }
            sWriter = null;
        }
    }

    private static String format(String pattern) {
        // A new formatter is built on each call; the US locale keeps the digits and layout fixed
        // whatever the device language.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
