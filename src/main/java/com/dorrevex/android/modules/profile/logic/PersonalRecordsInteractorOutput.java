/*
 * Callbacks that PersonalRecordsInteractor uses to pass a user, stat progressions as arrays and
 * loading start and end to its consumer, and to ask which stats a sport uses.
 */
package com.dorrevex.android.modules.profile.logic;

import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.User;

import java.util.ArrayList;

public interface PersonalRecordsInteractorOutput {
    void userLoaded(User user);
    void statProgressionsLoaded(StatProgression[] statProgressions);

    void onLoadingStarted();

    void onLoadingCompleted();
    ArrayList<StatInfo> getStatsForSport(Sport sport);
}
