/*
 * Receives a profile's data from UserProfileInteractor: the user, recent visits, and stat
 * progressions flagged as personal records or not. It also gets loading start and stop, and
 * supplies the stats for each sport.
 */
package com.dorrevex.android.modules.profile.logic;

import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.Visit;

import java.util.ArrayList;
import java.util.List;

public interface UserProfileInteractorOutput {


    void userLoaded(User user);
    void visitsLoaded(List<Visit> visits);
    void statProgressionsLoaded(StatProgression[] progressions, boolean isPR);

    void startLoading();

    void stopLoading();

    ArrayList<StatInfo> getStatsForSport(Sport sport);
}
