/*
 * Holds one device file's listing data and its download progress; a downloader adds each received
 * chunk's length, and comparing transferredBytes with size tells how much is still missing.
 */
package com.sytevel.core.sync.sdk;

/**
 * One file on the Trace device, as listed by it: its name, its size in bytes and how many of
 * those bytes have been downloaded so far.
 */
public class TRCFile {
    private String name;
    /**
     * Starts at 0 rather than null, though setSize accepts null.
     */
    private Long size = 0L;
    private long transferredBytes = 0L;

    public TRCFile() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }

    public void setTransferredBytes(long transferredBytes) {
        this.transferredBytes = transferredBytes;
    }

    /**
     * Adds the length of a received chunk to the downloaded count.
     */
    public void addTransferredBytes(long bytes) {
        transferredBytes += bytes;
    }
}
