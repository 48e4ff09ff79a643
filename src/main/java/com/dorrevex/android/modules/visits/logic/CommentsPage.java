/*
 * What the comments presenter asks of the screen: show or end a loading state and empty the
 * comment input.
 */
package com.dorrevex.android.modules.visits.logic;

public interface CommentsPage {

	void loadingStarted();
	void loadingStopped();
	void clearCommentEdit();
}
