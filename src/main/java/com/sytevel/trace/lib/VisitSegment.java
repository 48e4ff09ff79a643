/*
 * Holds one visit segment as an immutable value. The constructor stores ten arguments in final
 * fields and the getters return them unchanged. equals and hashCode both use all ten fields, so
 * instances work as keys in hash-based collections. There are no setters, so a changed segment
 * needs a new instance.
 */
package com.sytevel.trace.lib;

/*!
 *  Segment one single visit.
 */
public final class VisitSegment {

    /**
     * No arguments are checked. liftName, trackId and statsData must be non-null, because equals
     * and hashCode call methods on them.
     */
    public VisitSegment(
            long segmentId,
            long visitId,
            long startTime,
            String liftName,
            double liftStartLatitude,
            double liftStartLongitude,
            double liftEndLatitude,
            double liftEndLongitude,
            String trackId,
            String statsData) {
        this.mSegmentId = segmentId;
        this.mVisitId = visitId;
        this.mStartTime = startTime;
        this.mLiftName = liftName;
        this.mLiftStartLatitude = liftStartLatitude;
        this.mLiftStartLongitude = liftStartLongitude;
        this.mLiftEndLatitude = liftEndLatitude;
        this.mLiftEndLongitude = liftEndLongitude;
        this.mTrackId = trackId;
        this.mStatsData = statsData;
    }

    public long getSegmentId() {
        return mSegmentId;
    }

    public long getVisitId() {
        return mVisitId;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public String getLiftName() {
        return mLiftName;
    }

    public double getLiftStartLatitude() {
        return mLiftStartLatitude;
    }

    public double getLiftStartLongitude() {
        return mLiftStartLongitude;
    }

    public double getLiftEndLatitude() {
        return mLiftEndLatitude;
    }

    public double getLiftEndLongitude() {
        return mLiftEndLongitude;
    }

    public String getTrackId() {
        return mTrackId;
    }

    public String getStatsData() {
        return mStatsData;
    }

    /**
     * Two segments are equal only when every field matches: longs and doubles are compared with
     * ==, strings with String.equals. The instanceof test also makes a null argument return false
     * instead of throwing.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VisitSegment
            && mSegmentId == ((VisitSegment) o).mSegmentId
            && mVisitId == ((VisitSegment) o).mVisitId
            && mStartTime == ((VisitSegment) o).mStartTime
            && mLiftName.equals(((VisitSegment) o).mLiftName)
            && mLiftStartLatitude == ((VisitSegment) o).mLiftStartLatitude
            && mLiftStartLongitude == ((VisitSegment) o).mLiftStartLongitude
            && mLiftEndLatitude == ((VisitSegment) o).mLiftEndLatitude
            && mLiftEndLongitude == ((VisitSegment) o).mLiftEndLongitude
            && mTrackId.equals(((VisitSegment) o).mTrackId)
            && mStatsData.equals(((VisitSegment) o).mStatsData);
    }

    /**
     * Mixes the fields in the same order as equals, starting from 17 and multiplying by 31 before
     * each addition, so equal segments hash alike.
     */
    @Override
    public int hashCode() {
        int r = 17;
        // Folds 64 bits into 32 by XOR-ing the high word into the low word. For 4294967298 (high
        // word 1, low word 2) the result is 2 XOR 1 = 3.
        r = 31 * r + (int)(mSegmentId ^ (mSegmentId >>> 32));
        r = 31 * r + (int)(mVisitId ^ (mVisitId >>> 32));
        r = 31 * r + (int)(mStartTime ^ (mStartTime >>> 32));
        r = 31 * r + mLiftName.hashCode();
        // Each double is first turned into its raw bit pattern with Double.doubleToLongBits, then
        // folded the same way as the long fields.
        r = 31 * r + (int)(Double.doubleToLongBits(mLiftStartLatitude) ^ (Double.doubleToLongBits(mLiftStartLatitude) >>> 32));
        r = 31 * r + (int)(Double.doubleToLongBits(mLiftStartLongitude) ^ (Double.doubleToLongBits(mLiftStartLongitude) >>> 32));
        r = 31 * r + (int)(Double.doubleToLongBits(mLiftEndLatitude) ^ (Double.doubleToLongBits(mLiftEndLatitude) >>> 32));
        r = 31 * r + (int)(Double.doubleToLongBits(mLiftEndLongitude) ^ (Double.doubleToLongBits(mLiftEndLongitude) >>> 32));
        r = 31 * r + mTrackId.hashCode();
        r = 31 * r + mStatsData.hashCode();
        return r;
    }

    /**
     * The fields are package-private as well as final, so classes in this package can read them
     * without the getters, but nothing can reassign them.
     */
    final long mSegmentId;
    final long mVisitId;
    final long mStartTime;
    final String mLiftName;
    final double mLiftStartLatitude;
    final double mLiftStartLongitude;
    final double mLiftEndLatitude;
    final double mLiftEndLongitude;
    final String mTrackId;
    final String mStatsData;
}
