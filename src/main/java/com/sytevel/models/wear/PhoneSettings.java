/*
 * Public-field phone settings; isImperial starts true unless set otherwise.
 */
package com.sytevel.models.wear;

public class PhoneSettings {

    public double batteryLevel;
    public String subSportKey;
    public RecordMode recordMode;
    public boolean isSnow;
    public boolean isImperial = true;
}
