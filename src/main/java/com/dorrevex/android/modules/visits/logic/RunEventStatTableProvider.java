/*
 * Builds the row list for a table of one kind of run event, either for the whole visit or for one
 * run. Each build clears the list, adds a header row, then adds one row per matching event in
 * segment order; a no-data row follows if nothing was added, and the visit build ends with an
 * overview row. Subclasses decide which events match and must set converter before initList runs,
 * since the header and event rows copy it.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;

import com.dorrevex.android.common.models.RunData;
import com.dorrevex.android.common.models.RunEventData;
import com.dorrevex.android.common.models.VisitData;
import com.sytevel.trace.lib.VisitSegment;

import java.util.ArrayList;
import java.util.List;

public abstract class RunEventStatTableProvider extends BaseStatTableProvider {
    /**
     * The same list is cleared and reused by each build and is what getStatsList hands out.
     */
    List<VisitStatType> points = new ArrayList<VisitStatType>();
    boolean isEmpty = true;
    int headerType = VisitStatType.TYPE_AIR_HEAD2;
    RunEventDisplayConverter converter;

    public RunEventStatTableProvider(Context context) {
        super(context);
    }

    @Override
    public void buildForRun(VisitData visitData, RunData run) {
        initList(visitData);

        int seqNum = 0;
        long ourRunID = run.getRunId();

        for (VisitSegment segment : visitData.getRuns()) {
            long id = segment.getSegmentId();
            List<RunEventData> runEvents = visitData.getRunEvents(id);
            for (RunEventData runEvent : runEvents) {
                if (isOurType(runEvent)) {
                    // Counted across every run, so numbering matches the visit view: if the first
                    // run had 3 matches, this run's events are numbered 4 and 5.
                    seqNum++;
                    // Only events of the requested run are added; the others still advance seqNum.
                    if (id == ourRunID) {
                        addEvent(runEvent, seqNum);
                        isEmpty = false;
                    }
                }
            }
        }
        if (isEmpty)
            points.add(new VisitStatType(VisitStatType.TYPE_NO_DATA_ROW));
    }

    void initList(VisitData visitData) {
        points.clear();
        RunEventStatType header = new RunEventStatType(headerType);
        header.converter = converter;
        points.add(header);
        // Reset here so hasData reflects only the current build.
        isEmpty = true;
    }

    // fill content for all visit
    @Override
    public void buildForVisit(VisitData visitData) {
        initList(visitData);

        int seqNum = 0;

        for (VisitSegment segment : visitData.getRuns()) {
            long id = segment.getSegmentId();
            List<RunEventData> runEvents = visitData.getRunEvents(id);
            for (RunEventData runEvent : runEvents) {
                if (isOurType(runEvent)) {
                    seqNum++;
                    addEvent(runEvent, seqNum);
                    isEmpty = false;
                }
            }
        }

        if (isEmpty)
            points.add(new VisitStatType(VisitStatType.TYPE_NO_DATA_ROW));
        // Added even when there were no events.
        points.add(new RunEventStatType(VisitStatType.TYPE_OVERVIEW));
    }

    abstract boolean isOurType(RunEventData runEvent);

    void addEvent(RunEventData runEvent, int seqNum) {
        RunEventStatType st = new RunEventStatType();
        st.event = runEvent;
        st.converter = converter;
        st.seqNum = seqNum;
        points.add(st);
    }


    @Override
    public VisitStatType getBigStat1() {
        return null;
    }

    @Override
    public VisitStatType getBigStat2() {
        return null;
    }

    @Override
    public VisitStatType getBigStat3() {
        return null;
    }

    @Override
    public List<VisitStatType> getStatsList() {
        return points;
    }

    @Override
    public boolean hasData() {
        return !isEmpty;
    }
}
