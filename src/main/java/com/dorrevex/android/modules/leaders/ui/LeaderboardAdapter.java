/*
 * Fills the leaderboard ListView with two kinds of row. A leader whose user id is -500 gets the
 * empty layout; every other leader gets a full row with avatar, rank, name, location and formatted
 * stat value. The row whose user id equals userId is highlighted, and the rest alternate two
 * background colours. initList swaps in a new list and first takes the stat type from the filter
 * and the value format from the presenter.
 */
package com.dorrevex.android.modules.leaders.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.leaders.logic.LeaderboardFilterBuilder;
import com.dorrevex.android.modules.leaders.logic.LeadersPresenter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.stores.LeaderUtils;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Leader;
import com.sytevel.views.AutoFitTextView;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardAdapter extends ArrayAdapter<Leader> {

    /**
     * Replaced by initList from the filter's stat.
     */
    public String statType = "vertical_drop";
    /**
     * Set from outside this class; a row whose leader has this id gets the yellow highlight.
     */
    public long userId;
    /**
     * Format name handed to TraceUnitConverter.formatValue for every value cell; initList replaces
     * it.
     */
    public String statFormat = "integer";

    public ImageLoader imageLoader = ImageLoader.getInstance();
    private LeadersPresenter presenter;

    public LeaderboardAdapter(Context context, ArrayList<Leader> objects, LeadersPresenter presenter) {
        // The layout ids are 0 because getView inflates its own layouts instead of using
        // ArrayAdapter's default view.
        super(context, 0, 0, objects);
        this.presenter = presenter;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values returned by getItemViewType, so ListView only hands a recycled
        // view to a row of the same kind.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Leader lr = getItem(position);

        int type = 0;
        // -500 marks a placeholder "torn" row between rank groups
        if (lr.getUserId() == -500) {
            type = 1;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        if (getItemViewType(position) == 1) {
            view = getTornView(position, convertView);
        } else {
            view = getLeaderboardView(position, convertView);
        }
        return view;
    }

    public View getTornView(int position, View convertView) {
        View view = convertView;
        // A recycled view can be returned as is, since view types guarantee it was built from the
        // empty layout.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.leaderboard_list_item_empty, null);
        }
        return view;
    }

    public View getLeaderboardView(int position, View convertView) {
        Leader leader = getItem(position);
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.leaderboard_list_item_default, null);
        }
        // For a null item the view is returned unfilled, so a recycled view keeps the previous
        // row's contents.
        if (leader != null) {
            if (userId == leader.getUserId()) {
                view.setBackgroundColor(getContext().getResources().getColor(R.color.trace_light_yellow));
            } else {
                // The highlight takes precedence; otherwise even positions are white and odd ones
                // off-white, e.g. position 0 white, position 1 off-white.
                view.setBackgroundColor(position%2 == 0?
                        getContext().getResources().getColor(R.color.trace_white):
                        getContext().getResources().getColor(R.color.trace_off_white));
            }
            ImageView imgAvatar = (ImageView)view.findViewById(R.id.img_avatar);
            AutoFitTextView txtRank = (AutoFitTextView)view.findViewById(R.id.txt_rank);
            TextView txtName = (TextView)view.findViewById(R.id.txt_name);
            TextView txtResort = (TextView)view.findViewById(R.id.txt_resort);
            TextView txtValue = (TextView)view.findViewById(R.id.txt_value);

            // Any exception while filling the row sets all four text fields to the default
            // placeholder string.
            try {
                // Cleared first so a recycled row does not show the previous leader's avatar while
                // the new image loads.
                imgAvatar.setImageResource(android.R.color.transparent);
                imageLoader.displayImage(leader.getAvatarUrl(), imgAvatar);
                txtRank.setText(LeaderUtils.rankString(leader.getRank()));

                if (leader.getUserName() != null)
                    txtName.setText(leader.getUserName());
                else
                    txtName.setText("--");

                txtResort.setText(ValueHelper.locationString(leader.getLocationName(), getContext()));
                // Units are read on every row, so a change in the setting shows on the next
                // redraw.
                boolean isImperial = AppConfig.getApiInstance().isImperial();
                txtValue.setText(TraceUnitConverter.formatValue(leader.getStatValue(), statFormat, isImperial, true));
            } catch (Exception e) {
                txtRank.setText(R.string.default_value);
                txtName.setText(R.string.default_value);
                txtResort.setText(R.string.default_value);
                txtValue.setText(R.string.default_value);
            }
        }
        return view;
    }

    /**
     * The stat and format are set before the list changes, because clear and addAll notify the
     * list by default and the redrawn rows read statFormat; a null list leaves the adapter empty.
     */
    public void initList(List<Leader> leaders, LeaderboardFilterBuilder filter) {
        this.statType = filter.getStat();
        this.statFormat = presenter.getStatFormat();

        clear();
        if (leaders != null) {
            addAll(leaders);
        }
    }
}
