/*
 * Base for queued jobs that talk to the device through a TRCBluetoothSPPManager. run registers the
 * job as a manager listener, and completed or failed unregisters it before handing over to the Job
 * base class. Device responses reach the job through the delegate callbacks; these are empty here,
 * so a subclass overrides handleCommand for just the response codes it waits for. A disconnect
 * fails the job. An optional wake locker, tagged with the job name, can be held around work with
 * lock and unlock.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManagerDelegate;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.WakeLocker;

public class SPPJob extends Job implements TRCBluetoothSPPManagerDelegate  {
    protected TRCBluetoothSPPManager sppManager;
    protected WakeLocker wakeLocker;

    public SPPJob(String name, TRCBluetoothSPPManager sppManager) {
        super(name);
        // The default timeout is 5000; subclasses that expect slower replies set their own value
        // after calling this constructor.
        setTimeout(5000);
        this.sppManager = sppManager;
    }

    @Override
    public void run() {
        // Subclasses call super.run() before sending their request, so the job is already a
        // listener when the response arrives.
        sppManager.addListener(this);
    }

    @Override
    public void completed() {
        logMessage(getName() + " completed");
        sppManager.removeListener(this);
        super.completed();
    }

    @Override
    public void cancel() {
        logMessage(getName() + " cancel");
        super.cancel();
    }

    @Override
    public void failed() {
        logMessage(getName() + " failed");
        sppManager.removeListener(this);
        super.failed();
    }

    protected void logMessage(String msg) {
        try {
            ExLog.log.info("SPPJob: " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sppManagerConnected() {

    }

    @Override
    public void sppManagerDisconnected() {
        // A lost connection ends the job as failed, which also unregisters it from the manager.
        failed();
    }

    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {

    }

    @Override
    public void sppManagerFirmwareUpdateStarted() {

    }

    @Override
    public void sppManagerFirmwareUpdateCompleted(boolean r) {

    }

    @Override
    public void sppManagerAGPSComplete(boolean r) {

    }

    public void setWakeLocker(WakeLocker locker) {
        wakeLocker = locker;
    }

    /**
     * lock and unlock do nothing until setWakeLocker has been called; both pass the job name as
     * the tag.
     */
    public void lock() {
        if (wakeLocker != null) {
            wakeLocker.acquire(getName());
        }
    }
    public void unlock() {
        if (wakeLocker != null) {
            wakeLocker.release(getName());
        }
    }
}
