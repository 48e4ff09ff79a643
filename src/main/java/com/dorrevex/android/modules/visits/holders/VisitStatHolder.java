/*
 * Binds one stat row: its label, its value and unit converted to the current unit system, a
 * personal-record flag, and a locked or unlocked look. The record comes from the presenter's
 * records provider, looked up by the row's stat key, and the presenter also serves as the click
 * handler for locked rows.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.VisitStatView;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.StatProgression;

public class VisitStatHolder extends BaseStatHolder {
    VisitStatView statView;
    VisitStatsPresenter presenter;
    int colorBg1;
    int colorBg2;

    public VisitStatHolder(View itemView, VisitStatsPresenter presenter) {
        super(itemView);
        // The row view itself must be a VisitStatView; any other view fails this cast.
        statView = (VisitStatView) itemView;
        colorBg1 = statView.getResources().getColor(R.color.trace_white);
        colorBg2 = statView.getResources().getColor(R.color.trace_off_white);
        this.presenter = presenter;
    }

    @Override
    public void bind(VisitStatType statType, int position) {
        // Alternating stripes: odd positions get off-white and even ones white, so position 3 is
        // off-white.
        statView.setBackgroundColor(position % 2 == 1 ? colorBg2 : colorBg1);
        statView.getNameTextView().setText(statType.label);
        TraceUnitConverter.setTextValue(statView.getValueTextView(), statView.getUnitTextView(),
                statType.value, statType.format, AppConfig.getApiInstance().isImperial());
        statView.setVisibility(View.VISIBLE);

        StatProgression progression = presenter.getPersonalRecordsProvider().getProgressionByStat(statType.key);
        double currentPR = progression != null ? progression.getPersonalRecordValue() : 0;

        // The flag needs a positive record and a positive value at least equal to it, so a tie
        // counts: record 12.5 and value 12.5 shows the flag, while a missing progression gives a
        // record of 0 and the empty icon.
        if (currentPR <= statType.value && currentPR > 0 && statType.value > 0) {
            statView.getPersonalRecordView().setImageResource(R.drawable.prflag);
        } else {
            statView.getPersonalRecordView().setImageResource(R.drawable.icon_pr_empty);
        }

        // Both branches set all three views and the listener, so a view bound earlier in the other
        // state does not keep it.
        if (statType.locked) {
            statView.getUnitTextView().setVisibility(View.GONE);
            statView.getValueTextView().setVisibility(View.GONE);
            statView.getLockedView().setVisibility(View.VISIBLE);
            statView.setOnClickListener(presenter);
        } else {
            statView.getLockedView().setVisibility(View.GONE);
            statView.getValueTextView().setVisibility(View.VISIBLE);
            statView.getUnitTextView().setVisibility(View.VISIBLE);
            statView.setOnClickListener(null);
        }
    }
}
