/*
 * Checks a server index for newer firmware matching a hardware version, downloads it into a
 * per-hardware, per-version directory, and reports ready files to a listener.
 * checkForFirmwareUpdate first restores the last downloaded entry from settings. If that entry is
 * newer than the device and its directory has files, the listener is told at once; otherwise a
 * check network job is queued. onJobCompleted handles the check result by queuing a download of
 * the first newer matching entry. It handles the download result by deleting the previous
 * version's directory, persisting the entry and notifying the listener. workInProgress is set when
 * a job is queued and cleared when any job completes.
 */
package com.dorrevex.android.modules.sync.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.sytevel.core.firmware.FirmwareEntry;
import com.sytevel.core.http.ARParams;
import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.jobqueue.JobManager;
import com.sytevel.core.jobqueue.JobManagerListener;
import com.sytevel.core.jobs.DownloadFirmwareJob;
import com.sytevel.core.jobs.NetworkJob;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.SDCardController;
import com.sytevel.core.util.WakeLocker;
import com.sytevel.core.webservice.responses.TraceFirmwareResponse;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class TraceFirmwareManager implements JobManagerListener {
    /**
     * Files of the ready firmware, taken from the download job or from listing the version
     * directory.
     */
    private List<File> firmwareFiles;
    /**
     * Newest entry found for this hardware; saved as JSON under FIRMWARE_UPDATE_AVAIL_KEY and
     * reloaded at each check.
     */
    private FirmwareEntry lastFirmwareEntry;
    /**
     * Entry held before the last successful check, used after a download to delete its directory
     * when the version changed.
     */
    private FirmwareEntry prevFirmwareEntry;
    private String currentFirmwareVersion;
    private String hardwareVersion;
    private Date lastUpdatedDate;
    private Date serverFirmwareDate;
    /**
     * Reused for both the current version's directory and the directory being deleted.
     */
    private String prevPath = null;
    private JsonArray firmwares;

    private static final String LAST_UPDATE_DATE_KEY = "last_firmware_updated_date";
    private static final String FIRMWARE_UPDATE_AVAIL_KEY = "firmware_update_available";
    private static final String FIRMWARE_SERVER_DATE_KEY = "firmware_server_date";

    /**
     * Type tags that let onJobCompleted tell the check job from the download job.
     */
    private int JOB_TYPE_CHECK = 2201;
    private int JOB_TYPE_DOWNLOAD = 2202;

    private TraceFirmwareManagerListener listener = null;

    /**
     * Wake lock held during a download, with a timeout of 1000 * 60 * 3 = 180000 ms (three
     * minutes).
     */
    private WakeLocker wakeLocker = new WakeLocker("firmware").setWakeTimeout(1000 * 60 * 3);
    private boolean workInProgress = false;

    /**
     * Time of the last accepted check, used for the one-minute throttle.
     */
    private long lastCheckCall = 0;

    public void checkForFirmwareUpdate(Context context, String currentFirmwareVersion, String hardwareVersion) {

        // These fields are set before the early return, so even a throttled call changes the
        // versions used when a pending job completes.
        this.currentFirmwareVersion = currentFirmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.prevPath = null;

        long now = System.currentTimeMillis();

        // protection for exiting check request
        if (TextUtils.isEmpty(currentFirmwareVersion) || (now - lastCheckCall) < 1000 * 60 ||
                listener == null) {
            return;
        }
        lastCheckCall = now;

        long ms = AppConfig.getInstance(context).getApi().getSettingIntegerForKey(LAST_UPDATE_DATE_KEY);
        lastUpdatedDate = new Date(ms);

        ms = AppConfig.getInstance(context).getApi().getSettingIntegerForKey(FIRMWARE_SERVER_DATE_KEY);
        serverFirmwareDate = new Date(ms);

        restore(context);
        // A cached newer entry with files on disk skips the network. If the directory is empty or
        // missing (listFiles gives null for a missing directory), the method falls through to a
        // fresh check.
        if (lastFirmwareEntry != null) {
            if (lastFirmwareEntry.isNewVersion(currentFirmwareVersion)) {
                File[] files = getFirmwareFiles(context);
                if (files != null && files.length > 0) {
                    listener.traceFirmwareUpdateAvailable(lastFirmwareEntry.version);
                    return;
                } else {
                    lastUpdatedDate = null;
                }
            }
        }

        if (!workInProgress) {
            workInProgress = true;

            // Registered before the job is added, so its completion reaches onJobCompleted.
            JobManager.getInstance(context).registerListener(this);

            ARParams params = new ARParams();
            params.setUseOAuth(false);

            String url = context.getString(R.string.firmware_index_url);

            NetworkJob checkJob = new NetworkJob("GET", url, params, new TraceFirmwareResponse());
            checkJob.setType(JOB_TYPE_CHECK);
            JobManager.getInstance(context).addJob(checkJob);
            // check only
        }
    }


    /**
     * Reports the cached version's files to the listener, or null when there is no entry or its
     * directory is empty. lastFirmwareEntry comes only from restore or a check result, so call
     * this after checkForFirmwareUpdate.
     */
    public void prepareNewFirmware(Context context) {

        if (listener != null) {
            if (lastFirmwareEntry == null) {
                listener.traceFirmwareDownloadAvailable(null);
            } else {
                File[] files = getFirmwareFiles(context);
                if (files==null || files.length==0) {
                    listener.traceFirmwareDownloadAvailable(null);
                } else {
                    firmwareFiles = Arrays.asList(files);
                    listener.traceFirmwareDownloadAvailable(firmwareFiles);
                }
            }

        }
    }

    private File[] getFirmwareFiles(Context context) {
        // Needs a non-null lastFirmwareEntry; it also sets prevPath and creates the hardware
        // directory through getFirmwarePath.
        prevPath = getFirmwarePath(context, lastFirmwareEntry.version);
        File dir = new File(prevPath);
        return dir.listFiles();
    }

//
// Internal firmware download
//
    private void downloadFirmwareInternal(Context context) {

        if (!workInProgress) {
            workInProgress = true;

            // Released in the download branch of onJobCompleted, whether or not the download
            // succeeds.
            wakeLocker.acquire(context, "downloadFirmware");

            JobManager.getInstance(context).registerListener(this);

            prevPath = getFirmwarePath(context, lastFirmwareEntry.version);
            DownloadFirmwareJob downloadJob = new DownloadFirmwareJob(lastFirmwareEntry, prevPath);
            downloadJob.setType(JOB_TYPE_DOWNLOAD);
            JobManager.getInstance(context).addJob(downloadJob);
        }
    }

    /**
     * With hardwareVersion "H2" and version "1.4", it returns <firmware dir>/H2/firmware-1.4. Only
     * the H2 directory is created here; the version directory is not.
     */
    private String getFirmwarePath(Context context, String firmwareVersion) {
        String dir = SDCardController.getFirmwareDirectoryPath(context) + File.separator + hardwareVersion;

        File fl = new File(dir);
        if (!fl.exists()) {
            fl.mkdirs();
        }

        return dir + File.separator + "firmware-" + firmwareVersion;
    }

//
// Listener
//
    public void setListener(TraceFirmwareManagerListener listener) {
        this.listener = listener;
    }

//
// Internal new version checking
//
    @Override
    public void onJobCompleted(Job job, boolean isCancelOnRestart) {
        // Cleared for any completed job before the type test, which lets the check branch start a
        // download below.
        workInProgress = false;

        if (job.getType()==JOB_TYPE_CHECK) {
            // Unregistered here because a following download registers again in
            // downloadFirmwareInternal.
            JobManager.getInstance(job.getContext()).unregisterListener(this);

            TraceFirmwareResponse response = (TraceFirmwareResponse)((NetworkJob)job).getResponse();
            serverFirmwareDate = response.lastUpdateAt;
            firmwares = response.firmwares;
            // Only a successful response saves the server date and replaces the entry. The entry
            // is nulled first, so if no matching newer entry exists it stays null; persist is not
            // called, so the stored JSON keeps the older entry. The first match in response order
            // wins.
            if (response.success) {
                AppConfig.getApiInstance()
                        .setIntegerSettingForKey(FIRMWARE_SERVER_DATE_KEY, serverFirmwareDate.getTime());
                prevFirmwareEntry = lastFirmwareEntry;
                lastFirmwareEntry = null;
                for (FirmwareEntry entry : response.firmwareEntries) {
                    if (entry.isOurHardware(hardwareVersion)) {
                        if (entry.isNewVersion(currentFirmwareVersion)) {
                            lastFirmwareEntry = entry;
                            downloadFirmwareInternal(job.getContext());
                            break;
                        }
                    }
                }
            }
        } else if (job.getType()==JOB_TYPE_DOWNLOAD) {
            DownloadFirmwareJob downloadJob = (DownloadFirmwareJob)job;
            if (downloadJob.success) {
                if (prevFirmwareEntry!= null) {
                    // The old directory is deleted only when its version differs; with the same
                    // version it is the path just written.
                    if (!prevFirmwareEntry.version.equals(lastFirmwareEntry.version)) {
                        prevPath = getFirmwarePath(job.getContext(), prevFirmwareEntry.version);
                        File dir = new File(prevPath);
                        SDCardController.deleteRecursive(dir);
                    }
                }
                // Persisted only after a successful download, so restore later yields an entry
                // whose files were written.
                persist(job.getContext());

                firmwareFiles = downloadJob.firmwareFiles;
                if (listener != null) {
                    listener.traceFirmwareUpdateAvailable(lastFirmwareEntry.version);
                }
            }
            // Both steps run whether or not the download succeeded.
            wakeLocker.release("downloadFirmware");
            JobManager.getInstance(job.getContext()).unregisterListener(this);
        }
    }

    @Override
    public void onCompletedAllJobs() {
    }

    public void updateComplete(Context context) {
        // Requires a check to have set serverFirmwareDate, because its time is stored as the last
        // update date.
        lastUpdatedDate = serverFirmwareDate;

        AppConfig.getApiInstance().setIntegerSettingForKey(LAST_UPDATE_DATE_KEY, lastUpdatedDate.getTime());
    }

//
// Persist last firmware to prefs
//
    private void persist(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(lastFirmwareEntry);
        AppConfig.getApiInstance().setStringSettingForKey(FIRMWARE_UPDATE_AVAIL_KEY, json);
    }

    private void restore(Context context) {
        String json = AppConfig.getApiInstance().getSettingStringForKey(FIRMWARE_UPDATE_AVAIL_KEY);
        // An empty setting leaves lastFirmwareEntry unchanged. A parse failure is logged and also
        // keeps the previous value.
        if (!TextUtils.isEmpty(json)) {
            try {
                Gson gson = new Gson();
                lastFirmwareEntry = gson.fromJson(json, FirmwareEntry.class);
            } catch (Exception ex) {
                ExLog.logEx("TraceFirmware restore exception ", ex);
            }
        }
    }

}
