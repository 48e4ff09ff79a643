package com.sytevel.trace.lib;

import java.util.ArrayList;

/**
 * Segment of the track log.
 */
public final class TrackSegment {
    /** Identifier for the segment */
    final String mSegmentId;

    /** Points of the segment */
    final ArrayList<TrackPoint> mPoints;

    /**
     * Constructor
     */
    public TrackSegment(String segmentId, ArrayList<TrackPoint> points) {
        // The points list is kept by reference and not copied. No equals or hashCode is defined,
        // so segments compare by identity.
        mSegmentId = segmentId;
        mPoints = points;
    }

    /**
     * Identifier for the segment
     */
    public String getSegmentId() {
        return mSegmentId;
    }

    /**
     * Points of the segment
     */
    public ArrayList<TrackPoint> getPoints() {
        return mPoints;
    }
}
