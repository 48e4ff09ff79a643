/*
 * Builds a single-section variant of the combined stats list. init resets the inherited expander
 * map, column sort states and item list, then adds the big header. It then adds one expanded
 * section chosen by statTag: "stats", "turns" or "jumps". If statTag matches none of these, the
 * list holds only the big header.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;

import com.dorrevex.android.modules.visits.holders.ExpandHolder;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

public class CombinedTabbedStatAdapter extends CombinedStatAdapter {

    public CombinedTabbedStatAdapter(Context context, VisitStatsPresenter presenter) {
        super(context, presenter);
    }

    @Override
    public void init(boolean needAir, boolean needTurn) {
        // Clears state left by an earlier init, so a repeated call rebuilds the list instead of
        // appending to it.
        expandHolderMap.clear();
        for (int i = 0; i < columnSortTypes.length; i++) {
            columnSortTypes[i] = 0;
        }
        itemsList.clear();
        // The big header always comes first, and the expander section added below follows it.
        itemsList.add(new VisitStatType(VisitStatType.TYPE_BIG_HEADER));
        ExpandHolder eholder;
        if ("stats".equals(statTag)) {
            setExpandMode(VisitStatType.TYPE_STAT_EXPAND, true);
            eholder = new ExpandHolder(null, presenter.getSubSportKey(), presenter, this);
            // Only the stats section turns its expander toggle off; the turns and jumps sections
            // keep whatever ExpandHolder sets by default.
            eholder.setUseExpander(false);
            eholder.setStatType(new VisitStatType(VisitStatType.TYPE_STAT_EXPAND));
            addExpander(VisitStatType.TYPE_STAT_EXPAND, eholder);
            eholder.showContents();
        }
        if ("turns".equals(statTag)) {
            setExpandMode(VisitStatType.TYPE_TURN_EXPAND, true);
            eholder = new ExpandHolder(null, presenter.getSubSportKey(), presenter, this);
            eholder.setStatType(new VisitStatType(VisitStatType.TYPE_TURN_EXPAND));
            addExpander(VisitStatType.TYPE_TURN_EXPAND, eholder);
            eholder.showContents();
        }
        if ("jumps".equals(statTag)) {
            setExpandMode(VisitStatType.TYPE_AIR_EXPAND, true);
            eholder = new ExpandHolder(null, presenter.getSubSportKey(), presenter, this);
            eholder.setStatType(new VisitStatType(VisitStatType.TYPE_AIR_EXPAND));
            addExpander(VisitStatType.TYPE_AIR_EXPAND, eholder);
            eholder.showContents();
        }

        // The adapter is marked built before the list is told to redraw.
        inited = true;

        notifyDataSetChanged();
    }
}
