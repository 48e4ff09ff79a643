/*
 * Decodes a four-byte summary of satellite reception into a fix flag, tracked-satellite count and
 * maximum and average signal-to-noise values.
 */
package com.sytevel.core.sync.sdk;

public class TRCSatelliteStatus {

    private Boolean gettingFixes;
    private int numSatsTracked;
    private int maxSnR;
    private int avgSnR;

    /**
     * Unlike TRCSatelliteInfo, input of any other length gives defined defaults (false and zeros)
     * rather than nulls.
     */
    public TRCSatelliteStatus(byte[] data) {
        if(data.length == 4) {
            // Only a byte of exactly 1 counts as getting fixes; 2 or 0xFF read as false.
            gettingFixes = data[0] == 1;
            // The count and SNR bytes are signed, so raw values above 127 come out negative.
            numSatsTracked = data[1];
            maxSnR = data[2];
            avgSnR = data[3];
        } else {
            gettingFixes = false;
            numSatsTracked = 0;
            maxSnR = 0;
            avgSnR = 0;
        }
    }

    public Boolean isTraceGettingFixes() { return gettingFixes; }

    public Integer getNumberOfSatsTracked() {
        return numSatsTracked;
    }

    public Integer getMaxSignalToNoise() {
        return maxSnR;
    }

    public Integer getAverageSignalToNoise() {
        return avgSnR;
    }

}
