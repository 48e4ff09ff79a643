/*
 * Decodes one six-byte satellite record into its number, elevation, azimuth, signal-to-noise value
 * and three flag bits, exposed through read-only getters.
 */
package com.sytevel.core.sync.sdk;

public class TRCSatelliteInfo {

    private int satellitePrn;
    private int elevationAngle;
    private int azimuthAngle;
    private int snr;
    private Boolean satUsed;
    private Boolean satTracked;
    private Boolean hasEphemeris;

    /**
     * Only an array of exactly six bytes is decoded; any other length leaves the ints at 0 and the
     * three Booleans null, so their getters then return null. A null array throws a
     * NullPointerException.
     */
    public TRCSatelliteInfo(byte[] data) {
        if (data.length == 6) {
            // The PRN, elevation and SNR bytes are signed, so a raw byte above 127 shows up
            // negative.
            satellitePrn = data[0];
            elevationAngle = data[1];
            // Azimuth is an unsigned little-endian 16-bit value: bytes 0x68, 0x01 give 0x0168,
            // which is 360.
            azimuthAngle = (data[2] & 0xff) | (data[3] & 0xff) << 8;
            snr = data[4];
            satUsed = isBitSet(data[5], 0);
            satTracked = isBitSet(data[5], 1);
            hasEphemeris = isBitSet(data[5], 2);
        }
    }

    public int getSatellitePrn() {
       return satellitePrn;
    }

    public int getElevationAngle() {
        return elevationAngle;
    }

    public int getAzimuthAngle() { return azimuthAngle; }

    public int getSnr() {
        return snr;
    }

    public Boolean isSatUsedInSolution() {
        return satUsed;
    }

    public Boolean isSatTracked() {
        return satTracked;
    }

    public Boolean hasEphemeris() { return hasEphemeris;}

    /**
     * The bit index wraps modulo 8, so bit 9 reads bit 1; for example, bits 1 and 2 of 0x06 are
     * set and bit 0 is not.
     */
    private boolean isBitSet(byte myByte, int bit){
        int bitPosition = bit % 8;
        return ((myByte>>bitPosition) & 1) == 1;
    }

}
