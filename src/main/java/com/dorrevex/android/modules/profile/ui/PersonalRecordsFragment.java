/*
 * Fragment that shows personal records for one user and sub-sport. It wires a
 * PersonalRecordsHandler and a PersonalRecordsInteractor to each other in onCreate, attaches the
 * list view in onCreateView, and loads on every onResume, with teardown in onPause.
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

public class PersonalRecordsFragment extends BaseFragment {
    public static final String TAG = "PersonalRecords";

    private long userId;
    private String subSportKey;
    public ListView listView;
    private AbstractRecordsHandler handler;
    private ProgressBar progressBar;
    private PersonalRecordsInteractor interactor;

    public PersonalRecordsFragment()
    {
    }

    /**
     * userId and subSportKey are kept in fields and in the argument bundle.
     */
    public static PersonalRecordsFragment newInstance(long userId,String subSportKey)
    {
        // These fields are overwritten in onCreate from the same bundle, and the bundle is what
        // survives recreation of the fragment.
        PersonalRecordsFragment f = new PersonalRecordsFragment();
        f.userId = userId;
        f.subSportKey = subSportKey;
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
        return "Personal Records";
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

        handler = new PersonalRecordsHandler(getContext());

        interactor = new PersonalRecordsInteractor();
        interactor.setOutput(handler);
        handler.setInput(interactor);

        // The indicator touches progressBar, which is only assigned in onCreateView.
        handler.setProgressIndicator(new AbstractRecordsHandler.ProgressIndicator() {

            @Override
            public void onLoadingStarted() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingCompleted() {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_personal_records, container, false);
        // If progressions are already loaded, setListView binds them immediately.
        handler.setListView((ListView) v.findViewById(R.id.listView));

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Resolves an empty key to the current or default sub-sport and loads the matching arrays.
        // The resolved key is stored back and handed to the interactor.
        handler.setSubSport(subSportKey);
        handler.setProgressionTypes();
        subSportKey = handler.getSubSport();

        // The interactor needs its context and setup before loadStatProgressions issues the
        // request.
        interactor.setContext(getActivity());
        interactor.setup(userId,subSportKey);
        handler.loadStatProgressions();
    }

    @Override
    public void onPause()
    {
        // Balances the setup done in each onResume.
        interactor.tearDown();
        super.onPause();
    }
}
