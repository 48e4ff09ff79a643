/*
 * Streams a local file to the device in segments, sending one segment per acknowledgement. run
 * sends the first segment, and each response with command code -26 triggers the next; every
 * segment's data also updates a running CRC that callers read through getFileCRC. Once the file is
 * used up, a terminator segment with no data is sent, and its acknowledgement logs the throughput
 * and completes the job. The input stream is opened in the constructor, so an unreadable file
 * calls failed before run.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.FileCRC;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

import java.io.File;
import java.io.FileInputStream;

public class SPPUploadFileJob extends SPPJob {
    private File file;
    private Boolean fwUploadComplete = false;
    private long fwSegmentNumber;
    private long fwStartTime;
    private FileInputStream sendFileInputStream;
    private FileCRC fileCRC;
    private long firmwareFileLength;

    public SPPUploadFileJob(TRCBluetoothSPPManager sppManager, File file) {
        super("SPPSetUploadFileJob", sppManager);
        this.file = file;
        fileCRC = new FileCRC();
        fwStartTime = System.currentTimeMillis();
        fwSegmentNumber = 0;

        firmwareFileLength = 0;
        fwStartTime = 0;
        fwUploadComplete = false;
        this.setTimeout(-1);

        try {
            sendFileInputStream = new FileInputStream(this.file);
            firmwareFileLength = file.length();
        } catch (Exception e) {
            e.printStackTrace();
            this.failed();
        }
    }
    @Override
    public void run() {
        super.run();
        // Timing starts here, so the throughput covers the transfer itself and not the time the
        // job spent queued.
        fwStartTime = System.currentTimeMillis();
        // The constructor leaves the stream null when the file could not be opened.
        if (sendFileInputStream == null) {
            failed();
        } else {
            uploadNextDataChunk();
        }
    }

    private void uploadNextDataChunk() {
        try {
            logMessage("SPPManager receiving response: SPP_RES_SEND_FILE");
            if (fwUploadComplete) {
                //Finished uploading file
                long stopTime = System.currentTimeMillis();
                long elapsedTimeMillis = (stopTime - fwStartTime);
                double kBytes = firmwareFileLength / 1024.0;
                // Milliseconds are converted to seconds; for example, 99,600 bytes in 2000 ms is
                // 97.27 KB, times 8 over 2 s, about 389.063 Kb/s.
                double kbitsPerSecond = (kBytes * 8) / ((double) elapsedTimeMillis / 1000);
                logMessage("SPPManager File Transferred: (" + firmwareFileLength + " bytes in " + elapsedTimeMillis + "ms or " + String.format("%.3f", kbitsPerSecond) + " Kb/s");
                this.completed();
            } else {
                // Reads at most 996 data bytes, so with the 4-byte segment number a payload is at
                // most 1000 bytes.
                byte[] chunk = new byte[996];
                int bytesRead = sendFileInputStream.read(chunk);
                if (bytesRead > 0) {
                    byte[] fc = new byte[bytesRead];
                    System.arraycopy(chunk, 0, fc, 0, bytesRead);
                    // update crc value
                    fileCRC.updateFileCRC(fc, fc.length);

                    byte[] cmdPayload = new byte[fc.length + 4];
                    System.arraycopy(fc, 0, cmdPayload, 4, fc.length);

                    // The segment number goes first, least significant byte first; segment 300
                    // gives 0x2C, 0x01, 0, 0.
                    cmdPayload[0] = (byte) (fwSegmentNumber);
                    cmdPayload[1] = (byte) (fwSegmentNumber >> 8);
                    cmdPayload[2] = (byte) (fwSegmentNumber >> 16);
                    cmdPayload[3] = (byte) (fwSegmentNumber >> 24);

                    // The progress figure assumes every earlier read filled the whole 996-byte
                    // buffer.
                    logMessage("SPPManager sending command: SPP_CMD_SEND_FILE (Segment " + fwSegmentNumber + " " + (bytesRead + (chunk.length * fwSegmentNumber)) + "/" + firmwareFileLength + ")");
                    sppManager.uploadFilePart(cmdPayload);
                    fwSegmentNumber++;
                } else {
                    // Reached when read returns -1 or 0. Setting fwUploadComplete makes the next
                    // acknowledgement complete the job instead of reading again.
                    sendFileInputStream.close();
                    sendFileInputStream = null;
                    fwUploadComplete = true;
                    // The terminator carries the next unused number; a 2000-byte file is sent as
                    // segments 0 (996), 1 (996) and 2 (8 bytes), then terminator 3.
                    byte[] payload = new byte[]{(byte) (fwSegmentNumber), (byte) (fwSegmentNumber >> 8), (byte) (fwSegmentNumber >> 16), (byte) (fwSegmentNumber >> 24)};
                    logMessage("SPPManager sending command: SPP_CMD_SEND_FILE (Segment " + fwSegmentNumber + " NULL TERMINATOR)");
                    // send null segment to exit (4 byte segment number followed by no data).
                    sppManager.uploadFilePart(payload);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed();
        }
    }

    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
        // -26 acknowledges the last segment sent; other codes are ignored.
        if (cmdCode == -26) {
            uploadNextDataChunk();
        }
    }

    public FileCRC getFileCRC() {
        return fileCRC;
    }

    public long getFileLength() {
        return firmwareFileLength;
    }
}
