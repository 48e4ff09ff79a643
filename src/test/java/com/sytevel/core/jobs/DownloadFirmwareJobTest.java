/*
 * Takes the first entry of the stub's firmware index and replaces its file_hash with one the
 * served archive's system image does not match. DownloadFirmwareJob then runs synchronously on
 * that entry, with beforeRun and run called directly and in that order. The listener records the
 * failure. The test then checks that the job reports no success, keeps no firmware files, and
 * leaves neither the target nor its .zip beside it in the files directory.
 */
package com.sytevel.core.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevex.stubs.webservice.WebServiceStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sytevel.core.firmware.FirmwareEntry;
import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.jobqueue.JobListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadFirmwareJobTest {

    /**
     * Stops the stub even when an assertion fails; the test itself starts it.
     */
    @After
    public void tearDown() {
        WebServiceStub.stop();
    }

    @Test
    public void anArchiveWhoseSystemImageFailsItsMd5IsDroppedAndNotOffered() throws Exception {
        WebServiceStub.start();
        WebServiceStub.reset();
        JsonObject listed = JsonParser.parseString(WebServiceStub.store().firmwareIndex()).getAsJsonObject()
                .getAsJsonArray("firmware").get(0).getAsJsonObject();
        listed.addProperty("file_hash", "0123456789abcdef0123456789abcdef");
        FirmwareEntry entry = new FirmwareEntry();
        assertTrue(entry.parseJSON(listed));

        // The target is named after the entry's version; the job's .zip download sits next to it,
        // and both must be gone after the failure.
        File target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware-" + entry.version);
        DownloadFirmwareJob job = new DownloadFirmwareJob(entry, target.getPath());
        // A one-element array, so the anonymous listener can record the failure.
        final boolean[] failed = new boolean[1];
        job.setJobListener(new JobListener() {
            @Override
            public void onJobCompleted(Job job) {
            }

            @Override
            public void onJobFailed(Job job) {
                failed[0] = true;
            }
        });
        // beforeRun must come before run, as a job queue would call them.
        job.beforeRun();
        job.run();

        assertTrue(failed[0]);
        assertFalse(job.success);
        assertTrue(job.firmwareFiles.isEmpty());
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".zip").exists());
    }
}
