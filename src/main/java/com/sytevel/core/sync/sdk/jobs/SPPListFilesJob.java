/*
 * Asks the device for its file list and collects the entries whose names begin with "data" into a
 * TRCFileList. run sends the request, and each response with command code -32 is parsed and its
 * files appended. Each response then re-arms a 2000 ms end-of-list runnable, so the job completes
 * only after 2000 ms with no further response, or at once when a response has a null payload. The
 * first timeout re-sends the request and arms a second timeout that cancels the job. completed
 * logs every collected name before unregistering.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;
import com.sytevel.core.sync.sdk.TRCFile;
import com.sytevel.core.sync.sdk.TRCFileList;
import com.sytevel.core.util.ExLog;

import java.util.ArrayList;
import java.util.List;

public class SPPListFilesJob extends SPPJob {
    private TRCFileList fileList;
    public SPPListFilesJob(TRCBluetoothSPPManager sppManager) {
        super("SPPListFilesJob", sppManager);
        this.setTimeout(10000);
        fileList = new TRCFileList();
        // first timeout re-requests the file list, a second timeout cancels the job
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                ExLog.log.info("Job timed out 1 -> restarting");
                SPPListFilesJob.this.timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ExLog.log.info("Job timed out 2 -> cancelling");
                        SPPListFilesJob.this.cancel();
                    }
                };
                // timeoutRunnable has just been replaced, so whatever beforeRun arms for the retry
                // uses the cancelling runnable.
                SPPListFilesJob.this.beforeRun();
                sppManager.getFileList();
            }
        };
    }

    @Override
    public void run() {
        super.run();
        sppManager.getFileList();
    }

    /**
     * A single instance is shared by all responses, so removing and reposting it measures the 2000
     * ms quiet period from the latest response.
     */
    private Runnable endFileListRunnable = new Runnable() {
        @Override
        public void run() {
            logMessage("list files complete");
            completed();
        }
    };

    @Override
    public void completed() {
        // Builds one log message with every collected name, skipping null entries, then
        // unregisters through SPPJob.completed.
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nFiles on trace:\n");
        for (int i = 0; i < fileList.getFileCount(); ++i) {
            TRCFile file  = fileList.getFile(i);
            if (file != null) {
                sb.append(" - " );
                sb.append(file.getName());
                sb.append("\n");
            }
        }
        sb.append("\n\n");
        logMessage(sb.toString());
        super.completed();
    }

    public TRCFileList getFileList() {
        return fileList;
    }

    private void handleGetFileListResponse(byte[] data) {
        logMessage("SPPManager receiving response: SPP_RES_FILE_LIST");
        // Cancels the pending end-of-list timer, so a further response extends the wait instead of
        // ending the job partway through the list.
        handler.removeCallbacks(endFileListRunnable);
        List<TRCFile> files = new ArrayList<TRCFile>();

        // A null currentFile means no record has started yet, so the first byte is handled like a
        // separator and its value is ignored.
        String currentFile = null;
        Long fileSize = 0L;
        try {
            if (data != null) {
                for (int i = 0; i < data.length; ++i) {
                    // A record is name bytes closed by a zero byte, and each separator is followed
                    // by the 4-byte size of the next record; for [x, 10,0,0,0,
                    // 'd','a','t','a','1', 0] the data1 entry gets size 10 when index 10 is
                    // reached.
                    if (data[i] == 0 || currentFile == null) {
                        // add current file
                        if (currentFile != null) {
                            // Records whose names don't begin with "data" are parsed but dropped.
                            if (currentFile.startsWith("data")) {
                                TRCFile f = new TRCFile();
                                f.setName(currentFile);
                                f.setSize(fileSize);
                                f.setTransferredBytes(0l);
                                files.add(f);
                            }
                        }
                        currentFile = "";
                        // next 4 bytes: little-endian size of the following file
                        if (i + 4 < data.length) {
                            // Little-endian size from bytes i+1 to i+4; for example 0x10, 0x27, 0,
                            // 0 gives 16 + 39*256 = 10000.
                            fileSize =
                                    Long.valueOf(data[i + 1] & 0xff)
                                            + Long.valueOf((data[i + 2] << 8) & 0xffff)
                                            + Long.valueOf(data[i + 3] << 16 & 0xffffff)
                                            + Long.valueOf((data[i + 4] << 24) & 0xffffffff);
                        } else {
                            // Fewer than four bytes remain, so the following record's size is
                            // recorded as 0.
                            fileSize = 0L;
                        }
                        // Skips the four size bytes; with the loop's own increment, the next byte
                        // read is the first name character.
                        i += 4;
                    } else {
                        // add to current file name.
                        currentFile += (char) data[i];
                    }
                }
                // A name still being read when the data ends is not added, because records are
                // added only at the following zero byte.
                logMessage("SPPManager SPP_RES_FILE_LIST: " + files.size() + " files received");
                fileList.addFiles(files);
                // wait 2000ms before continuing for more files.
                handler.postDelayed(endFileListRunnable, 2000);
            } else {
                // A null payload ends the list immediately instead of waiting the 2000 ms.
                logMessage("list files complete");
                completed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("SPPManager handleGetFileListResponse ERROR " + e.getMessage());
            // A parse error fails the job; files from earlier responses stay in fileList.
            failed();
        }
    }

    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
        // -32 is the file-list response code; other codes are ignored.
        if (cmdCode == -32) {
            handleGetFileListResponse(params);
        }
    }
}
