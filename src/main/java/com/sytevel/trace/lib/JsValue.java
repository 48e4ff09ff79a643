package com.sytevel.trace.lib;

/**
 * Carries one value in two forms, text and number. The constructor does not check that they agree.
 */
public final class JsValue {
    /** Value from JS as a string */
    final String mSvalue;

    /** Value from JS as a number */
    final double mDvalue;

    public JsValue(String svalue, double dvalue) {
        this.mSvalue = svalue;
        this.mDvalue = dvalue;
    }

    public String getSvalue() {
        return mSvalue;
    }

    public double getDvalue() {
        return mDvalue;
    }
}
