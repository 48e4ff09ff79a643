/*
 * Builds and creates the app's working folders under the first available storage directory, and
 * moves recorded data through them. Data files in the process folder are bundled with a copy of
 * debug.log into archives in the outbox, trace files become their own archives, and old archives
 * and logs are deleted. Each folder getter recomputes the root, creates missing directories and
 * collapses doubled slashes, so the getters can be called in any order. Other helpers copy files,
 * filter by extension, check external storage state and free space, and compute MD5 checksums.
 */
package com.sytevel.core.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

public class SDCardController {

    private static final String TAG = "SDCardController";

    private static final String outboxDirPath = "/outbox";
    private static final String sentDirPath = "/sent";
    private static final String processDirPath = "/process";
    private static final String downloadDirPath = "/downloads";
    private static final String logsDirPath = "/logs";
    private static final String failedDirPath = "/failed";
    private static final String trtoolInputDirPath = "/trtoolinp";
    private static final String trtoolOutputDirPath = "/trtoolout";
    private static final String resortsDirPath = "/resorts";


    /**
     * In bytes; a gps file must be strictly larger than this for compressProcessedFiles to make an
     * archive.
     */
    private static final int minFileSize = 1024;

    /**
     * Tries external app files, then internal files, then external cache. A null context gives an
     * empty string, so folder paths built on it start at the file system root, e.g. "" + "/" +
     * "/outbox" fixes up to /outbox.
     */
    public static String getRootDirectoryPath(Context context) {
        if (context == null) {
            return "";
        }
        File startMediaDir = context.getExternalFilesDir(null);
        if (startMediaDir == null) {
            startMediaDir = context.getFilesDir();
        }
        if (startMediaDir == null) {
            startMediaDir = context.getExternalCacheDir();
        }

        // Java asserts run only when enabled, so without them a null here fails at getAbsolutePath
        // instead.
        assert startMediaDir != null;

        String path = startMediaDir.getAbsolutePath();
        createDirIfNotExists(path);

        return path;
    }

    /**
     * Only doubled slashes are merged, so the trailing slash remains and the result ends in
     * /tracks/.
     */
    public static String getTrackFolder(Context context) {
        String path = getRootDirectoryPath(context) + "/tracks/" ;
        createDirIfNotExists(path);
        return fixupPath(path);
    }

    /**
     * Returns the root with a trailing slash; each folder constant also starts with a slash, so
     * every getter below first builds a path with // and relies on fixupPath to merge it, e.g.
     * root/ + /outbox becomes root/outbox.
     */
    private static String getUserFolder(Context context) {
        String path = getRootDirectoryPath(context) + "/";
        createDirIfNotExists(path);
        return fixupPath( path);
    }


    public static String getOutboxDirectoryPath(Context context) {
        String path = getUserFolder(context)  + outboxDirPath;
        createDirIfNotExists (path);

        return fixupPath( path);
    }

    public static String getSentDirectoryPath(Context context) {
        String path = getUserFolder(context) + sentDirPath;
        createDirIfNotExists (path);

        return fixupPath( path);
    }

    public static String getProcessDirectoryPath(Context context) {
        String path = getUserFolder(context) + processDirPath;
        createDirIfNotExists (path);

        return fixupPath( path);
    }

    public static String getDownloadsDirectoryPath(Context context) {
        String path = getUserFolder(context)  + downloadDirPath;
        createDirIfNotExists (path);

        return fixupPath(  path);
    }

    public static String getLogsDirectoryPath(Context context) {
        String path = getUserFolder(context) + logsDirPath;
        createDirIfNotExists (path);

        return fixupPath(  path);
    }

    public static String getFirmwareDirectoryPath(Context context) {
        // Unlike the other folders this name has no leading slash and depends on the trailing
        // slash from getUserFolder.
        String path = getUserFolder(context) + "firmware";
        createDirIfNotExists (path);
        return fixupPath(path);
    }

    public static String getFailedDirectoryPath(Context context) {
        String path = getUserFolder(context) + failedDirPath;
        createDirIfNotExists(path);
        return fixupPath(path);
    }

    public static String getTrtoolInputDirectoryPath(Context context) {
        String path = getUserFolder(context) + trtoolInputDirPath;
        createDirIfNotExists (path);

        return fixupPath(  path);
    }

    public static String getTrtoolOutputDirectoryPath(Context context) {
        String path = getUserFolder(context) + trtoolOutputDirPath;
        createDirIfNotExists (path);
        return fixupPath(  path);
    }

    public static String getResortsDirectoryPath(Context context) {
        String path = getUserFolder(context) + resortsDirPath;
        createDirIfNotExists (path);
        return fixupPath(  path);
    }

    private static String fixupPath (String path) {
        // The regex has no special characters and replaces pairs left to right in one pass, so //
        // becomes / but /// becomes //.
        return path.replaceAll("//", "/");
    }


    /**
     * mkdirs also creates missing parents; its boolean result is not checked, so a failure shows
     * up only when a later file operation on the path fails.
     */
    private static void createDirIfNotExists(String path) {
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Can not create directory " + path, e);
            e.printStackTrace();
        }
    }

    /**
     * Only builds the File object; nothing is created or read on disk.
     */
    public static File getNTPFile(Context context) {
        String path = getRootDirectoryPath(context) + "/" + "ntp.time";
        return new File(path);
    }

    /**
     * Streams in 8 KB chunks and overwrites the destination; with move true the source is deleted
     * only after both streams are closed. Any error is logged and swallowed, so callers cannot
     * tell whether the copy happened.
     */
    public static void copyFile(String from, String to, Boolean move) {
        try {
            File inFile = new File(from);
            File outFile = new File(to);
            FileInputStream in = new FileInputStream(inFile);
            FileOutputStream out = new FileOutputStream(outFile);

            byte[] buffer = new byte[8192];
            int res;
            while ((res = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, res);
            }
            out.flush();
            in.close();
            out.close();

            if (move){
                inFile.delete();
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Can not copy files", e);
            e.printStackTrace();
        }
    }

    /**
     * Same byte copy as copyFile with a 1 KB buffer, but the source file is left in place.
     */
    public static void moveFile(String from, String to) {
        try {
            File inFile = new File(from);
            File outFile = new File(to);
            FileInputStream in = new FileInputStream(inFile);
            FileOutputStream out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int res;
            while ((res = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, res);
            }
            out.flush();
            in.close();
            out.close();

        } catch (Exception e) {
            android.util.Log.e(TAG,"Can not copy files", e);
            e.printStackTrace();
        }
    }

    /**
     * Accepts regular files whose lowercased names end in .arz or .trz, the archive extensions
     * produced by compressProcessedFiles and compressProcessedTraceFiles; cleanUpFiles uses it on
     * the failed and sent folders.
     */
    public static class ArzFileFilter implements FileFilter
    {

        @Override
        public boolean accept(File pathname)
        {

            String[] extension = {
                    ".arz",
                    ".trz",
            };

            if (pathname.isDirectory())
            {
                return false;
            }

            String name = pathname.getName().toLowerCase();
            for (String anExt : extension)
            {
                if (name.endsWith(anExt))
                {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Selects the data files that getProcessedFilePath and getLatestProcessedFileName look for;
     * directories are rejected and names are lowercased before matching.
     */
    public static class DataFileFilter implements FileFilter
    {

        @Override
        public boolean accept(File pathname)
        {

            String[] extension = {
                    ".gps",
                    ".acc",
                    ".ac1",
                    ".mag",
                    ".ma1",
                    ".gyr",
                    ".gy1",
                    ".trc",
                    ".TRC",
            };

            if (pathname.isDirectory())
            {
                return false;
            }

            String name = pathname.getName().toLowerCase();
            for (String anExt : extension)
            {
                if (name.endsWith(anExt))
                {
                    return true;
                }
            }

            return false;
        }

    }

    /**
     * Used by getVideoFilePath to list .mp4 files in the outbox.
     */
    public static class VideoFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            String[] extension = {
                    ".mp4",
            };

            if (pathname.isDirectory()) {
                return false;
            }

            String name = pathname.getName().toLowerCase();
            for (String anExt : extension) {
                if (name.endsWith(anExt)) {
                    return true;
                }
            }

            return false;
        }
    }


    /**
     * Deletes files in the logs folder by age from their last-modified time; a lastModified of 0
     * is skipped, and a file whose check throws is deleted anyway.
     */
    public static void cleanUpLogFiles(Context context) {
        new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        File logFilesDirectory = new File(getLogsDirectoryPath(context));

        File[] logFiles = logFilesDirectory.listFiles();

        for (File logFileEntry: logFiles) {
            try {
                // Example: a file modified four days ago gives diff 345600000 ms, above 259200000
                // (3 × 86400000), so it is removed.
                Long diff= System.currentTimeMillis()-logFileEntry.lastModified();
                // keep log files for 3 days
                if (logFileEntry.lastModified() > 0 && diff > 259200000L){
                    logFileEntry.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logFileEntry.delete();
            }

        }

    }

    /**
     * Compress all old log files to special file name
     * @param context
     */
    public static String compressTraceLogFiles(Context context) {
        // Returns null if any step throws; otherwise the archive's file name, which ContactSupport
        // joins to the logs directory.
        String filePath = null;
        // Collects the .log and .txt files from the logs folder, so the day files written by
        // JLogImpl are included. It deletes any earlier debug.logz so the archive is rebuilt, then
        // zips the list.
        try {
            // Process all log files
            File logFilesDirectory = new File(getLogsDirectoryPath(context));
            File[] logFiles = logFilesDirectory.listFiles();
            ArrayList<File> copiedLogFiles = new ArrayList<File>();

            for (File logFile : logFiles) {
                if (logFile.getName().endsWith(".log") || logFile.getName().endsWith(".txt")) {
                    copiedLogFiles.add(logFile);
                }
            }

            // construct processed log file name
            String zipName = getLogsDirectoryPath(context) + "/debug.logz";

            // If there is old log file, drop it for now
            File zDest = new File(zipName);
            if (zDest.exists()) {
                zDest.delete();
            }

            // zip all log files
            String[] files = new String[copiedLogFiles.size()];
            for (int i = 0; i < copiedLogFiles.size(); i++) {
                File logFile = copiedLogFiles.get(i);
                files[i] = logFile.getAbsolutePath();
            }
            Compress c = new Compress(files, zipName);
            // Only the file name part of the path returned by zip is kept.
            filePath = new File(c.zip()).getName();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return filePath;

    }
    /**
     * Strips .trc from the given name and zips process/<base>.trc alone into outbox/<base>.trz,
     * e.g. "/x/run1.trc" gives base run1. Returns null if that trace is absent or on any error,
     * otherwise the path returned by zip.
     */
    public static String compressProcessedTraceFiles(Context context, String trcFileName) {
        String filePath = null;
        try {

            // construct processed trace file name
            String baseFileName = new File(trcFileName).getName().replace(".trc","");

            File trcFile = new File(getProcessDirectoryPath(context) +
                    "/" + baseFileName + ".trc");

            if (! trcFile.exists()) {
                return null;
            }

            String zipName =  getOutboxDirectoryPath(context) +
                    "/" +  baseFileName + ".trz";


            String[] files = new String[1];
            if (trcFile.exists()) {
                files[0] = trcFile.getAbsolutePath();
            }
            Compress c = new Compress(files, zipName);
            filePath = c.zip();

            // The trace is deleted only after zip returned without throwing, so a failed
            // compression leaves it for a later call.
            if (trcFile.exists())
                trcFile.delete();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return filePath;

    }

    /**
     * The filepath argument only seeds the first pass. Each pass deletes its data file and lists
     * the process directory again, so the loop ends when no data file is left there, or with null
     * when a bundle fails to compress.
     */
    public static String compressProcessedFiles(Context context, String[] filepath) {
        File datafile = null;
        File gpsfile = null;
        File accfile = null;
        String latestDataFileName = "";


        // current log file (production file, may be partial)
        File logFile = new File(getRootDirectoryPath(context) + "/debug.log");

        // for each data file, copy the log around (so it has right name and is unique)
        while (filepath.length > 0) {
            // Only the name part before the first dot identifies the bundle: for abc.gps, the
            // files abc.gps, abc.acc and a copy of debug.log named abc.log are grouped.
            datafile = new File(filepath[0]);
            String[] dateStringParts = datafile.getName().split("\\.");
            String fileName = dateStringParts[0];

            gpsfile = new File(getProcessDirectoryPath(context) + "/" + fileName + ".gps");
            accfile = new File(getProcessDirectoryPath(context) + "/" + fileName + ".acc");

            // When debug.log is missing, copiedLogFile is that missing file, so no log goes into
            // the bundle and nothing is truncated below.
            File copiedLogFile = logFile;

            if (logFile.exists()) {
                copyFile(logFile.getAbsolutePath(), getProcessDirectoryPath(context) + "/" + fileName + ".log", false);
                copiedLogFile = new File(getProcessDirectoryPath(context) + "/" + fileName + ".log");

            }

            // An archive is made only when the gps file exceeds minFileSize; otherwise the gps,
            // acc and log copy are still deleted, so short recordings produce no archive.
            boolean exportData = false;
            // Slot 0 holds gps, 1 holds acc and 2 holds the log copy; a slot stays null when its
            // file is missing.
            String[] files = new String[3];
            String zipName = getOutboxDirectoryPath(context) + "/" + fileName + ".arz";
            if (gpsfile.exists()) {
                files[0] = gpsfile.getAbsolutePath();
                if(gpsfile.length() > minFileSize)
                    exportData = true;
            }
            if (accfile.exists()) {
                files[1] = accfile.getAbsolutePath();
                Log.d(TAG,"File " + files[1] + " exists in process directory");
            }
            if (copiedLogFile.exists()) {
                files[2] = copiedLogFile.getAbsolutePath();
            }

            try {
                if (exportData) {
                    Compress c = new Compress(files, zipName);
                    latestDataFileName = c.zip();
                }
                if (gpsfile.exists()) gpsfile.delete();
                if (accfile.exists()) accfile.delete();
                if (copiedLogFile.exists()) {
                    copiedLogFile.delete();
                    // truncate the current log file
                    RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
                    raf.setLength(0);
                }
            } catch (Exception e) {
                android.util.Log.e(TAG,"Can not compress files", e);
                e.printStackTrace();
                // Aborted: the bundle's files stay in the process folder for the next pass.
                return null;
            }


            // The listed data file is deleted even when it is neither the gps nor the acc file,
            // such as a .trc; the folder is then listed again so remaining files drive the next
            // pass.
            if (datafile != null && datafile.exists()) datafile.delete();
            filepath = getProcessedFilePath(context);
        }

        // Path of the last archive made, or an empty string if no pass exported data.
        return latestDataFileName;

    }

    /**
     * Returns the paths of the data files in the process folder; an unreadable folder yields an
     * empty array. The sort is lexical on full paths, so filepath[0] in compressProcessedFiles is
     * the smallest name.
     */
    public static String[] getProcessedFilePath(Context context) {
        File[] datafiles = new File(getProcessDirectoryPath(context)).listFiles(new DataFileFilter());

        String[] filePaths;

        if (datafiles != null) {
            filePaths = new String[datafiles.length];
            for (int i = 0; i < datafiles.length; i++) {
                filePaths[i] = datafiles[i].getPath();
            }

            Arrays.sort(filePaths);
        }
        else {
            filePaths = new String[0];
        }

        return filePaths;
    }

    /**
     * Same listing and sort as getProcessedFilePath, but for .mp4 files in the outbox folder.
     */
    public static String[] getVideoFilePath(Context context) {
        File[] videofiles = new File(getOutboxDirectoryPath(context)).listFiles(new VideoFileFilter());

        String[] filePaths = new String[videofiles.length];
        for (int i = 0; i < videofiles.length; i++) {
            filePaths[i] = videofiles[i].getPath();
        }

        Arrays.sort(filePaths);

        return filePaths;
    }

    /**
     * True only for MEDIA_MOUNTED, compared without regard to case; a read-only mount returns
     * false because both flags must be true.
     */
    public static boolean SDCardAvailable() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageAvailable = false;
        boolean mExternalStorageWriteable = false;

        if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (state.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        return mExternalStorageAvailable && mExternalStorageWriteable;

    }

    /**
     * In megabytes; both space checks require strictly more than this.
     */
    public static final long MIN_ENOUGH_SPACE_MB = 32;

    /**
     * Check if SD card has enough space.
     *
     * @return true if there is enough space, false otherwise
     */
    public static boolean SDCardHasEnoughSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Uses the available block count, so this is the free space. The casts
        // stop int overflow, e.g. 4096 × 1000000 / 1048576 = 3906 MB.
        long megAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / (1024 * 1024);

        return megAvailable > MIN_ENOUGH_SPACE_MB;
    }

    /**
     * Same calculation and the same 32 MB threshold as SDCardHasEnoughSpace.
     */
    public static boolean SDCardHasEnoughSpaceForVideo() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long megAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks() / (1024 * 1024);

        return megAvailable > MIN_ENOUGH_SPACE_MB;
    }


    /**
     * Removing old files from failed and sent directories
     */
    public static void cleanUpFiles(Context context) {
        // Runs only when external storage is mounted writable. Archives in the failed and sent
        // folders are deleted when DateTimeManager.fileIsOld reports the name part before the
        // first dot as older than MAX_KEEP_FILE_TIME.
        if (SDCardAvailable()) {
            Log.d(TAG,"Clean up old files");

            File[] failedZipfiles = new File(getFailedDirectoryPath(context)).listFiles(new ArzFileFilter());
            File[] sentZipfiles = new File(getSentDirectoryPath(context)).listFiles(new ArzFileFilter());

            for(File failedZipfile : failedZipfiles) {
                String[] fileNameParts = failedZipfile.getName().split("\\.");
                if(DateTimeManager.fileIsOld(fileNameParts[0], DateTimeManager.MAX_KEEP_FILE_TIME)){
                    failedZipfile.delete();
                }
            }

            for(File sentZipfile : sentZipfiles) {
                String[] fileNameParts = sentZipfile.getName().split("\\.");
                if(DateTimeManager.fileIsOld(fileNameParts[0],DateTimeManager.MAX_KEEP_FILE_TIME)){
                    sentZipfile.delete();
                }
            }
        }
    }

    /**
     * Picks the data file whose name part before the first dot is largest by String.compareTo;
     * returns an empty string when the folder is empty or unreadable.
     */
    public static String getLatestProcessedFileName(Context context) {
        String fileName = "";
        File[] datafiles = new File(getProcessDirectoryPath(context)).listFiles(new DataFileFilter());
        if (datafiles != null && datafiles.length != 0) {
            String[] dataFileNameParts = datafiles[0].getName().split("\\.");
            fileName = dataFileNameParts[0];

            for (int i = 1; i < datafiles.length; i++) {
                dataFileNameParts = datafiles[i].getName().split("\\.");
                if (fileName.compareTo(dataFileNameParts[0]) < 0) {
                    fileName = dataFileNameParts[0];
                }
            }
        }
        return fileName;
    }

    /**
     * Reads the file in 8 KB chunks into an MD5 digest and returns its 16 bytes as 32 lowercase
     * hex characters; returns null if MD5 is unavailable, the file cannot be opened, or a read
     * fails.
     */
    public static String calculateMD5(File updateFile)  {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        int read;
        try {
            while( (read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            return new String(Hex.encodeHex(md5sum));
        } catch (IOException e) {
            Log.e(TAG, "Unable to process file for MD5", e);
        } finally {
            // The finally block closes the stream after both the successful return and the read
            // error.
            try {
                is.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
        return null;
    }

    /**
     * Deletes children before their parent, because a directory must be empty to be deleted. Since
     * && short-circuits, no further deletes are tried after the first failure, and false is
     * returned.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = true;
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                result = result && deleteRecursive(child);

        result = result && fileOrDirectory.delete();
        return result;
    }

}
