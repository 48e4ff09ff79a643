// Stand-in for Crashlytics because it is not served here.
package com.crashlytics.android;

/**
 * Records nothing.
 */
public class Crashlytics {
}
