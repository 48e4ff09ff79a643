/*
 * Builds GPS session files in the line format that LocationService writes, and pushes one through
 * the app's archive and UploadService to the web service stub. GpsFileWriter keeps a running time,
 * latitude and altitude, plus the values at the last header, and writes each fix as a delta
 * against that header. It starts a new header once LocationService.HEADER_INTERVAL has passed.
 * writeSnowSession names the file after the start time and moves the rider in fixed steps, and
 * uploadSnowSession archives, uploads and waits until the store has the visit and the outbox is
 * empty.
 */
package com.dorrevex.android;

import android.app.Application;
import android.content.Context;

import com.dorrevex.android.common.service.LocationService;
import com.dorrevex.android.common.service.UploadService;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.sytevel.core.util.DateTimeManager;
import com.sytevel.core.util.SDCardController;

import org.robolectric.RuntimeEnvironment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Session files written as LocationService records them, and their upload through the app's
 * UploadService: the only way visits reach the stand-in web service in the tests.
 */
public class SessionFiles {
    /**
     * Meters per degree of latitude on a sphere with radius 6,371,000 m, about 111,195 m; so 10 m
     * is about 0.0000899°.
     */
    public static final double METERS_PER_DEGREE = 6371000.0 * Math.PI / 180.0;

    /**
     * Writes fixes the way LocationService does: a header line whenever more than HEADER_INTERVAL
     * has passed since the last one, then delta lines against that header.
     */
    public static class GpsFileWriter {
        private final BufferedWriter writer;
        /**
         * A negative time makes the first fix always write a header.
         */
        private long headerTime = -1;
        private double headerLatitude;
        private double headerAltitude;
        private long time;
        private double latitude = 46.0;
        private double altitude = 2500.0;

        public GpsFileWriter(File file, long start) throws Exception {
            time = start;
            writer = new BufferedWriter(new FileWriter(file));
            // A fixed preamble of four lines, written before any fix.
            writer.write("U,rider@example.com\nV,1.1\nA,1.0\nI,abc,model,15,device,id\n");
        }

        /** Moves for the given seconds, one fix a second, north (positive speed) or south. */
        public void move(int seconds, double metersPerSecond, double climbPerSecond) throws Exception {
            for (int i = 0; i < seconds; i++) {
                time += 1000;
                // Only latitude changes, so a positive speed moves north and a negative one moves
                // south; longitude stays at 7.0.
                latitude += metersPerSecond / METERS_PER_DEGREE;
                altitude += climbPerSecond;
                // The speed written is always positive, and the direction goes into the bearing: 0
                // for north, 180 for south.
                fix(Math.abs(metersPerSecond), metersPerSecond >= 0 ? 0 : 180);
            }
        }

        public void fix(double speed, double bearing) throws Exception {
            // A header is written when more than HEADER_INTERVAL ms have passed since the last
            // one, never at exactly that gap.
            if (headerTime < 0 || time - headerTime > LocationService.HEADER_INTERVAL) {
                writer.write(String.format("H,%d,%s,%s,%s,%d,%s,%s\n", time, LocationService.d8Format.format(latitude),
                        LocationService.d8Format.format(7.0), LocationService.d2Format.format(altitude), time,
                        DateTimeManager.getISOTimeStampFromUnixTime(time), DateTimeManager.getISOTimeStampFromUnixTime(time)));
                headerTime = time;
                headerLatitude = latitude;
                headerAltitude = altitude;
            }
            // Fields: ms since the header, latitude change in millionths of a degree, a zero
            // longitude change, altitude change in tenths of a meter, speed, bearing. Example: 1 s
            // at -10 m/s gives 1000, -89 (-89.9 cut toward zero), 0, -10. The casts also cut
            // toward zero.
            writer.write(String.format("D,%d,%d,%d,%d,%s,%s\n", time - headerTime,
                    (long) ((latitude - headerLatitude) * 1000000), 0L, (long) ((altitude - headerAltitude) * 10),
                    LocationService.d2Format.format(speed), LocationService.d2Format.format(bearing)));
        }

        public void close() throws Exception {
            writer.close();
        }
    }

    /**
     * Records, into the app's process folder, a snow session starting at start: two runs of
     * 1200 m at 10 m/s dropping 120 m each, with an 800 m lift ride between them.
     */
    public static void writeSnowSession(Context context, long start) throws Exception {
        // The file is named from the start time in UTC, so it does not depend on the machine's
        // zone.
        SimpleDateFormat name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        name.setTimeZone(TimeZone.getTimeZone("UTC"));
        File gpsFile = new File(SDCardController.getProcessDirectoryPath(context), name.format(new Date(start)) + ".gps");
        GpsFileWriter gps = new GpsFileWriter(gpsFile, start);
        // A fix at rest at the start point writes the first header before any movement.
        gps.fix(0, 0);
        // 120 s at 10 m/s south is 1200 m while dropping 120 m. The middle step, 200 s at 4 m/s
        // north, is 800 m while climbing 120 m, so the second run starts from the same altitude.
        gps.move(120, -10, -1.0);
        gps.move(200, 4, 0.6);
        gps.move(120, -10, -1.0);
        gps.close();
    }

    /**
     * Records a snow session (see writeSnowSession), archives it into the outbox as the app does
     * at the end of a recording and runs the app's UploadService until the web service holds the
     * new visit and the app has emptied its outbox (the session and its comments file: the next sign-up
     * starts a second core, whose uploader would otherwise take them too); returns the visit's id. The
     * user must be logged in.
     */
    public static long uploadSnowSession(long start) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The count taken before the upload is the index the new visit should get, which assumes
        // the store appends visits in order.
        final int before = WebServiceStub.store().visits().size();
        writeSnowSession(app, start);
        SDCardController.compressProcessedFiles(app, SDCardController.getProcessedFilePath(app));
        UploadService.sendUploadCommand(app);
        // Robolectric only records service starts, so the upload runs when this helper hands them
        // to UploadService.
        AppTestSupport.runStartedServices();
        final File outbox = new File(SDCardController.getOutboxDirectoryPath(app));
        AppTestSupport.waitFor("the upload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return WebServiceStub.store().visits().size() > before
                        && outbox.list().length == 0;
            }
        });
        return WebServiceStub.store().visits().get(before).id;
    }
}
