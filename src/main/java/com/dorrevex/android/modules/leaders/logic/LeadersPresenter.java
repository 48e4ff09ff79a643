/*
 * Drives a leaderboard screen. It owns a LeaderboardInteractor created with itself as listener and
 * a LeaderboardAdapter for the rows, and it keeps the shared LeaderboardFilterBuilder's stat in
 * step with the interactor's selected stat. Interactor callbacks for loading, stats config and
 * leaders become calls on the LeadersPage and are dropped while no page is set. Stats are chosen
 * by index into the interactor's stats config, and the chosen stat's name and format are cached
 * for the UI.
 */
package com.dorrevex.android.modules.leaders.logic;

import android.content.Context;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.modules.leaders.ui.LeaderboardAdapter;
import com.sytevel.trace.lib.ChoiceItem;
import com.sytevel.trace.lib.Leader;
import com.sytevel.trace.lib.LeaderboardInteractor;
import com.sytevel.trace.lib.LeaderboardListener;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Page presenter for generic leaderboard
 */
public class LeadersPresenter extends LeaderboardListener {

    private Context context;
    private long userId;
    private LeadersPage page;
    private LeaderboardAdapter adapter;
    private LeaderboardFilterBuilder filterBuilder;
    private LeaderboardInteractor interactor;
    private String statName;
    private String statFormat;
    private boolean started = false;

    /**
     * The interactor must exist and hold its initial filter before the current stat index is
     * looked up, since both come from it. initFilter then copies that stat's name, format and key.
     */
    public LeadersPresenter(Context context, LeadersPage page, long userId, LeaderboardFilterBuilder filterBuilder) {
        this.context = context;
        this.page = page;
        this.userId = userId;
        this.adapter = new LeaderboardAdapter(context, new ArrayList<Leader>(), this);
        this.adapter.userId = userId;
        this.filterBuilder = filterBuilder;

        interactor = AppConfig.getApiInstance().createLeaderboardInteractor(userId, this);
        interactor.setInitialLeaderboardFilter(filterBuilder.build());
        int curStat = getCurrentStatIdx();
        initFilter(curStat);
    }

    /**
     * The started flag turns later resumes into no-ops, so the interactor is started once per
     * presenter.
     */
    public void onResume() {
        if (!started) {
            interactor.start();
            started = true;
        }
    }

    public void onPause() {
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public LeadersPage getPage() {
        return page;
    }

    public void setPage(LeadersPage page) {
        this.page = page;
    }

    public LeaderboardAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(LeaderboardAdapter adapter) {
        this.adapter = adapter;
    }

    public LeaderboardFilterBuilder getFilter() {
        return filterBuilder;
    }

    /**
     * Finds the selected stat's position by comparing its stat key with each entry of the stats
     * config, and returns 0 when no entry matches.
     */
    private int getCurrentStatIdx() {
        int curStat = 0;
        List<StatInfo> statTypes = interactor.statsConfig();
        StatInfo curInfo = interactor.selectedStat();
        for (int i = 0; i < statTypes.size(); i++) {
            if (statTypes.get(i).getStat().equals(curInfo.getStat())) {
                curStat = i;
                break;
            }
        }
        return curStat;
    }

    public String[] getStatNames() {
        List<StatInfo> stats = interactor.statsConfig();
        String[] names = new String[stats.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = stats.get(i).getName();
        }
        return names;
    }

    /**
     * A different index switches the stat and notifies both the page and the interactor. The same
     * index only refreshes the cached name, format and filter stat.
     */
    public void setCurrentStat(int index) {
        int curStat = getCurrentStatIdx();
        if (index != curStat) {
            statTypeChanged(index);
        } else {
            initFilter(index);
        }
    }

    public int getCurrentStatIndex() {
        return getCurrentStatIdx();
    }

    /**
     * Initialize filter and other fields
     */
    private void initFilter(int curStat) {
        // Out-of-range indexes wrap around. With three stats, any index of 3 or more becomes 0 and
        // any negative index becomes 2, so stepping past either end cycles.
        List<StatInfo> statInfos = interactor.statsConfig();
        if (curStat >= statInfos.size()) {
            curStat = 0;
        } else if (curStat < 0) {
            curStat = statInfos.size() - 1;
        }
        StatInfo nfo = statInfos.get(curStat);
        statName = nfo.getName();
        statFormat = nfo.getFormat();
        filterBuilder.setStat(nfo.getStat());
    }

    /**
     * The fields are updated first, so the page already sees the new stat in filterChanged. The
     * stat key is then saved under the same setting key that LeaderboardFilterBuilder.save uses,
     * and a StatInfo carrying only that key (other arguments blank or false) is sent to the
     * interactor.
     */
    private void statTypeChanged(int curStat) {
        initFilter(curStat);
        if (page != null) {
            page.filterChanged();
        }

        AppConfig.getApiInstance().setStringSettingForKey("season_leaderboard_stat", filterBuilder.getStat());
        interactor.setStatFilter(new StatInfo("", filterBuilder.getStat(), "", "", false, ""));
    }

    @Override
    public void onStatsConfigChanged() {
        // The config may have changed, so the index is looked up again before the cached fields
        // are refreshed.
        initFilter(getCurrentStatIdx());
        if (page != null) {
            page.statsChanged();
        }
    }

    @Override
    public void onLeadersChanged() {
        // Null and empty leader lists both count as no results. The adapter receives the list
        // together with the current filter.
        if (page != null) {
            ArrayList<Leader> leaders = interactor.leaders();
            page.setNoResults(leaders == null || leaders.isEmpty());
            page.leadersChanged(leaders);
            adapter.initList(leaders, filterBuilder);
        }
    }

    public Leader getUserAsLeader() {
        return interactor.leaderForCurrentUser();
    }

    @Override
    public void onLoadingStarted() {
        if (page != null) {
            page.setLoading(true);
        }
    }

    @Override
    public void onLoadingCompleted() {
        if (page != null) {
            page.setLoading(false);
        }
    }

    public String getStatFormat() {
        return statFormat;
    }

    public String getStatName() {
        return statName;
    }

    public User getUser() {
        return interactor.user();
    }

    /**
     * Uses the name of the interactor's selected location item, unlike
     * LeaderboardFilterBuilder.getLocationTitle, which shows the raw location id.
     */
    public String getLocationTitle() {
        return interactor.selectedLocationFilterItem().getName();
    }

    public LeaderboardInteractor getInteractor() {
        return interactor;
    }

    public List<ChoiceItem> allLocales() {
        return interactor.availableLocations();
    }
}
