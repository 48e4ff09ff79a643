/*
 * Gathers a visit with its runs, events, trails and weather and derives parsed stats for each.
 * Callers set the visit and optionally runs and events, then call init, which parses the visit
 * stats and builds RunData and RunEventData wrappers; the per-run lookups filter events and trails
 * by segment id. setVisitEvents rebuilds the event wrappers at once, but setRuns does not rebuild
 * run data.
 */
package com.dorrevex.android.common.models;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.trace.lib.Visit;
import com.sytevel.trace.lib.VisitEvent;
import com.sytevel.trace.lib.VisitSegment;
import com.sytevel.trace.lib.VisitTrail;
import com.sytevel.trace.lib.VisitWeather;

import java.util.ArrayList;
import java.util.List;

public class VisitData {
    private Visit visit;
    private DataMapper visitStats;
    private List<VisitSegment> runs;
    private List<RunData> runDatas;
    private List<RunEventData> runEventDatas;
    private List<VisitTrail> visitTrails;
    private List<VisitEvent> visitEvents;
    private VisitWeather weather;

    /**
     * setVisit must come first, as the visit's stats string is read here, and this step must
     * precede initRuns, which writes into visitStats.
     */
    public VisitData init() {
        this.visitStats = new DataMapper().fromJson(visit.getStatsData(), "");
        initRuns();
        initRunEvents();
        return this;
    }

    public VisitData initRuns() {
        // run_count starts as the visit's segment count and is replaced by the size of the runs
        // list when one is set, so a count of 5 with 4 loaded runs gives 4.
        visitStats.put("run_count", visit.getSegmentCount());
        if (runs != null) {
            // If runs is null, runDatas keeps its old value, which is null on a fresh object.
            this.runDatas = new ArrayList<>(runs.size());

            for (VisitSegment run : runs) {
                final RunData runData = new RunData(run).init();
                runDatas.add(runData);
            }
            
            visitStats.put("run_count", runs.size());
        }

        
        return this;
    }

    public VisitData initRunEvents() {
        if (visitEvents != null) {
            this.runEventDatas = new ArrayList<RunEventData>(visitEvents.size());
            for (VisitEvent visitEvent : visitEvents) {
                final RunEventData runEventData = new RunEventData(visitEvent).init();
                runEventDatas.add(runEventData);
            }
        }

        return this;
    }

    public List<RunData> getRunDatas() {
        return runDatas;
    }

    public List<VisitSegment> getRuns() {
        return runs;
    }

    public void setRuns(List<VisitSegment> runs) {
        this.runs = runs;
    }

    public Visit getVisit() {
        return visit;
    }

    public void setVisit(Visit visit) {
        this.visit = visit;
    }

    public boolean isEmpty() {
        return visit == null || visit.getVisitId() == 0;
    }

    public DataMapper getVisitStats() {
        return visitStats;
    }

    public int getRunCount() {
        return runs == null ? 0 : runs.size();
    }

    public List<RunEventData> getRunEventDatas() {
        return runEventDatas;
    }

    public void setVisitEvents(List<VisitEvent> visitEvents) {
		this.visitEvents = visitEvents;
		initRunEvents();
	}

	/**
	 * Returns a new list of the events whose segment id equals runId; it is empty when none match
	 * or no events were set.
	 */
	public List<RunEventData> getRunEvents(long runId) {
        List<RunEventData> events = new  ArrayList<>();

        if (runEventDatas != null) {
            for (RunEventData event : runEventDatas) {
                if (event.getVisitEvent().getSegmentId() == runId)
                    events.add(event);
            }
        }
        return events;
    }

    public long getVisitId() {
        return visit.getVisitId();
    }

    public List<VisitTrail> getVisitTrails() {
        return visitTrails;
    }

    public void setVisitTrails(List<VisitTrail> visitTrails) {
        this.visitTrails = visitTrails;
    }

    public  List<VisitTrail> getRunTrails(long segmentId) {
        List<VisitTrail> trails = new ArrayList<>();

        if (visitTrails != null) {
            for (VisitTrail trail : visitTrails) {
                if (trail.getSegmentId() == segmentId)
                    trails.add(trail);
            }
        }

        return trails;
    }

    public void setWeather(VisitWeather weatherValue) {
        weather = weatherValue;
    }

    public VisitWeather getWeather() {
        return weather;
    }

    /**
     * Weather counts only when AppConfig.isSnowApp is false and both wave height and period are
     * positive; a height of 1.2 with a period of 0 gives false.
     */
    public boolean hasWeather() {
        return !AppConfig.isSnowApp() && weather!=null && !(weather.getWaveHeight() <= 0 ) && !(weather.getWavePeriod() <= 0);
    }
}
