/*
 * Holds seven leaderboard filter values as strings, changed through chained setters and turned
 * into a LeaderboardFilter by build. It can write all values to the app settings under
 * season_leaderboard_* keys and read them back, and it can set the season to the current season
 * year. The title getters show an empty location, sport and following as "World Wide", "All" and
 * "All Users".
 */
package com.dorrevex.android.modules.leaders.logic;

import android.text.TextUtils;

import com.dorrevex.android.common.AppConfig;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.LeaderboardFilter;
import com.sytevel.trace.lib.Sport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LeaderboardFilterBuilder {

    private String mStat;
    private String mLocationId;
    private String mSport;
    private String mGender;
    private String mAge;
    private String mSeason;
    private String mFollowing;

    /**
     * Defaults to the max_speed stat with the other filters empty. mFollowing is left null, which
     * getFollowingTitle treats the same as empty.
     */
    public LeaderboardFilterBuilder() {
        mStat = "max_speed";
        mLocationId = "";
        mSport = "";
        mGender = "";
        mAge = "";
        mSeason = "";
    }

    /**
     * Copies every field from an existing filter, so editing starts from that filter's values.
     */
    public LeaderboardFilterBuilder(LeaderboardFilter filter) {
        this.mStat = filter.getStat();
        this.mLocationId = filter.getLocationId();
        this.mSport = filter.getSport();
        this.mGender = filter.getGender();
        this.mAge = filter.getAge();
        this.mSeason = filter.getSeason();
        this.mFollowing = filter.getFollowing();
    }

    public String getAge() {
        return mAge;
    }

    public LeaderboardFilterBuilder setAge(String mAge) {
        this.mAge = mAge;
        return this;
    }

    public String getFollowing() {
        return mFollowing;
    }

    /**
     * "0" is stored as an empty string, so "0" and "" end up alike and both show as "All Users".
     */
    public LeaderboardFilterBuilder setFollowing(String mFollowing) {
        if ("0".equals(mFollowing))
            this.mFollowing = "";
        else
            this.mFollowing = mFollowing;
        return this;
    }

    public String getGender() {
        return mGender;
    }

    public LeaderboardFilterBuilder setGender(String mGender) {
        this.mGender = mGender;
        return this;
    }

    public String getLocationId() {
        return mLocationId;
    }

    public LeaderboardFilterBuilder setLocationId(String mLocationId) {
        this.mLocationId = mLocationId;
        return this;
    }

    public String getSeason() {
        return mSeason;
    }

    public LeaderboardFilterBuilder setSeason(String mSeason) {
        this.mSeason = mSeason;
        return this;
    }

    public String getSport() {
        return mSport;
    }

    public LeaderboardFilterBuilder setSport(String mSport) {
        this.mSport = mSport;
        return this;
    }

    public String getStat() {
        return mStat;
    }

    public LeaderboardFilterBuilder setStat(String mStat) {
        this.mStat = mStat;
        return this;
    }

    public LeaderboardFilter build() {
        return new LeaderboardFilter(mStat, mLocationId, mSport, mGender, mAge, mSeason, mFollowing);
    }

    /**
     * Sets the season to a four-digit year. Calendar.MONTH is zero-based, so in the snow app
     * January to June give the previous year: a date in March gives last year, one in August gives
     * this year. Other apps always get the current year.
     */
    public LeaderboardFilterBuilder setCurrentSeason() {
        Calendar cal = Calendar.getInstance(java.util.Locale.US);
        SimpleDateFormat df = new SimpleDateFormat("yyyy", java.util.Locale.US);
        if (cal.get(Calendar.MONTH) < Calendar.JULY && AppConfig.isSnowApp()) {
            cal.add(Calendar.YEAR, -1);
        }
        mSeason = df.format(cal.getTime());
        return this;
    }

    /**
     * Writes every field to the app settings; restore reads the same keys back.
     */
    public LeaderboardFilterBuilder save() {
        Api api = AppConfig.getApiInstance();
        api.setStringSettingForKey("season_leaderboard_stat", mStat);
        api.setStringSettingForKey("season_leaderboard_location", mLocationId);
        api.setStringSettingForKey("season_leaderboard_sport", mSport);
        api.setStringSettingForKey("season_leaderboard_gender", mGender);
        api.setStringSettingForKey("season_leaderboard_age", mAge);
        api.setStringSettingForKey("season_leaderboard_season", mSeason);
        api.setStringSettingForKey("season_leaderboard_following", mFollowing);
        return this;
    }

    /**
     * Only the stat keeps its current value when nothing is stored. The other six fields take
     * whatever the settings return, so an empty stored value overwrites one set earlier.
     */
    public LeaderboardFilterBuilder restore() {
        Api api = AppConfig.getApiInstance();

        String stat = api.getSettingStringForKey("season_leaderboard_stat");
        mStat = TextUtils.isEmpty(stat) ? mStat : stat;

        mLocationId = api.getSettingStringForKey("season_leaderboard_location");
        mSport = api.getSettingStringForKey("season_leaderboard_sport");
        mGender = api.getSettingStringForKey("season_leaderboard_gender");
        mAge = api.getSettingStringForKey("season_leaderboard_age");
        mSeason = api.getSettingStringForKey("season_leaderboard_season");
        mFollowing = api.getSettingStringForKey("season_leaderboard_following");
        return this;
    }

    public String getLocationTitle() {
        return TextUtils.isEmpty(mLocationId) ? "World Wide" : mLocationId;
    }

    /**
     * An empty sport shows as "All". Otherwise the sport's configured name is used, or the raw key
     * when that name is empty, with the first letter upper-cased.
     */
    public String getSportTitle() {
        String s;
        if (TextUtils.isEmpty(mSport)) {
            s = "All";
        } else {
            Sport sport = AppConfig.getApiInstance().sportByKey(mSport);
            s = ValueHelper.upcaseFirstLetter(TextUtils.isEmpty(sport.getName()) ? mSport : sport.getName());
        }
        return s;
    }

    public String getFollowingTitle() {
        return TextUtils.isEmpty(mFollowing) ? "All Users" : mFollowing;
    }



}
