/*
 * Downloads a firmware zip from the entry's URL to downloadToFilePath plus ".zip", then empties
 * and recreates a directory at downloadToFilePath and unzips the archive into it. It then checks
 * the system image, and the boot image if one is named, against the entry's MD5 hex hashes, adding
 * each file that passes to firmwareFiles. Every error path goes through failed(), which deletes
 * both the directory and the zip before the base Job handling runs. Only a full pass sets success
 * and calls completed().
 */
package com.sytevel.core.jobs;

import android.text.TextUtils;

import com.sytevel.core.firmware.FirmwareEntry;
import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.util.Compress;
import com.sytevel.core.util.SDCardController;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class DownloadFirmwareJob extends Job {
    /**
     * Filled in a fixed order: the system file first, then the boot file when one is named. It
     * holds only files whose hash matched.
     */
    public List<File> firmwareFiles = new ArrayList();
    /**
     * Set to true just before completed(). It stays false on every path that returns through
     * failed().
     */
    public boolean success;
    /**
     * Used as is for the extraction directory and with ".zip" appended for the archive. failed()
     * derives both paths from it again, so it must not change during a run.
     */
    private final String downloadToFilePath;
    private FirmwareEntry firmwareEntry;

    public DownloadFirmwareJob(FirmwareEntry firmwareEntry, String downloadToFilePath) {
        super("DownloadFirmwareJob");
        this.downloadToFilePath = downloadToFilePath;
        this.firmwareEntry = firmwareEntry;
    }

    @Override
    public void run() {
        URL url;
        BufferedInputStream bufferedInputStream;
        String sourceURL = this.firmwareEntry.url;
        String outFilePath = this.downloadToFilePath + ".zip";
        File outFile = new File(outFilePath);

        try {
            url = new URL(sourceURL);
            // Wraps the network stream in a 10240-byte buffer. The loop copies in 4096-byte chunks
            // and writes only the count each read returns, so a short last read writes just that
            // many bytes.
            bufferedInputStream = new BufferedInputStream(url.openStream(), 10240);
            FileOutputStream output = new FileOutputStream(outFile);
            byte[] firmwarelet_bytes = new byte[4096];
            while (true) {
                int count = bufferedInputStream.read(firmwarelet_bytes);
                if (count == -1) {
                    break;
                }
                output.write(firmwarelet_bytes, 0, count);
            }
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            failed();
            return;
        }

        File unzippedFirmwareDir = new File(this.downloadToFilePath);
        // Clears earlier contents first, so leftover files from a previous extraction cannot be
        // hash-checked in place of the new ones.
        SDCardController.deleteRecursive(unzippedFirmwareDir);
        unzippedFirmwareDir.mkdirs();
        try {
            Compress.unzip(outFile, unzippedFirmwareDir);
        } catch (Exception e2) {
            e2.printStackTrace();
            failed();
            return;
        }
        String systemFileName = this.firmwareEntry.systemFileName;
        String systemHash = this.firmwareEntry.systemHash;
        File systemFirmwareFile = new File(unzippedFirmwareDir, systemFileName);
        // A missing system file makes the FileInputStream throw inside checkMd5, which returns
        // false, so the job fails here.
        if (!checkMd5(systemFirmwareFile, systemHash)) {
            failed();
            return;
        }
        this.firmwareFiles.add(systemFirmwareFile);
        // The boot image is optional. A null or empty bootFileName skips its check and leaves
        // firmwareFiles holding only the system file.
        if (!TextUtils.isEmpty(this.firmwareEntry.bootFileName)) {
            String bootFileName = this.firmwareEntry.bootFileName;
            String hash = this.firmwareEntry.bootHash;
            File bootloader = new File(unzippedFirmwareDir, bootFileName);
            if (!checkMd5(bootloader, hash)) {
                failed();
                return;
            }
            this.firmwareFiles.add(bootloader);
        }
        this.success = true;
        completed();
    }

    /**
     * Reads the whole file into an array sized from its length, hashes it with MD5 and hex-encodes
     * the digest in lowercase. Any open or read error returns false, and close errors are
     * swallowed in the finally block.
     */
    private boolean checkMd5(File firmwareFile, String md5) {
        byte[] firmwarelet_bytes = new byte[((int) firmwareFile.length())];
        FileInputStream file_input = null;
        try {
            file_input = new FileInputStream(firmwareFile);
            file_input.read(firmwarelet_bytes);
        } catch (Exception e_open_file) {
            e_open_file.printStackTrace();
            return false;
        } finally {
            // Close errors are ignored
            if (file_input != null) {
                try {
                    file_input.close();
                } catch (Exception e) {
                }
            }
        }
        String firmwareHashCheck = new String(Hex.encodeHex(DigestUtils.md5(firmwarelet_bytes)));
        // The case-insensitive compare lets an uppercase expected hash match. A null md5 never
        // matches, so it fails the check.
        return firmwareHashCheck.equalsIgnoreCase(md5);
    }

    @Override
    public void failed() {
        File unzippedFirmwareDir = new File(this.downloadToFilePath);
        SDCardController.deleteRecursive(unzippedFirmwareDir);
        File newZipFile = new File(this.downloadToFilePath + ".zip");
        newZipFile.delete();
        super.failed();
    }
}
