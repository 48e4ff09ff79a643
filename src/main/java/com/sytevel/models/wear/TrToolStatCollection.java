/*
 * Stat values keyed by name in a transient map, flattened into a StatEntry array before sending
 * and rebuilt from it after receiving, alongside flags for success, single-run mode, runs and
 * final data.
 */
package com.sytevel.models.wear;

import java.util.HashMap;
import java.util.Map;

public class TrToolStatCollection implements Transferable {

    public StatEntry[] entries;

    public boolean success = false;
    public boolean singleRunMode = false;
    public boolean hasRuns = false;
    public boolean isFinalData = false;

    public transient Map<String, Double> dataMap = new HashMap<>();

    @Override
    public void afterReceive() {

        // Clearing first drops keys missing from the new array; entries must be non-null here.
        dataMap.clear();

        for (StatEntry value : entries) {
            dataMap.put(value.key, value.value);
        }
    }

    @Override
    public void beforeSend() {

        entries = new StatEntry[dataMap.size()];

        int i = 0;
        for (Map.Entry<String, Double> stringDoubleEntry : dataMap.entrySet()) {
            StatEntry value = new StatEntry();
            value.key = stringDoubleEntry.getKey();
            value.value = stringDoubleEntry.getValue();
            entries[i++] = value;
        }
    }


}
