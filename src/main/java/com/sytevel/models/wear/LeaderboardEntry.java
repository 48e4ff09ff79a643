/*
 * Public-field row of a leaderboard: user, value, rank and picture URL.
 */
package com.sytevel.models.wear;

public class LeaderboardEntry {
    public long userId;
    public String userName;
    public double value;
    public long rank;
    public String picUrl;
    public String resortName;
    public boolean iFollow;
}
