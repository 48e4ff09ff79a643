// Part of the stand-in for the app's web service: weather worked out from a position (same position, same weather), for GET /weather and a visit's conditions.
package com.dorrevex.stubs.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class WeatherModel {

    public int id;
    public String main;
    public String description;
    public String icon;
    public double celsius;
    public double celsiusMin;
    public double celsiusMax;
    public int humidity;
    public int pressure;
    public double windSpeed;
    public double windStrength;
    public double waveHeight;
    public double wavePeriod;
    public double waveBearing;

    /** A number in [0,1) from the position (rounded to 0.1 degree, about 10 km) and a salt. */
    static double noise(double lat, double lon, int salt) {
        long la = Math.round(lat * 10);
        long lo = Math.round(lon * 10);
        long h = la * 73856093L ^ lo * 19349663L ^ salt * 83492791L;
        h ^= (h >>> 33);
        h *= 0xff51afd7ed558ccdL;
        h ^= (h >>> 33);
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= (h >>> 33);
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * The values depend only on the position and never on the time, so a visit's conditions come
     * out the same whatever day it took place, whereas real weather at one place changes from day
     * to day.
     */
    public static WeatherModel at(double lat, double lon) {
        WeatherModel w = new WeatherModel();
        w.celsius = SessionFileAnalyser.round(27.0 - 0.45 * Math.abs(lat) + (noise(lat, lon, 1) - 0.5) * 10.0, 1);
        w.celsiusMin = SessionFileAnalyser.round(w.celsius - 2.0 - noise(lat, lon, 2) * 4.0, 1);
        w.celsiusMax = SessionFileAnalyser.round(w.celsius + 2.0 + noise(lat, lon, 3) * 4.0, 1);
        w.humidity = 35 + (int) (noise(lat, lon, 4) * 60);
        w.pressure = 990 + (int) (noise(lat, lon, 5) * 40);
        w.windSpeed = SessionFileAnalyser.round(noise(lat, lon, 6) * 14.0, 1);
        w.windStrength = Math.min(12, Math.round(Math.cbrt(w.windSpeed / 0.836) * Math.cbrt(w.windSpeed / 0.836)));
        w.waveHeight = SessionFileAnalyser.round(0.3 + noise(lat, lon, 7) * 2.7, 1);
        w.wavePeriod = SessionFileAnalyser.round(6.0 + noise(lat, lon, 8) * 10.0, 1);
        w.waveBearing = Math.round(noise(lat, lon, 9) * 360.0);
        double sky = noise(lat, lon, 10);
        if (sky < 0.35) {
            w.id = 800;
            w.main = "Clear";
            w.description = "clear sky";
            w.icon = "01d";
        } else if (sky < 0.6) {
            w.id = 801;
            w.main = "Clouds";
            w.description = "few clouds";
            w.icon = "02d";
        } else if (sky < 0.8) {
            w.id = 804;
            w.main = "Clouds";
            w.description = "overcast clouds";
            w.icon = "04d";
        } else if (w.celsius <= 1.0) {
            w.id = 600;
            w.main = "Snow";
            w.description = "light snow";
            w.icon = "13d";
        } else {
            w.id = 500;
            w.main = "Rain";
            w.description = "light rain";
            w.icon = "10d";
        }
        return w;
    }

    /** The JSON the app's WeatherJSONParser reads (temperatures in kelvin). */
    public String json(double lat, double lon) {
        JsonObject root = new JsonObject();
        JsonObject coord = new JsonObject();
        coord.addProperty("lat", lat);
        coord.addProperty("lon", lon);
        root.add("coord", coord);
        JsonArray weather = new JsonArray();
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("main", main);
        item.addProperty("description", description);
        item.addProperty("icon", icon);
        weather.add(item);
        root.add("weather", weather);
        JsonObject m = new JsonObject();
        m.addProperty("temp", SessionFileAnalyser.round(celsius + 273.15, 2));
        m.addProperty("temp_min", SessionFileAnalyser.round(celsiusMin + 273.15, 2));
        m.addProperty("temp_max", SessionFileAnalyser.round(celsiusMax + 273.15, 2));
        m.addProperty("humidity", humidity);
        m.addProperty("pressure", pressure);
        root.add("main", m);
        JsonObject wind = new JsonObject();
        wind.addProperty("speed", windSpeed);
        wind.addProperty("deg", waveBearing);
        root.add("wind", wind);
        return root.toString();
    }

    /** Sunrise and sunset (epoch ms, UTC) of the day of ms at the position. */
    public static long[] sunriseSunset(double lat, double lon, long ms) {
        long day = Math.floorDiv(ms, 86400000L) * 86400000L;
        int dayOfYear = (int) ((ms / 86400000L) % 365.25) + 1;
        double decl = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365.0);
        double cos = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos)))) / 15.0;
        double noon = 12.0 - lon / 15.0;
        return new long[] {day + (long) ((noon - halfDay) * 3600000L), day + (long) ((noon + halfDay) * 3600000L)};
    }

    /** Tide height (m) from a semi-diurnal tide whose phase follows the longitude. */
    public static double tide(double lon, long ms) {
        double period = 44712000.0;
        return 1.2 * Math.sin(2 * Math.PI * (ms % (long) period) / period + Math.toRadians(lon));
    }
}
