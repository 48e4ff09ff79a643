/*
 * One stat's progression series with min and max bounds; addEntry appends dated values to the
 * list, which beforeSend copies into the entries array and afterReceive rebuilds from it.
 */
package com.sytevel.models.wear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProgressionData implements Transferable {

    public double maxValue;
    public double minValue;
    public String statType;
    public ProgressionEntry[] entries;

    public transient List<ProgressionEntry> entryList = new ArrayList<>();

    public ProgressionData() {
    }

    public ProgressionData(double maxValue, double minValue, String statType) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.statType = statType;
    }

    public void addEntry(long date, double value) {
        // Works on the initial ArrayList; after afterReceive the list is fixed-size and this
        // throws UnsupportedOperationException.
        entryList.add(new ProgressionEntry(date, value));
    }

    @Override
    public void afterReceive() {
        entryList = Arrays.asList(entries);
    }

    @Override
    public void beforeSend() {
        entries = entryList.toArray(new ProgressionEntry[]{});
    }
}
