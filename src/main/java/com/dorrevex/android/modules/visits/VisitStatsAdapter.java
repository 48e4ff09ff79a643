/*
 * Lists a presenter's stat types, rendering overview and big-header entries with views the
 * presenter holds and every other entry as a VisitStatView row. Rows alternate background colours
 * and show the value converted to imperial or metric units by TraceUnitConverter. A row is flagged
 * as a personal record when the presenter's progression data says the value reaches the record.
 * Locked stats hide their value and send clicks to the presenter.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.StatProgression;

public class VisitStatsAdapter extends ArrayAdapter<VisitStatType> {
	private VisitStatsPresenter presenter;
	private int colorBg1, colorBg2;

	
	public VisitStatsAdapter(Context context, VisitStatsPresenter presenter) {
		// Zero layout and text-view ids are passed because getView builds every row itself instead
		// of using ArrayAdapter's default inflation.
		super(context, 0, 0, presenter.getStatTypes());
		this.presenter = presenter;
		
		this.colorBg1 = context.getResources().getColor(R.color.trace_white);
		this.colorBg2 = context.getResources().getColor(R.color.trace_off_white);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context mContext = getContext();
        VisitStatType stat = getItem(position);

        View view = null;
        // type 2: overview header, type 5: big stats header
        if (stat.type==VisitStatType.TYPE_OVERVIEW) {
            // Header rows return the same presenter-owned view on every call and ignore
            // convertView.
            view = presenter.getVisitOverviewControl().getOverview();
        } else if(stat.type == VisitStatType.TYPE_BIG_HEADER) {
            view = presenter.getBigStatsHeaderView();
        } else {
            view = convertView;
            // convertView may be a header view recycled from another position, so anything that is
            // not a VisitStatView is replaced with a new row.
            if (view == null || !(view instanceof VisitStatView)) {
                view = new VisitStatView(mContext);
            }
            VisitStatView statTv = (VisitStatView) view;
            // Odd positions get the off-white colour and even positions get white, e.g. position 3
            // is off-white.
            statTv.setBackgroundColor(position % 2 == 1 ? colorBg2 : colorBg1);
            statTv.getNameTextView().setText(stat.label);


            TraceUnitConverter.setTextValue(statTv.getValueTextView(), statTv.getUnitTextView(), stat.value, stat.format, AppConfig.getApiInstance().isImperial());
            statTv.setVisibility(View.VISIBLE);

            StatProgression sp = presenter.getPersonalRecordsProvider().getProgressionByStat(stat.key);
            // The flag needs a positive value at least equal to the recorded best, e.g. best 5.0
            // and value 5.0 shows it, while a value of 0.0 never does.
            if (sp != null && sp.getPersonalRecordValue() <= stat.value && stat.value > 0.0) {
                statTv.getPersonalRecordView().setImageResource(R.drawable.prflag);
            } else {
                statTv.getPersonalRecordView().setImageResource(R.drawable.icon_pr_empty);
            }

            // Each branch sets every visibility and the click listener explicitly, because a
            // recycled row still carries the previous stat's state.
            if (stat.locked) {
                statTv.getUnitTextView().setVisibility(View.GONE);
                statTv.getValueTextView().setVisibility(View.GONE);
                statTv.getLockedView().setVisibility(View.VISIBLE);
                // Tapping a locked row is handled by the presenter; unlocked rows clear the
                // listener so they stay inert.
                statTv.setOnClickListener(presenter);
            } else {
                statTv.getLockedView().setVisibility(View.GONE);
                statTv.getValueTextView().setVisibility(View.VISIBLE);
                statTv.getUnitTextView().setVisibility(View.VISIBLE);
                statTv.setOnClickListener(null);
            }
        }

        return view;
    }
}
