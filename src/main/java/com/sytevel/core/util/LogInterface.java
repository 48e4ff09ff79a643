/*
 * Common logging contract: init once with an app label and a context, then log at four levels.
 */
package com.sytevel.core.util;

import android.content.Context;

/**
 * Simple logging interface for sytevel
 */

public interface LogInterface {
    void init(String appName, Context context);
    void debug (String message);
    void error (String message);
    void warn (String message);
    void info (String message);
}
