/*
 * Holds an upload status and a percentage that never change after construction, so every
 * subscriber of one event sees the same values.
 */
package com.dorrevex.android.common.models;

/**
 * Upload state posted by UploadService. Status: 1 idle, 2 uploading, 8 complete, 16 no visits,
 * 32 failed, 64 videos need wifi, 128 processing, 256 no internet. Progress is 0 to 100.
 */
public class UploadProgressEvent {
    private int status;
    /**
     * A double, so fractional percentages such as 42.5 are kept.
     */
    private double progress;

    public UploadProgressEvent(int status, double progress) {
        this.status = status;
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public double getProgress() {
        return progress;
    }
}
