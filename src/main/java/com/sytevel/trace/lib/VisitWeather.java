/*
 * Holds one weather reading for a location as a read-only value. Seventeen constructor arguments
 * go into final fields, and each has a matching getter. Unlike the segment and trail types, it
 * overrides neither equals nor hashCode. Two readings with identical fields therefore stay
 * distinct in comparisons and in hash-based collections.
 */
package com.sytevel.trace.lib;

import java.util.Date;

public final class VisitWeather {

    /**
     * Accepts any values without checks. The three Date arguments are stored as given rather than
     * copied, and getSunrise, getSunset and getTime return those same objects.
     */
    public VisitWeather(
            long locationId,
            String icon,
            Date sunrise,
            Date sunset,
            double tide,
            Date time,
            double waveBearing,
            double waveHeight,
            double wavePeriod,
            double windSpeed,
            double windStrength,
            double temperature,
            double temperatureMin,
            double temperatureMax,
            double humidity,
            double pressure,
            String conditions) {
        this.mLocationId = locationId;
        this.mIcon = icon;
        this.mSunrise = sunrise;
        this.mSunset = sunset;
        this.mTide = tide;
        this.mTime = time;
        this.mWaveBearing = waveBearing;
        this.mWaveHeight = waveHeight;
        this.mWavePeriod = wavePeriod;
        this.mWindSpeed = windSpeed;
        this.mWindStrength = windStrength;
        this.mTemperature = temperature;
        this.mTemperatureMin = temperatureMin;
        this.mTemperatureMax = temperatureMax;
        this.mHumidity = humidity;
        this.mPressure = pressure;
        this.mConditions = conditions;
    }

    /**
     * The numeric readings are plain doubles; this class enforces no range or unit on them.
     */
    public long getLocationId() {
        return mLocationId;
    }

    public String getIcon() {
        return mIcon;
    }

    public Date getSunrise() {
        return mSunrise;
    }

    public Date getSunset() {
        return mSunset;
    }

    public double getTide() {
        return mTide;
    }

    public Date getTime() {
        return mTime;
    }

    public double getWaveBearing() {
        return mWaveBearing;
    }

    public double getWaveHeight() {
        return mWaveHeight;
    }

    public double getWavePeriod() {
        return mWavePeriod;
    }

    public double getWindSpeed() {
        return mWindSpeed;
    }

    public double getWindStrength() {
        return mWindStrength;
    }

    public double getTemperature() {
        return mTemperature;
    }

    public double getTemperatureMin() {
        return mTemperatureMin;
    }

    public double getTemperatureMax() {
        return mTemperatureMax;
    }

    public double getHumidity() {
        return mHumidity;
    }

    public double getPressure() {
        return mPressure;
    }

    public String getConditions() {
        return mConditions;
    }

    /**
     * The fields are package-private and final, so code in this package may read them directly but
     * cannot reassign them after construction.
     */
    final long mLocationId;
    final String mIcon;
    final Date mSunrise;
    final Date mSunset;
    final double mTide;
    final Date mTime;
    final double mWaveBearing;
    final double mWaveHeight;
    final double mWavePeriod;
    final double mWindSpeed;
    final double mWindStrength;
    final double mTemperature;
    final double mTemperatureMin;
    final double mTemperatureMax;
    final double mHumidity;
    final double mPressure;
    final String mConditions;
}
