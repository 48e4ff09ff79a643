/*
 * Holds a key-to-JsValue map parsed from a stats JSON string through the app's API instance and
 * serves string or double lookups from it. fromJson must run first, since it creates the map that
 * mergeJson, the getters and put all use. The mutators return this so calls can be chained.
 */
package com.dorrevex.android.common.models;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.trace.lib.JsValue;

import java.util.Map;

public class DataMapper {

     private Map<String, JsValue> dataMap;

    public DataMapper() {

    }

    public DataMapper fromJson(String statsData, String prefix) {
        this.dataMap = AppConfig.getApiInstance().jsonMap(prefix, statsData);
        return this;
    }

    public DataMapper mergeJson(String statsData, String prefix) {
        Map<String, JsValue> prefixMap = AppConfig.getApiInstance().jsonMap(prefix, statsData);

        for (Map.Entry<String, JsValue> entry : prefixMap.entrySet()) {
            // Keys are stored as prefix plus a dot, so with prefix "bottom_turn" a parsed key
            // "speed" becomes "bottom_turn.speed", replacing any entry already under that key.
            dataMap.put(prefix + "." + entry.getKey(), entry.getValue());
        }

        return this;
    }

    public String getSValue(String key) {
        JsValue value = dataMap.get(key);

        return (value == null ? null : value.getSvalue());
    }

    public String getSValue(String key, String defaultValue) {
        String sval = getSValue(key);
        return sval != null ? sval : defaultValue;
    }

    public Double getDValue(String key) {
        JsValue value = dataMap.get(key);
        return value == null ? null : value.getDvalue();
    }

    public double getDValue(String key, double defaultValue) {
        JsValue value = dataMap.get(key);
        return value != null ? value.getDvalue() : defaultValue;
    }

    public DataMapper put(String key, double value) {
        this.dataMap.put(key, new JsValue(null, value));

        return this;
    }
}
