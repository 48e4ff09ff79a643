/*
 * Holds pending jobs in a list kept sorted by priority and then by creation number, so that pop
 * returns the next job to run. push, pop and the category cancels lock a shared monitor, while
 * get, remove and size read the list directly; JobManager uses these three while it scans for
 * dependent jobs.
 */
package com.sytevel.core.jobqueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class JobQueue {

    private ArrayList<Job> jobs;
    /**
     * Because this lock is static, every JobQueue instance shares it.
     */
    private static final String JOB_SYNC = "JOB_SYNC";
    
    public JobQueue() {
        jobs = new ArrayList<Job>();
    }
    
    // push a job onto the queue - higher priority first, then in order of creation
    public void push(Job job) {
        if (job != null) {
            synchronized (JOB_SYNC) {
                jobs.add(job);
                Collections.sort(jobs, new Comparator<Job>() {
                    @Override
                    public int compare(Job lhs, Job rhs) {
                        // Returns 1 when lhs should come after rhs, that is, when it has lower
                        // priority or, at equal priority, a later number. For example, #3 NORMAL,
                        // #5 HIGH and #4 NORMAL sort to #5, #3, #4.
                        int s = 0;
                        if (lhs.getPriority() < rhs.getPriority())
                            s = 1;
                        else if (lhs.getPriority() > rhs.getPriority())
                            s = -1;
                        else if (lhs.getNumber() > rhs.getNumber())
                            s = 1;
                        else if (lhs.getNumber() < rhs.getNumber())
                            s = -1;
                        return s;
                    }
                });
                debugQueue();
            }
        }
    }
    
    // take a job off the queue
    public Job pop() {
        Job job = null;   
        synchronized (JOB_SYNC) {
            // Returns null when the queue is empty, which JobManager takes to mean there is
            // nothing to run.
            if (jobs.size() > 0)
                job = jobs.remove(0);
            debugQueue();
        }
        return job;
    }
    
    public Job get(int i){
    	Job tmpJob = null;
    	// An index out of range gives null instead of throwing.
    	if (i >= 0 && i < jobs.size()){
    		tmpJob = jobs.get(i);
    	}
    	return tmpJob;
    }
    
    public void remove(int i){
    	// An index out of range is ignored.
    	if (i >=0 && i < jobs.size()){
    		jobs.remove(i);
    	}
    }
    
    
    public void cancelJobsFromCategory(int catId){
        synchronized (JOB_SYNC) {
            // Walks backwards so that each removal does not shift the indices still to be visited;
            // removed jobs are dropped without any call to cancel() or to a listener.
            for (int i = (jobs.size() - 1); i >= 0; i--) {
               Job job = jobs.get(i);
               if (job.getCategory() == catId) {
                   jobs.remove(i);
               }
            }
            debugQueue();
        }
    }

    public void cancelJobsFromCategoryAndType(int catId, int typeId){
        synchronized (JOB_SYNC) {
            for (int i = (jobs.size() - 1); i >= 0; i--) {
                Job job = jobs.get(i);
                // Both category and type must match; jobs still holding the default -1 match only
                // when -1 is passed.
                if (job.getCategory() == catId && job.getType() == typeId) {
                    jobs.remove(i);
                }
            }
            debugQueue();
        }
    }
    
    private void debugQueue() {
    }

    public int size() {
        return jobs.size();
    }
}
