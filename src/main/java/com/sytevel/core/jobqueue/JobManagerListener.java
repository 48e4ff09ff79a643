/*
 * Lets observers hear each job's outcome and when the queue becomes empty.
 */
package com.sytevel.core.jobqueue;

public interface JobManagerListener {
    void onJobCompleted(Job job, boolean success);

    void onCompletedAllJobs();
}
