/*
 * Row model for the visit stats tables: an integer type drawn from the constants below selects the
 * row kind. Stat rows also carry a label, format and key, a lock flag and a nullable value.
 */
package com.dorrevex.android.modules.visits.logic;

public class VisitStatType {
    public static final int TYPE_STAT = 1;
    public static final int TYPE_OVERVIEW = 2;
    public static final int TYPE_AIRTURN_STAT = 3;
    public static final int TYPE_TABLE_HEADER = 4;
    public static final int TYPE_BIG_HEADER = 5;
    public static final int TYPE_NO_DATA_ROW = 6;
    public static final int TYPE_STAT_EXPAND = 7;
    public static final int TYPE_AIR_EXPAND = 8;
    public static final int TYPE_TURN_EXPAND = 9;
    public static final int TYPE_STAT_HEAD = 10;
    public static final int TYPE_AIR_HEAD = 11;
    public static final int TYPE_TURN_HEAD = 12;
    public static final int TYPE_STAT_HEAD2 = 13;
    public static final int TYPE_AIR_HEAD2 = 14;
    public static final int TYPE_TURN_HEAD2 = 15;
    public static final int TYPE_SHOW_MORE = 16;
    public static final int TYPE_SURFLINE = 17;
    public static final int TYPE_SHOW_MORE_YELL = 18;

    /**
     * Defaults to a plain stat row, so the label, format and key constructor yields a stat row.
     */
    public int type = TYPE_STAT;
    public int groupType;
    public boolean locked = false;

    public String label;
    public String format;
    public String key;

    /**
     * A Double so that null can mark an absent stat; VisitStatTableProvider drops rows whose value
     * is null.
     */
    public Double value;

    public VisitStatType() {
    }

    public VisitStatType(int type) {
        this.type = type;
    }

    public VisitStatType(String label, String format, String key) {
        this.label = label;
        this.format = format;
        this.key = key;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }
}
