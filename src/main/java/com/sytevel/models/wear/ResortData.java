/*
 * Public-field resort id, name and title; the empty constructor leaves them zero and null.
 */
package com.sytevel.models.wear;

public class ResortData {
    public long resortId;
    public String name;
    public String title;

    public ResortData() {
    }

    public ResortData(long resortId, String name, String title) {
        this.resortId = resortId;
        this.name = name;
        this.title = title;
    }
}
