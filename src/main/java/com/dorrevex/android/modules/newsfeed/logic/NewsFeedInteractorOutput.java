/*
 * Contract through which the news-feed interactor pushes converted stories, leaderboard data and
 * loading state to its consumer, which is NewsFeedPresenter here.
 */
package com.dorrevex.android.modules.newsfeed.logic;

import com.dorrevex.android.common.models.StoryEvent;
import com.sytevel.models.wear.LeaderboardCollection;

import java.util.List;

public interface NewsFeedInteractorOutput {

	public void setEvents(List<StoryEvent> storyEvents);

    public void updatedEvent(StoryEvent visitStoryEvent);

    public void setLeaderboard(LeaderboardCollection leaderboardCollection, boolean scrollFirst);

    public void startLoading();

    public void stopLoading();
}
