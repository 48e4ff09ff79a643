/*
 * Asks the device to select a file and completes when a response with command code -31 arrives.
 * The file name comes from setFileName, which must be called before run.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

public class SPPSelectFileJob extends SPPJob {
    private String fileName;
    public SPPSelectFileJob(TRCBluetoothSPPManager sppManager) {
        super("SPPSelectFileJob", sppManager);
    }

    @Override
    public void run() {
        // The wake lock is held only while the request is sent and is released before the response
        // arrives.
        lock();
        try {
            super.run();
            // fileName is still null here if setFileName was not called first.
            sppManager.selectFile(this.fileName);
        } finally {
            unlock();
        }
    }

    private void handleSelectFileResponse(byte[] data) {
        try {
            logMessage("SPPSelectFileJob receiving response: SPP_RES_SELECT_FILE");
            completed();
        } catch (Exception e) {
            e.printStackTrace();
            failed();
        }
    }

    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
        if (cmdCode == -31) {
            handleSelectFileResponse(rxBuffer);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
