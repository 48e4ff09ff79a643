/*
 * Sends the upload file name to the device and completes on a response with command code -27. The
 * completed and failed overrides only delegate to SPPJob.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

public class SPPSetUploadFileJob extends SPPJob {
    private String fileName;
    public SPPSetUploadFileJob(TRCBluetoothSPPManager sppManager, String fileName) {
        super("SPPSetUploadFileJob", sppManager);
        this.fileName = fileName;
    }
    @Override
    public void run() {
        super.run();
        sppManager.setUploadFileName(this.fileName);
    }

    @Override
    public void completed() {
        super.completed();
    }

    @Override
    public void failed() {
        super.failed();
    }

    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
        if (cmdCode == -27) {
            this.completed();
        }
    }
}
