// Stand-in for the Bluetooth sensor device: its side of classic bonding and of the RFCOMM (SPP) link.
package com.dorrevex.stubs.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric's device shadow, plus the two calls it leaves to the real framework: an insecure
 * RFCOMM socket and a bond request. Both are answered by the running TraceDeviceStub. Tests that
 * talk to the device list this class in @Config(shadows = ...).
 */
@Implements(BluetoothDevice.class)
public class TraceDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice mDevice;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return TraceDeviceStub.openRfcomm(mDevice, uuid);
    }

    @Implementation
    protected boolean createBond() {
        return TraceDeviceStub.bond(mDevice);
    }
}
