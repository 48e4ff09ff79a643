/*
 * Writes one run event's stats into a row of value views, using the key and format arrays held by
 * the base converter. set must be called with the event first, and an angle visualizer is needed
 * whenever a shown format starts with a brace.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.models.RunEventData;
import com.dorrevex.android.modules.visits.AngleVisualizer;
import com.sytevel.common.stores.DisplayValuesConverter;
import com.sytevel.core.stores.TraceUnitConverter;

public class RunEventDisplayConverter extends DisplayValuesConverter {
    private RunEventData event;
    private AngleVisualizer angleVisualizer;

    public RunEventDisplayConverter(Context context, int labels, int format, int keys) {
        super(context, labels, format, keys);
    }

    public RunEventDisplayConverter set(RunEventData event) {
        this.event = event;
        return this;
    }

    @Override
    public void displayValues(TextView[] valueTextViews, ImageView[] visuals, View[] layouts, double[] values) {
        // Only min(views, keys) slots get values: with 5 views and 3 keys, slots 0 to 2 are filled
        // and the layouts of 3 and 4 are hidden, so layouts must be at least as long as
        // valueTextViews.
        int keysLen = valueTextViews.length > keys.length ? keys.length : valueTextViews.length;

        for (int i = 0; i < valueTextViews.length; i++) {
            TextView view = valueTextViews[i];
            if (i < keysLen) {
                // A stat missing from the event shows as 0.
                double value = getValueDouble(event, i, 0);
                view.setText(TraceUnitConverter.formatValue(value, formats[i], isImperial, false));
                layouts[i].setVisibility(View.VISIBLE);
                // A null visual slot is skipped.
                if (visuals[i] != null) {
                    // "{" draws the value as an angle and "}" draws its negation, so 30 becomes
                    // -30.
                    if (formats[i].startsWith("{")) {
                        visuals[i].setVisibility(View.VISIBLE);
                        visuals[i].setImageBitmap(angleVisualizer.getAngleBitmap(value));
                    } else if (formats[i].startsWith("}")) {
                        visuals[i].setVisibility(View.VISIBLE);
                        visuals[i].setImageBitmap(angleVisualizer.getAngleBitmap(-value));
                    } else {
                        visuals[i].setVisibility(View.GONE);
                    }
                }
            } else {
                layouts[i].setVisibility(View.GONE);
            }
        }
    }

    public double getValueDouble(RunEventData event, int idx, double defVal) {
        return event.getEventStats().getDValue(keys[idx], defVal);
    }

    public void setAngleVisualizer(AngleVisualizer angleVisualizer) {
        this.angleVisualizer = angleVisualizer;
    }
}
