// Part of the stand-in for the app's web service: reads an uploaded session file (.arz from the phone, .trz from the device) and finds its runs, jumps, turns and stats.
package com.dorrevex.stubs.webservice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Session file format (written by LocationService, zipped by SDCardController):
 * GPS lines "H,utcMs,lat,lon,alt,localMs,iso,iso" (a base) and "D,dtMs,dLat*1e6,dLon*1e6,dAlt*10,speed,bearing"
 * (a fix relative to the last base); accelerometer lines "H,sensorMs,localMs,iso" and "D,dtMs,x,y,z".
 * A .trz holds a .trc entry with the same lines as the .gps file.
 */
public class SessionFileAnalyser {

    public static final double GRAVITY = 9.80665;

    // A run is a descent of at least MIN_RUN_DESCENT metres between altitude turning points that
    // reverse by at least REVERSAL metres.
    static final double REVERSAL = 8.0;
    static final double MIN_RUN_DESCENT = 20.0;
    static final double MIN_LIFT_ASCENT = 20.0;
    static final long MIN_RUN_MS = 10000L;
    static final double MIN_RUN_AVG_SPEED = 1.5;
    static final double MOVING_SPEED = 1.0;
    // Water sports: a ride (wave) is a stretch at or above RIDE_SPEED lasting MIN_RIDE_MS.
    static final double RIDE_SPEED = 2.5;
    static final long MIN_RIDE_MS = 4000L;
    static final double PADDLE_SPEED = 0.5;
    // Jumps: free fall shows as an accelerometer magnitude below FREE_FALL for FREE_FALL_MIN_MS.
    static final double FREE_FALL = 3.5;
    static final long FREE_FALL_MIN_MS = 150L;
    static final long FREE_FALL_MAX_MS = 4000L;
    // Turns: a steady heading change of at least MIN_TURN_ANGLE degrees.
    static final double MIN_TURN_ANGLE = 20.0;
    static final double MIN_TURN_STEP = 2.0;
    // A larger heading change between two fixes is a GPS jump or a stop, not a turn.
    static final double MAX_TURN_STEP = 90.0;
    static final double CUTBACK_ANGLE = 120.0;
    // Strokes: accelerometer peaks above 1.25 g at least 350 ms apart.
    static final double STROKE_PEAK = 1.25 * 9.80665;
    static final long STROKE_GAP_MS = 350L;

    public static class Point {
        public long time;
        public double lat;
        public double lon;
        public double alt;
        public double speed;
        public double bearing;
    }

    public static class AccSample {
        public long time;
        public double x;
        public double y;
        public double z;

        double magnitude() {
            return Math.sqrt(x * x + y * y + z * z);
        }
    }

    public static class Run {
        public int index;
        public int from;
        public int to;
        public long startTime;
        public long endTime;
        public String trackId;
        public Point liftStart;
        public Point liftEnd;
        public long liftTime;
        public String trailType;
        public LinkedHashMap<String, Double> stats = new LinkedHashMap<>();
    }

    public static class Event {
        public String type;
        public long time;
        public int runIndex;
        public LinkedHashMap<String, Double> stats = new LinkedHashMap<>();
        public LinkedHashMap<String, Double> bottomTurn;
    }

    public static class Analysis {
        public String sport;
        public String deviceEmail = "";
        public List<Point> points = new ArrayList<>();
        public List<AccSample> acc = new ArrayList<>();
        public List<Run> runs = new ArrayList<>();
        public List<Event> events = new ArrayList<>();
        public LinkedHashMap<String, Double> stats = new LinkedHashMap<>();
        public List<Long> strokes = new ArrayList<>();
        public boolean waterMode;

        public long startTime() {
            return points.get(0).time;
        }

        public long endTime() {
            return points.get(points.size() - 1).time;
        }

        public Point first() {
            return points.get(0);
        }
    }

    public static boolean isSnowSport(String sport) {
        String s = sport == null ? "" : sport.toLowerCase();
        return s.equals("snow") || s.startsWith("ski") || s.startsWith("snowboard") || s.equals("mountain_bike");
    }

    public static boolean isWaterSport(String sport) {
        String s = sport == null ? "" : sport.toLowerCase();
        return s.equals("surfing") || s.equals("surf") || s.equals("sup_surf") || s.equals("sup_race")
                || s.equals("kayak") || s.equals("kite") || s.equals("wind") || s.equals("wake")
                || s.equals("wake_surf");
    }

    /**
     * Reads the zip (or, leniently, plain text) and analyses it for the sport. Throws
     * IOException when no GPS fix is found.
     */
    public static Analysis analyse(byte[] file, String sport, double weightKg) throws IOException {
        Analysis a = new Analysis();
        a.sport = sport == null ? "" : sport;
        List<String> gpsTexts = new ArrayList<>();
        List<String> accTexts = new ArrayList<>();
        boolean zipped = false;
        ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(file));
        try {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                zipped = true;
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName().toLowerCase();
                String text = new String(readAll(zin), StandardCharsets.UTF_8);
                if (name.endsWith(".gps") || name.endsWith(".trc")) {
                    gpsTexts.add(text);
                } else if (name.endsWith(".acc")) {
                    accTexts.add(text);
                }
            }
        } catch (IOException e) {
            zipped = false;
        }
        if (!zipped) {
            gpsTexts.add(new String(file, StandardCharsets.UTF_8));
        }
        long tzOffset = 0;
        for (String text : gpsTexts) {
            tzOffset = parseGps(text, a);
        }
        for (String text : accTexts) {
            parseAcc(text, a, tzOffset);
        }
        sortAndClean(a);
        if (a.points.size() < 2) {
            throw new IOException("no GPS fixes in session file");
        }
        a.waterMode = isWaterSport(a.sport) || (!isSnowSport(a.sport) && altitudeRange(a.points) < 30.0);
        if (a.waterMode) {
            findRides(a);
        } else {
            findRuns(a);
        }
        for (Run run : a.runs) {
            findJumps(a, run);
            findTurns(a, run);
        }
        if (a.waterMode) {
            findStrokes(a);
        }
        Collections.sort(a.events, new Comparator<Event>() {
            @Override
            public int compare(Event l, Event r) {
                return Long.compare(l.time, r.time);
            }
        });
        for (Run run : a.runs) {
            runStats(a, run);
        }
        sessionStats(a, weightKg);
        return a;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static long parseGps(String text, Analysis a) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        double baseLat = 0, baseLon = 0, baseAlt = 0;
        long baseTime = 0;
        long tzOffset = 0;
        boolean haveBase = false;
        while ((line = reader.readLine()) != null) {
            String[] f = line.trim().split(",");
            if (f.length == 0) {
                continue;
            }
            try {
                if (f[0].equals("U") && f.length > 1) {
                    a.deviceEmail = f[1];
                } else if (f[0].equals("H") && f.length >= 5) {
                    baseTime = Long.parseLong(f[1]);
                    baseLat = Double.parseDouble(f[2]);
                    baseLon = Double.parseDouble(f[3]);
                    baseAlt = Double.parseDouble(f[4]);
                    if (f.length >= 6) {
                        tzOffset = Long.parseLong(f[5]) - baseTime;
                    }
                    haveBase = true;
                } else if (f[0].equals("D") && f.length >= 5 && haveBase) {
                    Point p = new Point();
                    p.time = baseTime + Long.parseLong(f[1]);
                    p.lat = baseLat + Long.parseLong(f[2]) / 1000000.0;
                    p.lon = baseLon + Long.parseLong(f[3]) / 1000000.0;
                    p.alt = baseAlt + Long.parseLong(f[4]) / 10.0;
                    p.speed = f.length > 5 ? Double.parseDouble(f[5]) : -1;
                    p.bearing = f.length > 6 ? Double.parseDouble(f[6]) : -1;
                    a.points.add(p);
                }
            } catch (NumberFormatException e) {
                // a damaged line is skipped
            }
        }
        return tzOffset;
    }

    static void parseAcc(String text, Analysis a, long tzOffset) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(text));
        String line;
        long base = 0;
        boolean haveBase = false;
        while ((line = reader.readLine()) != null) {
            String[] f = line.trim().split(",");
            try {
                if (f[0].equals("H") && f.length >= 3) {
                    base = Long.parseLong(f[2]) - tzOffset;
                    haveBase = true;
                } else if (f[0].equals("D") && f.length >= 5 && haveBase) {
                    AccSample s = new AccSample();
                    s.time = base + Long.parseLong(f[1]);
                    s.x = Double.parseDouble(f[2]);
                    s.y = Double.parseDouble(f[3]);
                    s.z = Double.parseDouble(f[4]);
                    a.acc.add(s);
                }
            } catch (NumberFormatException e) {
                // a damaged line is skipped
            }
        }
    }

    static void sortAndClean(Analysis a) {
        Collections.sort(a.points, new Comparator<Point>() {
            @Override
            public int compare(Point l, Point r) {
                return Long.compare(l.time, r.time);
            }
        });
        List<Point> clean = new ArrayList<>();
        for (Point p : a.points) {
            if (!clean.isEmpty() && clean.get(clean.size() - 1).time == p.time) {
                continue;
            }
            if (Math.abs(p.lat) > 90 || Math.abs(p.lon) > 180) {
                continue;
            }
            clean.add(p);
        }
        // A fix without a speed gets the speed from the distance to the previous fix.
        for (int i = 0; i < clean.size(); i++) {
            Point p = clean.get(i);
            if (p.speed < 0) {
                p.speed = i == 0 ? 0 : distance(clean.get(i - 1), p) / ((p.time - clean.get(i - 1).time) / 1000.0);
            }
        }
        a.points = clean;
        Collections.sort(a.acc, new Comparator<AccSample>() {
            @Override
            public int compare(AccSample l, AccSample r) {
                return Long.compare(l.time, r.time);
            }
        });
    }

    public static double distance(Point a, Point b) {
        return distance(a.lat, a.lon, b.lat, b.lon);
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000.0;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    static double altitudeRange(List<Point> points) {
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (Point p : points) {
            min = Math.min(min, p.alt);
            max = Math.max(max, p.alt);
        }
        return max - min;
    }

    static double[] smoothedAltitudes(List<Point> points) {
        double[] out = new double[points.size()];
        for (int i = 0; i < out.length; i++) {
            double sum = 0;
            int n = 0;
            for (int j = Math.max(0, i - 2); j <= Math.min(out.length - 1, i + 2); j++) {
                sum += points.get(j).alt;
                n++;
            }
            out[i] = sum / n;
        }
        return out;
    }

    /**
     * Altitude turning points (zig-zag with REVERSAL metres), then every descent between two of
     * them that is long, steep and fast enough is a run; the ascent before it is its lift.
     */
    static void findRuns(Analysis a) {
        List<Point> pts = a.points;
        double[] alt = smoothedAltitudes(pts);
        List<Integer> pivots = new ArrayList<>();
        pivots.add(0);
        int dir = 0;
        int minIdx = 0, maxIdx = 0, cand = 0;
        for (int i = 1; i < alt.length; i++) {
            if (dir == 0) {
                if (alt[i] < alt[minIdx]) {
                    minIdx = i;
                }
                if (alt[i] > alt[maxIdx]) {
                    maxIdx = i;
                }
                if (alt[i] - alt[minIdx] >= REVERSAL) {
                    if (minIdx > 0) {
                        pivots.add(minIdx);
                    }
                    dir = 1;
                    cand = i;
                } else if (alt[maxIdx] - alt[i] >= REVERSAL) {
                    if (maxIdx > 0) {
                        pivots.add(maxIdx);
                    }
                    dir = -1;
                    cand = i;
                }
            } else if (dir == 1) {
                if (alt[i] >= alt[cand]) {
                    cand = i;
                } else if (alt[cand] - alt[i] >= REVERSAL) {
                    pivots.add(cand);
                    dir = -1;
                    cand = i;
                }
            } else {
                if (alt[i] <= alt[cand]) {
                    cand = i;
                } else if (alt[i] - alt[cand] >= REVERSAL) {
                    pivots.add(cand);
                    dir = 1;
                    cand = i;
                }
            }
        }
        if (dir != 0 && cand != pivots.get(pivots.size() - 1)) {
            pivots.add(cand);
        }
        if (pivots.get(pivots.size() - 1) != alt.length - 1) {
            pivots.add(alt.length - 1);
        }
        List<int[]> lifts = new ArrayList<>();
        for (int k = 0; k + 1 < pivots.size(); k++) {
            int from = pivots.get(k);
            int to = pivots.get(k + 1);
            double change = alt[to] - alt[from];
            if (change >= MIN_LIFT_ASCENT) {
                lifts.add(new int[] {from, to});
                continue;
            }
            if (-change < MIN_RUN_DESCENT) {
                continue;
            }
            // trim standing time at the top and at the bottom
            while (from < to && pts.get(from).speed < MOVING_SPEED) {
                from++;
            }
            while (to > from && pts.get(to).speed < MOVING_SPEED) {
                to--;
            }
            if (to <= from) {
                continue;
            }
            long ms = pts.get(to).time - pts.get(from).time;
            double dist = pathLength(pts, from, to);
            if (ms < MIN_RUN_MS || dist / (ms / 1000.0) < MIN_RUN_AVG_SPEED) {
                continue;
            }
            if (alt[from] - alt[to] < MIN_RUN_DESCENT / 2) {
                continue;
            }
            Run run = newRun(a, from, to);
            double grade = (alt[from] - alt[to]) / Math.max(1.0, dist);
            run.trailType = grade < 0.12 ? "green" : grade < 0.25 ? "blue" : grade < 0.40 ? "black" : "double_black";
        }
        // Each run gets the lift taken after it (the app ends a run at start + slope_time + lift_time).
        for (int r = 0; r < a.runs.size(); r++) {
            Run run = a.runs.get(r);
            int limit = r + 1 < a.runs.size() ? a.runs.get(r + 1).from : pts.size();
            for (int[] lift : lifts) {
                if (lift[0] >= run.to - 1 && lift[1] <= limit) {
                    run.liftStart = pts.get(lift[0]);
                    run.liftEnd = pts.get(lift[1]);
                    run.liftTime = (run.liftEnd.time - run.liftStart.time) / 1000;
                    break;
                }
            }
        }
    }

    /** Water sports: a ride is a stretch at or above RIDE_SPEED; gaps under 2 s are bridged. */
    static void findRides(Analysis a) {
        List<Point> pts = a.points;
        int i = 0;
        while (i < pts.size()) {
            if (pts.get(i).speed < RIDE_SPEED) {
                i++;
                continue;
            }
            int from = i;
            int to = i;
            int j = i + 1;
            while (j < pts.size()) {
                if (pts.get(j).speed >= RIDE_SPEED) {
                    to = j;
                    j++;
                } else if (pts.get(j).time - pts.get(to).time < 2000L) {
                    j++;
                } else {
                    break;
                }
            }
            if (pts.get(to).time - pts.get(from).time >= MIN_RIDE_MS) {
                Run run = newRun(a, from, to);
                run.trailType = "wave";
            }
            i = to + 1;
        }
    }

    static Run newRun(Analysis a, int from, int to) {
        Run run = new Run();
        run.index = a.runs.size() + 1;
        run.from = from;
        run.to = to;
        run.startTime = a.points.get(from).time;
        run.endTime = a.points.get(to).time;
        run.trackId = String.format(java.util.Locale.US, "%08x", (int) (run.startTime / 1000)) + "-" + run.index;
        a.runs.add(run);
        return run;
    }

    static double pathLength(List<Point> pts, int from, int to) {
        double d = 0;
        for (int i = from + 1; i <= to; i++) {
            d += distance(pts.get(i - 1), pts.get(i));
        }
        return d;
    }

    static double speedAt(Analysis a, long time) {
        Point best = a.points.get(0);
        for (Point p : a.points) {
            if (Math.abs(p.time - time) < Math.abs(best.time - time)) {
                best = p;
            }
        }
        return best.speed;
    }

    static void findJumps(Analysis a, Run run) {
        List<AccSample> acc = a.acc;
        int i = 0;
        while (i < acc.size()) {
            AccSample s = acc.get(i);
            if (s.time < run.startTime || s.time > run.endTime || s.magnitude() >= FREE_FALL) {
                i++;
                continue;
            }
            int j = i;
            while (j + 1 < acc.size() && acc.get(j + 1).magnitude() < FREE_FALL) {
                j++;
            }
            long start = acc.get(i).time;
            long end = j + 1 < acc.size() ? acc.get(j + 1).time : acc.get(j).time;
            long ms = end - start;
            if (ms >= FREE_FALL_MIN_MS && ms <= FREE_FALL_MAX_MS) {
                double t = ms / 1000.0;
                double landing = 0;
                for (int k = j + 1; k < acc.size() && acc.get(k).time <= end + 500; k++) {
                    landing = Math.max(landing, acc.get(k).magnitude());
                }
                double speed = speedAt(a, start);
                Event e = new Event();
                e.type = "jump";
                e.time = start;
                e.runIndex = run.index;
                e.stats.put("duration", round(t, 2));
                e.stats.put("air_time", round(t, 2));
                e.stats.put("height", round(GRAVITY * t * t / 8.0, 2));
                e.stats.put("distance", round(speed * t, 2));
                e.stats.put("speed", round(speed, 2));
                e.stats.put("gforce", round(landing / GRAVITY, 2));
                a.events.add(e);
            }
            i = j + 1;
        }
    }

    static double heading(Point from, Point to) {
        double lat1 = Math.toRadians(from.lat), lat2 = Math.toRadians(to.lat);
        double dLon = Math.toRadians(to.lon - from.lon);
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    static double headingChange(double from, double to) {
        double d = to - from;
        while (d > 180) {
            d -= 360;
        }
        while (d < -180) {
            d += 360;
        }
        return d;
    }

    /** Turns: consecutive heading changes of one sign adding up to MIN_TURN_ANGLE or more. */
    static void findTurns(Analysis a, Run run) {
        List<Point> pts = a.points;
        int n = run.to - run.from;
        if (n < 2) {
            return;
        }
        double[] head = new double[n];
        long[] time = new long[n];
        double[] speed = new double[n];
        for (int k = 0; k < n; k++) {
            Point p = pts.get(run.from + k);
            Point q = pts.get(run.from + k + 1);
            head[k] = heading(p, q);
            time[k] = p.time;
            speed[k] = (p.speed + q.speed) / 2;
        }
        int k = 1;
        while (k < n) {
            double step = headingChange(head[k - 1], head[k]);
            if (Math.abs(step) < MIN_TURN_STEP || Math.abs(step) > MAX_TURN_STEP) {
                k++;
                continue;
            }
            int sign = step > 0 ? 1 : -1;
            int start = k - 1;
            double total = 0;
            double maxRate = 0;
            double speedSum = 0;
            int count = 0;
            while (k < n) {
                double d = headingChange(head[k - 1], head[k]);
                if (d * sign < MIN_TURN_STEP || d * sign > MAX_TURN_STEP) {
                    break;
                }
                total += d;
                double dt = Math.max(0.001, (time[k] - time[k - 1]) / 1000.0);
                maxRate = Math.max(maxRate, Math.toRadians(Math.abs(d)) / dt);
                speedSum += speed[k];
                count++;
                k++;
            }
            if (Math.abs(total) >= MIN_TURN_ANGLE) {
                int end = Math.min(k, n - 1);
                double v = speedSum / Math.max(1, count);
                double lateral = v * maxRate / GRAVITY;
                Event e = new Event();
                e.type = a.waterMode && Math.abs(total) >= CUTBACK_ANGLE ? "cutback" : "turn";
                e.time = time[start];
                e.runIndex = run.index;
                e.stats.put("angle", round(Math.toRadians(Math.abs(total)), 3));
                e.stats.put("direction", (double) sign);
                e.stats.put("speed", round(v, 2));
                e.stats.put("duration", round((time[end] - time[start]) / 1000.0, 2));
                e.stats.put("roll_angle", round(Math.atan(lateral), 3));
                e.stats.put("gforce", round(Math.sqrt(1 + lateral * lateral), 2));
                if (a.waterMode) {
                    e.bottomTurn = new LinkedHashMap<>();
                    e.bottomTurn.put("angle", round(Math.toRadians(Math.abs(total)), 3));
                    e.bottomTurn.put("roll_angle", round(Math.atan(lateral), 3));
                    e.bottomTurn.put("speed_gain", round(speed[end] - speed[start], 2));
                }
                a.events.add(e);
            }
        }
    }

    /** Paddle strokes: accelerometer peaks above STROKE_PEAK at least STROKE_GAP_MS apart while moving. */
    static void findStrokes(Analysis a) {
        long last = -STROKE_GAP_MS;
        for (int i = 1; i + 1 < a.acc.size(); i++) {
            AccSample s = a.acc.get(i);
            double m = s.magnitude();
            if (m < STROKE_PEAK || m < a.acc.get(i - 1).magnitude() || m < a.acc.get(i + 1).magnitude()) {
                continue;
            }
            if (s.time - last < STROKE_GAP_MS || speedAt(a, s.time) < PADDLE_SPEED) {
                continue;
            }
            a.strokes.add(s.time);
            last = s.time;
        }
    }

    static int strokesBetween(Analysis a, long from, long to) {
        int n = 0;
        for (long t : a.strokes) {
            if (t >= from && t <= to) {
                n++;
            }
        }
        return n;
    }

    static void runStats(Analysis a, Run run) {
        List<Point> pts = a.points;
        double dist = pathLength(pts, run.from, run.to);
        double secs = (run.endTime - run.startTime) / 1000.0;
        double maxSpeed = 0;
        double maxAlt = -Double.MAX_VALUE, minAlt = Double.MAX_VALUE;
        for (int i = run.from; i <= run.to; i++) {
            maxSpeed = Math.max(maxSpeed, pts.get(i).speed);
            maxAlt = Math.max(maxAlt, pts.get(i).alt);
            minAlt = Math.min(minAlt, pts.get(i).alt);
        }
        int jumps = 0, turns = 0;
        double air = 0, maxAir = 0, maxHeight = 0, sharpest = 0;
        for (Event e : a.events) {
            if (e.runIndex != run.index) {
                continue;
            }
            if (e.type.equals("jump")) {
                jumps++;
                air += e.stats.get("duration");
                maxAir = Math.max(maxAir, e.stats.get("duration"));
                maxHeight = Math.max(maxHeight, e.stats.get("height"));
            } else {
                turns++;
                sharpest = Math.max(sharpest, e.stats.get("angle"));
            }
        }
        Map<String, Double> s = run.stats;
        s.put("max_speed", round(maxSpeed, 2));
        s.put("avg_speed", round(secs > 0 ? dist / secs : 0, 2));
        s.put("distance", round(dist, 1));
        if (a.waterMode) {
            s.put("ride_time", round(secs, 1));
            s.put("sharpest_turn", round(sharpest, 3));
        } else {
            s.put("slope_time", round(secs, 1));
            s.put("lift_time", (double) run.liftTime);
            s.put("vertical_drop", round(pts.get(run.from).alt - pts.get(run.to).alt, 1));
            s.put("max_altitude", round(maxAlt, 1));
            s.put("min_altitude", round(minAlt, 1));
        }
        s.put("turns", (double) turns);
        if (!a.acc.isEmpty()) {
            s.put("jumps", (double) jumps);
            s.put("air_time", round(air, 2));
            s.put("max_air_time", round(maxAir, 2));
            s.put("max_air_height", round(maxHeight, 2));
            if (a.waterMode) {
                int strokes = strokesBetween(a, run.startTime, run.endTime);
                s.put("strokes", (double) strokes);
                if (strokes > 0) {
                    s.put("stroke_rate", round(strokes / Math.max(1.0, secs), 3));
                    s.put("distance_stroke", round(dist / strokes, 2));
                }
            }
        }
    }

    static void sessionStats(Analysis a, double weightKg) {
        List<Point> pts = a.points;
        double total = pathLength(pts, 0, pts.size() - 1);
        double maxSpeed = 0, maxAlt = -Double.MAX_VALUE, minAlt = Double.MAX_VALUE;
        double movingSecs = 0, movingDist = 0, paddleSecs = 0, paddleDist = 0, waitSecs = 0;
        for (int i = 0; i < pts.size(); i++) {
            Point p = pts.get(i);
            maxSpeed = Math.max(maxSpeed, p.speed);
            maxAlt = Math.max(maxAlt, p.alt);
            minAlt = Math.min(minAlt, p.alt);
            if (i == 0) {
                continue;
            }
            double dt = (p.time - pts.get(i - 1).time) / 1000.0;
            double dd = distance(pts.get(i - 1), p);
            if (p.speed >= MOVING_SPEED) {
                movingSecs += dt;
                movingDist += dd;
            }
            if (!inRun(a, i)) {
                if (p.speed >= PADDLE_SPEED) {
                    paddleSecs += dt;
                    paddleDist += dd;
                } else {
                    waitSecs += dt;
                }
            }
        }
        double rideSecs = 0, rideDist = 0, vertical = 0, longestDist = 0, liftSecs = 0;
        for (Run run : a.runs) {
            rideSecs += (run.endTime - run.startTime) / 1000.0;
            rideDist += run.stats.get("distance");
            if (!a.waterMode) {
                vertical += run.stats.get("vertical_drop");
            }
            longestDist = Math.max(longestDist, run.stats.get("distance"));
            liftSecs += run.liftTime;
        }
        int jumps = 0, turns = 0;
        double air = 0, maxAir = 0, maxHeight = 0, maxAirDist = 0, sharpest = 0, maxG = 0;
        for (Event e : a.events) {
            if (e.type.equals("jump")) {
                jumps++;
                air += e.stats.get("duration");
                maxAir = Math.max(maxAir, e.stats.get("duration"));
                maxHeight = Math.max(maxHeight, e.stats.get("height"));
                maxAirDist = Math.max(maxAirDist, e.stats.get("distance"));
            } else {
                turns++;
                sharpest = Math.max(sharpest, e.stats.get("angle"));
            }
            maxG = Math.max(maxG, e.stats.get("gforce"));
        }
        // Duration runs from the first run's start to the last run's end; without runs, the whole file.
        long from = a.runs.isEmpty() ? a.startTime() : a.runs.get(0).startTime;
        long to = a.runs.isEmpty() ? a.endTime() : a.runs.get(a.runs.size() - 1).endTime;
        double secs = (to - from) / 1000.0;
        double totalSecs = (a.endTime() - a.startTime()) / 1000.0;
        double met = a.waterMode ? 8.0 : 6.0;
        Map<String, Double> s = a.stats;
        int runs = a.runs.size();
        s.put("run_count", (double) runs);
        s.put("runs_num", (double) runs);
        s.put("distance", round(total, 1));
        s.put("total_distance", round(total, 1));
        s.put("max_speed", round(maxSpeed, 2));
        s.put("avg_speed", round(rideSecs > 0 ? rideDist / rideSecs : movingSecs > 0 ? movingDist / movingSecs : 0, 2));
        s.put("duration", round(secs, 1));
        s.put("total_time", round(totalSecs, 1));
        s.put("max_altitude", round(maxAlt, 1));
        s.put("min_altitude", round(minAlt, 1));
        s.put("altitude_range", round(maxAlt - minAlt, 1));
        s.put("turns", (double) turns);
        s.put("turns_num", (double) turns);
        s.put("sharpest_turn", round(sharpest, 3));
        s.put("calories", round(met * weightKg * totalSecs / 3600.0, 0));
        if (a.waterMode) {
            s.put("num_waves", (double) runs);
            s.put("ride_time", round(rideSecs, 1));
            s.put("longest_ride", round(longestDist, 1));
            s.put("paddle_time", round(paddleSecs, 1));
            s.put("paddle_distance", round(paddleDist, 1));
            s.put("wait_time", round(waitSecs, 1));
        } else {
            s.put("vertical_drop", round(vertical, 1));
            s.put("slope_time", round(rideSecs, 1));
            s.put("lift_time", round(liftSecs, 1));
        }
        if (!a.acc.isEmpty()) {
            s.put("jumps", (double) jumps);
            s.put("air_time", round(air, 2));
            s.put("max_air_time", round(maxAir, 2));
            s.put("max_air_height", round(maxHeight, 2));
            s.put("max_air_distance", round(maxAirDist, 2));
            s.put("max_gforce", round(maxG, 2));
            if (a.waterMode) {
                int strokes = a.strokes.size();
                s.put("strokes", (double) strokes);
                if (strokes > 0) {
                    s.put("stroke_rate", round(strokes / Math.max(1.0, paddleSecs + rideSecs), 3));
                    s.put("distance_stroke", round((paddleDist + rideDist) / strokes, 2));
                }
            }
        }
    }

    static boolean inRun(Analysis a, int idx) {
        for (Run run : a.runs) {
            if (idx > run.from && idx <= run.to) {
                return true;
            }
        }
        return false;
    }

    static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(v * f) / f;
    }
}
