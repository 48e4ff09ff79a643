/*
 * Compresses the processed files through SDCardController, then counts the files in the outbox
 * directory that ArzFileFilter accepts. Each file is logged and the count is returned. The loop
 * only logs and counts; it does not move or alter files, so files that were already in the outbox
 * are counted as well.
 */
package com.sytevel.util;

import android.content.Context;

import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.SDCardController;

import java.io.File;

public class FileRecovery
{

    public static int recoverLostFiles(Context context)
    {

        int recovered = 0;

        logMessage(context, "*** Recovering Lost Files ***");

        // first compress all files (in the processed folder)

        String[] filepath = SDCardController.getProcessedFilePath(context);

        SDCardController.compressProcessedFiles(context, filepath);



        String outboxPath = SDCardController.getOutboxDirectoryPath(context);
        File outboxDir = new File(outboxPath);

        File[] arzFiles = outboxDir.listFiles(new SDCardController.ArzFileFilter());
        // listFiles returns null when the outbox is missing or unreadable, and the count then
        // stays 0.
        if (arzFiles != null) {
            for (File f : arzFiles) {

                logMessage(context, "Recovered file: " + f.getAbsolutePath());
                recovered++;

            }
        }

        logMessage(context, "file recovery completed, recovered " + recovered +" files");

        return recovered;
    }

    private static void logMessage(Context context, String msg)
    {


        // An exception from the logger is printed and ignored, so it does not interrupt recovery.
        try
        {
            ExLog.log.info("FileRecovery : " + msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
