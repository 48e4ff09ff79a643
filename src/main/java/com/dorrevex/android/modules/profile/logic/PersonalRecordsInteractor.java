/*
 * Connects an API ProfileInteractor to a PersonalRecordsInteractorOutput. setup records the user
 * and sub-sport, reads the unit preference, creates the interactor with this object as its
 * listener and sets its sport, so setup must run before loadUser or loadStatProgressions, which
 * call the interactor. The interactor reports back through the listener overrides, which forward
 * user, progression and loading events to output only while one is set. Follower, following, sport
 * and visit events are received and dropped.
 */
package com.dorrevex.android.modules.profile.logic;

import android.content.Context;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.trace.lib.ProfileInteractor;
import com.sytevel.trace.lib.ProfileInteractorListener;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.Visit;

import java.util.ArrayList;

public class PersonalRecordsInteractor extends ProfileInteractorListener{
    private Context context;
    private long userId;
    private String subSportKey;
    private boolean imperial;
    private boolean isMe;
    private ProfileInteractor interactor;

    private PersonalRecordsInteractorOutput output;

    public void setup(long userId, String subSportKey) {
        this.userId = userId;
        this.subSportKey = subSportKey;

        // isMe is reset to false on every setup.
        isMe = false;

        // Read once here, so a unit change after setup is not seen until setup runs again.
        imperial = AppConfig.getApiInstance().isImperial();
        interactor = AppConfig.getApiInstance().createProfileInteractor(userId, this);


        // Snow builds give the interactor a Sport with empty key and name. Other builds use
        // subSportKey for both, e.g. "kayak" becomes Sport("kayak", "kayak").
        interactor.setSport(AppConfig.isSnowApp() ? new Sport("", "") : new Sport(subSportKey, subSportKey));
    }

    public void tearDown() {
        
    }


    public void loadUser() {
        interactor.reload();
    }

    public void loadStatProgressions(int daysAmount) {

        interactor.loadStatProgressions(daysAmount);
    }



    /**
     * Getters and Setters
     */
    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public PersonalRecordsInteractorOutput getOutput() {
        return output;
    }

    public void setOutput(PersonalRecordsInteractorOutput output) {
        this.output = output;
    }

    public boolean isImperial() {
        return imperial;
    }

    @Override
    public void onFollowersChanged(long count) {

    }

    @Override
    public void onUserChanged(User user) {
        if (output != null) {
            output.userLoaded(user);
        }
    }

    @Override
    public void onSportChanged(Sport sp) {

    }

    @Override
    public void onFollowingChanged(long count) {

    }

    @Override
    public void onVisitsChanged(ArrayList<Visit> visits) {

    }

    @Override
    public void onStatProgressionsChanged(ArrayList<StatProgression> progressions) {
        if (output != null) {
            // Regular progressions and personal records both reach the output through
            // statProgressionsLoaded as arrays, so the output cannot tell which callback produced
            // them.
            output.statProgressionsLoaded(progressions.toArray(new StatProgression[progressions.size()]));
        }
    }

    @Override
    public void onPersonalRecordsLoaded(ArrayList<StatProgression> progressions) {
        if (output != null) {
            output.statProgressionsLoaded(progressions.toArray(new StatProgression[progressions.size()]));
        }
    }

    @Override
    public void onLoadingStarted() {
        if (output != null) {
            output.onLoadingStarted();
        }
    }

    @Override
    public void onLoadingCompleted() {
        if (output != null) {
            output.onLoadingCompleted();
        }
    }

    @Override
    public ArrayList<StatInfo> statConfigForSport(Sport sport) {
        // With no output attached the interactor gets an empty stat list rather than null.
        return output == null ? new ArrayList<StatInfo>() : output.getStatsForSport(sport);
    }
}
