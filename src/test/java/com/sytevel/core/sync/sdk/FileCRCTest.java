/*
 * Checks FileCRC against the CRC-16/CCITT-FALSE check value. Then drives a device file download
 * through SPPDownloadFileJob and SPPVerifyFileDownloadJob, with a device CRC that disagrees with
 * the bytes received. The download job builds a CRC as chunks arrive. The verify job is handed
 * that CRC and compares it with the CRC in the device's last-file-info reply. Both jobs are fed
 * through handleCommand with no Bluetooth connection, and an Outcome listener records each result.
 * The mismatch must fail verification and leave the file in neither downloads nor outbox.
 */
package com.sytevel.core.sync.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.jobqueue.JobListener;
import com.sytevel.core.sync.sdk.jobs.SPPDownloadFileJob;
import com.sytevel.core.sync.sdk.jobs.SPPVerifyFileDownloadJob;
import com.sytevel.core.util.DefaultLogImpl;
import com.sytevel.core.util.ExLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileCRCTest {
    /**
     * Reply codes passed to handleCommand in place of real device replies.
     */
    private static final byte SPP_RES_TRANSFER = (byte) 0xE4;
    private static final byte SPP_RES_LAST_FILE_INFO = (byte) 0xE8;

    /**
     * Records listener calls in order, so a test can assert there was exactly one outcome and
     * which one.
     */
    private static class Outcome implements JobListener {
        final List<String> results = new ArrayList<String>();

        @Override
        public void onJobCompleted(Job job) {
            results.add("completed");
        }

        @Override
        public void onJobFailed(Job job) {
            results.add("failed");
        }
    }

    @Test
    public void crcIsCcittFalse() {
        FileCRC crc = new FileCRC();
        byte[] check = "123456789".getBytes();
        // Feeding the first 4 bytes and then the other 5 gives the same result as one pass, so
        // updates carry state between calls; 0x29B1 is the standard check value for "123456789".
        crc.updateFileCRC(check, 4);
        crc.updateFileCRC("56789".getBytes(), 5);
        assertEquals((short) 0x29B1, crc.getCRC());
        // After resetCRC a full single pass must give the same value, so reset returns to the
        // initial state.
        crc.resetCRC();
        crc.updateFileCRC(check, check.length);
        assertEquals((short) 0x29B1, crc.getCRC());
    }

    @Test
    public void crcMismatchFailsTheVerifyAndDropsTheDownload() throws Exception {
        byte[] content = "session data from the device".getBytes();
        Context context = RuntimeEnvironment.getApplication();

        // XOR with 0x0100 flips one bit, so the device CRC always differs from the true one.
        download(context, content, (short) (crc16(content) ^ 0x0100));

        assertFalse(new File(dir(context, "downloads"), "data0001.trc").exists());
        assertFalse(new File(dir(context, "outbox"), "data0001.trz").exists());
    }

    /**
     * Runs SPPDownloadFileJob on device chunks of the file, then SPPVerifyFileDownloadJob on the
     * device's last-file-info reply carrying deviceCrc.
     */
    private void download(Context context, byte[] content, short deviceCrc) {
        File downloads = dir(context, "downloads");
        File process = dir(context, "process");
        File outbox = dir(context, "outbox");
        // TRCService sets up the log this way before it makes its SPP manager.
        ExLog.initLog(context, new DefaultLogImpl());
        TRCBluetoothSPPManager sppManager = new TRCBluetoothSPPManager(context, null);

        // The file as SPPListFilesJob lists it.
        TRCFile file = new TRCFile();
        file.setName("data0001.trc");
        file.setSize((long) content.length);
        // Zero bytes transferred, so the download starts at the beginning of the file.
        file.setTransferredBytes(0L);

        Outcome downloadOutcome = new Outcome();
        SPPDownloadFileJob downloadJob = new SPPDownloadFileJob(sppManager, file, downloads.getPath());
        downloadJob.setTotalFileSize((long) content.length);
        downloadJob.setTotalDownloaded(0L);
        downloadJob.setJobListener(downloadOutcome);
        downloadJob.beforeRun();
        // Sends 1000-byte chunks; the 28-byte content here fits in one.
        for (int offset = 0; offset < content.length; offset += 1000) {
            byte[] chunk = new byte[Math.min(1000, content.length - offset)];
            System.arraycopy(content, offset, chunk, 0, chunk.length);
            downloadJob.handleCommand(SPP_RES_TRANSFER, chunk, null);
        }
        // A transfer reply with null data ends the download, and the job reports completed.
        downloadJob.handleCommand(SPP_RES_TRANSFER, null, null);
        assertEquals("[completed]", downloadOutcome.results.toString());
        // The job counts the received bytes into the TRCFile.
        assertEquals(content.length, file.getTransferredBytes());

        Outcome verifyOutcome = new Outcome();
        SPPVerifyFileDownloadJob verifyJob = new SPPVerifyFileDownloadJob(sppManager, downloadJob.getFile(),
                downloads.getPath(), process.getPath(), outbox.getPath());
        // Hands over the CRC the download job built from the received chunks.
        verifyJob.setFileCRC(downloadJob.getFileCRC());
        verifyJob.setJobListener(verifyOutcome);
        verifyJob.beforeRun();
        long size = content.length;
        // The reply payload is the size as 4 little-endian bytes, then the CRC as 2 little-endian
        // bytes; a size of 28 gives 1C 00 00 00.
        verifyJob.handleCommand(SPP_RES_LAST_FILE_INFO, new byte[]{(byte) size, (byte) (size >> 8), (byte) (size >> 16),
                (byte) (size >> 24), (byte) deviceCrc, (byte) (deviceCrc >> 8)}, null);

        assertEquals("[failed]", verifyOutcome.results.toString());
    }

    /** Bitwise CRC-16/CCITT-FALSE, as the device computes it. */
    private static short crc16(byte[] data) {
        // Starts at 0xFFFF, XORs each byte into the high byte and shifts MSB-first with polynomial
        // 0x1021, with no final XOR. The mask keeps the int at 16 bits.
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return (short) crc;
    }

    /**
     * mkdirs makes sure the directory exists before a job uses it; each call returns the same
     * path.
     */
    private static File dir(Context context, String name) {
        File dir = new File(context.getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }
}
