/*
 * Top-level kinds of task: BLE connection and control operations, classic-link connect and
 * disconnect, reboot, file download and upload, and location and satellite upload.
 */
package com.sytevel.core.sync.sdk;

public enum TRCTaskType {

    kTRCTaskTypeConnectLE,
    kTRCTaskTypeDisconnectLE,
    kTRCTaskTypeLEGetStats,
    kTRCTaskTypeLEEnableEDR,
    kTRCTaskTypeLEDisableEDR,
    kTRCTaskTypeLEStartRecording,
    kTRCTaskTypeLEStopRecording,
    kTRCTaskTypeLESetLED,
    kTRCTaskTypeLEClearFiles,
    kTRCTaskTypeConnectEDR,
    kTRCTaskTypeDisconnectEDR,
    kTRCTaskTypeReboot,
    kTRCTaskTypeDownloadFile,
    kTRCTaskTypeUploadFile,
    kTRCTaskTypeUploadLocation,
    kTRCTaskTypeUploadSatellite

}
