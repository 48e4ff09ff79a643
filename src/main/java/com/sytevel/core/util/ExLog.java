/*
 * Holds one process-wide LogInterface in a static field and writes exceptions to it as a single
 * error message that includes the full stack trace. initLog must run before logEx, because logEx
 * calls the static log directly. Once one initLog call completes, later calls do nothing.
 */
package com.sytevel.core.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Special case of logging exceptions into the log system
 */

public class ExLog {
    private static boolean inited = false;
    static public LogInterface log;

    static public void logEx(String msg, Exception ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        pw.close();

        log.error(msg + ", ex: " + sw.toString());
    }


    /**
     * The log passed in is initialised and published only on the first completed call; ExLog.log
     * is assigned after log.init, so it is only set once that init has returned.
     */
    static public void initLog(Context context, LogInterface log) {
        if (!inited) {
                String appline = context.getPackageName();
                try {
                    PackageInfo pinfo = context.getPackageManager().getPackageInfo(appline, 0);
                    int versionNumber = pinfo.versionCode;
                    String versionName = pinfo.versionName;
                    appline = pinfo.packageName + ": " + versionName + "/" + versionNumber;
                } catch (Exception ex) {}
                log.init(appline, context);
                ExLog.log = log;
                inited = true;
        }
    }
}
