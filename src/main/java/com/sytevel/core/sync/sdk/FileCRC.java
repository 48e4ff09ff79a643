/*
 * Computes a file's check value in steps: a 256-entry table built once when the class loads lets
 * each byte go in with one lookup. Callers reset, feed chunks in file order, then read the result
 * to compare with the device's value.
 */
package com.sytevel.core.sync.sdk;

/**
 * Running 16-bit CRC over a file sent to or received from the Trace device, fed chunk by chunk
 * in file order. It is CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no
 * reflection, no final XOR; "123456789" gives 0x29B1. The device reports the same CRC for the
 * file it holds (SPP last-file-info reply, bytes 4-5, little-endian).
 */
public class FileCRC {
    private static final int POLYNOMIAL = 0x1021;
    private static final int INITIAL_VALUE = 0xFFFF;
    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // Each entry is the register after pushing byte i through eight polynomial steps, so
            // one lookup replaces eight bit steps.
            int crc = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ POLYNOMIAL) : (crc << 1);
            }
            TABLE[i] = crc & 0xFFFF;
        }
    }

    private int crc = INITIAL_VALUE;

    public FileCRC() {
    }

    public void resetCRC() {
        crc = INITIAL_VALUE;
    }

    /**
     * Adds the first length bytes of data to the CRC.
     */
    public void updateFileCRC(byte[] data, int length) {
        int value = crc;
        for (int i = 0; i < length; i++) {
            // The register's top byte, XORed with the next input byte, picks the table entry; the
            // 0xFF mask also drops the sign of a negative byte such as -1.
            value = ((value << 8) ^ TABLE[((value >> 8) ^ data[i]) & 0xFF]) & 0xFFFF;
        }
        crc = value;
    }

    public short getCRC() {
        // Only the low 16 bits are kept, so values above 0x7FFF come back negative, e.g. 0x9001 as
        // -28671.
        return (short) crc;
    }
}
