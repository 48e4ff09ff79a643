/*
 * Fragment that shows all-time totals for one user and sub-sport. It wires an AllTimeTotalsHandler
 * to a PersonalRecordsInteractor in onCreate, attaches the list in onCreateView, and starts a load
 * on each onResume that onPause tears down.
 */
package com.dorrevex.android.modules.profile.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.logic.PersonalRecordsInteractor;

public class AllTimeTotalsFragment extends BaseFragment {
    public static final String TAG = "AllTimeTotals";

    private long userId;
    private String subSportKey;
    public ListView listView;
    private AbstractRecordsHandler handler;
    private ProgressBar progressBar;
    private PersonalRecordsInteractor interactor;

    public AllTimeTotalsFragment()
    {
    }

    /**
     * userId and subSportKey are kept in the argument bundle and read back into fields in onCreate.
     */
    public static AllTimeTotalsFragment newInstance(long userId,String subSportKey)
    {
        AllTimeTotalsFragment f = new AllTimeTotalsFragment();
        Bundle args = new Bundle();
        args.putLong("userId", userId);
        args.putString("subSportKey", subSportKey);
        f.setArguments(args);
        return f;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return "All Time Totals";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            userId = args.getLong("userId");
            subSportKey = args.getString("subSportKey");
        }

        // Handler and interactor reference each other: the interactor reports to the handler, and
        // the handler sends load requests to the interactor.
        handler = new AllTimeTotalsHandler(getContext());
        handler.setProgressIndicator(new AbstractRecordsHandler.ProgressIndicator() {

            @Override
            public void onLoadingStarted() {
                // progressBar is only assigned in onCreateView, after this indicator is installed.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCompleted() {
                progressBar.setVisibility(View.GONE);
            }
        });

        interactor = new PersonalRecordsInteractor();
        interactor.setOutput(handler);
        handler.setInput(interactor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_personal_records, container, false);
        handler.setListView((ListView) v.findViewById(R.id.listView));

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A null or empty key is resolved here to the current or default sub-sport. The resolved
        // key is copied back so the interactor is set up with it.
        handler.setSubSport(subSportKey);
        handler.setProgressionTypes();
        subSportKey = handler.getSubSport();

        // Context and setup must come before loadStatProgressions, which immediately asks the
        // interactor for data.
        interactor.setContext(getActivity());
        interactor.setup(userId,subSportKey);
        handler.loadStatProgressions();
    }

    @Override
    public void onPause()
    {
        // Each resume sets the interactor up again, so pausing tears it down to keep the two
        // paired.
        interactor.tearDown();
        super.onPause();
    }
}
