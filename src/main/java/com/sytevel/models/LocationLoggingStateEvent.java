/*
 * Holds a snapshot of a logging session's state: start time, whether GPS and ACC logging are on,
 * pause state, max speed and altitude, plus an optional stat collection and a no-GPS warning flag.
 * The short constructor leaves the collection null and the warning false, while the long one
 * delegates to it and then fills those two in. Speed, altitude, collection and warning have
 * getters only, so they are fixed once the event is built.
 */
package com.sytevel.models;

import com.sytevel.models.wear.TrToolStatCollection;

public class LocationLoggingStateEvent {
    private long startTime;
    private boolean isLoggingGPS;
    private boolean isLoggingACC;
    private boolean isPaused;
    private double maxSpeed;
    private double altitude;
    private TrToolStatCollection trToolStatCollection;
    private boolean noGPSWarn;

    /**
     * Parameters max and alt go to maxSpeed and altitude; trToolStatCollection stays null and
     * noGPSWarn stays false.
     */
    public LocationLoggingStateEvent(long startTime, boolean isLoggingGPS, boolean isLoggingACC, boolean isPaused, double max, double alt) {
        this.startTime = startTime;
        this.isLoggingGPS = isLoggingGPS;
        this.isLoggingACC = isLoggingACC;
        this.isPaused = isPaused;
        maxSpeed = max;
        altitude = alt;
    }

    public LocationLoggingStateEvent(long startTime, boolean isLoggingGPS, boolean isLoggingACC, boolean isPaused,
                                     double max, double alt, TrToolStatCollection trToolStatCollection, boolean noGPSWarn) {
        // Delegating first keeps the six shared fields set in one place before the two extra ones
        // are added.
        this(startTime, isLoggingGPS, isLoggingACC, isPaused, max, alt);
        this.trToolStatCollection = trToolStatCollection;
        this.noGPSWarn = noGPSWarn;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isLoggingGPS() {
        return isLoggingGPS;
    }

    public void setLoggingGPS(boolean loggingGPS) {
        isLoggingGPS = loggingGPS;
    }

    public boolean isLoggingACC() {
        return isLoggingACC;
    }

    public void setLoggingACC(boolean loggingACC) {
        isLoggingACC = loggingACC;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public void setPaused(boolean paused) {
        isPaused = paused;
    }

    public TrToolStatCollection getTrToolStatCollection() {
        return trToolStatCollection;
    }

    public double getAltitude() {
        return altitude;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public boolean isNoGPSWarn() {
        return noGPSWarn;
    }
}
