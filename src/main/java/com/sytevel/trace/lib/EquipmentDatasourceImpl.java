package com.sytevel.trace.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * The user's equipment list (kept in the settings) and suggestions from an equipment file with one
 * name per line.
 */
public class EquipmentDatasourceImpl extends EquipmentDatasource {

    static final String KEY_EQUIPMENT = "core.equipment";

    private final ApiImpl mApi;
    private final ArrayList<String> mSuggestions = new ArrayList<String>();
    private final ArrayList<String> mEquipment = new ArrayList<String>();
    private boolean mSetup;

    EquipmentDatasourceImpl(ApiImpl api) {
        mApi = api;
    }

    @Override
    public synchronized boolean isSetup() {
        return mSetup;
    }

    @Override
    public synchronized void setupWithEquipmentFile(String filePath) {
        mSuggestions.clear();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        mSuggestions.add(line.trim());
                    }
                }
            } finally {
                reader.close();
            }
            mSetup = true;
        } catch (Exception e) {
            Log.warn("core: cannot read equipment file " + filePath + ": " + e);
        }
    }

    @Override
    public synchronized void load() {
        mEquipment.clear();
        String json = mApi.getSettingStringForKey(KEY_EQUIPMENT);
        if (json.length() == 0) {
            return;
        }
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                mEquipment.add(e.getAsString());
            }
        } catch (Exception e) {
            Log.warn("core: stored equipment unreadable: " + e);
        }
    }

    @Override
    public synchronized ArrayList<String> suggestionsForTerm(String term) {
        ArrayList<String> list = new ArrayList<String>();
        String t = term == null ? "" : term.toLowerCase(java.util.Locale.US);
        for (String s : mSuggestions) {
            if (s.toLowerCase(java.util.Locale.US).contains(t)) {
                list.add(s);
            }
        }
        return list;
    }

    @Override
    public synchronized void add(String item) {
        if (item != null && item.length() > 0 && !mEquipment.contains(item)) {
            mEquipment.add(item);
            save();
        }
    }

    @Override
    public synchronized void remove(String item) {
        if (mEquipment.remove(item)) {
            save();
        }
    }

    @Override
    public synchronized ArrayList<String> equipment() {
        return new ArrayList<String>(mEquipment);
    }

    private void save() {
        JsonArray array = new JsonArray();
        for (String s : mEquipment) {
            array.add(s);
        }
        mApi.setStringSettingForKey(KEY_EQUIPMENT, array.toString());
    }
}
