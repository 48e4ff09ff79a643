/*
 * Pins the text that TraceUnitConverter.formatValue produces, and the factor valueFactor returns,
 * for metric and imperial units. This covers the switch of units by magnitude and the plus sign
 * that forces the unit onto the output.
 */
package com.sytevel.core.stores;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TraceUnitConverterTest {

    @Test
    public void smartDistanceSwitchesUnitsByMagnitude() {
        // Metric: 999 m stays in metres and 1500 m becomes 1.5 km. Imperial: 10 m ≈ 32.8 ft, 100 m
        // ≈ 109.4 yds and 5000 m ≈ 3.1 mi.
        assertEquals("999.0 m", TraceUnitConverter.formatValue(999, "distance", false, true));
        assertEquals("1.5 km", TraceUnitConverter.formatValue(1500, "distance", false, true));
        assertEquals("32.8 ft", TraceUnitConverter.formatValue(10, "distance", true, true));
        assertEquals("109.4 yds", TraceUnitConverter.formatValue(100, "distance", true, true));
        assertEquals("3.1 mi", TraceUnitConverter.formatValue(5000, "distance", true, true));
    }

    @Test
    public void thousandsOfFeetTakeNoSpaceAndPlusForcesTheUnit() {
        // 4000 m ≈ 13123 ft, shown as 13.1k with no space before the k.
        assertEquals("13.1k ft", TraceUnitConverter.formatValue(4000, "vertical", true, true));
        // With the last flag false no unit is appended, unless the kind starts with a plus sign,
        // as in the next line.
        assertEquals("36.0", TraceUnitConverter.formatValue(10, "speed", false, false));
        assertEquals("22.4 mph", TraceUnitConverter.formatValue(10, "+speed", true, false));
    }

    @Test
    public void valueFactorFollowsTheChosenUnit() {
        // The factor depends on magnitude too: 500 m in imperial gets the yard factor, while 5000
        // m gets the mile factor.
        assertEquals(1.0936133, TraceUnitConverter.valueFactor(500, "distance", true), 1e-9);
        assertEquals(0.000621371, TraceUnitConverter.valueFactor(5000, "+distance", true), 1e-12);
    }
}
