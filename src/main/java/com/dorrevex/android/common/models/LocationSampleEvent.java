/*
 * Bundles a location fix with its start time, maximum speed and accuracy, plus an optional
 * altitude and changed flag. The four-argument constructor leaves altitude null and isChanged
 * false; the six-argument one delegates to it and then sets both. Location, start time, speed and
 * accuracy have setters, while altitude and the flag are fixed once constructed.
 */
package com.dorrevex.android.common.models;

import android.location.Location;

public class LocationSampleEvent {
    private Location location;
    /**
     * Boxed types let start time, speed, accuracy and altitude be null, so callers unboxing them
     * must check first.
     */
    private Long startedTime;
    private Double maxSpeed;
    private Double accuracy;

    private Double altitude;
    private boolean isChanged;

    public LocationSampleEvent(Location location, Long startedTime, Double maxSpeed, Double accuracy) {
        this.location = location;
        this.startedTime = startedTime;
        this.maxSpeed = maxSpeed;
        this.accuracy = accuracy;
    }

    public LocationSampleEvent(Location location, Long startedTime, Double maxSpeed, Double accuracy, Double altitude,  boolean isChanged) {
        this(location, startedTime, maxSpeed, accuracy);
        this.altitude = altitude;
        this.isChanged = isChanged;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Long getStartedTime() {
        return startedTime;
    }

    public void setStartedTime(Long startedTime) {
        this.startedTime = startedTime;
    }

    public Double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public Double getAltitude() {
        return altitude;
    }

    public boolean isChanged() {
        return isChanged;
    }
}
