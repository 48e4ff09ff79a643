/*
 * Shows exactly one of three header layouts inside a single row view, chosen by the row's stat
 * type. All three are hidden first, then the one matching the type is made visible; any other type
 * leaves the row with all three hidden.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;

import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;

public class TableHeaderHolder extends BaseStatHolder {
    View rootView;
    VisitStatsPresenter presenter;
    /**
     * Indexed 0 stats, 1 jumps, 2 turns; the switch below relies on this order.
     */
    View[] layouts = new View[3];

    public TableHeaderHolder(View itemView, VisitStatsPresenter presenter) {
        super(itemView);
        rootView = itemView;
        this.presenter = presenter;
        layouts[0] = rootView.findViewById(R.id.header_stat_page);
        layouts[1] = rootView.findViewById(R.id.header_jump_page);
        layouts[2] = rootView.findViewById(R.id.header_turn_page);
    }

    @Override
    public void bind(VisitStatType statType, int pos) {
        int curLayout;
        // Hiding all three first clears whatever a previous bind of this same view made visible.
        for (curLayout = 0; curLayout < layouts.length; curLayout++) {
            layouts[curLayout].setVisibility(View.GONE);
        }
        // header types: 10 = stats, 11 = jumps, 12 = turns
        switch (statType.type) {
            case VisitStatType.TYPE_STAT_HEAD:
                curLayout = 0;
                break;
            case VisitStatType.TYPE_AIR_HEAD:
                curLayout = 1;
                break;
            case VisitStatType.TYPE_TURN_HEAD:
                curLayout = 2;
                break;
            default:
                // -1 marks an unknown type, so no layout is shown.
                curLayout = -1;
                break;
        }
        if (curLayout >= 0) {
            layouts[curLayout].setVisibility(View.VISIBLE);
        }
    }
}
