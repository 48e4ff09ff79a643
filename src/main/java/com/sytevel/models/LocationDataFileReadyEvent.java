/*
 * Mutable event carrying a readiness flag with two file name strings, one for GPS data and one for
 * ACC data; the constructor sets all three and setters can change them later.
 */
package com.sytevel.models;

public class LocationDataFileReadyEvent {
    private boolean ready;
    private String gpsFile;
    private String accFile;

    public LocationDataFileReadyEvent(boolean ready, String gpsFile, String accFile) {
        this.ready = ready;
        this.gpsFile = gpsFile;
        this.accFile = accFile;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getGpsFile() {
        return gpsFile;
    }

    public void setGpsFile(String gpsFile) {
        this.gpsFile = gpsFile;
    }

    public String getAccFile() {
        return accFile;
    }

    public void setAccFile(String accFile) {
        this.accFile = accFile;
    }
}
