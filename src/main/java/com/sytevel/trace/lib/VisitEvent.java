/*
 * Holds one event inside a visit, all final and set by the constructor: its own id, the ids of the
 * visit and segment it belongs to, an offset, a type string and a stats string. Value equality and
 * hashing cover all six fields, and three constants give known values for the type string.
 */
package com.sytevel.trace.lib;

final public class VisitEvent {
    /**
     * Compare these with getEventType() using equals, not ==, since the stored type is whatever
     * String the constructor received.
     */
    final static public String VISIT_EVENT_JUMP = "jump";
    final static public String VISIT_EVENT_TURN = "turn";
    final static public String VISIT_EVENT_CUTBACK = "cutback";

    public VisitEvent(
            long event_id,
            long visit_id,
            long segment_id,
            long offset,
            String event_type,
            String stats_data) {
        this.mEventId = event_id;
        this.mVisitId = visit_id;
        this.mSegmentId = segment_id;
        this.mOffset = offset;
        this.mEventType = event_type;
        this.mStatsData = stats_data;
    }

    final public long getEventId() {
        return mEventId;
    }

    final public long getVisitId() {
        return mVisitId;
    }

    final public long getSegmentId() {
        return mSegmentId;
    }

    final public long getOffset() {
        return mOffset;
    }

    final public String getEventType() {
        return mEventType;
    }

    final public String getStatsData() {
        return mStatsData;
    }

    /**
     * Returns false for null or any non-VisitEvent. Otherwise the four longs must match exactly
     * and the type and stats strings must match by content. equals is called on this event's
     * strings, so they must be non-null.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof VisitEvent
            && mEventId == ((VisitEvent)o).mEventId
            && mVisitId == ((VisitEvent)o).mVisitId
            && mSegmentId == ((VisitEvent)o).mSegmentId
            && mOffset == ((VisitEvent)o).mOffset
            && mEventType.equals(((VisitEvent)o).mEventType)
            && mStatsData.equals(((VisitEvent)o).mStatsData);
    }

    /**
     * Uses the same 17 and 31 scheme as User.hashCode, over the six fields in equals order. An
     * event id of 5 gives 17 * 31 + 5 = 532 before the next field is mixed in.
     */
    @Override
    public int hashCode() {
        int hashCode = 17;
        hashCode = hashCode * 31 + (int) (mEventId ^ (mEventId >>> 32));
        hashCode = hashCode * 31 + (int) (mVisitId ^ (mVisitId >>> 32));
        hashCode = hashCode * 31 + (int) (mSegmentId ^ (mSegmentId >>> 32));
        hashCode = hashCode * 31 + (int) (mOffset ^ (mOffset >>> 32));
        hashCode = hashCode * 31 + mEventType.hashCode();
        hashCode = hashCode * 31 + mStatsData.hashCode();
        return hashCode;
    }

    final long mEventId;

    final long mVisitId;

    final long mSegmentId;

    final long mOffset;

    final String mEventType;

    final String mStatsData;
}
