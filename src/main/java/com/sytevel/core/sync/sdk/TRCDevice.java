/*
 * Holds the last known state of one device reached over Bluetooth, keyed by the address given at
 * construction. Every other property is a plain get/set pair with no checks or side effects, so
 * values change only when outside code calls the setters. toString turns a subset of them into one
 * log-friendly line. Boxed fields stay null until set, which lets callers tell an unset value from
 * a real zero.
 */
package com.sytevel.core.sync.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

public class TRCDevice {

    /**
     * The address is stored as given and has no setter, so it is fixed for the object's life. The
     * explicit nulls match Java defaults. Status is the only field that starts non-null, and
     * connected starts false.
     */
    public TRCDevice(String bluetoothAddress) {
        address = bluetoothAddress;

        pendingFiles=null;
        batteryLevel=null;
        firmwareVersion=null;
        status=TRCStatus.kTRCTraceStatusUnknown;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPendingFiles() {
        return pendingFiles;
    }

    public void setPendingFiles(Integer val) {
        pendingFiles = val;
    }

    public Integer getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Integer val) {
        batteryLevel = val;
    }

    public Double getMaximumVelocity() {
        return maximumVelocity;
    }
    public void setMaximumVelocity(Double val) {
        maximumVelocity = val;
    }

    public Integer getSessionLength() {
        return  sessionLength;
    }

    public void setSessionLength(Integer val) {
        sessionLength = val;
    }

    public Double getAltitude(){
        return altitude;
    }

    public void setAltitude(Double val) {
        altitude=val;
    }

    public TRCSatelliteStatus getGPSSatelliteStatus() {
        return satelliteStatus;
    }

    public void setGPSSatelliteStatus(TRCSatelliteStatus val) {
        satelliteStatus = val;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes are visible to every
     * other holder of this device. setGPSSatelliteList likewise keeps the caller's array.
     */
    public byte [] getGPSSatelliteList() {
        return satelliteList;
    }

    public void setGPSSatelliteList(byte [] val) {
        satelliteList = val;
    }

    public TRCSatelliteInfo getGPSSatelliteInfo() {
        return satelliteInfo;
    }

    public void setGPSSatelliteInfo(TRCSatelliteInfo val) {
        satelliteInfo = val;
    }

    public Integer getSessionBytesRecorded() {
        return sessionBytesRecorded;
    }

    public void setSessionBytesRecorded(Integer val) {
        sessionBytesRecorded = val;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String val) {
        firmwareVersion = val;
    }

    /**
     * A primitive, so it reads false until setIsConnected is first called.
     */
    public boolean getIsConnected() {
        return  connected;
    }

    public void setIsConnected(boolean val) {
        connected = val;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice val) {
        bluetoothDevice = val;
    }

    /**
     * Unlike connected, this is a Boolean that reads null until set, so unboxing it directly, as
     * in an if test, throws NullPointerException.
     */
    public Boolean getEdrEnabled() {
        return edrEnabled;
    }

    public void setEdrEnabled(Boolean edrEnabled) {
        this.edrEnabled = edrEnabled;
    }

    public TRCStatus getStatus() {
        return status;
    }

    public void setStatus(TRCStatus status) {
        this.status = status;
    }

    public String getEdrAddress() {
        return edrAddress;
    }

    public void setEdrAddress(String edrAddress) {
        this.edrAddress = edrAddress;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    @Override
    public String toString() {

        // Placeholders are used when a field is null: the text "null" for strings and 0 for
        // numbers. An unset battery level therefore prints as batteryLevel:0, the same as a real
        // zero.
        String add="null";
        int pf = 0;
        int bl = 0;
        int mv = 0;
        int sl = 0;
        String fv = "null";
        String bt = "null";

        if (address!=null) {
            add = address;
        }

        if (pendingFiles!=null)
        {
            pf = pendingFiles;
        }

        if (batteryLevel!=null)
        {
            bl = batteryLevel;
        }

        if (maximumVelocity!=null)
        {
            // intValue truncates toward zero, so a stored 12.9 prints as 12.
            mv = maximumVelocity.intValue();
        }

        if (sessionLength!=null)
        {
            sl = sessionLength;
        }

        if (firmwareVersion!=null)
        {
            fv = firmwareVersion;
        }

        // Both the device and its reported address may be null, and either case leaves bt as
        // "null".
        if (bluetoothDevice!=null) {
            if (bluetoothDevice.getAddress()!=null)
            bt = bluetoothDevice.getAddress();
        }

        // Locale.US fixes number formatting whatever the device locale. Altitude, satellite data,
        // EDR fields, status, hardware version and the connection flag are left out of the text.
        return String.format(Locale.US,
                "address:%s, pendingFiles:%d, batteryLevel:%d, maximumVelocity:%d, sessionLength:%d, firmwareVersion:%s, btdevice:%s",
                add,
                pf,
                bl,
                mv,
                sl,
                fv,
                bt);
    }

    private String address;
    private Integer pendingFiles;
    private Integer batteryLevel;
    private Double maximumVelocity;
    private Integer sessionLength;
    private String firmwareVersion;
    private boolean connected;
    private String edrAddress;
    private Double altitude;
    private byte [] satelliteList;
    private String hardwareVersion;

    private TRCSatelliteStatus satelliteStatus;
    private TRCSatelliteInfo satelliteInfo;
    private Integer sessionBytesRecorded;
    private BluetoothDevice bluetoothDevice;
    private Boolean edrEnabled;
    private TRCStatus status;

    /**
     * LED codes are kept as plain ints. The values skip 0x05, so they cannot be treated as a
     * contiguous range or used directly as array indexes.
     */
    public static final int TRACE_LED_DEFAULT = 0x00;
    public static final int TRACE_LED_SOLID_YELLOW = 0x01;
    public static final int TRACE_LED_SOLID_BLUE = 0x02;
    public static final int TRACE_LED_BLINKING_YELLOW = 0x03;
    public static final int TRACE_LED_BLINKING_BLUE = 0x04;
    public static final int TRACE_LED_BLINKING_RED = 0x06;
    public static final int TRACE_LED_BLINKING_GREEN = 0x07;
    public static final int TRACE_LED_SOLID_GREEN = 0x08;
    public static final int TRACE_LED_OFF = 0x09;
}
