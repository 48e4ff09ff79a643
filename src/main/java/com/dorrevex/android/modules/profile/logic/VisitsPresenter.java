/*
 * Loads a user's visits through an API ProfileInteractor, groups them by month into a
 * VisitsAdapter and switches the VisitsPage's loading and no-results states. The interactor calls
 * a ProfileInteractorListenerStub rather than the presenter. stop detaches the presenter from the
 * stub, so later callbacks do nothing, and load attaches it again, redraws from the visits the
 * interactor already holds and requests up to 100 more. Each visits change rebuilds the adapter
 * from interactor.allVisits, not from the callback's list. A trailing "more" row is shown until
 * loadMore is called, which requests up to 500 visits.
 */
package com.dorrevex.android.modules.profile.logic;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.MonthStat;
import com.dorrevex.android.modules.profile.ui.VisitsAdapter;
import com.dorrevex.android.modules.profile.ui.VisitsFragment;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.ProfileInteractor;
import com.sytevel.trace.lib.ProfileInteractorListener;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.StatInfo;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.Visit;

import java.util.ArrayList;
import java.util.List;

public class VisitsPresenter extends ProfileInteractorListener {
    private Context context;
    private VisitsAdapter adapter;
    private ProfileInteractor interactor;
    private VisitsPage visitsPage;
    private long userId;
    /**
     * True until loadMore runs. After that, rebuilt lists no longer end with a "more" row.
     */
    private boolean needMore = true;
    private ProfileInteractorListenerStub stub;

    public VisitsPresenter(long uid, Context context, VisitsPage vp) {
        this.context = context;
        visitsPage = vp;
        adapter = new VisitsAdapter(context);
        // The adapter is marked as the current user's own list when uid matches the signed-in
        // user's id.
        adapter.me = uid == AppConfig.getApiInstance().currentUser().getUserId();
        // vp must be a VisitsFragment, or this cast throws ClassCastException.
        adapter.visitsFragment = (VisitsFragment)vp;
        adapter.setOnMoreClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMore(500);
            }
        });
        this.userId = uid;

        // The interactor is given the stub rather than this presenter, so callbacks can be cut off
        // by clearing the stub's outer.
        stub = new ProfileInteractorListenerStub();
        stub.setOuter(this);

        interactor = AppConfig.getApiInstance().createProfileInteractor(uid, stub);
    }

    public Context getContext() {
        return context;
    }

    public VisitsAdapter getAdapter() {
        return adapter;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * After stop, context and visitsPage are null. Because the stub is detached as well, a late
     * callback never reaches methods that would use the null page.
     */
    public void stop() {
        context = null;
        visitsPage = null;
        interactor.forceStop();

        stub.setOuter(null);
    }

    public void load(Activity activity, VisitsPage vp) {
        this.context = activity;
        this.visitsPage = vp;
        stub.setOuter(this);
        // The argument is unused by onVisitsChanged, which reads the interactor's visits.
        // visitsPage must already be set here because that method calls it.
        onVisitsChanged(null);
        interactor.loadVisitsOnly(100L);
    }

    /** Forwards interactor callbacks to the presenter while one is attached. */
    private static class ProfileInteractorListenerStub extends ProfileInteractorListener {
        private VisitsPresenter outer;

        @Override
        public void onFollowersChanged(long count) {
            if (outer != null) {
                outer.onFollowersChanged(count);
            }
        }

        @Override
        public void onUserChanged(User user) {
            if (outer != null) {
                outer.onUserChanged(user);
            }
        }

        @Override
        public void onSportChanged(Sport sp) {
            if (outer != null) {
                outer.onSportChanged(sp);
            }
        }

        @Override
        public void onFollowingChanged(long count) {
            if (outer != null) {
                outer.onFollowingChanged(count);
            }
        }

        @Override
        public void onVisitsChanged(ArrayList<Visit> visits) {
            if (outer != null) {
                outer.onVisitsChanged(visits);
            }
        }

        @Override
        public void onStatProgressionsChanged(ArrayList<StatProgression> progressions) {
            if (outer != null) {
                outer.onStatProgressionsChanged(progressions);
            }
        }

        @Override
        public void onPersonalRecordsLoaded(ArrayList<StatProgression> progressions) {
            if (outer != null) {
                outer.onPersonalRecordsLoaded(progressions);
            }
        }

        @Override
        public void onLoadingStarted() {
            if (outer != null) {
                outer.onLoadingStarted();
            }
        }

        @Override
        public void onLoadingCompleted() {
            if (outer != null) {
                outer.onLoadingCompleted();
            }
        }

        @Override
        public ArrayList<StatInfo> statConfigForSport(Sport sport) {
            // Returns null rather than an empty list while no presenter is attached.
            return outer == null ? null : outer.statConfigForSport(sport);
        }

        public void setOuter(VisitsPresenter outer) {
            this.outer = outer;
        }
    }

    public void loadMore(int limit) {
        interactor.loadVisitsOnly(limit);
        // Cleared as soon as more visits are requested, so the next rebuild omits the "more" row.
        needMore = false;
    }

    public void syncVisits() {
        interactor.reload();
    }

    protected void fillMonthStats(List<Visit> visits) {
        List<MonthStat> monthStats = new ArrayList<MonthStat>();
        // Months appear in the order their first visit appears, and visits keep their order within
        // a month. Visits dated March, March, February give [March (2), February (1)]. Each visit
        // scans the months found so far.
        for (Visit visit : visits) {
            MonthStat monthStat = null;
            String monthName = TraceUnitConverter.monthName(visit.getVisitDate());
            String monthKey = TraceUnitConverter.monthKey(visit.getVisitDate());

            for (MonthStat ms : monthStats) {
                // Month keys are compared ignoring case.
                if (ms.key.equalsIgnoreCase(monthKey)) {
                    monthStat = ms;
                    break;
                }
            }
            if(monthStat == null){
                monthStat = new MonthStat();
                monthStat.name = monthName;
                monthStat.key = monthKey;
                monthStats.add(monthStat);
            }
            monthStat.visits.add(visit);
        }

        // Cleared first so each call fully replaces the adapter's rows instead of appending.
        adapter.clear();
        for (MonthStat monthStat : monthStats) {
            adapter.add(monthStat);
        }

        // The loading and no-results indicators are turned off only when at least one month was
        // built.
        if (monthStats.size() > 0) {
            visitsPage.setLoading(false);
            visitsPage.setNoResults(false);
        }

        // trailing "more" entry lets the user request further visits
        if(needMore) {
            // The "more" entry has only a name: no key and no visits added.
            MonthStat moreStat = new MonthStat();
            moreStat.name = "more";
            adapter.add(moreStat);
        }
    }

    @Override
    public void onFollowersChanged(long count) {

    }

    @Override
    public void onUserChanged(User user) {
        visitsPage.userChanged();
    }

    @Override
    public void onSportChanged(Sport sp) {

    }

    @Override
    public void onFollowingChanged(long count) {

    }

    @Override
    public void onVisitsChanged(ArrayList<Visit> visits) {
        List<Visit> visitList = interactor.allVisits();
        // An empty list shows the no-results state and leaves the adapter's current rows in place.
        if(visitList.size() == 0){
            visitsPage.setNoResults(true);
        }else
            fillMonthStats(visitList);
    }

    @Override
    public void onStatProgressionsChanged(ArrayList<StatProgression> progressions) {

    }

    @Override
    public void onPersonalRecordsLoaded(ArrayList<StatProgression> progressions) {

    }

    @Override
    public void onLoadingStarted() {
        visitsPage.setLoading(true);
    }

    @Override
    public void onLoadingCompleted() {
        visitsPage.setLoading(false);
    }

    @Override
    public ArrayList<StatInfo> statConfigForSport(Sport sport) {
        // Visits need no stat configuration, so an empty list is returned.
        return new ArrayList<>();
    }
}
