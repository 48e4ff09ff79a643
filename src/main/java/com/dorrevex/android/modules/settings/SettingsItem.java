/*
 * Holds one row of the settings list: a view type that picks the row layout in the adapter, one or
 * two titles, an integer tag, and the value the row shows or edits. Checkbox rows use the boolean
 * value and an optional listener, which the adapter's checkbox holder calls after storing the new
 * state. Subtitle rows show the string value.
 */
package com.dorrevex.android.modules.settings;

import android.widget.CompoundButton;

public class SettingsItem {

    /**
     * Codes returned by the adapter's getItemViewType; codes it does not match fall back to the
     * plain row layout.
     */
    public static final int VIEW_TYPE_NORMAL = 1;
    public static final int VIEW_TYPE_HEADER = 2;
    public static final int VIEW_TYPE_CHECKBOX = 3;
    public static final int VIEW_TYPE_SUBTITLE = 4;

    private int mViewType;
    private String mTitle;
    private String mTitle2;
    /**
     * Caller-chosen identifier, read back through getTag; it has no meaning inside this class.
     */
    private int mTag;

    private boolean mValueBool;
    private String mValueString;

    /**
     * Called after the checkbox holder has written the new state into this item.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Leaves the secondary title null, so the adapter hides that line.
     */
    public SettingsItem(int viewType, String title, int tag) {
        mViewType = viewType;
        mTitle = title;
        mTag = tag;
    }

    public SettingsItem(int viewType, String title, String title2, int tag) {
        mViewType = viewType;
        mTitle = title;
        mTag = tag;
        mTitle2 = title2;
    }

    public int getViewType() {
        return mViewType;
    }
    public void setViewType(int viewType) {
        this.mViewType = viewType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle2() {
        return mTitle2;
    }

    public int getTag() {
        return mTag;
    }

    public void setTag(int tag) {
        mTag = tag;
    }

    public boolean isValueBool() {
        return mValueBool;
    }

    public void setValueBool(boolean value) {
        this.mValueBool = value;
    }

    public String getValueString() {
        return mValueString;
    }

    public void setValueString(String value) {
        this.mValueString = value;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
