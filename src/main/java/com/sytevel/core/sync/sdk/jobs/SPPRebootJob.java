/*
 * Sends a reboot command to the device and completes straight away without waiting for a reply,
 * after first sleeping for delay milliseconds when delay is positive.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

public class SPPRebootJob extends SPPJob {
    private long delay;
    public SPPRebootJob(TRCBluetoothSPPManager sppManager) {
        super("SPPRebootJob", sppManager);
        delay = 0;
    }
    public SPPRebootJob(TRCBluetoothSPPManager sppManager, long delay) {
        super("SPPRebootJob", sppManager);
        this.delay = delay;
    }
    @Override
    public void run() {
        super.run();
        if (delay > 0) {
            try{
                // Blocks the thread that called run; an interruption ends the wait early and the
                // reboot is still sent.
                Thread.sleep(delay);
            } catch (Exception e) {}
        }
        sppManager.rebootTrace();
        completed();
    }
}
