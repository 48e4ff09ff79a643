/*
 * One visit's stats keyed by entry key; add and afterReceive fill the map, and beforeSend copies
 * its values into the array.
 */
package com.sytevel.models.wear;

import java.util.HashMap;
import java.util.Map;

public class VisitStatCollection implements Transferable {

    public long visitId;
    public String resortName;
    public String type;
    public long date;
    public StatEntry[] entries;

    public transient Map<String, StatEntry> entryMap = new HashMap<>();

    @Override
    public void beforeSend() {
        entries = entryMap.values().toArray(new StatEntry[]{});
    }

    @Override
    public void afterReceive() {
        // A null array leaves the map untouched, and the map is not cleared first.
        if (entries != null) {
            for (StatEntry entry : entries) {
                entryMap.put(entry.key, entry);
            }
        }
    }

    public VisitStatCollection add(StatEntry entry) {
        entryMap.put(entry.key, entry);
        return this;
    }

    public boolean isEmpty() {
        // Checks the array, not the map, so it reflects the last send or receive.
        return entries.length == 0;
    }
}
