/*
 * Wraps a stat collection and copies its success flag; a null collection leaves success false.
 */
package com.sytevel.models;

import com.sytevel.models.wear.TrToolStatCollection;

public class TrToolStatsEvent {
    public TrToolStatCollection collection;
    public boolean success;
    public TrToolStatsEvent(TrToolStatCollection collection) {
        this.collection = collection;
        if (collection != null) {
            success = collection.success;
        }
    }
}
