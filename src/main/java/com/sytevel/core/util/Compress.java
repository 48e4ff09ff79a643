/*
 * Packs files into one archive or unpacks an archive into a folder. zip works on the file list and
 * target path given to the constructor, so one instance makes one archive; unzip is static and
 * stands alone. Both copy through a 2048-byte buffer.
 */
package com.sytevel.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archives: packs data and log files for upload (.arz, .trz, .logz are plain zips) and
 * unpacks downloaded firmware.
 */
public class Compress {
    private static final int BUFFER = 2048;

    private String[] files;
    private String zipFile;

    /**
     * Null entries in files are skipped, so callers can leave fixed slots empty.
     */
    public Compress(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    /**
     * Each file goes in under its name alone, without its directory. The archive is written under
     * a ".tmp" name and renamed when complete, so a reader of the target folder never sees half an
     * archive. Returns the path of the archive.
     */
    public String zip() throws IOException {
        File tmpFile = new File(zipFile + ".tmp");
        File outFile = new File(zipFile);

        // An existing temporary file of that name is overwritten.
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFile)));
        try {
            byte[] data = new byte[BUFFER];
            for (String file : files) {
                if (file == null) {
                    continue;
                }
                File inFile = new File(file);
                InputStream origin = new BufferedInputStream(new FileInputStream(inFile), BUFFER);
                try {
                    // Two inputs with the same name in different folders make a duplicate entry;
                    // putNextEntry then throws ZipException, an IOException, which discards the
                    // whole archive below.
                    out.putNextEntry(new ZipEntry(inFile.getName()));
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    out.closeEntry();
                } finally {
                    origin.close();
                }
            }
        } catch (IOException e) {
            // A missing input file (FileNotFoundException) also lands here and discards everything
            // written so far.
            out.close();
            tmpFile.delete();
            throw e;
        }
        out.close();

        // An older archive of the same name is removed first, because renameTo may fail onto an
        // existing file.
        if (outFile.exists()) {
            outFile.delete();
        }
        if (!tmpFile.renameTo(outFile)) {
            tmpFile.delete();
            throw new IOException("Cannot rename " + tmpFile + " to " + outFile);
        }
        return zipFile;
    }

    /**
     * Unpacks every entry of zip into targetDir, creating sub folders as needed. An entry whose
     * path would end up outside targetDir (e.g. "../x") fails the whole call.
     */
    public static void unzip(File zip, File targetDir) throws IOException {
        // The trailing separator keeps a sibling folder from passing the prefix test: with
        // targetDir /data/fw, basePath is "/data/fw/", and entry "../fw2/a" resolves to
        // "/data/fw2/a", which does not start with it.
        String basePath = targetDir.getCanonicalPath() + File.separator;
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] data = new byte[BUFFER];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File outFile = new File(targetDir, entry.getName());
                // Canonical paths resolve ".." and links before the test; an entry naming
                // targetDir itself, such as "./", also fails, since "/data/fw" lacks the trailing
                // separator.
                if (!outFile.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside target: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    // Needed because an archive may hold files without entries for their folders.
                    if (parent != null && !parent.exists()) {
                        parent.mkdirs();
                    }
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
                    try {
                        int count;
                        // The entry stream returns -1 at the end of the current entry, not of the
                        // archive.
                        while ((count = in.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    } finally {
                        out.close();
                    }
                }
                // Entries unpacked before a failing one stay in targetDir.
                in.closeEntry();
            }
        } finally {
            in.close();
        }
    }
}
