/*
 * Contract for one stats tab: build the rows for a whole visit or a single run, then read them
 * back along with the big stats, the data flag, an adapter, a name, a tag and a time window. The
 * tag constants name the three tabs.
 */
package com.dorrevex.android.modules.visits.logic;

import android.widget.BaseAdapter;

import com.dorrevex.android.common.models.RunData;
import com.dorrevex.android.common.models.VisitData;

import java.util.Date;
import java.util.List;

public interface StatTableProvider {
    String TAG_STATS = "stats";
    String TAG_JUMPS = "jumps";
    String TAG_TURNS = "turns";

    void buildForRun(VisitData visitData, RunData run);

    void buildForVisit(VisitData visitData);

    VisitStatType getBigStat1();

    VisitStatType getBigStat2();

    VisitStatType getBigStat3();

    List<VisitStatType> getStatsList();

    boolean hasData();

    BaseAdapter getListAdapter(boolean runMode, VisitStatsPresenter presenter);

    String getTableName();

    String getTag();

    Date getStartTime();
    Date getEndTime();
}
