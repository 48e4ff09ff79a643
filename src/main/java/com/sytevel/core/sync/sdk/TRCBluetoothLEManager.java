/*
 * Drives one GATT link through scan, connect, service discovery and notification setup, then
 * carries reads, writes and device notifications. All shared state (searching, connecting,
 * bluetoothGatt, connected, pendingNotifications) is touched under the manager's monitor,
 * including in the scan and GATT callbacks, which arrive on Bluetooth threads. A read or write
 * that cannot start reports its outcome at once, in the same form as a finished one, so a job
 * waiting on its event still hears back.
 */
package com.sytevel.core.sync.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sytevel.core.sync.sdk.jobs.LEConnectedEvent;
import com.sytevel.core.sync.sdk.jobs.LEDisconnectedEvent;
import com.sytevel.core.sync.sdk.jobs.LEReadCompletedEvent;
import com.sytevel.core.sync.sdk.jobs.LEWriteCompletedEvent;
import com.sytevel.core.util.ExLog;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the Bluetooth LE (GATT) link to a Trace device. connect scans for a device advertising
 * the Trace service, or reconnects to the device found before, discovers its services and turns
 * on every notification the service offers. The LE jobs learn of connects, disconnects, reads and
 * writes through EventBus (LE*Event); the delegates hear of searching, connects, disconnects,
 * writes and of values the device notifies by itself.
 */
@SuppressLint({"NewApi", "MissingPermission"})
public class TRCBluetoothLEManager {
    /** Client Characteristic Configuration descriptor, where notifications are switched on. */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Needed by connectGatt to open the link.
    private Context context;
    private List<TRCBluetoothLEManagerDelegate> listeners;
    private BluetoothAdapter bluetoothAdapter;
    // Set by the first scan result and kept across disconnects; nothing here clears it, so later
    // connect calls skip scanning.
    private BluetoothDevice bluetoothDevice;
    // The current link, or null when closed; callbacks from any other BluetoothGatt are ignored.
    private BluetoothGatt bluetoothGatt;
    // True while an LE scan runs; it stops a second scan from starting and makes late scan results
    // be dropped.
    private boolean searching;
    // True from just before device.connectGatt until either its return value or the link's first
    // callback is taken as bluetoothGatt, whichever comes first.
    private boolean connecting;
    // Notify characteristics still waiting for their descriptor write; closeGatt empties it, so a
    // new link starts its setup afresh.
    private LinkedList<BluetoothGattCharacteristic> pendingNotifications = new LinkedList<BluetoothGattCharacteristic>();

    /** True from the end of service discovery until the link drops. */
    public boolean connected;

    public TRCBluetoothLEManager(Context context) {
        this.context = context;
        // A copy-on-write list lets the notify loops run while a listener adds or removes itself
        // inside its callback.
        listeners = new CopyOnWriteArrayList<TRCBluetoothLEManagerDelegate>();

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // Without an adapter, every connect call reports a disconnect at once.
        if (bluetoothAdapter == null) {
            logMessage("Unable to obtain a BluetoothAdapter.");
        }
    }

    /** Register a listener that will receive delegate callbacks for this class */
    public void addListener(TRCBluetoothLEManagerDelegate listener) {
        // A listener registered twice is kept once, so it never hears one event twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        logMessage("addListener has " + listeners.size() + " listeners");
    }

    public void removeListener(TRCBluetoothLEManagerDelegate listener) {
        listeners.remove(listener);
        logMessage("removeListener has " + listeners.size() + " listeners");
    }

    /**
     * Ends with LEConnectedEvent once the device is connected and set up, or LEDisconnectedEvent
     * when that fails. A device found by an earlier scan is reconnected without scanning.
     */
    public synchronized void connect() {
        // Reported on the caller's thread, before connect returns.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            logMessage("connect: Bluetooth is off");
            notifyDisconnected();
            return;
        }

        // An already set-up link is reported again, so a job waiting for LEConnectedEvent still
        // gets one.
        if (connected && bluetoothGatt != null) {
            logMessage("connect: already connected");
            notifyConnected();
            return;
        }

        try {
            if (bluetoothDevice != null) {
                logMessage("connect: reconnecting to " + bluetoothDevice.getAddress());
                connectGatt(bluetoothDevice);
            } else if (searching) {
                logMessage("connect: already searching");
            } else {
                startSearching();
            }
        } catch (SecurityException e) {
            ExLog.logEx("LEManager connect", e);
            searching = false;
            notifyDisconnected();
        }
    }

    public synchronized void stopSearchingForDevice() {
        if (searching) {
            searching = false;
            try {
                // A failing stopLeScan is only logged; the delegates still hear that searching
                // stopped.
                bluetoothAdapter.stopLeScan(leScanCallback);
            } catch (Exception e) {
                ExLog.logEx("LEManager stopLeScan", e);
            }
            logMessage("stopped searching");
            for (TRCBluetoothLEManagerDelegate listener : listeners) {
                listener.bleManagerStoppedSearching();
            }
        }
    }

    /**
     * Ends with LEDisconnectedEvent, also when nothing was connected.
     */
    public synchronized void disconnect() {
        // Stopping the scan first keeps a late scan result from opening a link after the
        // disconnect.
        stopSearchingForDevice();

        // Only a set-up link takes the asynchronous path; a link still in discovery or
        // notification setup has connected false and is closed at once below.
        if (bluetoothGatt != null && connected) {
            logMessage("disconnect");
            try {
                // onConnectionStateChange reports the end of the link.
                bluetoothGatt.disconnect();
                // bluetoothGatt stays open here; the STATE_DISCONNECTED callback closes it and
                // posts the event.
                return;
            } catch (SecurityException e) {
                ExLog.logEx("LEManager disconnect", e);
            }
        }

        // With bluetoothGatt null, later callbacks of the closed link fail isCurrentGatt and are
        // ignored.
        closeGatt();
        connected = false;
        // Reported later, as a link's end is, so a listener that disconnects on failure does not
        // hear of it inside its own call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyDisconnected();
            }
        });
    }

    /**
     * Ends with LEWriteCompletedEvent for the characteristic.
     */
    public synchronized void writeProperty(UUID characteristic, byte[] data) {
        boolean started = false;
        // findCharacteristic gives null until setup has finished, so a write during setup fails at
        // once instead of colliding with the descriptor writes.
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(characteristic);
        if (gattCharacteristic != null) {
            try {
                gattCharacteristic.setValue(data);
                // WRITE_TYPE_DEFAULT asks for a write with response, so onCharacteristicWrite
                // carries the device's answer.
                gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = bluetoothGatt.writeCharacteristic(gattCharacteristic);
            } catch (SecurityException e) {
                ExLog.logEx("LEManager writeProperty", e);
            }
        }

        // A write that never reached the stack is reported as failed on the caller's thread,
        // through both EventBus and the delegates.
        if (!started) {
            logMessage("write of " + characteristic + " not started");
            notifyWriteCompleted(characteristic, false);
        }
    }

    /**
     * Ends with LEReadCompletedEvent for the characteristic; a failed read carries no bytes.
     */
    public synchronized void readProperty(UUID characteristic) {
        boolean started = false;
        BluetoothGattCharacteristic gattCharacteristic = findCharacteristic(characteristic);
        if (gattCharacteristic != null) {
            try {
                started = bluetoothGatt.readCharacteristic(gattCharacteristic);
            } catch (SecurityException e) {
                ExLog.logEx("LEManager readProperty", e);
            }
        }

        if (!started) {
            logMessage("read of " + characteristic + " not started");
            // The empty array is the same mark readCompleted gives a read the device answered with
            // an error.
            EventBus.getDefault().post(new LEReadCompletedEvent(characteristic, new byte[0]));
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    private void startSearching() {
        logMessage("searching for a Trace device");
        // Set before the scan starts, so the first result passes the check in onLeScan.
        searching = true;
        for (TRCBluetoothLEManagerDelegate listener : listeners) {
            listener.bleManagerStartedSearching();
        }

        // Only devices advertising the Trace service are reported.
        if (!bluetoothAdapter.startLeScan(new UUID[]{TRCSDK.TRACE_SERVICE_UUID}, leScanCallback)) {
            // Listeners then hear both that searching stopped and a disconnect.
            logMessage("LE scan could not start");
            stopSearchingForDevice();
            notifyDisconnected();
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            synchronized (TRCBluetoothLEManager.this) {
                // Results can still arrive after the scan was stopped; the first device wins.
                if (!searching) {
                    return;
                }
                logMessage("found device " + device.getAddress() + " rssi " + rssi);
                // This clears searching, so any further results of this scan return early.
                stopSearchingForDevice();
                // Remembered so that later connect calls reconnect without scanning.
                bluetoothDevice = device;
                try {
                    connectGatt(device);
                } catch (SecurityException e) {
                    ExLog.logEx("LEManager connectGatt", e);
                    notifyDisconnected();
                }
            }
        }
    };

    private void connectGatt(BluetoothDevice device) {
        // Closing the old link first keeps at most one BluetoothGatt open.
        closeGatt();
        connected = false;
        connecting = true;
        // autoConnect false asks for a direct connection attempt instead of waiting in the
        // background for the device.
        BluetoothGatt gatt = device.connectGatt(context, false, gattCallback);
        // A callback may already have taken this link over while connectGatt ran.
        if (connecting) {
            connecting = false;
            bluetoothGatt = gatt;
            // Reported only when no callback has taken the link over; otherwise the callbacks
            // report the outcome.
            if (gatt == null) {
                logMessage("connectGatt failed");
                notifyDisconnected();
            }
        }
    }

    /**
     * True when a callback is about the current link. The first callback of a link that is still
     * being set up makes it the current one.
     */
    private boolean isCurrentGatt(BluetoothGatt gatt) {
        if (connecting) {
            connecting = false;
            bluetoothGatt = gatt;
        }
        return gatt == bluetoothGatt;
    }

    private void closeGatt() {
        if (bluetoothGatt != null) {
            try {
                bluetoothGatt.close();
            } catch (Exception e) {
                ExLog.logEx("LEManager close", e);
            }
            bluetoothGatt = null;
        }
        // Emptied even when no link was open, so leftover setup work cannot run on a later link.
        pendingNotifications.clear();
    }

    private BluetoothGattCharacteristic findCharacteristic(UUID characteristic) {
        // connected is false during notification setup, so every read and write is refused until
        // setup ends.
        if (bluetoothGatt == null || !connected || characteristic == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(TRCSDK.TRACE_SERVICE_UUID);
        if (service == null) {
            return null;
        }
        return service.getCharacteristic(characteristic);
    }

    /**
     * GATT allows one operation at a time, so notifications are switched on one characteristic
     * after the other, each after its descriptor write is confirmed. When none is left, the link
     * counts as connected.
     */
    private void enableNextNotification(BluetoothGatt gatt) {
        // A characteristic without the config descriptor, or whose write does not start, is
        // skipped and the loop goes on. Example: with notify characteristics A, B (no descriptor)
        // and C, the first call writes A and returns; A's onDescriptorWrite skips B and writes C;
        // C's onDescriptorWrite finds the list empty and connects.
        while (!pendingNotifications.isEmpty()) {
            BluetoothGattCharacteristic characteristic = pendingNotifications.poll();
            // This turns on delivery of the characteristic's notifications on the phone; the
            // descriptor write then asks the device to send them.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (gatt.writeDescriptor(descriptor)) {
                    return;
                }
            }
        }

        // The only place connected becomes true.
        connected = true;
        logMessage("connected to " + gatt.getDevice().getAddress());
        notifyConnected();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (TRCBluetoothLEManager.this) {
                if (!isCurrentGatt(gatt)) {
                    // a link closed or replaced before
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    logMessage("link up, discovering services");
                    // connected stays false, so the link is dropped before any read or write could
                    // use it.
                    if (!gatt.discoverServices()) {
                        logMessage("service discovery could not start");
                        closeGatt();
                        notifyDisconnected();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    logMessage("link down, status " + status);
                    // A connect attempt that fails before the link comes up also arrives here and
                    // ends in LEDisconnectedEvent.
                    closeGatt();
                    connected = false;
                    notifyDisconnected();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (TRCBluetoothLEManager.this) {
                if (!isCurrentGatt(gatt)) {
                    return;
                }
                BluetoothGattService service = gatt.getService(TRCSDK.TRACE_SERVICE_UUID);
                // A failed discovery and a device without the Trace service both end the attempt.
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    logMessage("Trace service not found, status " + status);
                    closeGatt();
                    notifyDisconnected();
                    return;
                }

                // Cleared first so a repeated discovery does not queue characteristics twice.
                pendingNotifications.clear();
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        pendingNotifications.add(characteristic);
                    }
                }
                // With no notify characteristic the link counts as connected at once.
                enableNextNotification(gatt);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            synchronized (TRCBluetoothLEManager.this) {
                // Only during setup: after connected is set, a descriptor write does not restart
                // the chain, and the write's status does not stop it.
                if (isCurrentGatt(gatt) && CLIENT_CONFIG_UUID.equals(descriptor.getUuid()) && !connected) {
                    enableNextNotification(gatt);
                }
            }
        }

        // The system calls one of the two read overloads depending on the Android version; both
        // lead to readCompleted.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            readCompleted(characteristic.getUuid(), characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            readCompleted(characteristic.getUuid(), value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            notifyWriteCompleted(characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            valueNotified(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            valueNotified(characteristic.getUuid(), value);
        }
    };

    private void readCompleted(UUID characteristic, byte[] value, int status) {
        // A failed read and a null value both become an empty array, so subscribers never get
        // null.
        byte[] data = (status == BluetoothGatt.GATT_SUCCESS && value != null) ? value : new byte[0];
        EventBus.getDefault().post(new LEReadCompletedEvent(characteristic, data));
    }

    private void valueNotified(UUID characteristic, byte[] value) {
        byte[] data = (value != null) ? value : new byte[0];
        for (TRCBluetoothLEManagerDelegate listener : listeners) {
            // Notified values reuse bleManagerReadCompleted; delegates cannot tell them from read
            // results by the callback alone.
            listener.bleManagerReadCompleted(characteristic, data);
        }
    }

    private void notifyWriteCompleted(UUID characteristic, boolean success) {
        // EventBus subscribers hear first, then the delegates.
        EventBus.getDefault().post(new LEWriteCompletedEvent(characteristic, success));
        for (TRCBluetoothLEManagerDelegate listener : listeners) {
            listener.bleManagerWriteCompleted(characteristic, success);
        }
    }

    private void notifyConnected() {
        // EventBus subscribers hear first, then the delegates.
        EventBus.getDefault().post(new LEConnectedEvent());
        for (TRCBluetoothLEManagerDelegate listener : listeners) {
            listener.bleManagerConnected();
        }
    }

    private void notifyDisconnected() {
        // EventBus subscribers hear first, then the delegates.
        EventBus.getDefault().post(new LEDisconnectedEvent());
        for (TRCBluetoothLEManagerDelegate listener : listeners) {
            listener.bleManagerDisconnected();
        }
    }

    private void logMessage(String msg) {
        try {
            // A failing logger is caught here so it cannot break a Bluetooth callback.
            ExLog.log.info("LEManager: " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
