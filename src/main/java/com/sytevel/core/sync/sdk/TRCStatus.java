/*
 * Device activity states: idle, plugged in, recording, or unknown.
 */
package com.sytevel.core.sync.sdk;

public enum TRCStatus {
    kTRCTraceStatusIdle,
    kTRCTraceStatusPluggedIn,
    kTRCTraceStatusRecording,
    kTRCTraceStatusUnknown
}
