/*
 * Immutable holder of three strings (a name, a name key and a string value), set once in the
 * constructor and read through getters.
 */
package com.sytevel.trace.lib;

public final class ChoiceItem {

    final String mName;

    final String mNameKey;

    final String mStringValue;



    public ChoiceItem(String name, String nameKey, String stringValue) {
        mName = name;
        mNameKey = nameKey;
        mStringValue = stringValue;
    }

    public String getName() {
        return mName;
    }

    public String getNameKey() {
        return mNameKey;
    }

    public String getStringValue() {
        return mStringValue;
    }

}
