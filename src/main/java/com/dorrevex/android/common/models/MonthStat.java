/*
 * Accumulates per-month totals of runs, distance, vertical and maximum speed plus a list of
 * visits, and exposes them through a case-insensitive key lookup.
 */
package com.dorrevex.android.common.models;

import com.sytevel.trace.lib.Visit;

import java.util.ArrayList;

public class MonthStat {
    public String key = "";
	public String name = "";
	
	public Integer runs = 0;
	public Double distance = 0.0;
	public Double vertical = 0.0;
	public Double maxSpeed = 0.0;
	
	public ArrayList<Visit> visits = new ArrayList<Visit>();

    /**
     * Unknown keys return 0.0, and "days" is the number of visits in the list, so three visits
     * give 3.0.
     */
    public Double getValueForKey(String _key) {
        Double val = 0.0;
        if (_key.equalsIgnoreCase("runs")) val = runs.doubleValue();
        if (_key.equalsIgnoreCase("distance")) val = distance;
        if (_key.equalsIgnoreCase("vertical")) val = vertical;
        if (_key.equalsIgnoreCase("maxSpeed")) val = maxSpeed;
        if (_key.equalsIgnoreCase("days")) val = Double.valueOf(visits.size());
        return val;
    }
}
