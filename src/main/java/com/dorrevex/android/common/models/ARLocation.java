/*
 * Snapshot of one Android Location's time, latitude, longitude and altitude, copied into plain
 * fields so later changes to that Location leave it unchanged.
 */
package com.dorrevex.android.common.models;

import android.location.Location;

/**
 * Copy of the fix written as the last GPS header line. Delta lines are written as offsets from
 * these fields.
 */
public class ARLocation {
    /**
     * Milliseconds since the epoch, from Location.getTime.
     */
    public long time;
    public double latitude;
    public double longitude;
    public double altitude;

    public ARLocation(Location location) {
        this.time = location.getTime();
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
    }
}
