/*
 * Keeps one in-memory map per value type. The maps are filled once from the file in the
 * constructor, and save replaces the whole file after each change. Every public method
 * synchronizes on the instance, so a setter and its save happen as one step. A missing key reads
 * as "", 0, 0.0 or false. The same key may live in several maps, because each setter touches only
 * its own map.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Typed settings store, persisted as core_settings.json in the data directory:
 * {"s":{key:string},"i":{key:long},"d":{key:double},"b":{key:bool}}. Every setter writes through.
 */
final class Settings {

    static final String FILE_NAME = "core_settings.json";

    private final File mFile;
    /**
     * LinkedHashMap keeps keys in first-insertion order, so the file lists them in that order;
     * updating a key keeps its place.
     */
    private final Map<String, String> mStrings = new LinkedHashMap<String, String>();
    private final Map<String, Long> mIntegers = new LinkedHashMap<String, Long>();
    private final Map<String, Double> mDoubles = new LinkedHashMap<String, Double>();
    private final Map<String, Boolean> mBools = new LinkedHashMap<String, Boolean>();

    Settings(String dataDirectory) {
        mFile = new File(dataDirectory, FILE_NAME);
        // On first run the default notifications_enabled=true is written at once; an existing file
        // that fails to load gets no such default.
        if (mFile.exists()) {
            load();
        } else {
            mBools.put("notifications_enabled", true);
            save();
        }
    }

    synchronized void setString(String key, String value) {
        // A null value is stored as "", which is also what getString returns for a missing key, so
        // the two read the same.
        mStrings.put(key, value == null ? "" : value);
        save();
    }

    synchronized void setInteger(String key, long value) {
        mIntegers.put(key, value);
        save();
    }

    synchronized void setDouble(String key, double value) {
        mDoubles.put(key, value);
        save();
    }

    synchronized void setBool(String key, boolean value) {
        mBools.put(key, value);
        save();
    }

    synchronized String getString(String key) {
        String value = mStrings.get(key);
        return value == null ? "" : value;
    }

    synchronized long getInteger(String key) {
        Long value = mIntegers.get(key);
        return value == null ? 0 : value;
    }

    synchronized double getDouble(String key) {
        Double value = mDoubles.get(key);
        return value == null ? 0.0 : value;
    }

    synchronized boolean getBool(String key) {
        Boolean value = mBools.get(key);
        // A missing key reads false, so notifications_enabled is true only through the first-run
        // default or an explicit set.
        return value != null && value;
    }

    /**
     * Clears several keys, of any type, with one write.
     */
    synchronized void remove(String... keys) {
        // A key is cleared from all four maps, since the same name may be held under several
        // types.
        for (String key : keys) {
            mStrings.remove(key);
            mIntegers.remove(key);
            mDoubles.remove(key);
            mBools.remove(key);
        }
        save();
    }

    private void load() {
        try {
            Reader reader = new InputStreamReader(new FileInputStream(mFile), "UTF-8");
            try {
                // A root that is not an object, or an entry of the wrong type, throws; the catch
                // below logs it, and entries read before the failure stay loaded.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : section(root, "s").entrySet()) {
                    mStrings.put(e.getKey(), e.getValue().getAsString());
                }
                for (Map.Entry<String, JsonElement> e : section(root, "i").entrySet()) {
                    mIntegers.put(e.getKey(), e.getValue().getAsLong());
                }
                for (Map.Entry<String, JsonElement> e : section(root, "d").entrySet()) {
                    mDoubles.put(e.getKey(), e.getValue().getAsDouble());
                }
                for (Map.Entry<String, JsonElement> e : section(root, "b").entrySet()) {
                    mBools.put(e.getKey(), e.getValue().getAsBoolean());
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.error("Settings: cannot read " + mFile + ": " + e);
        }
    }

    /**
     * A missing or non-object section reads as empty, so a file lacking a section still loads.
     */
    private static JsonObject section(JsonObject root, String name) {
        JsonElement element = root.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private void save() {
        JsonObject strings = new JsonObject();
        for (Map.Entry<String, String> e : mStrings.entrySet()) {
            strings.add(e.getKey(), new JsonPrimitive(e.getValue()));
        }
        JsonObject integers = new JsonObject();
        for (Map.Entry<String, Long> e : mIntegers.entrySet()) {
            integers.add(e.getKey(), new JsonPrimitive(e.getValue()));
        }
        JsonObject doubles = new JsonObject();
        for (Map.Entry<String, Double> e : mDoubles.entrySet()) {
            // A NaN or infinite value is written as 0.0, so after a restart getDouble returns 0.0
            // for it.
            double d = e.getValue();
            // JSON has no NaN or infinity
            doubles.add(e.getKey(), new JsonPrimitive(Double.isNaN(d) || Double.isInfinite(d) ? 0.0 : d));
        }
        JsonObject bools = new JsonObject();
        for (Map.Entry<String, Boolean> e : mBools.entrySet()) {
            bools.add(e.getKey(), new JsonPrimitive(e.getValue()));
        }
        JsonObject root = new JsonObject();
        root.add("s", strings);
        root.add("i", integers);
        root.add("d", doubles);
        root.add("b", bools);
        // Writing to a temporary file and renaming keeps the previous file intact if the write
        // itself fails.
        File tmp = new File(mFile.getPath() + ".tmp");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                writer.write(root.toString());
            } finally {
                writer.close();
            }
            if (!tmp.renameTo(mFile)) {
                // File.renameTo can fail when the target exists, depending on the platform, so the
                // old file is deleted and the rename retried; if that also fails, no settings file
                // remains.
                mFile.delete();
                if (!tmp.renameTo(mFile)) {
                    Log.error("Settings: cannot write " + mFile);
                }
            }
        } catch (Exception e) {
            Log.error("Settings: cannot write " + mFile + ": " + e);
        }
    }
}
