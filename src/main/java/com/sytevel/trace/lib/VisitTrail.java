/*
 * Holds one trail record as an immutable value that carries its own id plus a segment id and a
 * visit id. The constructor stores nine arguments in final fields and each has a getter. equals
 * and hashCode cover all nine fields in the same order.
 */
package com.sytevel.trace.lib;

public final class VisitTrail {

    /**
     * No arguments are checked. trailKey, location, name and trailType must be non-null, because
     * equals and hashCode call methods on them.
     */
    public VisitTrail(
            long trailId,
            long segmentId,
            long visitId,
            String trailKey,
            String location,
            String name,
            String trailType,
            long startTime,
            long endTime) {
        this.mTrailId = trailId;
        this.mSegmentId = segmentId;
        this.mVisitId = visitId;
        this.mTrailKey = trailKey;
        this.mLocation = location;
        this.mName = name;
        this.mTrailType = trailType;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public long getTrailId() {
        return mTrailId;
    }

    public long getSegmentId() {
        return mSegmentId;
    }

    public long getVisitId() {
        return mVisitId;
    }

    public String getTrailKey() {
        return mTrailKey;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getName() {
        return mName;
    }

    public String getTrailType() {
        return mTrailType;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Compares the three ids first, then the four strings with String.equals, then the two times.
     * It returns false for null or for any other type.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VisitTrail
            && mTrailId == ((VisitTrail) o).mTrailId
            && mSegmentId == ((VisitTrail) o).mSegmentId
            && mVisitId == ((VisitTrail) o).mVisitId
            && mTrailKey.equals(((VisitTrail) o).mTrailKey)
            && mLocation.equals(((VisitTrail) o).mLocation)
            && mName.equals(((VisitTrail) o).mName)
            && mTrailType.equals(((VisitTrail) o).mTrailType)
            && mStartTime == ((VisitTrail) o).mStartTime
            && mEndTime == ((VisitTrail) o).mEndTime;
    }

    /**
     * Uses the 17/31 scheme. Each long is folded as (int)(v ^ (v >>> 32)): an end time of 7
     * contributes 7, while a value with a nonzero upper word mixes that word into the low bits.
     */
    @Override
    public int hashCode() {
        int r = 17;
        r = 31 * r + (int)(mTrailId ^ (mTrailId >>> 32));
        r = 31 * r + (int)(mSegmentId ^ (mSegmentId >>> 32));
        r = 31 * r + (int)(mVisitId ^ (mVisitId >>> 32));
        r = 31 * r + mTrailKey.hashCode();
        r = 31 * r + mLocation.hashCode();
        r = 31 * r + mName.hashCode();
        r = 31 * r + mTrailType.hashCode();
        r = 31 * r + (int)(mStartTime ^ (mStartTime >>> 32));
        r = 31 * r + (int)(mEndTime ^ (mEndTime >>> 32));
        return r;
    }

    final long mTrailId;
    final long mSegmentId;
    final long mVisitId;
    final String mTrailKey;
    final String mLocation;
    final String mName;
    final String mTrailType;
    final long mStartTime;
    final long mEndTime;
}
