/*
 * Shows the comments for a given user, visit and story id in a list inside a pull-to-refresh
 * container, with an input box for posting a new comment. The fragment is a passive page.
 * newInstance pairs it with a CommentsPresenter that owns the data and the list adapter. The
 * presenter calls back through the CommentsPage methods to clear the input and to show or hide the
 * refresh spinner. On each resume the presenter is resumed, comments are reloaded, the adapter is
 * attached and the user's avatar is loaded.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.dorrevex.android.common.BaseFragmentInterface;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.CommentsPage;
import com.dorrevex.android.modules.visits.logic.CommentsPresenter;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentsListFragment extends ListFragment
        implements CommentsPage, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, BaseFragmentInterface {
    public static final String TAG = "Comments";

    private CommentsPresenter presenter;

    private CircleImageView myAvatar;
    private EditText editComment;
    private Button buttonSend;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Build the fragment through this method. setPresenter must run before onResume, because
     * onResume dereferences the presenter.
     */
    public static CommentsListFragment newInstance(Context context, long userId, long visitId, long storyId) {
        CommentsListFragment fragment = new CommentsListFragment();
        CommentsPresenter presenter = new CommentsPresenter(context, userId, visitId, storyId);
        presenter.setPage(fragment);
        fragment.setPresenter(presenter);
        return fragment;
    }

    public CommentsListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are looked up once here and kept in fields, so the presenter's page callbacks
        // can reach them later.
        View view = inflater.inflate(R.layout.fragment_comments_list, null, false);
        myAvatar = (CircleImageView) view.findViewById(R.id.img_my_avatar);
        buttonSend = (Button) view.findViewById(R.id.btn_send);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);
        editComment = (EditText) view.findViewById(R.id.edit_comment);
        buttonSend.setOnClickListener(this);

        return view;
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
    public boolean setupActionBar(ActionBar actionBar, LayoutInflater inflater) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onResume();
        // The load starts before the adapter is attached. The presenter owns the adapter, so later
        // results reach the list through it.
        presenter.loadComments();
        setListAdapter(presenter.getAdapter());
        // The Universal Image Loader singleton loads the current user's avatar into the round
        // image asynchronously.
        ImageLoader.getInstance().displayImage(presenter.getMe().getAvatarUrl(), myAvatar);
    }

    @Override
    public void onPause() {
        // The presenter is paused before the superclass pause, the reverse of the order used in
        // onResume.
        presenter.onPause();
        super.onPause();
    }

    public void setPresenter(CommentsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onClick(View view) {
        // Empty text is ignored. The field is not cleared here; the presenter clears it through
        // clearCommentEdit.
        String text = editComment.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            presenter.addNewComment(text);
        }
    }

    @Override
    public void clearCommentEdit() {
        editComment.setText("");
    }

    @Override
    public void loadingStarted() {
        // The guards skip redundant setRefreshing calls. A swipe already shows the spinner before
        // loadingStarted arrives.
        if (!refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void loadingStopped() {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Fires on the swipe gesture, which already shows the spinner; loadingStopped hides it when
     * the presenter finishes.
     */
    @Override
    public void onRefresh() {
        presenter.loadComments();
    }
}
