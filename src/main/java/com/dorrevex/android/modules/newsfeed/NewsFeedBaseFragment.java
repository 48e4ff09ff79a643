/*
 * Declares the shared contract for news-feed fragments: a public params bundle plus refresh and
 * sub-sport hooks that do nothing unless a subclass overrides them.
 */
package com.dorrevex.android.modules.newsfeed;

import android.os.Bundle;

import com.dorrevex.android.common.BaseFragment;

public abstract class NewsFeedBaseFragment extends BaseFragment {
    public Bundle params;

    public void startRefreshing() {}
    public void stopRefreshing() {}
    public void chooseSubSport(String subSportType){}
}
