/*
 * Plain mutable holder: the no-argument constructor leaves the id at 0 and both strings null, and
 * nothing is checked, so each field holds whatever the last setter call put in it.
 */
package com.sytevel.models;

/**
 * The few user fields a news feed story shows: id, short name and the 100 px avatar url.
 */
public class MiniUser {
    private long userId;
    private String shortName;
    private String userPic100;

    public MiniUser() {
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getUserPic100() {
        return userPic100;
    }

    public void setUserPic100(String userPic100) {
        this.userPic100 = userPic100;
    }
}
