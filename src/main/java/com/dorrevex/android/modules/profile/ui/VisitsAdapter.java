/*
 * Lists a profile's visits grouped by month, one MonthStat per row. getItemViewType and getView
 * sort rows by the stat's name. "empty" and "more" inflate a placeholder layout, "no visits
 * logged" yields a blank View, and any other name goes to getMonthView. getMonthView fills a month
 * card with one child view per visit through getVisitView. Taps on a visit reach the fragment held
 * in visitsFragment, the "more" button uses the handler from setOnMoreClickListener, and month
 * rows recycle through a ProfileMonthViewHolder kept as the view tag.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevex.android.common.models.MonthStat;
import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Visit;

import java.util.ArrayList;

public class VisitsAdapter extends ArrayAdapter<MonthStat> {


    /**
     * Receives visitSelected when a visit child is tapped; while it is null, taps do nothing.
     */
    public VisitsFragment visitsFragment;

    /**
     * When false, newly inflated month rows hide their stats container; it is read only at
     * inflation, so changing it later leaves rows already built as they were.
     */
    public boolean me = true;
    /**
     * Shared loader singleton that getVisitView uses to put session sheet images into each visit
     * child.
     */
    private ImageLoader imageLoader;

    public VisitsAdapter(Context context) {

        // Starts with an empty list, so the adapter holds no rows until items are added; the zero
        // resource ids go unused because getView builds every row itself.
        super(context, 0, 0, new ArrayList < MonthStat > ());
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public int getViewTypeCount() {
        // Type 1 is the "empty", "more" and "no visits logged" placeholders and type 0 is everything else, so
        // getItemViewType must only return 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Matching ignores case, so a name such as "More" also counts as a placeholder.
        MonthStat stat = getItem(position);
        // Placeholder rows ("empty", "more" and "no visits logged") get their own type,
        // month rows use the default one.
        return stat.name.equalsIgnoreCase("empty")
                || stat.name.equalsIgnoreCase("more")
                || stat.name.equalsIgnoreCase("no visits logged")
                ? 1 : 0;
    }


    /**
     * Checks the same three names as getItemViewType, in the same case-insensitive way, so each
     * row gets a view of the type it reports. Placeholder rows are built fresh on each call, and
     * only month rows pass convertView on.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        final MonthStat stat = getItem(position);
        if (stat.name.equalsIgnoreCase("empty")) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_profile_empty, null);
        } else if (stat.name.equalsIgnoreCase("more")) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_profile_empty, null);
            // The "more" row reuses the empty layout, hiding the get-started element and showing
            // the more button in its place.
            v.findViewById(R.id.pempty_get_started).setVisibility(View.GONE);
            View btnMore = v.findViewById(R.id.pempty_more);
            btnMore.setVisibility(View.VISIBLE);
            // If no listener has been set yet, the button is shown without a click handler.
            if (onMoreClickListener != null) {
                btnMore.setOnClickListener(onMoreClickListener);
            }
        } else if (stat.name.equalsIgnoreCase("no visits logged")) {
            // A bare View fills the row so nothing is drawn for it.
            v = new View(getContext());
        } else {
            v = getMonthView(position, convertView, parent);
        }
        return v;
    }

    /**
     * Set through setOnMoreClickListener and read each time a "more" row is built.
     */
    private View.OnClickListener onMoreClickListener;

    /**
     * Builds or refreshes a month card. A convertView here comes from a month row, since only
     * month rows have view type 0, so its tag is the holder stored at the end of this method.
     */
    public View getMonthView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ProfileMonthViewHolder holder = null;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_item_profile_month, null);
            if (!me) {
                ((LinearLayout) v.findViewById(R.id.ll_month_stats_container)).setVisibility(View.GONE);
            }
        } else {
            holder = (ProfileMonthViewHolder) v.getTag();
        }


        // A holder is made once per inflated view and stored as its tag at the end, so later calls
        // for that view skip these lookups.
        if (holder == null) {
            holder = new ProfileMonthViewHolder();
            holder.monthHeaderLabel = (TextView) v.findViewById(R.id.txt_month_header);
            holder.txtMonthStat1 = (TextView) v.findViewById(R.id.txt_month_stat1);
            holder.txtMonthStat1Label = (TextView) v.findViewById(R.id.txt_month_stat1_label);
            holder.txtMonthStat2 = (TextView) v.findViewById(R.id.txt_month_stat2);
            holder.txtMonthStat2Label = (TextView) v.findViewById(R.id.txt_month_stat2_label);
            holder.txtMonthStat3 = (TextView) v.findViewById(R.id.txt_month_stat3);
            holder.txtMonthStat3Label = (TextView) v.findViewById(R.id.txt_month_stat3_label);
            holder.txtMonthStat4 = (TextView) v.findViewById(R.id.txt_month_stat4);
            holder.txtMonthStat4Label = (TextView) v.findViewById(R.id.txt_month_stat4_label);
            holder.visitContainer = (LinearLayout)v.findViewById(R.id.visits_container);
        }

        MonthStat stat = getItem(position);

        // Cache key of month name, visit count and the hash code of the visits list.
        // A recycled view with an equal key (ignoring case) keeps its current visit children
        // unchanged.
        final String viewHash = stat.name + "-" + stat.visits.size() + "-" + stat.visits.hashCode();

        // The header is set on every call, even when the visit children are kept from the cache.
        holder.monthHeaderLabel.setText(stat.name.toUpperCase() + " " + getContext().getString(R.string.profile_month_header_suffix));

        // For a month named March with 3 visits the key is "March-3-" followed by the list's hash
        // code; if the recycled view last showed the same key, its children already match and the
        // rebuild is skipped.
        if (holder.viewHash != null && holder.viewHash.equalsIgnoreCase(viewHash)) {
            Log.d("DorreVex", "Skipped profile view cached");
        } else {

            // The key is recorded before the children are rebuilt, so the next call with the same
            // month skips this work.
            holder.viewHash = viewHash;

            //Remove more views than visits
            while (holder.visitContainer.getChildCount() > stat.visits.size()) {
                // Children are removed from the end one at a time; with 5 children and 2 visits, 3
                // passes leave 2.
                View subView = holder.visitContainer.getChildAt(holder.visitContainer.getChildCount() - 1);
                holder.visitContainer.removeView(subView);
            }
            //Add more views to LinearLayout if necessary ( visits list bigger than number of views we have)
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Children are inflated until the count equals the visit count, so with 0 children and
            // 2 visits two are added and existing children are reused in place.
            while (holder.visitContainer.getChildCount() < stat.visits.size()) {
                LinearLayout subView = (LinearLayout) vi.inflate(R.layout.profile_visit_item, null);
                subView.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes raw pixels, so this is 6 px on each side, not 6 dp.
                layoutParams.setMargins(6, 6, 6, 6);
                holder.visitContainer.addView(subView, layoutParams);
            }

            //Populate views
            int i = 0;
            for (final Visit visit : stat.visits) {

                // Child i lines up with the i-th visit because the loops above made the two counts
                // equal.
                View visitView = holder.visitContainer.getChildAt(i);
                visitView = getVisitView(visit, visitView);

                visitView.setBackgroundResource(R.drawable.profile_sub_visit_bg);

                // A new listener replaces any earlier one on the reused child, binding it to the
                // current visit.
                visitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (visitsFragment != null) {
                            visitsFragment.visitSelected(visit);
                        }
                    }
                });


                i++;
            }
        }

        // Storing the holder lets the next recycle of this view find its cache key.
        v.setTag(holder);
        return v;
    }

    /**
     * Fills one visit child with its date, session sheet image and location, and tags it with the
     * visit. Any exception is printed and caught here, so the view is still returned, possibly
     * only partly filled.
     */
    public View getVisitView(Visit visit, View view) {
        try {

            TextView date = (TextView) view.findViewById(R.id.dayDate);
            date.setText(TraceUnitConverter.formattedTinyDateString(visit.getVisitDate()));


            ImageView imgSessionSheet = (ImageView) view.findViewById(R.id.img_session_sheet);
            imageLoader.displayImage(visit.getSessionSheetUrl(), imgSessionSheet);

            TextView resortLocation = (TextView) view.findViewById(R.id.dayPlace);
            // The location text is shown after an at sign.
            resortLocation.setText("@" + ValueHelper.locationString(visit.getLocationName(),getContext()));

            view.setTag(visit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void setOnMoreClickListener(View.OnClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    /**
     * Keeps one month view's child views together with the key of the visits it last rendered.
     */
    static class ProfileMonthViewHolder {
        TextView monthLabel;
        TextView monthHeaderLabel;
        TextView txtMonthStat1;
        TextView txtMonthStat1Label;
        TextView txtMonthStat2;
        TextView txtMonthStat2Label;
        TextView txtMonthStat3;
        TextView txtMonthStat3Label;
        TextView txtMonthStat4;
        TextView txtMonthStat4Label;
        /**
         * Null until the first rebuild, so a fresh holder never matches a key and always rebuilds.
         */
        String viewHash;
        LinearLayout visitContainer;
    }


}
