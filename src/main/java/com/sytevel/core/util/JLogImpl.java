/*
 * Writes each message both to Android's Log under a fixed tag and as an appended line in a per-day
 * text file in the logs directory. init must be called first, because it sets the directory path
 * that every file write builds on. Each write opens, appends to and closes the file again, so no
 * handle is held between calls.
 */
package com.sytevel.core.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File-based implementation for Logging
 */
public class JLogImpl implements LogInterface {

    // file name prefix
    protected String logFilePrefix = "/tracelog-locs";

    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private SimpleDateFormat ldf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private String logDirectoryPath;

    /**
     * The prefix is joined straight after the directory path, so it should begin with a slash, as
     * the default does.
     */
    public JLogImpl(String namePrefix) {
        logFilePrefix = namePrefix;
    }

    public JLogImpl() { }

    /**
     * Initialize logging with stating message
     * @param appName
     * @param context
     */
    public void init(String appName,Context context) {
        logDirectoryPath = SDCardController.getLogsDirectoryPath(context);
        log("========= Started " +appName);
    }

    public void debug ( String msg) {
        Log.d("TRC", msg);
        log("TRCDEB:" + msg);
    }

    public void error (String msg) {
        Log.e("TRC", msg);
        log("TRCERR:" + msg);
    }

    public void warn (String msg) {
        Log.w("TRC", msg);
        log("TRCWRN:" + msg);
    }

    public void info (String msg) {
        Log.i("TRC", msg);
        log("TRCINF:" + msg);
    }

    /**
     * Write down log message in this message with prefix adding
     * @param message
     */
    private void log(String message) {
        Date now = new Date();

        // The file name joins the directory, the prefix and the day from ldf, so a new file starts
        // when the date changes and each day's messages share one file ending in .log.
        File lf = new File(logDirectoryPath + logFilePrefix +  ldf.format(now) + ".log");
        // actual log message prefix
        String msg =df.format(now) + "\t"
                + message + "\n";
        try {
            // FileWriter in append mode keeps the earlier lines of the same day; failures are only
            // printed, so a failed write never reaches the caller.
            BufferedWriter logWriter = new BufferedWriter(new FileWriter(lf, true));
            logWriter.write(msg);
            logWriter.flush();
            logWriter.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
