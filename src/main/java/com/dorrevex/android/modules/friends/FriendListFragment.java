/*
 * Shows the current user's followers in a RecyclerView, wired to a FriendListPresenter that sits
 * between the fragment and a FriendListInteractor. The presenter comes from newInstance, or is
 * built in init when none was supplied. onCreateView sets up the list and progress bar and then
 * calls load. The presenter calls back onLoadingStarted, onLoadingCompleted and onFriendsChanged,
 * which toggle the progress bar and swap in a new adapter. Tapping a friend posts a navigation
 * event to that user's profile on the default EventBus.
 */
package com.dorrevex.android.modules.friends;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.core.R;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Friend;
import com.sytevel.trace.lib.FriendListInteractor;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 */
public class FriendListFragment extends BaseFragment {

    public final static String TAG = "Friends";
    private RecyclerView mRecyclerView;
    private FriendListPresenter mPresenter;
    private ProgressBar mProgressBar;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FriendListFragment() {
    }


    /**
     * Builds a fragment with an injected presenter and interactor and links both directions: the
     * presenter reads from the input and reports to the fragment. Because mPresenter is already
     * set, onCreateView skips init.
     */
    public static FriendListFragment newInstance(FriendListInteractor input, FriendListPresenter presenter) {
        FriendListFragment fragment = new FriendListFragment();
        fragment.mPresenter = presenter;
        presenter.setInput(input);
        presenter.setOutput(fragment);

        return fragment;
    }

    /**
     * Builds the default chain for the signed-in user. The interactor gets the presenter as its
     * listener, and the presenter gets the interactor as input and this fragment as output.
     */
    private void init() {
        FriendListPresenter presenter = new FriendListPresenter();
        FriendListInteractor interactor = AppConfig.getApiInstance().createFriendListInteractor(
                AppConfig.getApiInstance().currentUser().getUserId(),
                true,
                presenter);
        presenter.setInput(interactor);
        presenter.setOutput(this);
        mPresenter = presenter;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The presenter is null when the fragment came from the empty constructor, such as when
        // the system recreates it, rather than from newInstance.
        if (mPresenter == null) {
            init();
        }

        View rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);

        // Set the adapter
        View view = rootView.findViewById(R.id.flist_list);
        // If the layout's list view is not a RecyclerView, mRecyclerView stays null and
        // onFriendsChanged ignores updates.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (RecyclerView) view;
            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            mRecyclerView.setAdapter(new FriendListRecyclerViewAdapter(new ArrayList<Friend>(), this));
        }

        mProgressBar = (ProgressBar) rootView.findViewById(R.id.flist_progress);
        // load pushes the interactor's current friends to onFriendsChanged right away, so the list
        // and progress bar must be set up before this call.
        mPresenter.load();
        return rootView;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("Followers");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDefaultDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow pops the back stack; returning false for other items lets other handlers
        // process them.
        if (item.getItemId() == android.R.id.home) {
            getActivity().getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }


    public void onLoadingStarted() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void onLoadingCompleted() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Replaces the whole adapter with one over the new list instead of updating the existing one.
     */
    public void onFriendsChanged(ArrayList<Friend> friends) {
        if (mRecyclerView != null)
            mRecyclerView.setAdapter(new FriendListRecyclerViewAdapter(friends, this));
    }


    /**
     * Opens the tapped friend's profile by posting a "/profile" navigation event carrying their
     * user id.
     */
    void onListFragmentInteraction(Friend friend) {
        EventBus.getDefault().post(new NavigationEvent().path("/profile")
                .param("user_id", friend.getUserId())
                .build());
    }

}
