/*
 * An immutable sample that stores the five values exactly as given and exposes them through
 * getters.
 */
package com.sytevel.trace.lib;

/**
 * One GPS sample of a track.
 */
public final class TrackPoint {
    /** Epoch seconds */
    final double mTime;

    final double mLatitude;

    final double mLongitude;

    /** Metres */
    final double mAltitude;

    /** Metres per second */
    final double mSpeed;

    /**
     * Constructor
     */
    public TrackPoint(double time, double latitude, double longitude, double altitude, double speed) {
        // No range or validity check is applied; NaN or out-of-range values are kept as passed.
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;
        mAltitude = altitude;
        mSpeed = speed;
    }

    /**
     * Epoch seconds
     */
    public double getTime() {
        return mTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Metres
     */
    public double getAltitude() {
        return mAltitude;
    }

    /**
     * Metres per second
     */
    public double getSpeed() {
        return mSpeed;
    }
}
