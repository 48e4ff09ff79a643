/*
 * Fills a surf conditions row from the weather attached to the visit that the presenter currently
 * holds. Wave height, wave period and tide are each formatted through the unit converter with the
 * app-wide imperial setting, using the unit kinds height, time and distance.
 */
package com.dorrevex.android.modules.visits.holders;

import android.view.View;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.VisitStatType;
import com.dorrevex.android.modules.visits.logic.VisitStatsPresenter;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.VisitWeather;

public class SurflineHolder extends BaseStatHolder {

    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    private TextView textView4;
    private VisitStatsPresenter presenter;

    public SurflineHolder(View itemView, VisitStatsPresenter presenter) {
        super(itemView);
        textView1 = (TextView) itemView.findViewById(R.id.surfline_value1);
        textView2 = (TextView) itemView.findViewById(R.id.surfline_value2);
        textView3 = (TextView) itemView.findViewById(R.id.surfline_value3);
        textView4 = (TextView) itemView.findViewById(R.id.surfline_value4);
        this.presenter = presenter;
    }

    @Override
    public void bind(VisitStatType statType, int pos) {
        VisitData visitData = presenter.getVisit();
        // When there is no visit or it has no weather, the views are left untouched, so they keep
        // whatever text they showed before.
        if (visitData != null && visitData.hasWeather()) {
            // Read on every bind, so a change of unit system shows up the next time the row is
            // bound.
            boolean isImperial = AppConfig.getApiInstance().isImperial();
            VisitWeather weather = visitData.getWeather();

            textView1.setText(TraceUnitConverter.formatValue(weather.getWaveHeight(), "height", isImperial, true));
            textView3.setText(TraceUnitConverter.formatValue(weather.getWavePeriod(), "time", isImperial, true));
            textView4.setText(TraceUnitConverter.formatValue(weather.getTide(), "distance", isImperial, true));
        }
    }
}
