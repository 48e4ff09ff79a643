/*
 * Wraps an API ProfileInteractor for a user profile screen and forwards its data to a
 * UserProfileInteractorOutput. setup creates the interactor with this object as listener, so it
 * must run before any method that uses profileInteractor. loadAll starts a load and immediately
 * pushes what the interactor already holds: the user, recent visits, stat progressions and
 * personal records. Listener callbacks then push updates, marking personal records with isPR =
 * true, and keep a loading flag. Follow, unfollow, sport and isMe calls are passed straight to the
 * interactor.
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

public class UserProfileInteractor extends ProfileInteractorListener{
    private Context context;
    private long userId;
    private boolean loading = false;
    private boolean imperial;
    private ProfileInteractor profileInteractor;
    private UserProfileInteractorOutput output;

    public UserProfileInteractor(Context context) {
        this.context = context;
    }

    public void setup(long userId) {
        this.userId = userId;

        imperial = AppConfig.getApiInstance().isImperial();
        profileInteractor = AppConfig.getApiInstance().createProfileInteractor(userId, this);
    }

    public void tearDown() {
        // Stops the interactor's work. It needs setup to have created profileInteractor.
        profileInteractor.forceStop();
    }

    public void loadAll() {
        profileInteractor.load();
        // Pushed right after load is requested, so the output first receives whatever data the
        // interactor holds at that moment.
        updateAll();
    }

    private void updateAll() {
        if (output != null) {
            output.userLoaded(profileInteractor.user());
            output.visitsLoaded(profileInteractor.recentVisits());
            // The same output method is called twice: false for regular progressions, then true
            // for personal records.
            output.statProgressionsLoaded(profileInteractor.statProgressions().toArray(new StatProgression[0]), false);
            output.statProgressionsLoaded(profileInteractor.personalRecords().toArray(new StatProgression[0]), true);
        }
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
        if (output != null) {
            // Ignores the visits argument and reads recentVisits from the interactor instead.
            output.visitsLoaded(profileInteractor.recentVisits());
        }
    }

    @Override
    public void onStatProgressionsChanged(ArrayList<StatProgression> progressions) {
        if (output != null) {
            output.statProgressionsLoaded(progressions.toArray(new StatProgression[progressions.size()]), false);
        }
    }

    @Override
    public void onPersonalRecordsLoaded(ArrayList<StatProgression> progressions) {
        if (output != null) {
            output.statProgressionsLoaded(progressions.toArray(new StatProgression[progressions.size()]), true);
        }
    }

    @Override
    public void onLoadingStarted() {
        // loading is true from the start callback until the completion callback, whether or not an
        // output is attached.
        loading = true;
        if (output != null) {
            output.startLoading();
        }
    }

    @Override
    public void onLoadingCompleted() {
        loading = false;
        if (output != null) {
            output.stopLoading();
        }
    }

    @Override
    public ArrayList<StatInfo> statConfigForSport(Sport sport) {
        // Unlike the other callbacks this one has no null check, so output must be set before the
        // interactor asks for a stat configuration.
        return output.getStatsForSport(sport);
    }

    public boolean isMe() {
        return profileInteractor.isMe();
    }

    public boolean isFollowedByCurrentUser() {
        return profileInteractor.isFollowing();
    }

    public void followFriend() {
        profileInteractor.followUser();
    }

    public void unfollowFriend() {
        profileInteractor.unfollowUser();
    }

    public void loadStatProgressions(int range, String[] exclude) {
        profileInteractor.loadStatProgressions(range);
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

    public UserProfileInteractorOutput getOutput() {
        return output;
    }

    public void setOutput(UserProfileInteractorOutput output) {
        this.output = output;
    }

    public boolean isImperial() {
        return imperial;
    }

    public Sport getSport() {
        return profileInteractor.sport();
    }

    public void setSport(Sport sp) {
        profileInteractor.setSport(sp);
    }
}
