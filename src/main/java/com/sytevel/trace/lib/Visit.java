/*
 * Holds one visit record in fifteen final fields set by the constructor and exposed through
 * getters. Unlike User and VisitEvent, it overrides neither equals nor hashCode. Two Visit objects
 * are therefore equal only when they are the same instance, and hash-based collections treat them
 * by identity.
 */
package com.sytevel.trace.lib;

import java.util.Date;

final public class Visit {
    /**
     * Stores each argument as given, with no checks. No method here calls anything on the stored
     * values, so null strings or a null date are kept and returned as is.
     */
    public Visit(
            long visit_id,
            long user_id,
            Date visit_date,
            String update_time,
            String device_type,
            String equipment,
            String location_name,
            long segment_count,
            String season,
            String session_sheet_url,
            String track_url,
            String track_paddle_url,
            boolean synced,
            String sport,
            String stats_data) {
        this.mVisitId = visit_id;
        this.mUserId = user_id;
        this.mVisitDate = visit_date;
        this.mUpdateTime = update_time;
        this.mDeviceType = device_type;
        this.mEquipment = equipment;
        this.mLocationName = location_name;
        this.mSegmentCount = segment_count;
        this.mSeason = season;
        this.mSessionSheetUrl = session_sheet_url;
        this.mTrackUrl = track_url;
        this.mTrackPaddleUrl = track_paddle_url;
        this.mSynced = synced;
        this.mSport = sport;
        this.mStatsData = stats_data;
    }

    final public long getVisitId() {
        return mVisitId;
    }

    final public long getUserId() {
        return mUserId;
    }

    /**
     * Returns the same Date object that was passed to the constructor. java.util.Date is mutable,
     * so changing it changes this visit's date for every holder.
     */
    final public Date getVisitDate() {
        return mVisitDate;
    }

    /**
     * The update time is kept as a String, unlike the Date-typed visit date, and no parsing
     * happens here.
     */
    final public String getUpdateTime() {
        return mUpdateTime;
    }

    final public String getDeviceType() {
        return mDeviceType;
    }

    final public String getEquipment() {
        return mEquipment;
    }

    final public String getLocationName() {
        return mLocationName;
    }

    final public long getSegmentCount() {
        return mSegmentCount;
    }

    final public String getSeason() {
        return mSeason;
    }

    final public String getSessionSheetUrl() {
        return mSessionSheetUrl;
    }

    final public String getTrackUrl() {
        return mTrackUrl;
    }

    final public String getTrackPaddleUrl() {
        return mTrackPaddleUrl;
    }

    final public boolean getSynced() {
        return mSynced;
    }

    final public String getSport() {
        return mSport;
    }

    final public String getStatsData() {
        return mStatsData;
    }

    /**
     * Fields are final and package-private, so code in this package can read them directly but
     * they are fixed after construction.
     */
    final long mVisitId;

    final long mUserId;

    final Date mVisitDate;

    final String mUpdateTime;

    final String mDeviceType;

    final String mEquipment;

    final String mLocationName;

    final long mSegmentCount;

    final String mSeason;

    final String mSessionSheetUrl;

    final String mTrackUrl;

    final String mTrackPaddleUrl;

    final boolean mSynced;

    final String mSport;

    final String mStatsData;
}
