/*
 * Key and boxed value pair whose setters return this so calls can chain; value may be null.
 */
package com.sytevel.models.wear;

public class StatEntry {
    public String key;
    public Double value;

    public StatEntry setKey(String key) {
        this.key = key;
        return this;
    }

    public StatEntry setValue(Double value) {
        this.value = value;
        return this;
    }
}
