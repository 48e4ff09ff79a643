/*
 * Two recording modes, Trace and Phone, used by PhoneSettings.recordMode.
 */
package com.sytevel.models.wear;

public enum RecordMode {
    Trace, Phone
}
