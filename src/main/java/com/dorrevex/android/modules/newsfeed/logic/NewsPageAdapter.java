/*
 * Pager adapter with two fixed pages, each a swipe-to-refresh list bound to the presenter adapter
 * at the same index. A page view is built lazily, once per position, and cached in holders.
 * destroyItem only detaches the view, and a later instantiateItem re-adds the same view.
 * Refresh-spinner changes apply to every page built so far, and a pull on any page triggers a
 * presenter refresh.
 */
package com.dorrevex.android.modules.newsfeed.logic;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;

public class NewsPageAdapter extends PagerAdapter {
    /**
     * Title order must match the presenter's adapter indices: 0 for own events, 1 for others.
     */
    private static final String [] PAGE_TITLES = {"Me", "Following"};
    /**
     * Must equal PAGE_TITLES.length, since getPageTitle and holders are indexed by position.
     */
    public static final int TOTAL_PAGES = 2;

    private PageHolder[] holders = new PageHolder[PAGE_TITLES.length];
    private NewsFeedPresenter presenter;
    private Context context;

    public NewsPageAdapter(NewsFeedPresenter presenter, Context context) {
        this.presenter = presenter;
        this.context = context;
    }

    @Override
    public int getCount() {
        return TOTAL_PAGES;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return PAGE_TITLES[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        PageHolder holder = (PageHolder)object;
        // Identity comparison against the holder's cached root view.
        return (holder.getPageView() == view);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The holder is created only on the first request for a position; later requests reuse its
        // view.
        if (holders[position] == null) {
            holders[position] = new PageHolder();
            holders[position].init(context, position);
        }
        container.addView(holders[position].getPageView());
        return holders[position];
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageHolder holder = (PageHolder)object;
        container.removeView(holder.getPageView());
    }

    public void startRefreshing() {
        // Pages never instantiated are skipped. Checking isRefreshing first avoids setting a
        // spinner to the state it already has.
        for (int i = 0; i < holders.length; i++) {
            if (holders[i] != null) {
                SwipeRefreshLayout layout = holders[i].refreshLayout;
                if (!layout.isRefreshing())
                    layout.setRefreshing(true);
            }
        }
    }

    public void stopRefreshing() {
        for (int i = 0; i < holders.length; i++) {
            if (holders[i] != null) {
                SwipeRefreshLayout layout = holders[i].refreshLayout;
                if (layout.isRefreshing())
                    layout.setRefreshing(false);
            }
        }

    }

    private class PageHolder {
        private View rootView;
        private SwipeRefreshLayout refreshLayout;
        private RecyclerView listView;

        public View getPageView() {
            return rootView;
        }

        public void init(Context context, int idx) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, because instantiateItem adds it to the container. The
            // layout root must be a SwipeRefreshLayout for the cast on the next line.
            rootView = inflater.inflate(R.layout.newsfeed, null, false);
            refreshLayout  = (SwipeRefreshLayout) rootView;
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
                @Override
                public void onRefresh() {
                    // The pull spinner is cleared at once, leaving the visible loading state to
                    // startRefreshing and stopRefreshing.
                    refreshLayout.setRefreshing(false);
                    presenter.doRefresh();
                }
            });
            listView = (RecyclerView) rootView.findViewById(R.id.newsList);
            // idx 0 binds the current user's events and idx 1 everyone else's.
            listView.setAdapter(presenter.getAdapter(idx));
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            listView.setLayoutManager(layoutManager);
        }

    }

}
