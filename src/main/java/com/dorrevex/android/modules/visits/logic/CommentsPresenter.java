/*
 * Drives a comments screen: it owns the interactor and the adapter, starts loads for the story,
 * and feeds results into the adapter or shows an alert on failure. The page must be set before
 * loading starts, since the loading callbacks call it directly, and onResume must run for results
 * to arrive, because the interactor forwards them only while this presenter is attached. A null
 * comment list marks a failed or unfinished load, and posting is refused in that state.
 */
package com.dorrevex.android.modules.visits.logic;

import android.app.AlertDialog;
import android.content.Context;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.common.stores.LinkClickableHelper;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Comment;
import com.sytevel.trace.lib.User;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CommentsPresenter implements CommentsInteractorOutput {
	
	private Context context;
	private CommentsInteractor input;
	private CommentsPage page;
	private long visitId;
    private long storyId;
	private long commentingUserId;
	private List<Comment> commentList;
	private CommentsAdapter adapter;
	/**
	 * Current user, read once at construction.
	 */
	private User me;

	private LinkClickableHelper.LinkClickListener linkClickListener = new LinkClickableHelper.LinkClickListener() {
		@Override
		public void onLinkClicked(URI uriClicked) {
			// The user id is taken from the query part of the clicked link and posted as a profile
			// navigation event, sticky so that a paused main screen routes it when it resumes.
			String userId = uriClicked.getQuery();
			EventBus.getDefault().postSticky(new NavigationEvent()
							.path("/profile")
							.param("user_id", userId)
							.build()
			);
		}
	};

    public CommentsPresenter(Context context, long currentUserId, long eventId, long storyId) {
		super();
		this.context = context;
		visitId = eventId;
		commentingUserId = currentUserId;
        this.storyId = storyId;
        input = new CommentsInteractor();
		// The adapter gets its own empty list, separate from commentList, so clearing it in
		// initList does not empty commentList before it is copied back in.
		adapter = new CommentsAdapter(context, new ArrayList<Comment>());
		adapter.setLinkClickListener(linkClickListener);
		me = AppConfig.getApiInstance().currentUser();
	}
	
    public void onResume() {
        input.onResume(context, this);
	}

	public void onPause() {
		input.onPause();
	}
	
	public void loadComments() {
        input.loadEvent(storyId);
	}

	public void startLoading() {
		page.loadingStarted();
	}

	public void stopLoading() {
		page.loadingStopped();
	}

	public void setPage(CommentsPage page) {
		this.page = page;
	}

	public void eventLoaded(List<Comment> comments) {
		// The received list is kept by reference and later appended to by newCommentAdded.
		commentList = comments;
		if(commentList != null) {
			adapter.initList(commentList);
		} else {
			adapter.clear();
			showFailedMessage(R.string.comment_load_failed_title, R.string.comment_load_failed);
		}
	}

	public CommentsAdapter getAdapter() {
		return adapter;
	}

	public User getMe() {
		return me;
	}

    public void addNewComment(String comment) {
		// Posting before a successful load shows the failure dialog instead of sending anything.
		if(commentList != null) {
			input.addNewComment(visitId, storyId, comment);
			page.clearCommentEdit();
		} else {
			showFailedMessage(R.string.new_comment_failed_title, R.string.new_comment_failed);
		}
    }

	private void showFailedMessage(int titleResourceId, int messageResourceId) {
		// Built from the context given at construction.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alert = builder.setTitle(titleResourceId)
				.setMessage(messageResourceId)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		alert.show();
	}

	@Override
	public void newCommentAdded(Comment comment) {
		if (comment != null) {
			// Appends to the list received in eventLoaded, then rebuilds the adapter from it.
			commentList.add(comment);
			adapter.initList(commentList);
			page.clearCommentEdit();
		} else {
			showFailedMessage(R.string.new_comment_failed_title, R.string.new_comment_failed);
		}
	}
}
