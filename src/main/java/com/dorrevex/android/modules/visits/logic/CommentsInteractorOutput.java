/*
 * Callbacks through which the comments interactor reports loading state, loaded comments and a
 * newly added comment.
 */
package com.dorrevex.android.modules.visits.logic;

import com.sytevel.trace.lib.Comment;

import java.util.List;

public interface CommentsInteractorOutput {
	void startLoading();
	void stopLoading();
	void eventLoaded(List<Comment> comments);
    void newCommentAdded(Comment comment);
}
