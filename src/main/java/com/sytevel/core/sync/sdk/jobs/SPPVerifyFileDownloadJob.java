/*
 * Checks a finished download by asking the device for the length and CRC of the last file it sent,
 * and compares them with the TRCFile size and the FileCRC given through setFileCRC. On a match,
 * the file is moved from the downloads directory to the process directory and zipped into a .trz
 * file in the outbox directory. A TraceSyncEvent with code 5 and the zip name is then posted on
 * the default EventBus, and the job completes. On a mismatch, a malformed reply or any exception
 * on that path, the downloaded file is deleted and the job fails. Replies are recognised by
 * command code -24.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.FileCRC;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;
import com.sytevel.core.sync.sdk.TRCFile;
import com.sytevel.models.TraceSyncEvent;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SPPVerifyFileDownloadJob extends SPPJob {
    private static final int BUFFER = 2048;

    private TRCFile file;
    /**
     * Set only through setFileCRC; if it is still null when the reply arrives, the comparison
     * throws, and the catch deletes the download and fails the job.
     */
    private FileCRC fileCRC;
    private String downloadsDirectory;
    private String processDirectory;
    private String outboxDirectory;



    public SPPVerifyFileDownloadJob(TRCBluetoothSPPManager sppManager, TRCFile file, String downloadsDirectory, String processDirectory, String outboxDirectory) {
        super("SPPVerifyFileDownloadJob", sppManager);
        this.file = file;
        this.downloadsDirectory = downloadsDirectory;
        this.processDirectory = processDirectory;
        this.outboxDirectory = outboxDirectory;
    }

    @Override
    public void run() {
        // The wake lock covers only sending the request, not waiting for the reply.
        lock();
        try {
            super.run();
            sppManager.getLastFileInfo();
        } catch (Exception e) {
            this.failed();
        } finally {
            unlock();
        }
    }

    private void handleGetLastFileInfoResponse(byte[] data) {
        try {
            logMessage("SPPVerifyFileDownloadJob receiving response: SPP_RES_LAST_FILE_INFO");
            // Exactly six bytes are expected; null or any other length deletes the download and
            // fails the job.
            if (data != null && data.length == 6) {

                // bytes 0-3: little-endian file length, bytes 4-5: little-endian CRC
                short traceFileCrc = (short) (data[4] & 0x00FF);
                // Little-endian 16-bit CRC from bytes 4 and 5; for example, 0x34, 0x12 gives
                // 0x1234 = 4660.
                traceFileCrc += (data[5] << 8) & 0x00FFFF;
                // Little-endian length from bytes 0 to 3; for example, 0x00, 0x04, 0, 0 gives
                // 1024.
                long uploadFileLength = (long) (data[0] & 0X000000FF);
                uploadFileLength += (long) ((data[1] << 8) & 0x0000FF00);
                uploadFileLength += (long) ((data[2] << 16) & 0x00FF0000);
                uploadFileLength += (long) ((data[3] << 24) & 0xFF000000);

                logMessage("Trace reported Length = " + uploadFileLength + " & CRC = " + traceFileCrc);
                logMessage("Phone reported Length = " + file.getSize() + " & CRC = " + (int) fileCRC.getCRC());

                // Either mismatch throws into the catch below, which deletes the download and
                // fails the job.
                if ((file.getSize() != uploadFileLength) || (fileCRC.getCRC() != traceFileCrc)) {
                    throw new RuntimeException("CRC failed for " + file.getName());
                }

                // run process
                moveFile(file.getName(), file.getName());
                // uploadFile rethrows its errors, so a failure there skips completed and goes to
                // the catch.
                uploadFile(file.getName());
                completed();
            } else {
                deleteFile();
                failed();
            }
        } catch (Exception e) {
            logMessage("Verify failed for " + file.getName() + "ex: " + e.getMessage());
            e.printStackTrace();
            deleteFile();
            failed();
        }
    }

    /**
     * Errors while deleting are ignored, so the caller still goes on to report failure.
     */
    private void deleteFile() {
        try {
            File failedFile = new File(downloadsDirectory, file.getName());
            failedFile.delete();
        } catch (Exception e) {}
    }

    /**
     * Resolves each name in its own directory; with move true, copyFile deletes the source once
     * the copy is written.
     */
    private void moveFile(String inFile, String outFile) {
        File in = new File(downloadsDirectory, inFile);
        File out = new File(processDirectory, outFile);
        copyFile(in.getAbsolutePath(), out.getAbsolutePath(), true);
    }


    private void uploadFile(final String filename) {
        try {
            logMessage("SPPManager Uploading File to Server: " + filename);
            File dataFile = new File(processDirectory, filename);
            String zipFileName = compressProcessedTraceFiles(dataFile.getAbsolutePath());

            EventBus.getDefault().post(new TraceSyncEvent(5, zipFileName));
        } catch(Exception e) {
            logMessage("SPPManager file upload failed, " + e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Copies in 1024-byte blocks and deletes the source only after both streams are closed. Any
     * error is rethrown unchecked, so on the verify path it reaches the handler's catch.
     */
    public void copyFile(String from, String to, Boolean move) {
        try {
            File inFile = new File(from);
            File outFile = new File(to);

            FileInputStream in = new FileInputStream(inFile);
            FileOutputStream out = new FileOutputStream(outFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            in.close();
            out.close();
            if (move) {
                inFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * Strips ".trc" from the name and looks for baseName.trc in processDirectory, so data7.trc
     * leads to data7.trz in outboxDirectory. A name without ".trc" gets it appended, so only files
     * stored with that extension are found. Returns null when no such file exists or zipping
     * fails, and the .trc file is deleted only after zip returns a name.
     */
    public String compressProcessedTraceFiles(String trcFileName) {
        String zipFileName = null;
        try {
            File trcFile = new File(trcFileName);
            String baseFileName = trcFile.getName().replace(".trc", "");
            trcFile = new File(processDirectory + "/" + baseFileName + ".trc");
            if (trcFile.exists()) {
                // This full path is only the target for zip; the variable is then replaced by
                // zip's return value.
                zipFileName = outboxDirectory + "/" + baseFileName + ".trz";
                zipFileName = zip(new String[]{trcFile.exists() ? trcFile.getAbsolutePath() : null}, zipFileName);
                if (zipFileName != null && trcFile.exists()) {
                    trcFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return zipFileName;
    }

    /**
     * Writes to zipFileName plus ".tmp" and renames it to the final name only after the archive is
     * finished and closed. Null entries in the array are skipped.
     */
    public String zip(String[] _files, String zipFileName) {
        String zipFileNameTmp = zipFileName + ".tmp";
        File zipFile = new File(zipFileNameTmp);
        File outFile = new File(zipFileName);
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < _files.length; i++) {
                if (_files[i] != null) {
                    FileInputStream fi = new FileInputStream(_files[i]);
                    origin = new BufferedInputStream(fi, BUFFER);
                    // The entry is named by the part after the last '/', so /dir/process/data7.trc
                    // is stored as data7.trc.
                    ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }

            out.finish();
            out.close();
            zipFile.renameTo(outFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Returns only the file name, without its directory, or null when zipping failed.
        return outFile.getName();
    }


    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
        // -24 is the last-file-info reply; other codes are ignored.
        if (cmdCode == -24) {
            handleGetLastFileInfoResponse(params);
        }
    }


    public FileCRC getFileCRC() {
        return fileCRC;
    }

    public void setFileCRC(FileCRC fileCRC) {
        this.fileCRC = fileCRC;
    }

    public TRCFile getFile() {
        return file;
    }

    public void setFile(TRCFile file) {
        this.file = file;
    }


}
