package com.sytevel.core.jobqueue;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

/**
 * Unit of work run by JobManager on its worker thread. run() only starts the work; the job must
 * later call completed() or failed(), or the manager never starts another job.
 */
public class Job {
	
    // lowest priority job
    public final static int PRIORITY_LOW = 0;
    
    // default priority, used most of the time
    public final static int PRIORITY_NORMAL = 1;
    
    // high priority jobs are executed first
    public final static int PRIORITY_HIGH = 2;

    // asap
    public final static int PRIORITY_ASAP = 100;
    
    // static job count
    private static int JOB_COUNT = 0;
    
    // job properties
    private String name;
    /**
     * Taken from JOB_COUNT in the constructor, starting at 1 and rising with each new job. Used
     * for FIFO ties, dependencies, and matching callbacks to the current job.
     */
    private long number = 0;
    private int priority = 0;
    private boolean canceled = false;
    private Context context = null;
    private int category = -1;
    private int type = -1;
    
    // listener, handler for timeouts and run state
    protected JobListener jobListener;
    protected Handler handler;
    protected boolean running = false;
    /**
     * In milliseconds. Any value of 0 or less means no timer is posted.
     */
    private long timeoutAfter = -1;
    
    // other jobs that must be completed successfully before this job is done
    private ArrayList<Long> dependsOnJobs;
    
    // run method to be overridden by subclasses
    public void run(){

    }
    
    // client-set object
    private Object tagObject;
    
    
    /**
     * Runs on the handler's thread. A timeout goes through cancel(), which reports failure, so
     * dependent jobs are dropped too.
     */
    protected Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("TraceJob", "Job timed out -> cancelling");
            cancel();
        }
    };
    
    
    // constructor
    public Job(String name) {
        JOB_COUNT++;
        this.number = JOB_COUNT;
        this.name = name;
        this.dependsOnJobs = new ArrayList<Long>();
    }
    
    // debugging
    public String toString(){
        return "    Job '" + this.name + "'{number=" + this.number + ", priority=" + this.priority + ", category=" + this.category + ", type=" + this.type + "}";
    }
    
    // called immediately before the runnable is run on the thread
    public void beforeRun() {
        // Must be set before any result is reported, because completed() and failed() ignore calls
        // while running is false.
        running = true;
        if (this.timeoutAfter > 0 && handler != null){
            // The timer starts when the job starts running, not when it is queued.
            handler.postDelayed(timeoutRunnable, this.timeoutAfter);
        }
    }
    
    // called to cancel a running job
    public void cancel() {
        // clear any timeout activity
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
        // Cancelling also reports failure. If the job never started, running is false and no
        // listener is told.
        canceled = true;
        failed();
    }
    
    // called from the thread if the job completed successfully
    public void completed() {
        // The timer is removed first, so a timeout cannot fire cancel() after success.
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
        if (jobListener != null && running == true){
            // ensure completion only once
            running = false;
            jobListener.onJobCompleted(this);
        }
    }
    
    // called from the thread if the job failed
    public void failed() {
        if (handler != null)
            handler.removeCallbacks(timeoutRunnable);
        if (jobListener != null && running == true){
            // ensure completion only once
            running = false;
            jobListener.onJobFailed(this);
        }
    }

    // accessors
    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public long getNumber() {
        return number;
    }



    public int getPriority() {
        return priority;
    }


    public void setPriority(int priority) {
        this.priority = priority;
    }


    public boolean isCanceled() {
        return canceled;
    }


    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
    public void setJobListener(JobListener jobListener) {
        this.jobListener = jobListener;
    }
    
    public long getTimeout() {
        return timeoutAfter;
    }
    
    // timeoutMillis = -1 for no timeout
    public void setTimeout(long timeoutMillis){
        this.timeoutAfter = timeoutMillis;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }
    
    /**
     * Records a job this one depends on. If that job fails while this one is queued, this one is
     * removed.
     */
    public void addDependentJob(long jobNumber){
        this.dependsOnJobs.add(jobNumber);
    }

    public boolean dependsOnJob(long jobNumber) {
        boolean result = false;
        for (Long j:this.dependsOnJobs) {
            // j is unboxed against the primitive, so numbers are compared by value, not by
            // reference.
            if (j == jobNumber) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    public Object getTagObject() {
        return tagObject;
    }
    
    public void setTagObject(Object tagObject) {
        this.tagObject = tagObject;
    }
    
}
