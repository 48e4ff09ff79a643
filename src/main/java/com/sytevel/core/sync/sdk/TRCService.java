/*
 * Runs an Android service that drives a Trace device over BLE, for characteristic reads and
 * writes, and over an SPP serial link, for listing, downloading, removing and uploading files.
 * Public calls build typed, categorized jobs and add them to one JobManager. Its completion
 * callback, onJobCompleted, dispatches on job type to handlers that update the shared TRCDevice,
 * queue follow-up jobs or edit jobs still waiting in the queue. Results reach registered
 * TRCManagerDelegate listeners, and sync progress also goes out through EventBus and a
 * notification. initialize must run once before any other call.
 */
package com.sytevel.core.sync.sdk;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.sytevel.core.R;
import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.jobqueue.JobManager;
import com.sytevel.core.jobqueue.JobManagerListener;
import com.sytevel.core.jobqueue.JobQueue;
import com.sytevel.core.sync.sdk.jobs.LEConnectJob;
import com.sytevel.core.sync.sdk.jobs.LEDisconnectJob;
import com.sytevel.core.sync.sdk.jobs.LEReadJob;
import com.sytevel.core.sync.sdk.jobs.LEWriteJob;
import com.sytevel.core.sync.sdk.jobs.SPPCompleteFileUploadJob;
import com.sytevel.core.sync.sdk.jobs.SPPConnectJob;
import com.sytevel.core.sync.sdk.jobs.SPPDisconnectJob;
import com.sytevel.core.sync.sdk.jobs.SPPDownloadFileJob;
import com.sytevel.core.sync.sdk.jobs.SPPListFilesJob;
import com.sytevel.core.sync.sdk.jobs.SPPRebootJob;
import com.sytevel.core.sync.sdk.jobs.SPPRemoveFileJob;
import com.sytevel.core.sync.sdk.jobs.SPPSelectFileJob;
import com.sytevel.core.sync.sdk.jobs.SPPSetUploadFileJob;
import com.sytevel.core.sync.sdk.jobs.SPPUploadFileJob;
import com.sytevel.core.sync.sdk.jobs.SPPVerifyFileDownloadJob;
import com.sytevel.core.util.DefaultLogImpl;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.WakeLocker;
import com.sytevel.models.TraceSyncEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Service for interacting with Trace devices over BLE and SPP.
 * It is accessed via a TRCManager instance.
 * <p>
 * Operations that connect to a device, upload or download data are queued
 * as jobs on a job manager and executed in the order of submission.
 */
public class TRCService extends Service implements TRCBluetoothLEManagerDelegate, TRCBluetoothSPPManagerDelegate, JobManagerListener {

    /**
     * Prefix for log lines; logMessage adds its own "TRCService: " prefix instead, so this
     * constant is not used by the methods shown here.
     */
    private static final String TAG = "TRCService";

    /**
     * Notification id shared by the foreground notification and every progress update, so each
     * update replaces the ongoing notification instead of adding a new one.
     */
    private static final int DOWNLOADING_NOTIFICATION = 9788;

    /**
     * Supplied by the caller of sync and kept in remoteCaller. It lets the service start an upload
     * after each verified download and supplies the tap target of the error notification.
     */
    public interface RemoteCaller {
        public PendingIntent getNotificationErrorIntent(Context context);
        public void sendUploadCommand(Context context);
    }

    /**
     * Current connection phase. Changes made through setState notify delegates with the property
     * name "state". Some handlers assign it directly and so skip that notification.
     */
    private TRCServiceState state;
    /**
     * Handed out by onBind; clients cast it to LocalBinder to reach this instance in-process.
     */
    private final IBinder binder = new LocalBinder();

    private TRCBluetoothLEManager bleManager;
    private TRCBluetoothSPPManager sppManager;

    private Notification.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Guards initialize so that the managers, the job manager and the EventBus registration are
     * created only once.
     */
    private boolean initialized = false;

    /**
     * Files reported by the last successful list job. Download completions mark entries complete
     * here and read the totals from it. It is set to null when listing fails.
     */
    private TRCFileList fileList;

    /**
     * Outcome counters for one sync run. sync resets them to zero, and
     * handleSPPDisconnectJobCompleted reads them to pick the final report.
     */
    private int failedSyncCount = 0;
    private int successSyncCount = 0;

    /**
     * Single queue for all BLE and SPP work. Every public operation only adds jobs here; results
     * come back through onJobCompleted.
     */
    private JobManager jobManager;

    /**
     * Job categories used to cancel a whole flow at once. Sync jobs and firmware-update jobs are
     * cancelled separately from each other and from uncategorized jobs.
     */
    private static final int TASK_CATEGORY_SYNC = 401;
    private static final int TASK_CATEGORY_FIRMWARE = 402;

    /**
     * Job type codes; onJobCompleted switches on these to cast each finished job and route it to
     * its handler.
     */
    private static final int TASK_TYPE_LE_CONNECT = 200;
    private static final int TASK_TYPE_LE_DISCONNECT = 201;
    private static final int TASK_TYPE_LE_READ = 202;
    private static final int TASK_TYPE_LE_WRITE = 203;

    private static final int TASK_TYPE_SPP_CONNECT = 300;
    private static final int TASK_TYPE_SPP_DISCONNECT = 301;
    private static final int TASK_TYPE_SPP_LIST_FILES = 302;
    private static final int TASK_TYPE_SPP_SELECT_FILE = 303;
    private static final int TASK_TYPE_SPP_DOWNLOAD_FILE = 304;
    private static final int TASK_TYPE_SPP_VERIFY_DOWNLOAD = 305;
    private static final int TASK_TYPE_SPP_REMOVE_FILE = 306;
    private static final int TASK_TYPE_SPP_SET_UPLOAD_FILE = 307;
    private static final int TASK_TYPE_SPP_UPLOAD_FILE = 308;
    private static final int TASK_TYPE_SPP_CLOSE_UPLOAD = 309;
    private static final int TASK_TYPE_SPP_REBOOT = 310;

    /**
     * Folders passed on to the download and verify jobs. The outbox also holds the ".trz" files
     * that the list handler checks, so that files already processed are not fetched again.
     */
    private String downloadsDirectory;
    private String processDirectory;
    private String outboxDirectory;

    private TRCManager trcManager;

    /**
     * Static, so the last known device is shared by every instance and readable through
     * getTraceDevice without a bound service. It is replaced on each successful LE connect and set
     * to null by bleManagerDisconnected.
     */
    private static TRCDevice traceDevice;

    /**
     * Delegates notified of connect, disconnect, property, firmware and AGPS events. The list is
     * created by initialize, so addListener and removeListener need initialize to have run first.
     */
    private ArrayList<TRCManagerDelegate> listeners;

    private RemoteCaller remoteCaller;

    /**
     * Wake lock holder shared with the select, download and verify jobs. It is acquired in sync,
     * released in handleSPPDisconnectJobCompleted and stopServiceSafely, and its timeout caps how
     * long one acquisition can be held.
     */
    private WakeLocker wakeLocker = new WakeLocker("TraceService") {
        @Override
        protected void init() {
            setWakeTimeout(300000); // after 5 min, release the lock no matter what
        }

        @Override
        protected void log(String logString) {
            // The locker's log output goes through logMessage, so logging exceptions are swallowed
            // there and never reach the locker.
            logMessage(logString);
        }

        @Override
        protected void logErr(String logError, Exception ex) {
            if (ex != null) {
                logMessage("Error: " + logError + " Exc: " + ex.getMessage());
            } else {
                logMessage("Error: " + logError);
            }
        }
    };

    /**
     * True only between goForeground and releaseForeground. releaseForeground checks it so
     * stopForeground is called only once per entry.
     */
    private boolean foregroundService = false;


    /**
     * Creates the BLE and SPP managers, the job manager and the listener list, and registers this
     * service as the job listener, the BLE listener and an EventBus subscriber. A second call
     * leaves everything as it was and ignores its arguments. The method returns true in every
     * case, since ok is never changed.
     */
    public boolean initialize(TRCManager traceManager, String downloadsDirectory, String processDirectory, String outboxDirectory) {
        boolean ok = true;

        if (!initialized) {
            this.trcManager = traceManager;
            state = TRCServiceState.TRC_NOCONNECTION;
            this.downloadsDirectory = downloadsDirectory;
            this.processDirectory = processDirectory;
            this.outboxDirectory = outboxDirectory;
            // The SPP manager takes this instance twice, as a Context and as its delegate for the
            // sppManager callbacks below.
            sppManager = new TRCBluetoothSPPManager(this, this);
            bleManager = new TRCBluetoothLEManager(this);
            bleManager.addListener(this);
            jobManager = new JobManager("TraceServiceJobManager", this);
            jobManager.registerListener(this);
            listeners = new ArrayList<TRCManagerDelegate>();
            initialized = true;

            // Registration makes EventBus deliver each posted TraceSyncEvent to onEvent, including
            // the events this class posts itself.
            EventBus.getDefault().register(this);
        }

        return ok;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Logging is set up here, before the first logMessage call, so that the log lines of this
        // method and later ones go through ExLog.
        ExLog.initLog(this, new DefaultLogImpl());
        logMessage("TraceService:onCreate");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // build the notification
        notificationBuilder = new Notification.Builder(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after the process is killed. The
        // recreated instance starts uninitialized until initialize is called again.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        logMessage("TraceService:onDestroy");
        // Each step here needs the service to have been initialized: EventBus registration is made
        // only there. Shutting down the job manager stops queued work before the final disconnect
        // call.
        EventBus.getDefault().unregister(this);
        if (jobManager != null) {
            jobManager.unregisterListener(this);
            jobManager.shutdown();
        }
        disconnect();
        super.onDestroy();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onJobCompleted(Job job, boolean succeeded) {
        // Only the types listed here have handlers. Other types, such as LE writes, LE
        // disconnects, select and remove jobs, reach only the firmware check below.
        switch (job.getType()) {
            case TASK_TYPE_LE_CONNECT:
                handleLEConnectTaskCompleted((LEConnectJob) job, succeeded);
                break;
            case TASK_TYPE_LE_READ:
                handleLEReadTaskCompleted((LEReadJob) job, succeeded);
                break;
            case TASK_TYPE_SPP_DISCONNECT:
                handleSPPDisconnectJobCompleted((SPPDisconnectJob) job);
                break;
            case TASK_TYPE_SPP_DOWNLOAD_FILE:
                handleSPPDownloadFileJobCompleted((SPPDownloadFileJob) job, succeeded);
                break;
            case TASK_TYPE_SPP_LIST_FILES:
                handleSPPListFilesJobCompleted((SPPListFilesJob) job, succeeded);
                break;
            case TASK_TYPE_SPP_VERIFY_DOWNLOAD:
                handleSPPVerifyDownloadJobCompleted((SPPVerifyFileDownloadJob) job, succeeded);
                break;
            case TASK_TYPE_SPP_UPLOAD_FILE:
                handleSPPUploadFileJob((SPPUploadFileJob) job, succeeded);
                break;
            case TASK_TYPE_SPP_REBOOT:
                handleSPPRebootJob((SPPRebootJob) job);
                break;
        }

        // A failed firmware-category job reports the update as failed to every listener. A failed
        // LE disconnect is excluded, so a disconnect that times out does not count as a failed
        // update. Listeners may receive this call once per failed job.
        if (job.getCategory() == TASK_CATEGORY_FIRMWARE) {
            if (!succeeded && !(job instanceof LEDisconnectJob)) {
                for (TRCManagerDelegate listener : listeners) {
                    listener.traceManagerFirmwareUpdated(trcManager, false);
                }
            }
        }
    }

    @Override
    public void onCompletedAllJobs() {

    }

    /**
     * Delegates hear about state changes only when the value actually differs, so repeating the
     * same state is silent.
     */
    private void setState(TRCServiceState newState) {
        if (state != newState) {
            state = newState;
            // call any delegates that we are interested in
            for (TRCManagerDelegate delegate : listeners) {
                delegate.traceManagerDidUpdateProperty(trcManager, traceDevice, "state");
            }
        }
    }

    /**
     * A completed reboot in a firmware flow is treated as the successful end of the update. Reboot
     * jobs of other categories are ignored here.
     */
    private void handleSPPRebootJob(SPPRebootJob job) {
        if (job.getCategory() == TASK_CATEGORY_FIRMWARE) {
            if (listeners != null) {
                for (TRCManagerDelegate listener : listeners) {
                    listener.traceManagerFirmwareUpdated(trcManager, true);
                }

            }
        }
    }

    private void handleSPPUploadFileJob(SPPUploadFileJob job, boolean succeeded) {
        // The CRC and length are known only after the upload job has run. They are pushed into the
        // close-upload jobs still waiting in the queue so that those jobs send the right values.
        if (succeeded) {
            // set CRC from the upload file job on the upload complete job
            JobQueue queue = jobManager.getJobQueue();
            for (int i = 0; i < queue.size(); i++) {
                Job j = queue.get(i);
                // Every queued close job is overwritten, not only the one for this file. Each
                // close job depends on its own upload job, so the values it holds when it runs
                // come from the upload that finished just before it.
                if (j.getType() == TASK_TYPE_SPP_CLOSE_UPLOAD) {
                    SPPCompleteFileUploadJob uploadJob = (SPPCompleteFileUploadJob) j;
                    uploadJob.setFileLength(job.getFileLength());
                    uploadJob.setCrc(job.getFileCRC().getCRC());
                }
            }
        }
    }

    private void handleSPPDownloadFileJobCompleted(SPPDownloadFileJob job, boolean completed) {
        // A success counts as one synced file even before verification. A later verify failure
        // also raises failedSyncCount, so that file then counts on both sides.
        if (completed) {
            successSyncCount++;

            // file downloaded successfully; verify its validity
            SPPVerifyFileDownloadJob verifyJob = new SPPVerifyFileDownloadJob(sppManager, job.getFile(), downloadsDirectory, processDirectory, outboxDirectory);
            verifyJob.setType(TASK_TYPE_SPP_VERIFY_DOWNLOAD);
            verifyJob.setCategory(TASK_CATEGORY_SYNC);
            // Verify and remove jobs get priority 100, while the select and download jobs queued
            // from the file list get 2.
            verifyJob.setPriority(100);
            verifyJob.setFileCRC(job.getFileCRC());
            verifyJob.setWakeLocker(wakeLocker);
            jobManager.addJob(verifyJob);

            // get the file from the list and mark it completed
            // when the verify job is executed, if verification
            // is ok, we'll send the remove command as
            // well
            for (int i = 0; i < fileList.getFileCount(); i++) {
                TRCFile file = fileList.getFile(i);
                if (file.getName().equalsIgnoreCase(job.getFile().getName())) {
                    file.setTransferredBytes(job.getFile().getTransferredBytes());
                    fileList.markCurrentFileComplete();
                    break;
                }
            }
            long totalSize = fileList.getTotalFileSize();
            long totalTransferred = fileList.getTotalTransferredBytes();
            int totalSessions = fileList.getSessionCount();
            // Sessions still to go, for example 5 sessions with current index 2 gives 3 remaining.
            // These totals are recomputed after marking so that later download jobs report
            // progress over the whole sync.
            int remainingSessions = totalSessions - fileList.getCurrentSessionIndex();

            // also update all the download jobs so they know about the progress
            JobQueue queue = jobManager.getJobQueue();
            for (int i = 0; i < queue.size(); i++) {
                Job j = queue.get(i);
                if (j.getType() == TASK_TYPE_SPP_DOWNLOAD_FILE) {
                    ((SPPDownloadFileJob) j).setTotalDownloaded(totalTransferred);
                    ((SPPDownloadFileJob) j).setTotalFileSize(totalSize);
                    ((SPPDownloadFileJob) j).setTotalSessions(totalSessions);
                    ((SPPDownloadFileJob) j).setSessionsRemaining(remainingSessions);
                }
            }
        } else {
            // Any download failure ends the whole sync rather than skipping to the next file.
            failedSyncCount++;
            // something went wrong; abort syncing
            sendSppShutdown();
        }
    }

    private void handleSPPVerifyDownloadJobCompleted(SPPVerifyFileDownloadJob job, boolean succeeded) {
        // Verification passed: the upload service is notified, if a caller was given to sync, and
        // the file is then removed from the device. A file whose verification fails stays on the
        // device.
        if (succeeded) {
            if (remoteCaller != null) {
                // inform the upload service
                logMessage("Download and verification is done - calling upload service");
                remoteCaller.sendUploadCommand(this);
            }

            // send remove command to the device
            SPPRemoveFileJob removeFile = new SPPRemoveFileJob(sppManager, job.getFile().getName());
            removeFile.setCategory(TASK_CATEGORY_SYNC);
            removeFile.setType(TASK_TYPE_SPP_REMOVE_FILE);
            removeFile.setPriority(100);
            jobManager.addJob(removeFile);
        } else {
            failedSyncCount++;
            // something went wrong; abort syncing
            sendSppShutdown();
        }
    }

    /**
     * When the file list has been received, enqueues for every file a "select"
     * job followed by a download job that depends on it. Files that already
     * exist as zipped files in the outbox are only removed from the device.
     */
    private void handleSPPListFilesJobCompleted(SPPListFilesJob job, boolean listCompleted) {
        // The list result starts the per-file work. This handler queues everything after the list,
        // so a failed list leaves nothing but the shutdown.
        if (listCompleted) {
            fileList = job.getFileList();

            // progress totals passed on to the download jobs
            long totalSize = fileList.getTotalFileSize();
            long totalTransferred = fileList.getTotalTransferredBytes();
            int totalSessions = fileList.getSessionCount();
            int remainingSessions = totalSessions - fileList.getCurrentSessionIndex();
            // Each file gets a select job. It then gets either a download job that depends on the
            // select, or, if the zipped result already exists in the outbox, a remove job and a
            // progress event. Null entries are logged and skipped.
            for (int i = 0; i < fileList.getFileCount(); i++) {
                TRCFile file = fileList.getFile(i);
                if (file != null) {
                    SPPSelectFileJob selectFile = new SPPSelectFileJob(sppManager);
                    selectFile.setType(TASK_TYPE_SPP_SELECT_FILE);
                    selectFile.setCategory(TASK_CATEGORY_SYNC);
                    selectFile.setPriority(2);
                    selectFile.setFileName(file.getName());
                    selectFile.setWakeLocker(wakeLocker);
                    jobManager.addJob(selectFile);

                    // Every ".trc" in the name is removed before adding ".trz". For example,
                    // "A12.trc" is looked up as outboxDirectory + "/A12.trz".
                    String f = file.getName().replace(".trc", "");
                    String filename = outboxDirectory + "/" + f + ".trz";
                    // check if we have a zipped file
                    File zipFile = new File(filename);
                    if (!zipFile.exists()) {
                        // we don't have a zipped file; download it
                        SPPDownloadFileJob downloadFile = new SPPDownloadFileJob(sppManager, file, downloadsDirectory);
                        downloadFile.setType(TASK_TYPE_SPP_DOWNLOAD_FILE);
                        downloadFile.setCategory(TASK_CATEGORY_SYNC);
                        downloadFile.setPriority(2);
                        downloadFile.setTotalDownloaded(totalTransferred);
                        downloadFile.setTotalFileSize(totalSize);
                        downloadFile.addDependentJob(selectFile.getNumber());
                        downloadFile.setSessionsRemaining(remainingSessions);
                        downloadFile.setTotalSessions(totalSessions);
                        downloadFile.setWakeLocker(wakeLocker);
                        jobManager.addJob(downloadFile);
                    } else {
                        // A file already in the outbox counts as a success, so a run where every
                        // file was done earlier still ends with the success report.
                        successSyncCount++;
                        SPPRemoveFileJob removeFile = new SPPRemoveFileJob(sppManager, file.getName());
                        removeFile.setCategory(TASK_CATEGORY_SYNC);
                        removeFile.setType(TASK_TYPE_SPP_REMOVE_FILE);
                        removeFile.setPriority(100);
                        jobManager.addJob(removeFile);

                        // file already exists, post update event
                        EventBus.getDefault().post(new TraceSyncEvent(5, zipFile.getName()));
                    }
                } else {
                    logMessage("file null at index " + i);
                }
            }

            logMessage("started sync");
        } else {
            // The list is cleared so that a failed listing leaves no stale file list from an
            // earlier sync.
            fileList = null;

            // something went wrong; abort syncing
            sendSppShutdown();
        }
    }

    /**
     * EventBus subscriber method, called for each posted TraceSyncEvent. It moves the progress bar
     * of the sync notification to the event's progress value.
     */
    public void onEvent(TraceSyncEvent syncEvent) {
        updateNotification(syncEvent.getProgress());
    }

    /**
     * A successful connect with a known Bluetooth device builds a fresh TRCDevice from its
     * address. Values read earlier, such as the EDR address, are dropped. State is assigned
     * directly, so delegates get connect or disconnect calls rather than a "state" property
     * update.
     */
    private void handleLEConnectTaskCompleted(LEConnectJob job, boolean succeeded) {
        BluetoothDevice device = bleManager.getBluetoothDevice();
        if (succeeded && device != null) {
            // we are connected
            state = TRCServiceState.TRC_CONNECTED;
            traceDevice = new TRCDevice(device.getAddress());
            traceDevice.setIsConnected(true);

            // call any delegates that we are interested in
            for (TRCManagerDelegate delegate : listeners) {
                delegate.traceManagerDidConnectToTrace(trcManager, traceDevice);
            }
        } else {
            // On failure the old device, if any, is kept but marked disconnected and passed to the
            // delegates. It may be null if no connect has succeeded yet.
            state = TRCServiceState.TRC_NOCONNECTION;
            if(traceDevice != null) {
                traceDevice.setIsConnected(false);
            }

            // call any delegates that we are interested in
            for (TRCManagerDelegate delegate : listeners) {
                delegate.traceManagerDidDisconnectFromTrace(trcManager, traceDevice);
            }
        }
    }


    /**
     * Handles reads queued as jobs and unsolicited values wrapped by bleManagerReadCompleted.
     * Nothing happens without a device or on a failed read. Each branch decodes one characteristic
     * into the device and sets the property name that delegates receive.
     */
    private void handleLEReadTaskCompleted(LEReadJob readTask, boolean succeeded) {
        if (traceDevice != null && succeeded) {
            UUID charUUID = readTask.getCharUUID();

            // Stays empty for a characteristic not matched below, and delegates are then notified
            // with "" as the property name.
            String updatedPropertyName = "";

            if (bleManager != null) {
                traceDevice.setIsConnected(bleManager.connected);
            }

            if (charUUID.equals(TRCSDK.TRACE_CHAR_STATUS_UUID)) {
                updatedPropertyName = "status";

                // Codes 0 to 2 map to idle, plugged in and recording, and a missing value maps to
                // unknown. Any other code, for example 3, leaves the previous status in place.
                Integer statusCode = readTask.getFirstIntValue();
                if (statusCode == null) {
                    traceDevice.setStatus(TRCStatus.kTRCTraceStatusUnknown);
                } else if (statusCode == 0) {
                    traceDevice.setStatus(TRCStatus.kTRCTraceStatusIdle);
                } else if (statusCode == 1) {
                    traceDevice.setStatus(TRCStatus.kTRCTraceStatusPluggedIn);
                } else if (statusCode == 2) {
                    traceDevice.setStatus(TRCStatus.kTRCTraceStatusRecording);
                }
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_BATTERY_UUID)) {
                updatedPropertyName = "batteryLevel";

                Integer val = readTask.getFirstIntValue();
                if (val != null) {
                    traceDevice.setBatteryLevel(val);
                }
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_FILES_UUID)) {
                updatedPropertyName = "pendingFiles";

                Integer val = readTask.getFirstIntValue();
                if (val != null) {
                    traceDevice.setPendingFiles(val);
                }
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_BT21_STATUS_UUID)) {
                updatedPropertyName = "edrEnabled";

                Boolean edrEnabled = readTask.getBoolValue();
                String edrAddress = readTask.getStringValue();
                logMessage("Got EdrEnabled property: " + edrEnabled + ", addr: " + edrAddress);

                if (edrEnabled != null) {
                    traceDevice.setEdrEnabled(edrEnabled);
                }

                // The SPP connect job queued by sync or updateFirmware may have been built before
                // the EDR address was known. Updating queued connect jobs here is what makes the
                // earlier BT21 status read useful.
                if (edrAddress != null) {
                    traceDevice.setEdrAddress(edrAddress);
                    // An SPP connect queued before the address was known connects to it.
                    JobQueue queue = jobManager.getJobQueue();
                    for (int i = 0; i < queue.size(); i++) {
                        if (queue.get(i).getType() == TASK_TYPE_SPP_CONNECT) {
                            ((SPPConnectJob) queue.get(i)).setDeviceAddress(edrAddress);
                        }
                    }
                }
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_FIRMWARE_UUID)) {
                updatedPropertyName = "firmwareVersion";

                String val = readTask.getStringValue();
                traceDevice.setFirmwareVersion(val);
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_HARDWARE_UUID)) {
                updatedPropertyName = "hardwareVersion";

                String val = readTask.getStringValue();
                traceDevice.setHardwareVersion(val);
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_MAX_VELOCITY_UUID)) {
                updatedPropertyName = "maximumVelocity";

                Integer rawVelocity = readTask.getFirstIntValue();
                Double velocity = rawVelocity == null ? null : rawVelocity.doubleValue();
                // The raw integer is scaled by 0.01, so a raw 1234 becomes 12.34. A missing value
                // stores null rather than zero.
                traceDevice.setMaximumVelocity(velocity == null ? null : velocity * 0.01);
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_SESSION_LENGTH_UUID)) {
                updatedPropertyName = "sessionLength";

                // This characteristic carries two integers: the session length first, then the
                // bytes recorded. Either may be null and is stored as read.
                Integer sessionLength = readTask.getFirstIntValue();
                traceDevice.setSessionLength(sessionLength);

                Integer sessionBytesRecorded = readTask.getSecondIntValue();
                traceDevice.setSessionBytesRecorded(sessionBytesRecorded);
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_ALTITUDE_UUID)) {
                updatedPropertyName = "altitude";

                Integer altitude = readTask.getFirstIntValue();
                traceDevice.setAltitude(altitude == null ? null : altitude.doubleValue());
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_GPS_SATELLITE_STATUS_UUID)) {
                updatedPropertyName = "gpsSatelliteStatus";

                byte[] buf = readTask.getByteArrayValue();
                // The raw bytes are parsed by TRCSatelliteStatus. The debug line below reads the
                // tracked count and fix flag back from the parsed object.
                TRCSatelliteStatus satelliteStatus = new TRCSatelliteStatus(buf);
                traceDevice.setGPSSatelliteStatus(satelliteStatus);

                ExLog.log.debug("TPROP:Satellites: " + satelliteStatus.getNumberOfSatsTracked() + " fix=" +
                        satelliteStatus.isTraceGettingFixes());
            } else if (charUUID.equals(TRCSDK.TRACE_CHAR_GPS_SATELLITE_LIST_UUID)) {
                updatedPropertyName = "gpsSatelliteList";

                byte[] buf = readTask.getByteArrayValue();
                traceDevice.setGPSSatelliteList(buf);
            } else if(charUUID.equals(TRCSDK.TRACE_CHAR_GPS_REQUEST_INFO_RESPONSE_UUID)) {
                updatedPropertyName = "gpsInfoResponse";

                byte[] buf = readTask.getByteArrayValue();
                traceDevice.setGPSSatelliteInfo(new TRCSatelliteInfo(buf));
            }

            // This debug line runs for every handled read, not only session-length reads.
            ExLog.log.debug("TPROP:TRCService got property: " + updatedPropertyName + ", session length " + traceDevice.getSessionLength());

            // call any delegates that we are interested in
            if (listeners != null) {
                for (TRCManagerDelegate delegate : listeners) {
                    delegate.traceManagerDidUpdateProperty(trcManager, traceDevice, updatedPropertyName);
                }
            }
        }
    }


    /**
     * Called whenever a job of type SPPDisconnectJob has completed.
     * <p>
     * For sync jobs this reports the sync outcome, shows an error notification
     * on failure and releases the foreground state and wake locks. In every case
     * the service state moves to TRC_NOCONNECTION.
     */
    private void handleSPPDisconnectJobCompleted(SPPDisconnectJob disconnectJob) {
        // Only a sync disconnect reports an outcome, shows notifications and drops foreground and
        // wake locks. Firmware and test disconnects only reach the state change at the end.
        if (disconnectJob.getCategory() == TASK_CATEGORY_SYNC) {
            // All succeeded: pending files drop to 0 and the completion event is posted. Each
            // posted event also passes through onEvent and updates the notification's progress.
            if ((successSyncCount > 0) && (failedSyncCount == 0)) {
                if(traceDevice != null) {
                    traceDevice.setPendingFiles(0);
                }
                EventBus.getDefault().post(new TraceSyncEvent(3, 100, 1L, 1L, 0, 0));
            } else if ((successSyncCount > 0) && (failedSyncCount > 0)) {
                if(traceDevice != null) {
                    traceDevice.setPendingFiles(0);
                }
                showErrorNotificationFor("Sorry, could not download ALL files from Trace.");
                EventBus.getDefault().post(new TraceSyncEvent(3, 100, 1L, 1L, 0, 0));
            } else {
                int pendingFiles = 1;
                if(traceDevice != null) {
                    Integer pF = traceDevice.getPendingFiles();
                    if(pF != null) {
                        pendingFiles = pF;
                    }
                }
                // The error notification needs remoteCaller to be set, which happens in sync.
                showErrorNotificationFor("Sorry, could not download files from Trace.");
                EventBus.getDefault().post(new TraceSyncEvent(4, 100, 1L, 1L, pendingFiles, pendingFiles));
            }
            releaseForeground();
            wakeLocker.releaseAll("disconnectCompleted");
        }

        // Runs for every disconnect category. setState notifies delegates only if the state was
        // not already TRC_NOCONNECTION.
        setState(TRCServiceState.TRC_NOCONNECTION);
    }


    /**
     * Unlike onDestroy, this releases wake locks and foreground mode and drops both links before
     * asking the system to stop the service.
     */
    public void stopServiceSafely() {
        wakeLocker.releaseAll("stopSafely");
        releaseForeground();
        bleManager.disconnect();
        sppManager.disconnect();
        stopSelf();
    }


    public void disconnect() {
        if (state != TRCServiceState.TRC_NOCONNECTION) {
            logMessage("TraceService: disconnect");
        } else {
            logMessage("TraceService: disconnect ignored, state = " + state);
        }
    }

    public void stopSearchingForDevice() {
        logMessage("TraceService: stopSearchingForDevice");

        // SPP is dropped before BLE searching stops, so no serial link outlives the BLE search.
        sppManager.disconnect();
        bleManager.stopSearchingForDevice();
        bleManager.disconnect();
    }

    /**
     * Queues one read per characteristic. Each completes separately through
     * handleLEReadTaskCompleted, so delegates get one property update per read. These reads have
     * no category, so cancelling the sync or firmware category leaves them queued.
     */
    public void updateTraceStatus() {
        ExLog.log.debug("TRCService:updateTraceStatus() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_STATUS_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_FILES_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_BATTERY_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_BT21_STATUS_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_HARDWARE_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_FIRMWARE_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_MAX_VELOCITY_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_SESSION_LENGTH_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_ALTITUDE_UUID);
        jobManager.addJob(readTask);

        readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_GPS_SATELLITE_STATUS_UUID);
        jobManager.addJob(readTask);
    }

    /**
     * Refreshes the EDR enabled flag and address. A returned address is also written into any SPP
     * connect job still queued.
     */
    public void updateEdrStatus() {
        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_BT21_STATUS_UUID);
        jobManager.addJob(readTask);
    }

    public void updateTraceRecordingStatus() {
        ExLog.log.debug("TRCService:updateTraceRecordingStatus() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_STATUS_UUID);
        jobManager.addJob(readTask);
    }

    public void updateTraceBattery() {
        ExLog.log.debug("TRCService:updateTraceBattery() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_BATTERY_UUID);
        jobManager.addJob(readTask);
    }

    public void updateTraceMaxSpeed() {
        ExLog.log.debug("TRCService:updateTraceMaxSpeed() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_MAX_VELOCITY_UUID);
        jobManager.addJob(readTask);
    }

    public void updateTraceSessionLength() {
        ExLog.log.debug("TRCService:updateTraceSessionLength() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_SESSION_LENGTH_UUID);
        jobManager.addJob(readTask);
    }

    public void updateTraceAltitude() {
        ExLog.log.debug("TRCService:updateTraceSessionLength() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_ALTITUDE_UUID);
        jobManager.addJob(readTask);
    }

    public void updateTraceGPSSignalStrength() {
        ExLog.log.debug("TRCService:updateTraceGPSSignalStrength() called!");

        LEReadJob readTask = new LEReadJob(bleManager);
        readTask.setType(TASK_TYPE_LE_READ);
        readTask.setCharUUID(TRCSDK.TRACE_CHAR_GPS_SATELLITE_STATUS_UUID);
        jobManager.addJob(readTask);
    }

    /**
     * updateFirmware calls this before queueing its own jobs, so that leftover jobs are cleared
     * first.
     */
    public void resetJobs() {
        jobManager.cancelJobsFromCategory(-1);
    }

    /**
     * Queues the jobs that download the pending files from the connected
     * Trace device: EDR is enabled, BLE is disconnected, an SPP connection
     * is opened, the files are listed (and then downloaded), SPP is
     * disconnected and BLE is connected again.
     * <p>
     * Ignored unless the service is connected to a device.
     *
     * @param caller Remote caller used to notify the upload service and to
     *               supply the intent of the error notification.
     */
    public void sync(RemoteCaller caller) {
        // The caller is stored even when the sync is ignored, so a later error notification uses
        // the most recent caller.
        remoteCaller = caller;

        if (state != TRCServiceState.TRC_CONNECTED || traceDevice == null) {
            logMessage("TraceService: sync ignored, state = " + state);
            return;
        }

        // DOWNLOADING also makes bleManagerDisconnected ignore the BLE drop that this flow causes
        // on purpose.
        setState(TRCServiceState.TRC_CONNECTED_DOWNLOADING);
        // Counters restart for this run. handleSPPDisconnectJobCompleted reads them when this
        // run's SPP disconnect finishes.
        successSyncCount = 0;
        failedSyncCount = 0;
        logMessage("TraceService: sync");
        logMessage("TraceService: state = TRC_CONNECTED_DOWLOADING");

        // acquire the foreground service flag
        goForeground();
        wakeLocker.acquire(this, "sync");

        // we are moving from ble to bt2
        // notify listeners
        EventBus.getDefault().post(new TraceSyncEvent(1, 0, 1, 1, traceDevice.getPendingFiles(), traceDevice.getPendingFiles()));

        // first, enable BT 2.0
        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_BT21_CONTROL_UUID);
        byte[] buf = new byte[1];
        buf[0] = 1; // 1 - enable
        writeJob.setData(buf);
        writeJob.setType(TRCService.TASK_TYPE_LE_WRITE);
        writeJob.setCategory(TRCService.TASK_CATEGORY_SYNC);
        jobManager.addJob(writeJob);

        // we don't have the SPP address, request it
        if (TextUtils.isEmpty(traceDevice.getEdrAddress())) {
            logMessage("Don't have EDR address, requesting it from trace...");
            LEReadJob readTask = new LEReadJob(bleManager);
            readTask.setType(TASK_TYPE_LE_READ);
            readTask.setCharUUID(TRCSDK.TRACE_CHAR_BT21_STATUS_UUID);
            readTask.setCategory(TASK_CATEGORY_SYNC);
            jobManager.addJob(readTask);
        }

        // disconnect LE
        LEDisconnectJob disconnectLEJob = new LEDisconnectJob(bleManager);
        disconnectLEJob.setType(TASK_TYPE_LE_DISCONNECT);
        disconnectLEJob.setCategory(TASK_CATEGORY_SYNC);
        jobManager.addJob(disconnectLEJob);

        // SPP connect - add it to the end of the queue
        SPPConnectJob sppConnectJob = new SPPConnectJob(sppManager, traceDevice.getEdrAddress());
        sppConnectJob.setType(TASK_TYPE_SPP_CONNECT);
        sppConnectJob.setCategory(TASK_CATEGORY_SYNC);
        // This flow gives the SPP connect a timeout; the firmware flow leaves its connect job
        // without one.
        sppConnectJob.setTimeout(25000);
        jobManager.addJob(sppConnectJob);

        // after SPP connection has been established, request the file list
        // the list will be used to queue all the files on the serial queue
        SPPListFilesJob listJob = new SPPListFilesJob(sppManager);
        listJob.setType(TASK_TYPE_SPP_LIST_FILES);
        listJob.setCategory(TASK_CATEGORY_SYNC);
        // Listing depends on the connect job, so it does not run after a failed connection.
        listJob.addDependentJob(sppConnectJob.getNumber());
        jobManager.addJob(listJob);

        // finally, the shutdown job
        SPPDisconnectJob disconnectJob = new SPPDisconnectJob(sppManager);
        disconnectJob.setType(TASK_TYPE_SPP_DISCONNECT);
        disconnectJob.setCategory(TASK_CATEGORY_SYNC);
        jobManager.addJob(disconnectJob);

        // we're done, bring BLE back on
        LEConnectJob connectJob = new LEConnectJob(bleManager);
        connectJob.setType(TRCService.TASK_TYPE_LE_CONNECT);
        jobManager.addJob(connectJob);

    }

    public void doSPPTest() {
        // Uses the stored EDR address as is and sets no category, so its disconnect completion
        // changes only the state.
        SPPConnectJob sppConnectJob = new SPPConnectJob(sppManager, traceDevice.getEdrAddress());
        sppConnectJob.setType(TASK_TYPE_SPP_CONNECT);
        sppConnectJob.setTimeout(25000);
        jobManager.addJob(sppConnectJob);

        // finally, the shutdown job
        SPPDisconnectJob disconnectJob = new SPPDisconnectJob(sppManager);
        disconnectJob.setType(TASK_TYPE_SPP_DISCONNECT);
        jobManager.addJob(disconnectJob);
    }

    public void startRecording() {
        logMessage("TraceService: startRecording");

        // One-byte command written to the recording characteristic; stopRecording writes 0 to the
        // same characteristic.
        byte[] buf = new byte[1];
        buf[0] = 1; // 1 - start

        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_RECORDING_UUID);
        writeJob.setType(TRCService.TASK_TYPE_LE_WRITE);
        writeJob.setData(buf);
        jobManager.addJob(writeJob);
    }

    public void stopRecording() {
        logMessage("TraceService: stopRecording");

        byte[] buf = new byte[1];
        buf[0] = 0; // stop

        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_RECORDING_UUID);
        writeJob.setType(TRCService.TASK_TYPE_LE_WRITE);
        writeJob.setData(buf);
        jobManager.addJob(writeJob);
    }

    public void resetMaxVelocity() {
        logMessage("TraceService: resetMaxVelocity");

        byte[] buf = new byte[1];
        // Writing 1 to this characteristic is the reset command for the stored maximum velocity.
        buf[0] = 1;

        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_RESET_MAX_VELOCITY_UUID);
        writeJob.setType(TRCService.TASK_TYPE_LE_WRITE);
        writeJob.setData(buf);
        jobManager.addJob(writeJob);
    }

    public void requestGPSSatelliteInfo(byte prn) {
        logMessage("TraceService: requestGPSSatelliteInfo");

        byte[] buf = new byte[1];
        // The caller's byte is sent unchanged as the single payload byte.
        buf[0] = prn;

        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_GPS_REQUEST_INFO_UUID);
        writeJob.setType(TRCService.TASK_TYPE_LE_WRITE);
        writeJob.setData(buf);
        jobManager.addJob(writeJob);
    }

    public void setLED(int status, int freq) {
        logMessage("TraceService: setLED");

        byte[] buf = new byte[2];
        // Both ints are cast to bytes, so only their low 8 bits are sent; for example 0x108 is
        // sent as 0x08.
        buf[0] = (byte) status;
        buf[1] = (byte) freq;

        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_LED_CONTROL_UUID);
        writeJob.setType(TRCService.TASK_TYPE_LE_WRITE);
        writeJob.setData(buf);
        jobManager.addJob(writeJob);
    }


    /**
     * Queues the jobs that upload the given firmware files to the connected
     * Trace device over SPP, reboot it and connect BLE again afterwards.
     *
     * @param updateFiles Firmware files to upload.
     */
    public void updateFirmware(List<File> updateFiles) {
        // Needs a connected device with traceDevice set, since its EDR address is read below. The
        // state is set to UPDATING before the reset, so bleManagerDisconnected ignores the BLE
        // drop that this flow causes.
        logMessage("TraceService: updateFirmware with " + updateFiles.size() + " files");

        setState(TRCServiceState.TRC_CONNECTED_UPDATING);
        resetJobs();

        // first, enable BT 2.0
        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_BT21_CONTROL_UUID);
        byte[] buf = new byte[1];
        buf[0] = 1; // 1 - enable
        writeJob.setData(buf);
        writeJob.setType(TASK_TYPE_LE_WRITE);
        writeJob.setCategory(TASK_CATEGORY_FIRMWARE);
        jobManager.addJob(writeJob);

        // we don't have the SPP address, request it
        if (TextUtils.isEmpty(traceDevice.getEdrAddress())) {
            logMessage("Don't have EDR address, requesting it from trace...");
            LEReadJob readTask = new LEReadJob(bleManager);
            readTask.setType(TASK_TYPE_LE_READ);
            readTask.setCharUUID(TRCSDK.TRACE_CHAR_BT21_STATUS_UUID);
            readTask.setCategory(TASK_CATEGORY_FIRMWARE);
            jobManager.addJob(readTask);
        }

        // disconnect LE
        LEDisconnectJob disconnectJob = new LEDisconnectJob(bleManager);
        disconnectJob.setType(TASK_TYPE_LE_DISCONNECT);
        disconnectJob.setCategory(TASK_CATEGORY_FIRMWARE);
        // Only the firmware flow gives the LE disconnect a timeout; a failure of this job is not
        // reported as a failed update.
        disconnectJob.setTimeout(10000);
        jobManager.addJob(disconnectJob);

        // SPP connect - add it to the end of the queue
        SPPConnectJob sppConnectJob = new SPPConnectJob(sppManager, traceDevice.getEdrAddress());
        sppConnectJob.setType(TASK_TYPE_SPP_CONNECT);
        sppConnectJob.setCategory(TASK_CATEGORY_FIRMWARE);
        jobManager.addJob(sppConnectJob);

        // Holds the last file's close job, so that the reboot and the SPP disconnect both wait for
        // the final upload to be closed.
        SPPCompleteFileUploadJob closeJob = null;

        // for each file
        for (File f : updateFiles) {
            // tell trace we are uploading a file
            SPPSetUploadFileJob uploadJob = new SPPSetUploadFileJob(sppManager, f.getName());
            uploadJob.setType(TASK_TYPE_SPP_SET_UPLOAD_FILE);
            uploadJob.setCategory(TASK_CATEGORY_FIRMWARE);
            // Each file runs a chain: announce depends on the SPP connect, upload depends on the
            // announce, and close depends on the upload. A failure stops that file's later steps.
            uploadJob.addDependentJob(sppConnectJob.getNumber());
            jobManager.addJob(uploadJob);

            // upload the file
            SPPUploadFileJob uploadFileJob = new SPPUploadFileJob(sppManager, f);
            uploadFileJob.setType(TASK_TYPE_SPP_UPLOAD_FILE);
            uploadFileJob.setCategory(TASK_CATEGORY_FIRMWARE);
            uploadFileJob.addDependentJob(uploadJob.getNumber());
            jobManager.addJob(uploadFileJob);

            // close it
            closeJob = new SPPCompleteFileUploadJob(sppManager, f);
            closeJob.setType(TASK_TYPE_SPP_CLOSE_UPLOAD);
            closeJob.setCategory(TASK_CATEGORY_FIRMWARE);
            closeJob.addDependentJob(uploadFileJob.getNumber());
            jobManager.addJob(closeJob);
        }

        // reboot the unit
        SPPRebootJob rebootJob = new SPPRebootJob(sppManager, 2000);
        rebootJob.setType(TASK_TYPE_SPP_REBOOT);
        rebootJob.setCategory(TASK_CATEGORY_FIRMWARE);
        rebootJob.addDependentJob(closeJob.getNumber());
        jobManager.addJob(rebootJob);

        // disconnect SPP
        SPPDisconnectJob disconnectSPPJob = new SPPDisconnectJob(sppManager);
        disconnectSPPJob.setType(TASK_TYPE_SPP_DISCONNECT);
        disconnectSPPJob.setCategory(TASK_CATEGORY_FIRMWARE);
        // The SPP disconnect depends on the last close job, the same job the reboot depends on.
        disconnectSPPJob.addDependentJob(closeJob.getNumber());
        jobManager.addJob(disconnectSPPJob);

        // we're done, bring BLE back on
        LEConnectJob connectJob = new LEConnectJob(bleManager);
        // No category, so the SPP-drop cancel of firmware jobs leaves this reconnect queued.
        connectJob.setType(TRCService.TASK_TYPE_LE_CONNECT);
        jobManager.addJob(connectJob);
    }

    public void enabledEdr() {
        logMessage("TraceService: enableEdr");

        // first, enable BT 2.0
        LEWriteJob writeJob = new LEWriteJob(bleManager);
        writeJob.setCharUUID(TRCSDK.TRACE_CHAR_BT21_CONTROL_UUID);
        byte[] buf = new byte[1];
        buf[0] = 1; // 1 - enable
        writeJob.setData(buf);
        writeJob.setType(TASK_TYPE_LE_WRITE);
        jobManager.addJob(writeJob);
    }

    public void addListener(TRCManagerDelegate delegate) {
        // Duplicates are ignored, so a delegate registered twice is notified only once per event.
        if(!listeners.contains(delegate)) {
            listeners.add(delegate);
        }

        logMessage("TraceService.addListener has " + listeners.size() + " listeners");
    }

    public void removeListener(TRCManagerDelegate delegate) {
        // The contains check lets unregistered delegates be removed without effect.
        if(listeners.contains(delegate)) {
            listeners.remove(delegate);
        }

        logMessage("TraceService.removeListener has " + listeners.size() + " listeners");
    }

    /**
     * Static access to the shared device, usable without a bound service instance. It is null
     * before the first successful connect and after a BLE disconnect outside a sync or update.
     */
    public static TRCDevice getTraceDevice() {
        return traceDevice;
    }

    public void setTraceDevice(TRCDevice trcDevice) {
        traceDevice = trcDevice;
    }

    public TRCServiceState getServiceState() {
        return state;
    }

    public void connect(boolean turnLedOn) {
        LEConnectJob connectJob = new LEConnectJob(bleManager);
        connectJob.setType(TRCService.TASK_TYPE_LE_CONNECT);

        // When already connected, no job is queued. A connect completion is simulated instead,
        // which rebuilds traceDevice from the current BLE device and calls the delegates' connect
        // callback again.
        if(getServiceState() != TRCServiceState.TRC_CONNECTED) {
            jobManager.addJob(connectJob);
        } else {
            onJobCompleted(connectJob, true);
        }

        if(turnLedOn) {
            // The LED write is queued whether or not a connect job was added.
            setLED(0x08, 0x03);
        }
    }

    /**
     * Local-only binder, so clients in the same process call this service directly. getService is
     * package-private and reachable only inside this package.
     */
    public class LocalBinder extends Binder {
        TRCService getService() {
            return TRCService.this;
        }
    }

    private void logMessage(String message) {
        // Logging exceptions are printed and swallowed, so callers, including the wake locker
        // callbacks, never see them.
        try {
            ExLog.log.info("TRCService: " + message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isForeground() {
        return foregroundService;
    }

    /**
     * Moves the service to foreground mode with the ongoing sync notification.
     */
    private void goForeground() {
        // The same notification id is later used by updateNotification, so progress updates
        // replace this foreground notification.
        startForeground(DOWNLOADING_NOTIFICATION, getOnGoingNotification());
        foregroundService = true;
    }


    /**
     * Leaves foreground mode if the service is in it.
     */
    private void releaseForeground() {
        if (foregroundService) {
            // Passing true also removes the ongoing notification. The error notification has its
            // own id, so it stays visible.
            stopForeground(true);
            foregroundService = false;
        }
    }


    /**
     * Cancels the queued sync jobs and schedules an SPP disconnect.
     */
    private void sendSppShutdown() {
        // cancel all serial jobs first
        jobManager.getJobQueue().cancelJobsFromCategory(TASK_CATEGORY_SYNC);

        // schedule disconnect job on the serial queue as the last item
        SPPDisconnectJob disconnectJob = new SPPDisconnectJob(sppManager);
        // The new disconnect completes into handleSPPDisconnectJobCompleted, which reports the
        // result using the counters.
        disconnectJob.setType(TASK_TYPE_SPP_DISCONNECT);
        disconnectJob.setCategory(TASK_CATEGORY_SYNC);
        jobManager.addJob(disconnectJob);
    }


    /**
     * Gets the notification object for ongoing service states
     * like syncing the device.
     *
     * @return Notification object
     */
    @TargetApi(16)
    private Notification getOnGoingNotification() {
        // A fresh builder replaces the shared one, so later updateNotification calls work from
        // this ongoing notification.
        notificationBuilder = new Notification.Builder(this);

        // configure notification
        notificationBuilder.setTicker("Trace Syncing")
                .setContentTitle("Trace Syncing")
                .setContentText("Syncing data from Trace, " + (traceDevice != null ? traceDevice.getPendingFiles() : 1) + " files")
                .setProgress(100, 0, false)
                .setSmallIcon(R.drawable.ar_actionbar_icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH);

        Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR stops the user from dismissing the notification while the sync runs.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        return notification;
    }

    /**
     * Updates the sync notification with the progress specified in
     * percentage points.
     *
     * @param progress Progress as a value between 0 and 100 inclusive.
     */
    @TargetApi(16)
    private void updateNotification(int progress) {
        // update progress
        notificationBuilder.setProgress(100, progress, false);
        // Reuses whichever builder was assigned last; getOnGoingNotification and
        // showErrorNotificationFor each replace it.
        notificationManager.notify(DOWNLOADING_NOTIFICATION, notificationBuilder.build());
    }


    /**
     * Posts a failed notification with the specified message to the
     * status bar.
     *
     * @param errorText Error text to be shown in the notification.
     */
    @TargetApi(16)
    private void showErrorNotificationFor(String errorText) {
        // The shared builder is replaced, so any progress update after this builds from the error
        // notification's settings.
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setTicker("Trace Sync failed")
                .setContentTitle("Trace Sync failed")
                .setContentText(errorText)
                .setSmallIcon(R.drawable.ar_actionbar_icon)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false)
                .setPriority(Notification.PRIORITY_HIGH);
        // Requires remoteCaller to be set; sync stores it before any sync disconnect can reach
        // this call.
        notificationBuilder.setContentIntent(remoteCaller.getNotificationErrorIntent(this));

        Notification notification = notificationBuilder.build();

        // A fixed id separate from the foreground one, so each new error replaces the previous
        // error notification.
        notificationManager.notify(1111, notification);
    }

    // ------------------------------------------------------------------------------
    // --- Callback methods for plugins listening to our BLE manager
    // ------------------------------------------------------------------------------

    /**
     * Called by the BLE manager when it starts searching for a device.
     */
    @Override
    public void bleManagerStartedSearching() {
        logMessage("TracService: bleManagerStartedSearching");
        // setState notifies delegates only if the state actually changes.
        setState(TRCServiceState.TRC_CONNECTING);
        logMessage("TraceService: state = TRC_CONNECTING");
    }


    /**
     * Called by the BLE manager when it stops searching for a device.
     */
    @Override
    public void bleManagerStoppedSearching() {
        logMessage("TracService: bleManagerStoppedSearching");
    }


    /**
     * Called by the BLE manager when it has connected to a device.
     */
    @Override
    public void bleManagerConnected() {
        logMessage("TraceService: bleManagerConnected");
        setState(TRCServiceState.TRC_CONNECTED);
        logMessage("TraceService: state = TRC_CONNECTED");
    }


    /**
     * Called by the BLE manager when the device has disconnected. Ignored
     * while downloading or updating, as BLE is disconnected on purpose then.
     */
    @Override
    public void bleManagerDisconnected() {
        // During a sync or firmware update, BLE is disconnected on purpose, so the drop is ignored
        // and the flow keeps running.
        if ((state != TRCServiceState.TRC_CONNECTED_DOWNLOADING) && (state != TRCServiceState.TRC_CONNECTED_UPDATING)) {
            logMessage("TraceService: state = TRC_NOCONNECTION");
            setState(TRCServiceState.TRC_NOCONNECTION);
            // The device is cleared before the loop, so delegates receive null as the device
            // argument.
            traceDevice = null;

            if (listeners != null) {
                for (TRCManagerDelegate delegate : listeners) {
                    delegate.traceManagerDidDisconnectFromTrace(trcManager, traceDevice);
                }
            }
        }
    }


    /**
     * Called by the BLE manager when a characteristic read has completed.
     * The value is wrapped in a read job and handled as a completed job.
     */
    @Override
    public void bleManagerReadCompleted(UUID characteristicUUID, byte[] data) {
        // The unsolicited value is wrapped in a read job and passed through onJobCompleted as a
        // success, so it follows the same decoding and delegate path as a queued read.
        LEReadJob readJob = new LEReadJob(bleManager);
        readJob.setType(TASK_TYPE_LE_READ);
        readJob.setCharUUID(characteristicUUID);
        readJob.bleManagerReadCompleted(characteristicUUID, data);
        onJobCompleted(readJob, true);
    }

    @Override
    public void bleManagerWriteCompleted(UUID uuid, boolean success) {
    }


    // ------------------------------------------------------------------------------
    // --- Callback methods for plugins listening to our SPP manager
    // ------------------------------------------------------------------------------

    @Override
    public void sppManagerConnected() {
        logMessage("TraceService: sppManagerConnected");
        // SPP is connected only during sync, firmware or test flows, so the state is shown as
        // downloading for each of them.
        setState(TRCServiceState.TRC_CONNECTED_DOWNLOADING);
        logMessage("TraceService: state = TRC_CONNECTED_DOWNLOADING");
    }


    @Override
    public void sppManagerDisconnected() {
        logMessage("TraceService:  onSPPDisconnected");
        // An SPP drop cancels both the sync and firmware categories. Uncategorized jobs, such as
        // the final LE connect, stay queued.
        setState(TRCServiceState.TRC_NOCONNECTION);
        jobManager.getJobQueue().cancelJobsFromCategory(TASK_CATEGORY_SYNC);
        jobManager.getJobQueue().cancelJobsFromCategory(TASK_CATEGORY_FIRMWARE);
        logMessage("TraceService: state = TRC_NOCONNECTION");
    }


    @Override
    public void handleCommand(byte command, byte[] data, byte[] fileNameBuffer) {
    }

    @Override
    public void sppManagerFirmwareUpdateStarted() {
        logMessage("TraceService: sppManagerFirmwareUpdateStarted");
        // Assigned directly, so delegates get no "state" property update for this change.
        state = TRCServiceState.TRC_CONNECTED_DOWNLOADING;
        logMessage("TraceService: state = TRC_CONNECTED_DOWNLOADING");
    }

    @Override
    public void sppManagerFirmwareUpdateCompleted(boolean success) {
        logMessage("TraceService: sppManagerFirmwareUpdateCompleted");

        // Assigned directly like the start callback. Delegates learn the result only through
        // traceManagerFirmwareUpdated.
        state = TRCServiceState.TRC_NOCONNECTION;
        logMessage("TraceService: state = TRC_NOCONNECTION");

        if(listeners != null) {
            for(TRCManagerDelegate delegate : listeners) {
                delegate.traceManagerFirmwareUpdated(trcManager, success);
            }
        }
    }

    @Override
    public void sppManagerAGPSComplete(boolean success) {
        // Passes the AGPS result to each delegate. The service state is not changed.
        if(listeners != null) {
            for(TRCManagerDelegate delegate : listeners) {
                delegate.traceManagerAGPSComplete(trcManager, success);
            }
        }
    }



}
