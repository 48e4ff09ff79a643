/*
 * Renders one jump event's four-column row through RunEventDisplayConverter twice, once with the
 * units setting metric and once imperial, and compares the label and value texts. AppConfig is
 * created from the context before any getApiInstance setting is written. showRow makes fresh views
 * for each pass and fills the labels first. It then binds the event and fills the values, and
 * returns the texts as a pair of rows: labels, then values.
 */
package com.sytevel.common.stores;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.RunEventData;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.logic.RunEventDisplayConverter;
import com.sytevel.trace.lib.VisitEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayValuesConverterTest {

    @Test
    public void jumpRowShowsLabelsAndValuesInTheChosenUnits() {
        Context context = RuntimeEnvironment.getApplication();
        // Called only for its effect of creating the AppConfig instance that the getApiInstance
        // calls below use.
        AppConfig.getInstance(context);
        // The payload holds SI values: air time in seconds, height and distance in metres, speed
        // in metres per second.
        RunEventData jump = new RunEventData(new VisitEvent(1, 1, 1, 0, "jump",
                "{\"duration\":1.2,\"height\":2.0,\"distance\":12.0,\"speed\":10.0}")).init();

        // The converter is built inside showRow after each setting change, so each pass reflects
        // the units just chosen.
        AppConfig.getApiInstance().setStringSettingForKey("settings_units", "metric");
        String[][] metric = showRow(context, jump);
        AppConfig.getApiInstance().setStringSettingForKey("settings_units", "imperial");
        String[][] imperial = showRow(context, jump);

        // jump_tab_snow: Air time (seconds), Height (height), Distance (distance), Speed (speed)
        assertEquals("Air time (sec)", metric[0][0]);
        assertEquals("Height (m)", metric[0][1]);
        assertEquals("Distance (m)", metric[0][2]);
        assertEquals("Speed (kmh)", metric[0][3]);
        assertEquals("1.2", metric[1][0]);
        assertEquals("2.0", metric[1][1]);
        assertEquals("12.0", metric[1][2]);
        // Speed converts as 10 m/s × 3.6 = 36.0 km/h; the other metric values pass through
        // unchanged.
        assertEquals("36.0", metric[1][3]);

        assertEquals("Height (ft)", imperial[0][1]);
        assertEquals("Distance (ft)", imperial[0][2]);
        assertEquals("Speed (mph)", imperial[0][3]);
        assertEquals("1.2", imperial[1][0]);
        // Imperial values: 2.0 m × 3.2808 ≈ 6.6 ft, 12.0 m ≈ 39.4 ft and 10 m/s × 2.2369 ≈ 22.4
        // mph; the air time stays 1.2 s.
        assertEquals("6.6", imperial[1][1]);
        assertEquals("39.4", imperial[1][2]);
        assertEquals("22.4", imperial[1][3]);
    }

    /**
     * Returns the header labels and the value texts of a 4-column row.
     */
    private static String[][] showRow(Context context, RunEventData event) {
        RunEventDisplayConverter converter = new RunEventDisplayConverter(context, R.array.jump_tab_snow_labels,
                R.array.jump_tab_snow_formats, R.array.jump_tab_snow_keys);
        TextView[] labels = new TextView[4];
        TextView[] values = new TextView[4];
        // The ImageView entries stay null; the array is only passed to displayValues.
        ImageView[] visuals = new ImageView[4];
        View[] layouts = new View[4];
        for (int i = 0; i < 4; i++) {
            labels[i] = new TextView(context);
            values[i] = new TextView(context);
            layouts[i] = new View(context);
        }

        converter.displayLabels(labels, layouts);
        // Values are shown only after set binds the event; set returns the converter, so the calls
        // chain.
        converter.set(event).displayValues(values, visuals, layouts, null);

        String[][] texts = new String[2][4];
        for (int i = 0; i < 4; i++) {
            texts[0][i] = labels[i].getText().toString();
            texts[1][i] = values[i].getText().toString();
            // Every column's layout must be visible, so no column is hidden for this event.
            assertEquals(View.VISIBLE, layouts[i].getVisibility());
        }
        return texts;
    }
}
