/*
 * Checks the frame that TRCBluetoothSPPCommand.toBytes builds. It holds two header bytes, the
 * command byte, the payload length as two little-endian bytes and the payload, followed by a
 * two-sum checksum over the command, length and payload.
 */
package com.sytevel.core.sync.sdk;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TRCBluetoothSPPCommandTest {

    @Test
    public void frameHasHeaderLittleEndianLengthAndFletcherChecksum() {
        // With a null payload the length is zero; running sums of 01 00 00 are 01 01 01, so the
        // first sum is 01 and the second is 03.
        assertArrayEquals(new byte[]{(byte) 0xB5, 0x62, 0x01, 0x00, 0x00, 0x01, 0x03},
                new TRCBluetoothSPPCommand((byte) 0x01, null).toBytes());
        // running sums of 05 02 00 FF 10: 05 07 07 06 16, and their sum 0x2F
        assertArrayEquals(new byte[]{(byte) 0xB5, 0x62, 0x05, 0x02, 0x00, (byte) 0xFF, 0x10, 0x16, 0x2F},
                new TRCBluetoothSPPCommand((byte) 0x05, new byte[]{(byte) 0xFF, 0x10}).toBytes());
    }
}
