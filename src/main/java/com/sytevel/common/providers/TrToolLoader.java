/*
 * Keeps one instance per process, with the current session's file paths and paused time mirrored
 * into SharedPreferences. startTrackTool must name a gps file before startTrackToolProcessing does
 * anything. Each processing pass rereads the whole file, fills a fresh TrToolStatCollection
 * through analyseTrack and countAirs, adds the paused time and posts it. A final pass then clears
 * the fields and the stored preferences, so the next session starts empty. A pass whose read fails
 * is marked unsuccessful but is still posted.
 */
package com.sytevel.common.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.models.TrToolStatsEvent;
import com.sytevel.models.wear.TrToolStatCollection;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.User;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The track tool: analyses the .gps (and .acc) files that LocationService records and posts the
 * live session stats as a TrToolStatsEvent. startTrackTool names the files, startTrackToolProcessing
 * runs the analysis on the calling thread. The stats are in the units TraceUnitConverter expects:
 * distance and vertical in m, susSpeed and maxSpeed in m/s, slopeTime and pausedTime in s,
 * calories in kcal, runs and airs as counts.
 */
public class TrToolLoader {
    private static final String PREFS_NAME = "TrToolLoader";
    private static final String KEY_GPS_FILE = "gpsFile";
    private static final String KEY_ACC_FILE = "accFile";
    private static final String KEY_PAUSED_TIME = "pausedTime";

    /** A longer silence between two fixes is a pause or a lost signal, not movement. */
    private static final long MAX_GAP_MS = 30000L;
    /** Steps faster than this (250 km/h) are GPS jumps and are left out. */
    private static final double MAX_STEP_SPEED = 70.0;
    /**
     * Fixes averaged per smoothed altitude; with 5, each point uses itself and two neighbours on
     * each side.
     */
    private static final int ALTITUDE_SMOOTHING = 5;
    /** A descent or climb has to exceed this before the direction counts as changed. */
    private static final double RUN_HYSTERESIS_M = 15.0;
    /**
     * A descent of less than 30 m is not counted as a run.
     */
    private static final double MIN_RUN_VERTICAL_M = 30.0;
    /**
     * The shortest stretch over which sustained speed is averaged: 10 s.
     */
    private static final long SUSTAINED_WINDOW_MS = 10000L;
    /**
     * Used as calories = MET × kg × moving hours; at 75 kg for 2 moving hours that is 900 kcal.
     */
    private static final double CALORIES_MET = 6.0;
    private static final double DEFAULT_WEIGHT_KG = 75.0;

    /** Below this acceleration (m/s^2, about 0.3 g) the phone is in free fall, i.e. in the air. */
    private static final double FREE_FALL_ACCEL = 3.0;
    /**
     * A free fall counts as an air only if it lasts 0.3 s to 5 s.
     */
    private static final long MIN_AIR_MS = 300L;
    private static final long MAX_AIR_MS = 5000L;
    /**
     * A gap of more than 0.5 s between acceleration samples ends a free fall.
     */
    private static final long MAX_ACC_GAP_MS = 500L;

    /**
     * Mean Earth radius used by the haversine distance.
     */
    private static final double EARTH_RADIUS_M = 6371000.0;

    private static TrToolLoader provider;

    private SharedPreferences preferences;
    private String gpsFile;
    private String accFile;
    /**
     * Held in ms and posted in s.
     */
    private long pausedTime;

    /**
     * Created on the first call under the class lock; later calls ignore their context.
     */
    public static synchronized TrToolLoader getProvider(Context context) {
        if (provider == null) {
            provider = new TrToolLoader(context.getApplicationContext());
        }
        return provider;
    }

    /**
     * The files and paused time are kept in preferences too, so a service restarted after its
     * process died can go on with the same session.
     */
    private TrToolLoader(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        gpsFile = preferences.getString(KEY_GPS_FILE, null);
        accFile = preferences.getString(KEY_ACC_FILE, null);
        pausedTime = preferences.getLong(KEY_PAUSED_TIME, 0L);
    }

    /**
     * Names the files of the session to analyse; accFile may be null. Returns false, and keeps
     * the files named before, when the gps file does not exist.
     */
    public synchronized boolean startTrackTool(String gpsFile, String accFile, boolean isFinal) {
        if (gpsFile == null || !new File(gpsFile).isFile()) {
            Log.warn("TrTool: no gps file " + gpsFile);
            return false;
        }

        // A new session starts without the paused time of the one before.
        if (!gpsFile.equals(this.gpsFile)) {
            pausedTime = 0L;
        }
        this.gpsFile = gpsFile;
        this.accFile = accFile;
        // Written with apply, so the fields are current at once and the stored copy follows.
        preferences.edit()
                .putString(KEY_GPS_FILE, gpsFile)
                .putString(KEY_ACC_FILE, accFile)
                .putLong(KEY_PAUSED_TIME, pausedTime)
                .apply();
        // isFinal only shows in the log here; the files are released by the final processing pass.
        Log.info("TrTool: files " + gpsFile + ", " + accFile + (isFinal ? " (final)" : ""));
        return true;
    }

    /**
     * Sets the paused time, in ms, reported with the stats.
     */
    public synchronized void setPausedTime(long pausedTime) {
        this.pausedTime = pausedTime;
        // Stored right away, so a restarted process reports the same paused time.
        preferences.edit().putLong(KEY_PAUSED_TIME, pausedTime).apply();
    }

    /**
     * Analyses the named files and posts the stats. After a final run the files are forgotten.
     * Without named files nothing is posted.
     */
    public synchronized void startTrackToolProcessing(boolean isFinal) {
        if (gpsFile == null) {
            Log.warn("TrTool: processing requested without a gps file");
            return;
        }

        // A fresh collection each pass; the stats are recomputed from the whole file, not
        // accumulated.
        TrToolStatCollection collection = new TrToolStatCollection();
        collection.isFinalData = isFinal;
        try {
            // A missing or unreadable file throws IOException, which is caught below.
            List<GpsSample> samples = readGpsFile(new File(gpsFile));
            analyseTrack(samples, collection);
            // Without an existing acc file the map has no airs key.
            if (accFile != null && new File(accFile).isFile()) {
                collection.dataMap.put("airs", (double) countAirs(readAccFile(new File(accFile))));
            }
            // Added even when analyseTrack found too few fixes; 90000 ms is posted as 90.0.
            collection.dataMap.put("pausedTime", pausedTime / 1000.0);
        } catch (IOException e) {
            Log.warn("TrTool: cannot read " + gpsFile + ": " + e.getMessage());
            // Only read errors reach here; too few fixes set success false inside analyseTrack
            // instead.
            collection.success = false;
        }

        Log.info("TrTool: stats " + collection.dataMap + " success=" + collection.success);

        // Cleared whether or not the read succeeded.
        if (isFinal) {
            gpsFile = null;
            accFile = null;
            pausedTime = 0L;
            preferences.edit().clear().apply();
        }

        // Posted whether or not the pass succeeded, with success and isFinalData showing which
        // kind it is.
        EventBus.getDefault().post(new TrToolStatsEvent(collection));
    }

    /**
     * One fix: absolute time in ms, degrees, metres, and the recorded speed that maxSpeed is taken
     * from.
     */
    private static class GpsSample {
        long time;
        double latitude;
        double longitude;
        double altitude;
        double speed;
    }

    /**
     * Time in ms and the length of the acceleration vector in m/s^2.
     */
    private static class AccSample {
        long time;
        double magnitude;
    }

    /**
     * Reads the fixes of a .gps file: each "H,utc,lat,lon,alt,..." line sets the base that the
     * following "D,dt,dlat,dlon,dalt,speed,bearing" lines are offsets from (dt in ms, dlat and dlon
     * in 1e-6 degrees, dalt in 0.1 m). Other lines, and lines cut short (a file still being
     * written), are skipped.
     */
    private static List<GpsSample> readGpsFile(File file) throws IOException {
        List<GpsSample> samples = new ArrayList<GpsSample>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            // D lines before the first H line have no base and are dropped.
            boolean haveHeader = false;
            long headerTime = 0L;
            double headerLatitude = 0;
            double headerLongitude = 0;
            double headerAltitude = 0;

            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                try {
                    if ("H".equals(fields[0]) && fields.length >= 5) {
                        headerTime = Long.parseLong(fields[1]);
                        headerLatitude = Double.parseDouble(fields[2]);
                        headerLongitude = Double.parseDouble(fields[3]);
                        headerAltitude = Double.parseDouble(fields[4]);
                        haveHeader = true;
                    } else if ("D".equals(fields[0]) && fields.length >= 6 && haveHeader) {
                        GpsSample sample = new GpsSample();
                        // Example: header lat 46.5 with dlat 1500 gives 46.5015; header altitude
                        // 1200 with dalt -35 gives 1196.5 m. The offsets are parsed as whole
                        // numbers, so a decimal value throws and the line is skipped.
                        sample.time = headerTime + Long.parseLong(fields[1]);
                        sample.latitude = headerLatitude + Long.parseLong(fields[2]) / 1000000.0;
                        sample.longitude = headerLongitude + Long.parseLong(fields[3]) / 1000000.0;
                        sample.altitude = headerAltitude + Long.parseLong(fields[4]) / 10.0;
                        sample.speed = Double.parseDouble(fields[5]);
                        samples.add(sample);
                    }
                } catch (NumberFormatException e) {
                    // a partly written line
                }
            }
        } finally {
            // Closed in finally, so a read error does not leave the file open.
            reader.close();
        }
        return samples;
    }

    /**
     * Reads an .acc file: "H,sensorMs,localMs,iso" bases and "D,dt,x,y,z" samples in m/s^2.
     */
    private static List<AccSample> readAccFile(File file) throws IOException {
        List<AccSample> samples = new ArrayList<AccSample>();
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            boolean haveHeader = false;
            long headerTime = 0L;

            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                try {
                    if ("H".equals(fields[0]) && fields.length >= 2) {
                        // Only the sensor time is used as the base; the other header fields are
                        // ignored.
                        headerTime = Long.parseLong(fields[1]);
                        haveHeader = true;
                    } else if ("D".equals(fields[0]) && fields.length >= 5 && haveHeader) {
                        double x = Double.parseDouble(fields[2]);
                        double y = Double.parseDouble(fields[3]);
                        double z = Double.parseDouble(fields[4]);
                        AccSample sample = new AccSample();
                        sample.time = headerTime + Long.parseLong(fields[1]);
                        // Example: (3, 4, 0) gives 5; a phone at rest reads about 9.81, and free
                        // fall reads near 0.
                        sample.magnitude = Math.sqrt(x * x + y * y + z * z);
                        samples.add(sample);
                    }
                } catch (NumberFormatException e) {
                    // a partly written line
                }
            }
        } finally {
            reader.close();
        }
        return samples;
    }

    private void analyseTrack(List<GpsSample> samples, TrToolStatCollection collection) {
        int count = samples.size();
        // With fewer than two fixes there is no step, and no distance or speed keys are added.
        if (count < 2) {
            collection.success = false;
            return;
        }

        // Distance and moving time over the steps that are neither gaps nor GPS jumps. The running
        // sums let windows and runs be measured by subtraction.
        double[] distanceSum = new double[count];
        long[] movingTimeSum = new long[count];
        // Taken from the recorded speed of every fix, independent of the step filter below.
        double maxSpeed = samples.get(0).speed;
        for (int i = 1; i < count; i++) {
            GpsSample previous = samples.get(i - 1);
            GpsSample sample = samples.get(i);
            long dt = sample.time - previous.time;
            double step = 0;
            long stepTime = 0;
            // Example: 20 m in 1000 ms is 20 m/s and counts; 100 m in 1000 ms is 100 m/s and is
            // dropped; a 45 s silence is dropped whatever the distance.
            if (dt > 0 && dt <= MAX_GAP_MS) {
                double d = distance(previous, sample);
                if (d / (dt / 1000.0) <= MAX_STEP_SPEED) {
                    step = d;
                    stepTime = dt;
                }
            }
            // Index 0 stays 0, so distanceSum[j] - distanceSum[i] is the distance between fixes i
            // and j.
            distanceSum[i] = distanceSum[i - 1] + step;
            movingTimeSum[i] = movingTimeSum[i - 1] + stepTime;
            maxSpeed = Math.max(maxSpeed, sample.speed);
        }

        // Sustained speed: the best average over any stretch of at least SUSTAINED_WINDOW_MS.
        double sustainedSpeed = 0;
        // Two-pointer scan: start moves up while the window from start+1 would still be at least
        // 10 s, so each end uses its shortest window of at least 10 s.
        int start = 0;
        for (int end = 1; end < count; end++) {
            while (start + 1 < end && samples.get(end).time - samples.get(start + 1).time >= SUSTAINED_WINDOW_MS) {
                start++;
            }
            long window = samples.get(end).time - samples.get(start).time;
            // Windows under 10 s are skipped; a track shorter than 10 s leaves susSpeed at 0.
            if (window >= SUSTAINED_WINDOW_MS) {
                // Example: 150 m over a 12000 ms window gives 12.5 m/s.
                sustainedSpeed = Math.max(sustainedSpeed, (distanceSum[end] - distanceSum[start]) * 1000.0 / window);
            }
        }

        // Runs are descents between a high and the next low of the smoothed altitude, where the
        // direction only flips once the altitude has moved back by RUN_HYSTERESIS_M.
        double[] altitude = smoothAltitude(samples);
        int runs = 0;
        double vertical = 0;
        long slopeTime = 0;
        // peak and trough index the smoothed altitude; the scan starts climbing, so a track that
        // opens downhill takes fix 0 as its first peak.
        boolean descending = false;
        int peak = 0;
        int trough = 0;
        for (int i = 1; i < count; i++) {
            if (!descending) {
                // While climbing, a new high moves the peak; a drop of 15 m below it starts a
                // descent.
                if (altitude[i] > altitude[peak]) {
                    peak = i;
                } else if (altitude[peak] - altitude[i] >= RUN_HYSTERESIS_M) {
                    descending = true;
                    trough = i;
                }
            } else {
                if (altitude[i] < altitude[trough]) {
                    trough = i;
                } else if (altitude[i] - altitude[trough] >= RUN_HYSTERESIS_M) {
                    // Example: peak 2000 m, trough 1950 m, then back up to 1965 m: the 50 m drop
                    // counts as a run, while a 20 m drop would only switch back to climbing.
                    double drop = altitude[peak] - altitude[trough];
                    if (drop >= MIN_RUN_VERTICAL_M) {
                        runs++;
                        vertical += drop;
                        // The moving time between peak and trough, so gaps and dropped steps
                        // inside the run add nothing.
                        slopeTime += movingTimeSum[trough] - movingTimeSum[peak];
                    }
                    descending = false;
                    // The fix where the climb was confirmed becomes the new peak, and later highs
                    // move it further up.
                    peak = i;
                }
            }
        }
        // A descent still going on at the end of the file counts too.
        if (descending) {
            double drop = altitude[peak] - altitude[trough];
            if (drop >= MIN_RUN_VERTICAL_M) {
                runs++;
                vertical += drop;
                slopeTime += movingTimeSum[trough] - movingTimeSum[peak];
            }
        }

        // Example: 7200000 ms of moving time is 2.0 h.
        double movingHours = movingTimeSum[count - 1] / 3600000.0;
        double calories = CALORIES_MET * userWeightKg() * movingHours;

        collection.dataMap.put("distance", distanceSum[count - 1]);
        collection.dataMap.put("vertical", vertical);
        collection.dataMap.put("runs", (double) runs);
        collection.dataMap.put("slopeTime", slopeTime / 1000.0);
        collection.dataMap.put("susSpeed", sustainedSpeed);
        collection.dataMap.put("maxSpeed", maxSpeed);
        // Rounded to whole kcal.
        collection.dataMap.put("calories", (double) Math.round(calories));
        collection.hasRuns = runs > 0;
        // Always false from this analysis.
        collection.singleRunMode = false;
        collection.success = true;
    }

    /**
     * Centred moving average over ALTITUDE_SMOOTHING fixes, which evens out GPS altitude noise.
     */
    private static double[] smoothAltitude(List<GpsSample> samples) {
        int count = samples.size();
        // half is 2, so fix i averages fixes i-2 to i+2; near the ends the window is cut short,
        // and fix 0 averages fixes 0 to 2.
        int half = ALTITUDE_SMOOTHING / 2;
        double[] smoothed = new double[count];
        for (int i = 0; i < count; i++) {
            int from = Math.max(0, i - half);
            int to = Math.min(count - 1, i + half);
            double sum = 0;
            for (int j = from; j <= to; j++) {
                sum += samples.get(j).altitude;
            }
            smoothed[i] = sum / (to - from + 1);
        }
        return smoothed;
    }

    /**
     * Counts the stretches of free fall that last between MIN_AIR_MS and MAX_AIR_MS.
     */
    private static int countAirs(List<AccSample> samples) {
        int airs = 0;
        // -1 means not in the air; lastTime holds the previous sample's time.
        long airStart = -1;
        long lastTime = 0;
        for (AccSample sample : samples) {
            boolean falling = sample.magnitude < FREE_FALL_ACCEL;
            // A fall ends on the first non-falling sample or on a gap over 0.5 s, and it is
            // measured from its first falling sample to the last one before the end.
            if (airStart >= 0 && (!falling || sample.time - lastTime > MAX_ACC_GAP_MS)) {
                long airTime = lastTime - airStart;
                // Example: falling samples from 1000 ms to 1400 ms give 400 ms and count; 1000 ms
                // to 1200 ms is 200 ms, too short.
                if (airTime >= MIN_AIR_MS && airTime <= MAX_AIR_MS) {
                    airs++;
                }
                airStart = -1;
            }
            // After a gap, the same sample can start a new fall at once.
            if (falling && airStart < 0) {
                airStart = sample.time;
            }
            lastTime = sample.time;
        }
        // A fall still under way at the end of the data is measured up to the last sample.
        if (airStart >= 0) {
            long airTime = lastTime - airStart;
            if (airTime >= MIN_AIR_MS && airTime <= MAX_AIR_MS) {
                airs++;
            }
        }
        return airs;
    }

    /**
     * The signed-in user's weight (stored in grams), or DEFAULT_WEIGHT_KG when it is not known.
     */
    private static double userWeightKg() {
        try {
            User user = AppConfig.getApiInstance().currentUser();
            // Example: 82000 g gives 82.0 kg; zero or a negative weight falls back to 75 kg.
            if (user != null && user.getWeight() > 0) {
                return user.getWeight() / 1000.0;
            }
        } catch (Exception e) {
            // no Api in this process yet
        }
        return DEFAULT_WEIGHT_KG;
    }

    /**
     * Great-circle distance in metres (haversine).
     */
    private static double distance(GpsSample from, GpsSample to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(to.longitude - from.longitude);
        // Example: two fixes 0.001 degrees of latitude apart on one meridian are about 111.2 m
        // apart.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping to 1 keeps rounding from passing asin a value above 1, which would give NaN.
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
