/*
 * Builds the main stats table for a whole visit or for a single run. The label, key and format
 * arrays are chosen by app flavor and then by sport. Each key that has a value becomes a row, the
 * time span is taken from the visit's first and last runs, and the first three rows become the big
 * stats. buildForVisit adds a weather row and an overview row after the stats; buildForRun adds
 * only stats. The getters return the results of the latest build, and the adapter is created once
 * and reused.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;
import android.content.res.Resources;
import android.widget.BaseAdapter;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.RunData;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.VisitStatsAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VisitStatTableProvider extends BaseStatTableProvider {

    /**
     * The first up to three stat rows after the head row; missing ones fall back to bigStat1, and
     * all are null when there are no stat rows.
     */
    private VisitStatType bigStat1, bigStat2, bigStat3;

    /**
     * Cleared by every build and always starts with the head row; getStatsList returns this same
     * list, not a copy.
     */
    private List<VisitStatType> statTypes = new ArrayList<VisitStatType>();
    private VisitStatsAdapter adapter;
    private Date startTime;
    private Date endTime;


    public VisitStatTableProvider(Context context) {
        super(context);
    }

    @Override
    public void buildForVisit(VisitData visitData) {
        // Reset on each build; only the snow app branch fills the locked stats.
        lockedStats = new String[0];

        String[] statLabels = null;
        String[] statKeys = null;
        String[] statFormats = null;

        Resources resources = context.getResources();
        String sport = visitData.getVisit().getSport();

        // The snow app flag takes precedence over the sport, so a snow build ignores the sport
        // entirely.
        if (AppConfig.isSnowApp()) {
            statLabels = resources.getStringArray(R.array.visit_snow_session_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_snow_session_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_snow_session_stat_formats);
            lockedStats = resources.getStringArray(R.array.visit_snow_session_stat_locks);
        } else if (sport.equalsIgnoreCase("kite")) {
            statLabels = resources.getStringArray(R.array.visit_kite_session_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_kite_session_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_kite_session_stat_formats);
        } else if (sport.equalsIgnoreCase("wind")) {
            statLabels = resources.getStringArray(R.array.visit_wind_session_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_wind_session_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_wind_session_stat_formats);
        } else if (sport.equalsIgnoreCase("sup_surf")) {
            statLabels = resources.getStringArray(R.array.visit_sup_surf_labels);
            statKeys = resources.getStringArray(R.array.visit_sup_surf_keys);
            statFormats = resources.getStringArray(R.array.visit_sup_surf_formats);
        } else if (sport.equalsIgnoreCase("sup_race")) {
            statLabels = resources.getStringArray(R.array.visit_sup_race_labels);
            statKeys = resources.getStringArray(R.array.visit_sup_race_keys);
            statFormats = resources.getStringArray(R.array.visit_sup_race_formats);
        } else if (sport.equalsIgnoreCase("wake")) {
            statLabels = resources.getStringArray(R.array.visit_wake_labels);
            statKeys = resources.getStringArray(R.array.visit_wake_keys);
            statFormats = resources.getStringArray(R.array.visit_wake_formats);
        } else if (sport.equalsIgnoreCase("kayak")) {
            statLabels = resources.getStringArray(R.array.visit_kayak_labels);
            statKeys = resources.getStringArray(R.array.visit_kayak_keys);
            statFormats = resources.getStringArray(R.array.visit_kayak_formats);
        } else if (sport.equalsIgnoreCase("surfing")) {
            statLabels = resources.getStringArray(R.array.visit_surf_session_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_surf_session_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_surf_session_stat_formats);
        } else {
            statLabels = resources.getStringArray(R.array.visit_explore_labels);
            statKeys = resources.getStringArray(R.array.visit_explore_keys);
            statFormats = resources.getStringArray(R.array.visit_explore_formats);
        }

        // Must run before the rows below are added, because buildTypeList clears the list.
        buildTypeList(statLabels, statFormats, statKeys, visitData, null);


        if (visitData.hasWeather()) {
            statTypes.add(new VisitStatType(VisitStatType.TYPE_SURFLINE));
        }

        // The overview row is always the last row of a visit table, after the optional weather
        // row.
        statTypes.add(new VisitStatType(VisitStatType.TYPE_OVERVIEW));
    }

    @Override
    public void buildForRun(VisitData visitData, RunData runData) {
        // Unlike buildForVisit, no weather or overview row is added here.
        lockedStats = new String[0];

        String[] statLabels = null;
        String[] statKeys = null;
        String[] statFormats = null;

        Resources resources = context.getResources();
        String sport = visitData.getVisit().getSport();

        if (AppConfig.isSnowApp()) {
            statLabels = resources.getStringArray(R.array.visit_snow_run_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_snow_run_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_snow_run_stat_formats);
            lockedStats = resources.getStringArray(R.array.visit_snow_run_stat_locks);

        } else if (sport.equalsIgnoreCase("kite")) {
            statLabels = resources.getStringArray(R.array.visit_kite_run_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_kite_run_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_kite_run_stat_formats);
        } else if (sport.equalsIgnoreCase("wind")) {
            statLabels = resources.getStringArray(R.array.visit_wind_run_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_wind_run_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_wind_run_stat_formats);
        } else if (sport.equalsIgnoreCase("sup_surf")) {
            statLabels = resources.getStringArray(R.array.visit_sup_surf_run_labels);
            statKeys = resources.getStringArray(R.array.visit_sup_surf_run_keys);
            statFormats = resources.getStringArray(R.array.visit_sup_surf_run_formats);
        } else if (sport.equalsIgnoreCase("sup_race")) {
            statLabels = resources.getStringArray(R.array.visit_sup_race_run_labels);
            statKeys = resources.getStringArray(R.array.visit_sup_race_run_keys);
            statFormats = resources.getStringArray(R.array.visit_sup_race_run_formats);
        } else if (sport.equalsIgnoreCase("wake")) {
            statLabels = resources.getStringArray(R.array.visit_wake_run_labels);
            statKeys = resources.getStringArray(R.array.visit_wake_run_keys);
            statFormats = resources.getStringArray(R.array.visit_wake_run_formats);
        } else if (sport.equalsIgnoreCase("kayak")) {
            statLabels = resources.getStringArray(R.array.visit_kayak_run_labels);
            statKeys = resources.getStringArray(R.array.visit_kayak_run_keys);
            statFormats = resources.getStringArray(R.array.visit_kayak_run_formats);
        } else if (sport.equalsIgnoreCase("surfing")) {
            statLabels = resources.getStringArray(R.array.visit_surf_run_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_surf_run_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_surf_run_stat_formats);
        } else {
            statLabels = resources.getStringArray(R.array.visit_explore_run_stat_labels);
            statKeys = resources.getStringArray(R.array.visit_explore_run_stat_keys);
            statFormats = resources.getStringArray(R.array.visit_explore_run_stat_formats);
        }

        // runData makes row values come from the run's stats, while the time span is still taken
        // from all of the visit's runs.
        buildTypeList(statLabels, statFormats, statKeys, visitData, runData);
    }

    private void buildTypeList(String[] statLabels, String[] statFormats,
                               String[] statKeys, VisitData visitData, RunData runData) {

        statTypes.clear();
        statTypes.add(new VisitStatType(VisitStatType.TYPE_STAT_HEAD));

        List<RunData> runs = visitData.getRunDatas();
        RunData firstRun = runs != null && runs.size() > 0 ? runs.get(0) : null;


        // Run start times are in seconds and are multiplied by 1000 for Date; with no runs, the
        // visit date is used.
        startTime = firstRun != null ? new Date(firstRun.getRun().getStartTime() * 1000L)
                    : visitData.getVisit().getVisitDate();

        RunData lastRun = runs != null && runs.size() > 0 ? runs.get(runs.size() - 1) : null;
        if (lastRun != null) {
            // End is the last run's start plus its slope, lift and ride times, in seconds, with a
            // missing time counted as 0, each truncated to milliseconds. Example: start 100 s,
            // slope 30.5, lift 60, ride 0 gives 100000 + 30500 + 60000 = 190500 ms.
            endTime = new Date(lastRun.getRun().getStartTime() * 1000L +
                               (long)(lastRun.getRunStats().getDValue("slope_time", 0d) * 1000) +
                               (long)(lastRun.getRunStats().getDValue("lift_time", 0d) * 1000) +
                               (long)(lastRun.getRunStats().getDValue("ride_time", 0d) * 1000));
        } else {
            endTime = startTime;
        }

        // Device type is compared ignoring case, and a debug build counts as premium; the flag is
        // passed to getLocked for each key.
        boolean isPremiumVisit = visitData.getVisit().getDeviceType().equalsIgnoreCase("trace") || AppConfig.isDebug();

        // The three arrays are read index by index with the label count as the bound, so formats
        // and keys need at least as many entries as labels.
        for (int i = 0; i < statLabels.length; i++) {
            VisitStatType vt = new VisitStatType(statLabels[i], statFormats[i], statKeys[i]);
            vt.setLocked(getLocked(statKeys[i], isPremiumVisit));
            // A row whose value is null is dropped, so row positions in the table can differ from
            // array indexes.
            vt.value = runData != null ? runData.getRunStats().getDValue(statKeys[i]) : visitData.getVisitStats().getDValue(statKeys[i]);

            if (vt.value != null) {
                statTypes.add(vt);
            }
        }

	    // Big stats
        bigStat1 = statTypes.size() > 1 ? statTypes.get(1) : null;
        // Index 0 is the head row, so indexes 1 to 3 are the first stat rows. With two stats the
        // size is 3, so bigStat2 is index 2 and bigStat3 falls back to bigStat1.
        bigStat2 = statTypes.size() > 2 ? statTypes.get(2) : bigStat1;
        bigStat3 = statTypes.size() > 3 ? statTypes.get(3) : bigStat1;
    }

    @Override
    public Date getStartTime() {
        return startTime;
    }

    @Override
    public Date getEndTime() {
        return endTime;
    }

    @Override
    public BaseAdapter getListAdapter(boolean userMode, VisitStatsPresenter presenter) {
        // Built only once, so later calls get the same adapter and their presenter and userMode
        // are not used.
        if (adapter == null) {
            adapter = new VisitStatsAdapter(context, presenter);
        }
        return adapter;
    }

    @Override
    public VisitStatType getBigStat1() {
        return bigStat1;
    }

    @Override
    public VisitStatType getBigStat2() {
        return bigStat2;
    }

    @Override
    public VisitStatType getBigStat3() {
        return bigStat3;
    }

    @Override
    public List<VisitStatType> getStatsList() {
        return statTypes;
    }

    @Override
    public String getTableName() {
        return context.getResources().getString(R.string.stats_tab);
    }

    @Override
    public String getTag() {
        return "stats";
    }


}
