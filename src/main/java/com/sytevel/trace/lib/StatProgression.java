package com.sytevel.trace.lib;

import java.util.ArrayList;

/**
 * Progression of one stat type over a series of visits.
 */
public final class StatProgression {
    /** Stat type */
    final String mStatType;

    /** Average stat value */
    final double mAverageValue;

    /** Base value for this part of the progression */
    final double mBaseValue;

    /** Total sum */
    final double mTotalValue;

    /** Max stat value */
    final double mMaxValue;

    /** Min stat value */
    final double mMinValue;

    /** Range total */
    final double mRangeTotal;

    /** Range average */
    final double mRangeAverage;

    /** Range max */
    final double mRangeMax;

    /** Range min */
    final double mRangeMin;

    /** Personal record value for this stat type */
    final double mPersonalRecordValue;

    /** VisitId where the p.r. was done */
    final long mPersonalRecordVisitId;

    /** Timestamp with the date of the p.r. */
    final long mPersonalRecordDate;

    /** All the values for this stat */
    final ArrayList<StatProgressionValue> mValues;

    /**
     * Constructor
     */
    public StatProgression(String statType, double averageValue, double baseValue, double totalValue, double maxValue, double minValue, double rangeTotal, double rangeAverage, double rangeMax, double rangeMin, double personalRecordValue, long personalRecordVisitId, long personalRecordDate, ArrayList<StatProgressionValue> values) {
        // Every value is stored unchecked, for example min above max. The values list is kept by
        // reference, so later changes to the caller's list show through getValues, equals and
        // hashCode.
        mStatType = statType;
        mAverageValue = averageValue;
        mBaseValue = baseValue;
        mTotalValue = totalValue;
        mMaxValue = maxValue;
        mMinValue = minValue;
        mRangeTotal = rangeTotal;
        mRangeAverage = rangeAverage;
        mRangeMax = rangeMax;
        mRangeMin = rangeMin;
        mPersonalRecordValue = personalRecordValue;
        mPersonalRecordVisitId = personalRecordVisitId;
        mPersonalRecordDate = personalRecordDate;
        mValues = values;
    }

    /**
     * Stat type
     */
    public String getStatType() {
        return mStatType;
    }

    /**
     * Average stat value
     */
    public double getAverageValue() {
        return mAverageValue;
    }

    /**
     * Base value for this part of the progression
     */
    public double getBaseValue() {
        return mBaseValue;
    }

    /**
     * Total sum
     */
    public double getTotalValue() {
        return mTotalValue;
    }

    /**
     * Max stat value
     */
    public double getMaxValue() {
        return mMaxValue;
    }

    /**
     * Min stat value
     */
    public double getMinValue() {
        return mMinValue;
    }

    /**
     * Range total
     */
    public double getRangeTotal() {
        return mRangeTotal;
    }

    /**
     * Range average
     */
    public double getRangeAverage() {
        return mRangeAverage;
    }

    /**
     * Range max
     */
    public double getRangeMax() {
        return mRangeMax;
    }

    /**
     * Range min
     */
    public double getRangeMin() {
        return mRangeMin;
    }

    /**
     * Personal record value for this stat type
     */
    public double getPersonalRecordValue() {
        return mPersonalRecordValue;
    }

    /**
     * VisitId where the p.r. was done
     */
    public long getPersonalRecordVisitId() {
        return mPersonalRecordVisitId;
    }

    /**
     * Timestamp with the date of the p.r.
     */
    public long getPersonalRecordDate() {
        return mPersonalRecordDate;
    }

    /**
     * All the values for this stat
     */
    public ArrayList<StatProgressionValue> getValues() {
        return mValues;
    }

    @Override
    public boolean equals(Object o) {
        // Every field takes part. Doubles compare with ==, so 0.0 equals -0.0 and a NaN field
        // makes the object unequal to itself.
        if(o instanceof StatProgression) {
            StatProgression peer = (StatProgression) o;
            // mStatType and mValues are dereferenced, so a null in either throws
            // NullPointerException instead of returning false.
            return ((mStatType.equals(peer.mStatType)) && (mAverageValue == peer.mAverageValue) && (mBaseValue == peer.mBaseValue) && (mTotalValue == peer.mTotalValue) && (mMaxValue == peer.mMaxValue) && (mMinValue == peer.mMinValue) && (mRangeTotal == peer.mRangeTotal) && (mRangeAverage == peer.mRangeAverage) && (mRangeMax == peer.mRangeMax) && (mRangeMin == peer.mRangeMin) && (mPersonalRecordValue == peer.mPersonalRecordValue) && (mPersonalRecordVisitId == peer.mPersonalRecordVisitId) && (mPersonalRecordDate == peer.mPersonalRecordDate) && (mValues.equals(peer.mValues)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Fields are mixed in the same order as in equals, seeded with 17 and multiplied by 31.
        // Overflow wraps silently in int arithmetic.
        int h = 17;
        h = h * 31 + mStatType.hashCode();
        // Each double's 64 bits fold to 32 by xoring the high half into the low half. For 1.0 the
        // bits are 0x3FF0000000000000, giving 0x3FF00000.
        h = h * 31 + (int) (Double.doubleToLongBits(mAverageValue) ^ (Double.doubleToLongBits(mAverageValue) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mBaseValue) ^ (Double.doubleToLongBits(mBaseValue) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mTotalValue) ^ (Double.doubleToLongBits(mTotalValue) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mMaxValue) ^ (Double.doubleToLongBits(mMaxValue) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mMinValue) ^ (Double.doubleToLongBits(mMinValue) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mRangeTotal) ^ (Double.doubleToLongBits(mRangeTotal) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mRangeAverage) ^ (Double.doubleToLongBits(mRangeAverage) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mRangeMax) ^ (Double.doubleToLongBits(mRangeMax) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mRangeMin) ^ (Double.doubleToLongBits(mRangeMin) >>> 32));
        h = h * 31 + (int) (Double.doubleToLongBits(mPersonalRecordValue) ^ (Double.doubleToLongBits(mPersonalRecordValue) >>> 32));
        // Longs fold the same way. For example 5 stays 5, while -1 folds to 0, the same as 0.
        h = h * 31 + (int) (mPersonalRecordVisitId ^ (mPersonalRecordVisitId >>> 32));
        h = h * 31 + (int) (mPersonalRecordDate ^ (mPersonalRecordDate >>> 32));
        // The list hash depends on element order and on each StatProgressionValue hash.
        h = h * 31 + mValues.hashCode();
        return h;
    }
}
