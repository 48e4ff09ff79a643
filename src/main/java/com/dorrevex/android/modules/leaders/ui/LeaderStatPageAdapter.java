/*
 * Shows one ViewPager page per stat name, each page a header view whose text label holds that
 * name. Pages are cached per position in an array that setNames replaces. instantiateItem reuses
 * the cached page, refreshes its text and attaches its root view, while destroyItem only detaches
 * the view. The adapter remembers the last data-set observer registered, so registering that same
 * observer again does nothing.
 */
package com.dorrevex.android.modules.leaders.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class LeaderStatPageAdapter extends PagerAdapter {

    /**
     * Starts empty, so getCount returns 0 until setNames is called.
     */
    private String [] names = new String[0];
    /**
     * Kept the same length as names, with an empty slot for each page not yet built.
     */
    private PageHolder [] holders = new PageHolder[0];
    private Context context;
    private DataSetObserver observer;

    public LeaderStatPageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Drops every cached page, so pages are inflated again for the new names; nothing is notified
     * here, so the caller must reset the pager's adapter, and a null array throws at names.length.
     */
    public void setNames(String[] names) {
        this.names = names;
        this.holders = new PageHolder[names.length];
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        PageHolder holder = (PageHolder)object;
        return (holder.rootView == view);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        PageHolder holder = (PageHolder)object;
        // The page object stays in holders, so coming back to this position reuses the inflated
        // view rather than inflating it again.
        container.removeView(holder.rootView);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // position must be below names.length, because holders was sized from the same array.
        PageHolder pageHolder = holders[position];
        if (pageHolder == null) {
            pageHolder = new PageHolder();
            pageHolder.init(context, position);

            holders[position] = pageHolder;
        }
        // A freshly built page already got its text in init; this call matters for a cached page
        // whose name may have changed.
        pageHolder.setValues(position);

        container.addView(pageHolder.rootView);
        return pageHolder;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Registering the same observer twice is skipped, and unregistering only acts on the
        // remembered observer.
        if (observer != this.observer) {
            super.registerDataSetObserver(observer);
            this.observer = observer;
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer == this.observer) {
            super.unregisterDataSetObserver(observer);
            this.observer = null;
        }
    }

    private class PageHolder {
        TextView statName;
        View rootView;

        public void init(Context context, int pos) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent; instantiateItem adds it to the pager.
            rootView = inflater.inflate(R.layout.leaderboard_header_stat, null, false);
            statName = (TextView)rootView.findViewById(R.id.lead_header_stat_txt);
            setValues(pos);
        }

        public void setValues(int pos) {
            // Reads the outer adapter's current names array, because this inner class is not
            // static.
            statName.setText(names[pos]);
        }
    }
}
