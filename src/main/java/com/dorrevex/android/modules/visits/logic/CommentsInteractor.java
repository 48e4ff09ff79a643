/*
 * Bridges the library comments interactor to a CommentsInteractorOutput. Load and post requests go
 * straight to the library object, and its loading and change callbacks reach the output only while
 * one is attached between onResume and onPause; callbacks arriving outside that window are
 * dropped.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.trace.lib.Comment;
import com.sytevel.trace.lib.CommentsInteractorListener;

import java.util.ArrayList;

public class CommentsInteractor extends CommentsInteractorListener {
	
	private Context context;
	private CommentsInteractorOutput output;
	/**
	 * Created with this object as its listener when the instance is built, so callbacks can come
	 * as soon as a request is made.
	 */
	private com.sytevel.trace.lib.CommentsInteractor cppInteractor = AppConfig.getApiInstance().createCommentsInteractor(this);

	public CommentsInteractor() {
	}

	public void onResume(Context context, CommentsInteractorOutput output){
		this.context = context;
		this.output = output;
	}
	
	public void onPause(){
		context = null;
		output = null;
	}

	public void loadEvent(long storyId) {
		cppInteractor.load(storyId);
	}

	public void addNewComment(long visitId, long storyId, String message) {
		// Only the story id and the message are passed on.
		cppInteractor.commentOnStory(storyId, message);
	}

	@Override
	public void onCommentsChanged(ArrayList<Comment> comments) {
		if (output != null) {
			output.eventLoaded(comments);
		}
	}

	@Override
	public void onLoadingStarted() {
		if (output != null) {
			output.startLoading();
		}
	}

	@Override
	public void onLoadingCompleted() {
		if (output != null) {
			output.stopLoading();
		}
	}
}
