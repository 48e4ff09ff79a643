/*
 * Callbacks through which LeadersPresenter updates a leaderboard screen when the filter, stats,
 * results or loading state change.
 */
package com.dorrevex.android.modules.leaders.logic;

import com.sytevel.trace.lib.Leader;

import java.util.ArrayList;

public interface LeadersPage {

    void filterChanged();

    void statsChanged();

    void leadersChanged(ArrayList<Leader> leaders);

    void setNoResults(boolean b);

    void setLoading(boolean b);
}
