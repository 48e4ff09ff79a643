/*
 * A pair of callbacks through which a Job reports success or failure.
 */
package com.sytevel.core.jobqueue;

public interface JobListener {
    void onJobCompleted(Job job);
    void onJobFailed(Job job);
}
