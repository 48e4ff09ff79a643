/*
 * Reports whether an upload data file was prepared, along with the dataFile string, both as public
 * fields.
 */
package com.dorrevex.android.common.models;

public class UploadFilePreparedEvent {
    public String dataFile;

    public boolean isPrepared;

    public UploadFilePreparedEvent(boolean isPrepared, String dataFile) {
        this.dataFile = dataFile;
        this.isPrepared = isPrepared;
    }
}
