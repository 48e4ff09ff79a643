/*
 * Stat table of jump events. It picks label, format and key arrays by app flavour and sport, then
 * lets the base class build rows from the visit's events whose type is "jump". Its adapter uses
 * the jump layouts and yellow styling, with a top header.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;
import android.widget.BaseAdapter;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.RunEventData;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.RunEventStatsAdapter;

import java.util.Date;

public class JumpStatTableProvider extends RunEventStatTableProvider {

	public JumpStatTableProvider(Context context) {
		super(context);
        // Same value as the base default, set explicitly for the jump header row.
        headerType = VisitStatType.TYPE_AIR_HEAD2;
	}

	@Override
	boolean isOurType(RunEventData runEvent) {
		// Exact, case-sensitive match on the event type.
		return runEvent.getType().equals("jump");
	}

    @Override
    void initList(VisitData visitData) {
        // The converter must be chosen before super.initList, which copies it into the header row;
        // later event rows receive it too.
        if (AppConfig.isSnowApp()) {
            converter = new RunEventDisplayConverter(context, R.array.jump_tab_snow_labels,
                    R.array.jump_tab_snow_formats, R.array.jump_tab_snow_keys);
        } else {
            String sport = visitData.getVisit().getSport();
            // Only kite and wind ignore case; wake and kayak must match exactly, so "Wake" falls
            // through to the explore arrays.
            if (sport.equalsIgnoreCase("kite") || sport.equalsIgnoreCase("wind")
                    || sport.equals("wake") || sport.equals("kayak")) {
                converter = new RunEventDisplayConverter(context, R.array.jump_tab_wind_labels,
                        R.array.jump_tab_wind_formats, R.array.jump_tab_wind_keys);
            } else if (sport.equalsIgnoreCase("surfing") || sport.equalsIgnoreCase("sup_race")
                    || sport.equalsIgnoreCase("sup_surf")) {
                converter = new RunEventDisplayConverter(context, R.array.jump_tab_surf_labels,
                        R.array.jump_tab_surf_formats, R.array.jump_tab_surf_keys);
            } else {
                converter = new RunEventDisplayConverter(context, R.array.jump_tab_explore_labels,
                        R.array.jump_tab_explore_formats, R.array.jump_tab_explore_keys);
            }
        }
        super.initList(visitData);
    }

    @Override
    public String getTableName() {
        return context.getResources().getString(R.string.jumps_tab);
    }

    @Override
    public String getTag() {
        return TAG_JUMPS;
    }

    @Override
    public Date getStartTime() {
        // No time window is given for this table; getEndTime likewise returns null.
        return null;
    }

    @Override
    public Date getEndTime() {
        return null;
    }

    @Override
	public BaseAdapter getListAdapter(boolean groupLaps, VisitStatsPresenter presenter) {
        // The two adapters differ only in one color resource, white for the snow app and black
        // otherwise; groupLaps does not affect either.
        return AppConfig.isSnowApp() ?
        new RunEventStatsAdapter(context, presenter, R.layout.jumps_stat_item,
                R.layout.jumps_stat_header,
                R.drawable.yellow_circle, R.color.trace_white,
                R.drawable.waveicon_yellow, R.color.trace_yellow,
                R.drawable.nd_sort_arrow_yellow, 1).setNeedTopHeader(true) :
        new RunEventStatsAdapter(context, presenter, R.layout.jumps_stat_item,
                R.layout.jumps_stat_header,
                R.drawable.yellow_circle, R.color.trace_black,
                R.drawable.waveicon_yellow, R.color.trace_yellow,
                R.drawable.nd_sort_arrow_yellow, 1).setNeedTopHeader(true);
	}
}
