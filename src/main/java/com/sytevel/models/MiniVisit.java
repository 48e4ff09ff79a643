/*
 * Public-field record for one visit; the found flag starts false until code sets it.
 */
package com.sytevel.models;

public class MiniVisit {
    public long visitId;
    public String resortName;
    public String resortTitle;
    public String updatedAt;
    public String imageUrl;
    public boolean found = false;
}
