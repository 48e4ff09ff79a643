/*
 * Supplies the turns table among a visit's stats. It keeps only run events whose type is "turn" or
 * "cutback", picks a label, format and key resource set by the visit's sport, and then hands off
 * to the inherited list building. It also supplies the list adapter with its layouts and colors,
 * the tab title, the tag "turns", and null start and end times.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;
import android.widget.BaseAdapter;

import com.dorrevex.android.common.models.RunEventData;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.RunEventStatsAdapter;

import java.util.Date;

public class TurnStatTableProvider extends RunEventStatTableProvider {

    public TurnStatTableProvider(Context context) {
        super(context);
        // Marks the header row of this table with the second turn header type, in place of the
        // inherited default.
        headerType = VisitStatType.TYPE_TURN_HEAD2;
    }

    @Override
    boolean isOurType(RunEventData runEventData) {
        // Matching is exact and case-sensitive, unlike the sport test in initList, so a type such
        // as "Turn" is left out.
        return runEventData.getType().equals("turn") || runEventData.getType().equals("cutback");
    }

    @Override
    void initList(VisitData visitData) {
        String sport = visitData.getVisit().getSport();

        // Sport is compared ignoring case: kite, wind, wake and kayak share one resource set, and
        // the three surf sports share a second. Any other sport, for example "ski", falls through
        // to the explore set.
        if (sport.equalsIgnoreCase("kite") || sport.equalsIgnoreCase("wind")
                || sport.equalsIgnoreCase("wake") || sport.equalsIgnoreCase("kayak")) {
            converter = new RunEventDisplayConverter(context,
                    R.array.turn_tab_wind_labels,
                    R.array.turn_tab_wind_formats,
                    R.array.turn_tab_wind_keys);
        } else if (sport.equalsIgnoreCase("surfing") || sport.equalsIgnoreCase("sup_race") || sport.equalsIgnoreCase("sup_surf")) {
            converter = new RunEventDisplayConverter(context,
                    R.array.turn_tab_surf_labels,
                    R.array.turn_tab_surf_formats,
                    R.array.turn_tab_surf_keys);
        } else {
            converter = new RunEventDisplayConverter(context,
                    R.array.turn_tab_explore_labels,
                    R.array.turn_tab_explore_formats,
                    R.array.turn_tab_explore_keys);
        }

        // The converter is assigned before this call, so it is already in place when the inherited
        // list building runs.
        super.initList(visitData);
    }

    @Override
    public BaseAdapter getListAdapter(boolean userMode, VisitStatsPresenter presenter) {
        // setNeedTopHeader returns the adapter, so the configured adapter is returned directly; a
        // new adapter is built on each call.
        return new RunEventStatsAdapter(context, presenter,
                R.layout.jumps_stat_item,
                R.layout.jumps_stat_header,
                R.drawable.blue_circle,
                R.color.trace_white,
                R.drawable.waveicon_blue,
                R.color.trace_blue,
                R.drawable.nd_sort_arrow_blue,
                2)
                .setNeedTopHeader(true);
    }

    @Override
    public String getTableName() {
        return context.getResources().getString(R.string.turns_tab);
    }

    @Override
    public String getTag() {
        return "turns";
    }

    @Override
    public Date getStartTime() {
        // This table has no time range, so callers must accept null from both time getters.
        return null;
    }

    @Override
    public Date getEndTime() {
        return null;
    }
}
