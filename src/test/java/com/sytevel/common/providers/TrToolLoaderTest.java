package com.sytevel.common.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorrevex.android.common.service.LocationService;
import com.sytevel.core.util.DateTimeManager;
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
    private static final long START = 1700000000000L;
    private static final double METERS_PER_DEGREE = 6371000.0 * Math.PI / 180.0;

    public static class StatsReceiver {
        public TrToolStatsEvent event;

        public void onEvent(TrToolStatsEvent event) {
            this.event = event;
        }
    }

    /**
     * Writes fixes the way LocationService does: a header line whenever more than
     * HEADER_INTERVAL has passed since the last one, then delta lines against that header.
     */
    private static class GpsFileWriter {
        private final BufferedWriter writer;
        private long headerTime = -1;
        private double headerLatitude;
        private double headerAltitude;
        private long time = START;
        private double latitude = 46.0;
        private double altitude = 2500.0;

        GpsFileWriter(File file) throws Exception {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write("U,rider@example.com\nV,1.1\nA,1.0\nI,abc,model,15,device,id\n");
        }

        /** Moves for the given seconds, one fix a second, north (positive speed) or south. */
        void move(int seconds, double metersPerSecond, double climbPerSecond) throws Exception {
            for (int i = 0; i < seconds; i++) {
                time += 1000;
                latitude += metersPerSecond / METERS_PER_DEGREE;
                altitude += climbPerSecond;
                fix(Math.abs(metersPerSecond), metersPerSecond >= 0 ? 0 : 180);
            }
        }

        void fix(double speed, double bearing) throws Exception {
            if (headerTime < 0 || time - headerTime > LocationService.HEADER_INTERVAL) {
                writer.write(String.format("H,%d,%s,%s,%s,%d,%s,%s\n", time, LocationService.d8Format.format(latitude),
                        LocationService.d8Format.format(7.0), LocationService.d2Format.format(altitude), time,
                        DateTimeManager.getISOTimeStampFromUnixTime(time), DateTimeManager.getISOTimeStampFromUnixTime(time)));
                headerTime = time;
                headerLatitude = latitude;
                headerAltitude = altitude;
            }
            writer.write(String.format("D,%d,%d,%d,%d,%s,%s\n", time - headerTime,
                    (long) ((latitude - headerLatitude) * 1000000), 0L, (long) ((altitude - headerAltitude) * 10),
                    LocationService.d2Format.format(speed), LocationService.d2Format.format(bearing)));
        }

        void close() throws Exception {
            writer.close();
        }
    }

    @Test
    public void recordedSessionGivesLiveStats() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File gpsFile = new File(context.getFilesDir(), "20231114_221320.gps");
        File accFile = new File(context.getFilesDir(), "20231114_221320.acc");

        // Two runs of 1200 m at 10 m/s dropping 120 m each, with an 800 m lift ride between them.
        GpsFileWriter gps = new GpsFileWriter(gpsFile);
        gps.fix(0, 0);
        gps.move(120, -10, -1.0);
        gps.move(200, 4, 0.6);
        gps.move(120, -10, -1.0);
        gps.close();

        // One jump: half a second of free fall among 1 g readings, 50 samples a second.
        BufferedWriter acc = new BufferedWriter(new FileWriter(accFile));
        acc.write("U,rider@example.com\nV,1.1\nI,abc,model,15,device,id\nH,5000,1700000000000,x\n");
        for (int t = 0; t <= 3000; t += 20) {
            boolean inAir = t >= 1000 && t < 1500;
            acc.write(String.format("D,%d,%s,%s,%s\n", t, LocationService.d3Format.format(inAir ? 0.1 : 0.3),
                    LocationService.d3Format.format(inAir ? 0.2 : 0.1), LocationService.d3Format.format(inAir ? 0.5 : 9.8)));
        }
        acc.close();

        TrToolLoader loader = TrToolLoader.getProvider(context);
        assertFalse(loader.startTrackTool(new File(context.getFilesDir(), "missing.gps").getPath(), null, false));
        assertTrue(loader.startTrackTool(gpsFile.getPath(), accFile.getPath(), true));
        loader.setPausedTime(30000L);

        StatsReceiver receiver = new StatsReceiver();
        EventBus.getDefault().register(receiver);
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
        assertEquals(3200.0, stats.dataMap.get("distance"), 20.0);
        assertEquals(240.0, stats.dataMap.get("vertical"), 8.0);
        assertEquals(240.0, stats.dataMap.get("slopeTime"), 6.0);
        assertEquals(10.0, stats.dataMap.get("susSpeed"), 0.2);
        assertEquals(10.0, stats.dataMap.get("maxSpeed"), 0.01);
        assertTrue(stats.dataMap.get("calories") > 0);
        assertEquals(1.0, stats.dataMap.get("airs"), 0.0);
        assertEquals(30.0, stats.dataMap.get("pausedTime"), 0.0);
    }
}
