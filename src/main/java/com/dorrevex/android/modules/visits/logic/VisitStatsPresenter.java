/*
 * Drives a visit statistics screen with three tabbed stat tables, "stats", "turns" and "jumps",
 * each backed by its own StatTableProvider. The tab manager reports tab switches through
 * onTabChanged, which swaps the current provider and posts a StatTableChangedEvent; build() then
 * fills that provider for either the whole visit or a single run and prepares the combined item
 * adapter. The header view shows the big stats, personal records and a chart, and the headline
 * values always come from the "stats" provider whichever tab is showing. Calls must come in order:
 * the constructor, then init() (which creates the records provider and header), then setVisit(),
 * before anything that reads the visit or header.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.RunData;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.PersonalRecordsProvider;
import com.dorrevex.android.modules.visits.BigStatsHeaderView;
import com.dorrevex.android.modules.visits.CombinedStatAdapter;
import com.dorrevex.android.modules.visits.CombinedTabbedStatAdapter;
import com.dorrevex.android.modules.visits.TabButtonManagerInterface;
import com.dorrevex.android.modules.visits.TabRadioButtonManager;
import com.dorrevex.android.modules.visits.VisitStatView;
import com.dorrevex.android.modules.visits.holders.BaseStatHolder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.TrackSegment;

import de.greenrobot.event.EventBus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VisitStatsPresenter implements View.OnClickListener, TabButtonManagerInterface.OnTabChangedListener {
    /**
     * Set by setVisit; most getters and build() read it without a null check, so it must be set
     * before they run.
     */
    private VisitData visit;
    /**
     * Null means visit mode; non-null means run mode, chosen by setRunIdx.
     */
    private RunData run;
    private Context context;
    private PersonalRecordsProvider personalRecordsProvider;
    private TabButtonManagerInterface tabButtonManager;
    /**
     * Starts as the "stats" provider and is replaced only by onTabChanged with a tag found in
     * tableProviderMap.
     */
    private StatTableProvider currentTableProvider;
    /**
     * Keys are the same tag strings passed to addTab in initHeader, so a tab's tag leads straight
     * to its provider.
     */
    private Map<String, StatTableProvider> tableProviderMap = new HashMap<>();

    private List<TrackSegment> trackSegments;
    private List<TrackSegment> paddleSegments;

    public void setOnRunStatActionListener(OnRunStatActionListener onRunStatActionListener) {
        this.onRunStatActionListener = onRunStatActionListener;
    }

    private OnRunStatActionListener onRunStatActionListener;
    private BigStatsHeaderView bigStatsHeaderView;
    private CombinedStatAdapter allItemsAdapter;

    private SlidingUpPanelLayout slidingPanel;

    public Context getContext() {
        return context;
    }

    private VisitOverviewControl visitOverviewControl;

    /**
     * Needs init() first, since personalRecordsProvider is created there and would be null
     * otherwise.
     */
    public void setVisit(VisitData visit) {
        this.visit = visit;
        personalRecordsProvider.setProgressionTypes();
    }

    public void setVisitOverviewControl(VisitOverviewControl visitOverviewControl) {
        this.visitOverviewControl = visitOverviewControl;
    }

    public VisitOverviewControl getVisitOverviewControl() {
        return visitOverviewControl;
    }

    /**
     * Providers and the adapter are made here, but the header and records provider only in init(),
     * which must follow.
     */
    public VisitStatsPresenter(Context context) {
        this.context = context;
        tabButtonManager = new TabRadioButtonManager(context);
        tabButtonManager.setOnTabChangedListener(this);
        currentTableProvider = new VisitStatTableProvider(context);
        tableProviderMap.put("stats", currentTableProvider);
        tableProviderMap.put("jumps", new JumpStatTableProvider(context));
        tableProviderMap.put("turns", new TurnStatTableProvider(context));

        allItemsAdapter = new CombinedTabbedStatAdapter(context, this);
    }

    public TabButtonManagerInterface getTabButtonManager() {
        return tabButtonManager;
    }

    /**
     * withAir and withTurn become true only in visit mode, and only when the current tab is jumps
     * or turns and its provider found data; run mode always passes false for both.
     */
    public void build() {
        boolean withAir = false;
        boolean withTurn = false;
        if (isRunMode()) {
            currentTableProvider.buildForRun(visit, getRun());
        } else {
            currentTableProvider.buildForVisit(visit);
            if (currentTableProvider.hasData()) {
                if ("jumps".equals(currentTableProvider.getTag())) {
                    withAir = true;
                }
                if ("turns".equals(currentTableProvider.getTag())) {
                    withTurn = true;
                }
            }
        }

        // The tag is set before init so the adapter knows which table it is initialising for.
        allItemsAdapter.setStatTag(currentTableProvider.getTag());
        allItemsAdapter.init(withAir, withTurn);
    }

    public void init() {
        personalRecordsProvider = new PersonalRecordsProvider(context);
        bigStatsHeaderView = new BigStatsHeaderView(context, this);
        initHeader();
    }

    /**
     * Rebuilds all three tabs from the header's tab views; the turns tab gets false for its flag
     * only when AppConfig.isSnowApp() is true.
     */
    private void initHeader() {
        tabButtonManager.reset()
            .addTab(bigStatsHeaderView.getTab(0), "stats", true)
            .addTab(bigStatsHeaderView.getTab(1), "turns", !AppConfig.isSnowApp())
            .addTab(bigStatsHeaderView.getTab(2), "jumps", true)
        ;

        // HashMap order is arbitrary, but each tag is named once, so the order does not matter.
        for (StatTableProvider provider : tableProviderMap.values()) {
            tabButtonManager.setTabName(provider.getTag(), provider.getTableName());
        }
    }

    /**
     * The tabs are built from this header's views, so swapping the header must rebuild them.
     */
    public void setBigStatsHeaderView(BigStatsHeaderView headerView) {
        this.bigStatsHeaderView = headerView;
        initHeader();
    }

    /**
     * A negative index switches back to visit mode; any other value must be a valid index into the
     * visit's run list, which means the visit must already be set.
     */
    public void setRunIdx(int runIdx) {
        if (runIdx < 0) {
            this.run = null;
        } else {
            RunData run = visit.getRunDatas().get(runIdx);
            this.run = run;
        }
    }

    public boolean isRunMode() {
        return (run != null);
    }


    public RunData getRun() {
        return run;
    }

    public List<VisitStatType> getStatTypes() {
        return currentTableProvider.getStatsList();
    }

    /**
     * Returns the index of the overview entry in the current table, or -1 when the table has no
     * list or no such entry.
     */
    public int getOverviewPosition() {
        List<VisitStatType> items = getStatTypes();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                // type 2 marks the overview entry
                if (items.get(i).type == VisitStatType.TYPE_OVERVIEW) {
                    return i;
                }
            }
        }
        return -1;
    }

    public VisitData getVisit() {
        return visit;
    }

    @Override
    public void onClick(View v) {
        Uri uri;
        if (v instanceof VisitStatView) {
            VisitStatView view = (VisitStatView) v;
            // The stat's label text becomes the query value, so a label "Top Speed" is appended as
            // utm_term=Top%20Speed on the stat link resource.
            String statName = view.getNameTextView().getText().toString();

            String base = context.getString(R.string.get_trace_for_stat_url);
            uri = Uri.parse(base);
            uri = uri.buildUpon().appendQueryParameter(
                "utm_term", statName
            ).build();
        } else {
            uri = Uri.parse(context.getString(R.string.get_trace_url));
        }

        // Any exception from starting the view intent, such as having no app that can open the
        // link, is printed instead of thrown so a tap cannot crash the screen.
        try {
            Intent getTraceIntent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(getTraceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always read from the "stats" provider, so the header values stay the same when the user
     * switches tabs.
     */
    public VisitStatType getBigStat1() {
        return tableProviderMap.get("stats").getBigStat1();
    }

    public VisitStatType getBigStat2() {
        return tableProviderMap.get("stats").getBigStat2();
    }

    public VisitStatType getBigStat3() {
        return tableProviderMap.get("stats").getBigStat3();
    }

    public StatTableProvider getProvider(String index) {
        return tableProviderMap.get(index);
    }

    @Override
    public void onTabChanged(int idx, Object tag) {
        StatTableProvider newTableProvider = tableProviderMap.get(tag);
        if (newTableProvider != null) {
            currentTableProvider = newTableProvider;
            EventBus.getDefault().post(new StatTableChangedEvent());
        }

    }

    public ListAdapter getListAdapter() {
        return currentTableProvider.getListAdapter(isRunMode(), this);
    }

    public RecyclerView.Adapter<BaseStatHolder> getItemsAdapter() {
        return allItemsAdapter;
    }


    /**
     * Falls back to the visit date when the stats provider has no start time; getEndTime does the
     * same, so both can end up equal.
     */
    public Date getStartTime() {
        Date startTime = tableProviderMap.get("stats").getStartTime();
        if (startTime == null) {
            startTime = visit.getVisit().getVisitDate();
        }
        return startTime;
    }

    public Date getEndTime() {
        Date endTime = tableProviderMap.get("stats").getEndTime();
        if (endTime == null) {
            endTime = visit.getVisit().getVisitDate();
        }
        return endTime;
    }

    /**
     * Matches the key against subsport_keys ignoring case and returns the name at the same index
     * in subsport_names, or null when nothing matches.
     */
    public String getSubSportName() {
        String subSportKey = getSubSportKey();
        String[] keys = context.getResources().getStringArray(R.array.subsport_keys);
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equalsIgnoreCase(subSportKey)) {
                String[] subSportNames = context.getResources().getStringArray(R.array.subsport_names);
                return subSportNames[i];
            }
        }
        return null;
    }

    /**
     * A null visit, an empty sport or the literal "default" all fall back to the sport currently
     * selected in the app config.
     */
    public String getSubSportKey() {
        String subSport = null;
        if(visit != null) {
            subSport = visit.getVisit().getSport();
        }

        if ("default".equals(subSport)) {
            subSport = null;
        }
        if (TextUtils.isEmpty(subSport)) {
            subSport = AppConfig.getApiInstance().currentSport().getKey();
        }

        return subSport;
    }

    public String getResortName() {
        return (TextUtils.isEmpty(visit.getVisit().getLocationName()) ? "Secret spot" : visit.getVisit().getLocationName());
    }

    public BigStatsHeaderView getBigStatsHeaderView() {
        return bigStatsHeaderView;
    }

    public PersonalRecordsProvider getPersonalRecordsProvider() {
        return personalRecordsProvider;
    }

    /**
     * Each record slot is hidden before it is filled, so a record from a previous call does not
     * remain when nothing now matches.
     */
    public void updatePersonalRecords(StatProgression[] progressions) {
        personalRecordsProvider.setProgressions(progressions);
        if (!visit.isEmpty()) {
            bigStatsHeaderView.updateValues();

            bigStatsHeaderView.hidePersonalRecord(0);

            if (progressions != null && progressions.length > 0) {
                // Slot 0 takes the first entry, in stats-list order, that has a progression and a
                // known stat index; the break stops after that one.
                for (VisitStatType statEntry : tableProviderMap.get("stats").getStatsList()) {
                    StatProgression progression = personalRecordsProvider.getProgressionByStat(statEntry.key);
                    if (progression != null) {
                        int i = personalRecordsProvider.getStatIndex(progression.getStatType());
                        if (i >= 0) {
                            bigStatsHeaderView.setPersonalRecord(0,
                                personalRecordsProvider.getStatNames()[i], personalRecordsProvider.getStatFormats()[i],
                                progression, AppConfig.getApiInstance().isImperial());
                            break;
                        }
                    }
                }

            }

            // Slots 2 and 1 hold the biggest-air and sharpest-turn records, the same indices used
            // for the jumps and turns tabs in initHeader.
            bigStatsHeaderView.hidePersonalRecord(2);
            StatProgression progression = personalRecordsProvider.getProgressionByStat("surfBiggestAir");
            if (progression != null) {
                int i = personalRecordsProvider.getStatIndex(progression.getStatType());
                if (i >= 0) {
                    bigStatsHeaderView.setPersonalRecord(2,
                        personalRecordsProvider.getStatNames()[i], personalRecordsProvider.getStatFormats()[i],
                        progression, AppConfig.getApiInstance().isImperial());
                }
            }

            bigStatsHeaderView.hidePersonalRecord(1);
            progression = personalRecordsProvider.getProgressionByStat("surfSharpestTurn");
            if (progression != null) {
                int i = personalRecordsProvider.getStatIndex(progression.getStatType());
                if (i >= 0) {
                    bigStatsHeaderView.setPersonalRecord(1,
                        personalRecordsProvider.getStatNames()[i], personalRecordsProvider.getStatFormats()[i],
                        progression, AppConfig.getApiInstance().isImperial());
                }
            }
        }

        // Runs even for an empty visit, so the stats list redraws with whatever the new
        // progressions give.
        tableProviderMap.get("stats").getListAdapter(false, this).notifyDataSetChanged();
    }

    /**
     * Maps the sport key to a label for one run: for example "wake" gives "Set", "snow" gives
     * "Run", and any key not listed gives "Wave".
     */
    public String getRunDisplayName() {
        String subSportKey = getSubSportKey();
        String name;
        switch (subSportKey) {
        case "kite":
        case "wind":
            name = "Tack";
            break;
        case "wake":
            name = "Set";
            break;
        case "snow":
        case "mountain_bike":
            name = "Run";
            break;
        default:
            name = "Wave";
            break;
        }
        return name;
    }

    public List<TrackSegment> getTrackSegments() {
        return trackSegments;
    }

    /**
     * Stores the list and returns the total point count over all segments; segments with 10 and 5
     * points give 15. The list must not be null.
     */
    public int setTrackSegments(List<TrackSegment> trackSegments) {
        this.trackSegments = trackSegments;
        int count = 0;
        for (TrackSegment trackSegment : trackSegments) {
            count += trackSegment.getPoints().size();
        }
        return count;
    }

    public List<TrackSegment> getPaddleSegments() {
        return paddleSegments;
    }

    /**
     * Returns -1 for a null list, which is stored but leaves the chart untouched; otherwise the
     * header rebuilds its chart and the first adapter item is redrawn to show it.
     */
    public int setPaddleSegments(List<TrackSegment> paddleSegments) {
        this.paddleSegments = paddleSegments;
        int pointsCount = -1;
        if (paddleSegments != null) {
            pointsCount = bigStatsHeaderView.setupChartWithPaddle();
            allItemsAdapter.notifyItemChanged(0);
        }
        return pointsCount;
    }

    /**
     * Does nothing when no listener has been set through setOnRunStatActionListener.
     */
    public void onRunStatClick(RunEventStatType statType) {
        if (onRunStatActionListener != null) {
            onRunStatActionListener.onClick(statType);
        }
    }

    public SlidingUpPanelLayout getSlidingPanel() {
        return slidingPanel;
    }

    public void setSlidingPanel(SlidingUpPanelLayout slidingPanel) {
        this.slidingPanel = slidingPanel;
    }

    public interface OnRunStatActionListener {
        void onClick(RunEventStatType type);
    }
}
