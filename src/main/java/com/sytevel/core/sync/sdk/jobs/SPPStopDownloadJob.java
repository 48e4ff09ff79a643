/*
 * Declares an empty class with no members, supertype or interfaces.
 */
package com.sytevel.core.sync.sdk.jobs;

public class SPPStopDownloadJob {
}
