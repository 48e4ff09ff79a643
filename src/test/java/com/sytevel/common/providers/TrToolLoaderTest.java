/*
 * Writes a small recorded session into the app's files directory, then loads it through
 * TrToolLoader and checks the statistics posted on the EventBus. The session has a GPS track made
 * with SessionFiles.GpsFileWriter and an accelerometer text file with header lines followed by D
 * samples. The loader must be opened with startTrackTool and given a paused time before
 * startTrackToolProcessing runs. The receiver is registered only around the processing call and
 * keeps the one TrToolStatsEvent it gets. The tolerances on the totals absorb rounding in track
 * processing.
 */
package com.sytevel.common.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrevex.android.SessionFiles;
import com.dorrevex.android.common.service.LocationService;
import com.sytevel.models.TrToolStatsEvent;
import com.sytevel.models.wear.TrToolStatCollection;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class TrToolLoaderTest {
    /**
     * Start time in milliseconds for the GPS writer; the accelerometer header line repeats the
     * same value.
     */
    private static final long START = 1700000000000L;

    /**
     * EventBus subscriber whose onEvent keeps the last TrToolStatsEvent delivered to it.
     */
    public static class StatsReceiver {
        public TrToolStatsEvent event;

        public void onEvent(TrToolStatsEvent event) {
            this.event = event;
        }
    }

    @Test
    public void recordedSessionGivesLiveStats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both files share one base name and differ only in extension.
        File gpsFile = new File(context.getFilesDir(), "20231114_221320.gps");
        File accFile = new File(context.getFilesDir(), "20231114_221320.acc");

        // Two runs of 1200 m at 10 m/s dropping 120 m each, with an 800 m lift ride between them.
        SessionFiles.GpsFileWriter gps = new SessionFiles.GpsFileWriter(gpsFile, START);
        gps.fix(0, 0);
        gps.move(120, -10, -1.0);
        gps.move(200, 4, 0.6);
        gps.move(120, -10, -1.0);
        gps.close();

        // One jump: half a second of free fall among 1 g readings, 50 samples a second.
        BufferedWriter acc = new BufferedWriter(new FileWriter(accFile));
        acc.write("U,rider@example.com\nV,1.1\nI,abc,model,15,device,id\nH,5000,1700000000000,x\n");
        // Steps of 20 ms from 0 to 3000 ms give 151 samples at 50 per second. Samples from 1000 up
        // to, but not including, 1500 ms are the 25 low-magnitude free-fall readings; all the
        // others are near 1 g.
        for (int t = 0; t <= 3000; t += 20) {
            boolean inAir = t >= 1000 && t < 1500;
            acc.write(String.format("D,%d,%s,%s,%s\n", t, LocationService.d3Format.format(inAir ? 0.1 : 0.3),
                    LocationService.d3Format.format(inAir ? 0.2 : 0.1), LocationService.d3Format.format(inAir ? 0.5 : 9.8)));
        }
        acc.close();

        TrToolLoader loader = TrToolLoader.getProvider(context);
        // A GPS path that does not exist makes startTrackTool return false; the next call, with
        // both real files, must succeed.
        assertFalse(loader.startTrackTool(new File(context.getFilesDir(), "missing.gps").getPath(), null, false));
        assertTrue(loader.startTrackTool(gpsFile.getPath(), accFile.getPath(), true));
        // 30000 ms of pause; the stats report it in seconds, as 30.
        loader.setPausedTime(30000L);

        StatsReceiver receiver = new StatsReceiver();
        EventBus.getDefault().register(receiver);
        // Unregistering in finally keeps a failed run from leaving the receiver on the default
        // bus. It also means the event has to arrive before the call returns.
        try {
            loader.startTrackToolProcessing(true);
        } finally {
            EventBus.getDefault().unregister(receiver);
        }

        assertNotNull(receiver.event);
        assertTrue(receiver.event.success);
        TrToolStatCollection stats = receiver.event.collection;
        assertTrue(stats.isFinalData);
        assertTrue(stats.hasRuns);
        assertEquals(2.0, stats.dataMap.get("runs"), 0.0);
        // Totals traced from the moves: distance 1200 + 800 + 1200 = 3200 m. Vertical counts only
        // the two 120 m drops, giving 240 m, and slope time is 2 × 120 s = 240 s; the lift adds to
        // neither.
        assertEquals(3200.0, stats.dataMap.get("distance"), 20.0);
        assertEquals(240.0, stats.dataMap.get("vertical"), 8.0);
        assertEquals(240.0, stats.dataMap.get("slopeTime"), 6.0);
        assertEquals(10.0, stats.dataMap.get("susSpeed"), 0.2);
        assertEquals(10.0, stats.dataMap.get("maxSpeed"), 0.01);
        assertTrue(stats.dataMap.get("calories") > 0);
        // The single half-second free-fall window counts as one air.
        assertEquals(1.0, stats.dataMap.get("airs"), 0.0);
        assertEquals(30.0, stats.dataMap.get("pausedTime"), 0.0);
    }
}
