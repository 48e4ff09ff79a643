/*
 * A dated value; percent and index are transient, so serializers that honor that modifier skip
 * them.
 */
package com.sytevel.models.wear;

public class ProgressionEntry {

    public long date;
    public double value;
    public transient double percent;
    public transient int index;

    public ProgressionEntry() {
    }

    public ProgressionEntry(long date, double value) {
        this.date = date;
        this.value = value;
    }
}
