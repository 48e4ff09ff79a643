/*
 * Loads the three resource arrays and the unit system once, in the constructor. displayLabels then
 * walks the caller's view arrays by index, and subclasses fill values through displayValues using
 * the protected formats and keys. Index i in every array means the same column, so the resource
 * arrays must stay aligned.
 */
package com.sytevel.common.stores;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.core.stores.TraceUnitConverter;

/**
 * Fills a row of views from three parallel string arrays: the column labels, the format word of
 * each column (see TraceUnitConverter) and the stat key of each column. Subclasses say where the
 * values come from.
 */
public abstract class DisplayValuesConverter {
    private String[] labels;
    /**
     * Protected so that subclasses can read each column's format word and stat key in
     * displayValues; labels are only used here.
     */
    protected String[] formats;
    protected String[] keys;
    protected boolean isImperial;

    /**
     * The three ints are string-array resource ids. The unit system is read once here, from the
     * Api's settings, so AppConfig must be set up first.
     */
    public DisplayValuesConverter(Context context, int labels, int format, int keys) {
        Resources resources = context.getResources();
        this.labels = resources.getStringArray(labels);
        this.formats = resources.getStringArray(format);
        this.keys = resources.getStringArray(keys);
        // Read only here, so a later change of the unit setting shows only in converters built
        // after that change.
        isImperial = AppConfig.getApiInstance().isImperial();
    }

    /**
     * Writes each column's label with its unit, e.g. "Height (ft)" in imperial and "Height (m)" in
     * metric, and hides the columns that have no key. views must be at least as long as
     * textViews.
     */
    public void displayLabels(TextView[] textViews, View[] views) {
        // A column is shown only when it has both a key and a label. formats is indexed with the
        // same i, so it must be at least this long too.
        int count = Math.min(keys.length, labels.length);

        for (int i = 0; i < textViews.length; i++) {
            if (i < count) {
                if (textViews[i] != null) {
                    textViews[i].setText(TraceUnitConverter.textWithUnitType(labels[i], 0, unitFormat(formats[i]), isImperial));
                }
                if (views[i] != null) {
                    views[i].setVisibility(View.VISIBLE);
                }
            } else if (views[i] != null) {
                // Slots past count are hidden. For example, 5 views with 3 keys and 3 labels hide
                // slots 3 and 4. A null TextView still lets its View be shown.
                views[i].setVisibility(View.GONE);
            }
        }
    }

    public abstract void displayValues(TextView[] valueTextViews, ImageView[] visuals, View[] layouts, double[] values);

    /**
     * The angle markers '{' and '}' are only drawing hints, so they are dropped before the unit is
     * looked up; '+' is dropped by TraceUnitConverter itself.
     */
    private static String unitFormat(String format) {
        // Only one leading marker is removed: "{x" gives "x", while "{}x" gives "}x".
        if (format.startsWith("{") || format.startsWith("}")) {
            return format.substring(1);
        }
        return format;
    }
}
