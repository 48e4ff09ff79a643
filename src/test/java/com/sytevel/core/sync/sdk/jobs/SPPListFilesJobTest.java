/*
 * Feeds SPPListFilesJob file-list replies by hand and checks which entries reach its TRCFileList
 * and when the job completes. startListing puts the job on a TRCBluetoothSPPManager with no
 * connection, gives it a main-looper Handler, records listener outcomes in a shared StringBuilder
 * and calls beforeRun. The job completes once replies stop for long enough, which here happens
 * when the Robolectric main looper is idled, or at once on an empty reply.
 */
package com.sytevel.core.sync.sdk.jobs;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.jobqueue.JobListener;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;
import com.sytevel.core.sync.sdk.TRCFileList;
import com.sytevel.core.util.DefaultLogImpl;
import com.sytevel.core.util.ExLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SPPListFilesJobTest {
    private static final byte SPP_RES_FILE_LIST = (byte) 0xE0;
    /**
     * JUnit creates a new instance for each test, so this starts empty every time.
     */
    private final StringBuilder outcome = new StringBuilder();

    private SPPListFilesJob startListing() {
        Context context = RuntimeEnvironment.getApplication();
        ExLog.initLog(context, new DefaultLogImpl());
        SPPListFilesJob job = new SPPListFilesJob(new TRCBluetoothSPPManager(context, null));
        // A Handler on the main looper, so idleMainLooper controls when its delayed callbacks run.
        job.setHandler(new Handler(Looper.getMainLooper()));
        job.setJobListener(new JobListener() {
            @Override
            public void onJobCompleted(Job job) {
                outcome.append("completed");
            }

            @Override
            public void onJobFailed(Job job) {
                outcome.append("failed");
            }
        });
        job.beforeRun();
        return job;
    }

    /** One entry of the device's list: a 0 byte, the size (little-endian), the name. */
    private static void entry(ByteArrayOutputStream list, String name, long size) {
        list.write(0);
        for (int i = 0; i < 4; i++) {
            list.write((int) (size >> (8 * i)));
        }
        // The name is written without a terminator; the next entry's leading 0, or the trailing 0,
        // separates them. The length assumes ASCII names.
        list.write(name.getBytes(), 0, name.length());
    }

    @Test
    public void onlyTerminatedSessionEntriesAreListedOnceTheDeviceFallsSilent() {
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        entry(first, "data0001.trc", 300);
        entry(first, "config.txt", 20);
        first.write(0);
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        entry(second, "data0002.trc", 70000);
        entry(second, "data0003.trc", 5);

        SPPListFilesJob job = startListing();
        // The list is split across two replies, and the job must gather entries from both.
        job.handleCommand(SPP_RES_FILE_LIST, first.toByteArray(), null);
        job.handleCommand(SPP_RES_FILE_LIST, second.toByteArray(), null);
        // No outcome after 1 s of silence but completion after 2 s, so the job waits more than 1 s
        // and at most 2 s after the last reply.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", outcome.toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals("completed", outcome.toString());
        TRCFileList files = job.getFileList();
        // config.txt and data0003.trc are not listed.
        assertEquals(2, files.getFileCount());
        // data0002 comes before data0001, the reverse of the order they arrived in.
        assertEquals("data0002.trc", files.getFile(0).getName());
        // 70000 needs more than 16 bits, so all four size bytes are read.
        assertEquals(70000L, (long) files.getFile(0).getSize());
        assertEquals("data0001.trc", files.getFile(1).getName());
        assertEquals(300L, (long) files.getFile(1).getSize());
    }

    @Test
    public void anEmptyListEndsTheListingAtOnce() {
        SPPListFilesJob job = startListing();
        // A null list completes the job without any looper idling.
        job.handleCommand(SPP_RES_FILE_LIST, null, null);

        assertEquals("completed", outcome.toString());
        assertEquals(0, job.getFileList().getFileCount());
    }
}
