/*
 * Sends each logging call straight to Android's Log under one fixed tag, at the level matching the
 * method. init only writes an info banner with the app label and keeps nothing from the context.
 */
package com.sytevel.core.util;

import android.content.Context;
import android.util.Log;

/**
 * Class for sytevel logging with simple Log class
 */

public class DefaultLogImpl implements LogInterface {

    public static final String TAG = "sytevel";

    @Override
    public void debug(String msg) {
        Log.d(TAG, msg);
    }

    @Override
    public void init(String appline, Context context) {
        Log.i(TAG, "=========== Log for "+appline);
    }

    @Override
    public void error(String msg) {
        Log.e(TAG, msg);
    }

    @Override
    public void warn(String msg) {
        Log.w(TAG, msg);
    }

    @Override
    public void info(String msg) {
        Log.i(TAG, msg);
    }


}
