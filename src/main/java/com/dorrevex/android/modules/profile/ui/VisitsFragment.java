/*
 * Shows one user's visits as a pull-to-refresh list and passes user actions to a VisitsPresenter.
 * newInstance creates the fragment, resolves its user id and attaches the presenter. onResume
 * starts the presenter's load and installs its adapter, onPause stops it, and a swipe calls
 * syncVisits. The presenter reports back through setLoading and setNoResults, which drive the
 * refresh spinner and the no-results text, and a tapped visit becomes a navigation event on the
 * default EventBus.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragmentInterface;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.VisitsPage;
import com.dorrevex.android.modules.profile.logic.VisitsPresenter;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Visit;

import de.greenrobot.event.EventBus;

public class VisitsFragment extends ListFragment implements
        VisitsPage, SwipeRefreshLayout.OnRefreshListener, BaseFragmentInterface {

    private VisitsPresenter presenter;
    public static final String TAG = "VisitsList";


    private TextView noResultsView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeLayout;

    /**
     * Stays -1 until setUserId runs; newInstance always sets it.
     */
    private long userId = -1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public VisitsFragment() {
    }

    public static VisitsFragment newInstance(long profileUserId, Context context) {
        VisitsFragment f = new VisitsFragment();
        // A zero id is replaced by the signed-in user's id before the presenter is built.
        if (profileUserId == 0) {
            profileUserId = AppConfig.getApiInstance().currentUser().getUserId();
        }
        f.setUserId(profileUserId);
        // The presenter gets this fragment as its page, so its callbacks reach this instance.
        VisitsPresenter presenter = new VisitsPresenter(profileUserId, context, f);
        f.setPresenter(presenter);
        return f;
    }

    public void setPresenter(VisitsPresenter presenter) {
        this.presenter = presenter;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return "Visits";
    }

    @Override
    public boolean setupActionBar(ActionBar actionBar, LayoutInflater inflater) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle bundle) {
        // setLoading, setNoResults and the swipe handler use the fields set below, so they need
        // this method to have run first.
        View v = inflater.inflate(R.layout.fragment_default_list, null);

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        noResultsView = (TextView) v.findViewById(R.id.no_results);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        ARAnalytics.track(getActivity(), "PAGE_PROFILE");
        // When no presenter was set, as with the empty constructor alone, nothing loads and no
        // adapter is installed.
        getListView().setDividerHeight(0);
        if (presenter != null) {
            presenter.load(getActivity(), this);
            // The adapter is installed again on each resume, after the load has started.
            setListAdapter(presenter.getAdapter());
        }
    }

    @Override
    public void onPause() {
        // The presenter is stopped before super.onPause, matching the load that starts in
        // onResume.
        if (presenter != null) {
            presenter.stop();
        }
        super.onPause();
    }

    public void visitSelected(Visit visit) {
        // The user id comes from the presenter, not from the userId field.
        EventBus.getDefault().post(new NavigationEvent()
                .path("/session")
                .param("user_id", presenter.getUserId())
                .param("visit_id", visit.getVisitId())
                .build()
        );
    }

    @Override
    public void userChanged() {

    }

    @Override
    public void setLoading(boolean flag) {
        swipeLayout.setRefreshing(flag);
    }

    @Override
    public void setNoResults(boolean flag) {
        noResultsView.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        if (presenter != null) {
            presenter.syncVisits();
        }
    }
}
