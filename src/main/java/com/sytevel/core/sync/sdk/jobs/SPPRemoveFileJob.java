/*
 * Asks the device to delete the named file and completes on a response with command code 69. Other
 * codes are ignored, so otherwise the job ends through the base timeout or a disconnect.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

public class SPPRemoveFileJob extends SPPJob {
    private String fileName;
    public SPPRemoveFileJob(TRCBluetoothSPPManager sppManager, String fileName) {
        super("SPPRemoveFileJob", sppManager);
        this.fileName = fileName;
    }
    @Override
    public void run() {
        super.run();
        sppManager.removeFile(this.fileName);
    }

    @Override
    public void handleCommand(byte cmdCode, byte[] params, byte[] rxBuffer) {
        if (cmdCode == 69) {
            completed();
        }
    }

    public String getFileName() {
        return fileName;
    }
}
