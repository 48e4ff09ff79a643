/*
 * Wraps a VisitEvent and, after init, its parsed stats; getEventStats returns null before init.
 */
package com.dorrevex.android.common.models;

import com.sytevel.trace.lib.VisitEvent;

public class RunEventData {
    private VisitEvent visitEvent;
    private DataMapper eventStats;

    public RunEventData(VisitEvent visitEvent) {
        this.visitEvent = visitEvent;
    }

    public RunEventData init() {
        // The same stats string is parsed twice: once as-is, then with the "bottom_turn" prefix,
        // whose entries are added under keys starting with "bottom_turn.".
        this.eventStats = new DataMapper().fromJson(visitEvent.getStatsData(), "")
                .mergeJson(visitEvent.getStatsData(), "bottom_turn");

        return this;
    }

    public DataMapper getEventStats() {
        return eventStats;
    }

    public VisitEvent getVisitEvent() {
        return visitEvent;
    }


    public String getType() {
        return visitEvent.getEventType();
    }
}
