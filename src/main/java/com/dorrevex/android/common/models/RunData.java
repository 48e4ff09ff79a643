/*
 * Wraps a VisitSegment and, once init is called, a DataMapper parsed from the segment's stats
 * string with an empty prefix; getRunStats returns null until then. The id getters read straight
 * from the segment.
 */
package com.dorrevex.android.common.models;

import com.sytevel.trace.lib.VisitSegment;

public class RunData {
    private VisitSegment run;
    private DataMapper runStats;

    public RunData(VisitSegment run) {
        this.run = run;
    }

    public RunData init() {
        this.runStats = new DataMapper().fromJson(run.getStatsData(), "");
        return this;
    }

    public VisitSegment getRun() {
        return run;
    }

    public void setRun(VisitSegment run) {
        this.run = run;
    }

    public DataMapper getRunStats() {
        return runStats;
    }

    public String getSegmentIdString() {
        return run.getTrackId();
    }
    
    public long getRunId() {
		return run.getSegmentId();
    }
}
