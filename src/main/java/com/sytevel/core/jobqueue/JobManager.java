package com.sytevel.core.jobqueue;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Runs queued jobs one at a time on a single worker thread. Result handling is moved to the main
 * thread.
 */
public class JobManager implements JobListener {
    
    private final static int MSG_NEXT_JOB = 1;
    private final static int MSG_CANCEL_JOB = 2;

    private static JobManager instance;
    
    private Context appContext;
    private JobQueue jobQueue;
    private Handler mainThreadHandler;
    private Handler workerThreadHandler;
    private HandlerThread workerThread;
    private ArrayList<JobManagerListener> listeners = new ArrayList<JobManagerListener>();
    
    // currently executing job
    private Job currentJob;
    
    // Get the shared JobManager, creating it on first use
    public static JobManager getInstance(Context context) {
        // Holds the application context, so the context passed in is not retained.
        if (instance == null) {
            instance = new JobManager("SharedInstance", context.getApplicationContext());
        }
        return instance;
    }
    
    // create a new job queue and start its worker thread
    public JobManager(String queueName, Context appContext) {
        this.appContext = appContext;
        this.jobQueue = new JobQueue();
        this.mainThreadHandler = new Handler(appContext.getMainLooper());
        this.workerThread = new HandlerThread("com.dorrevex.android.JobManager." + queueName);
        this.workerThread.start();
        this.workerThreadHandler = new Handler(workerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_NEXT_JOB:
                        runJob();
                        return false;
                }
                return false;
            }
        });
    }

    public void registerListener(JobManagerListener listener) {   
    if (listener != null)
        this.listeners.add(listener);
    }
    
    public void unregisterListener(JobManagerListener listener) {   
        if (listener != null)
            this.listeners.remove(listener);
        }
    
    /**
     * The running job counts as pending: 3 queued plus 1 running gives 4.
     */
    public int pendingJobCount() {
        int result = this.jobQueue.size();
        if (this.currentJob != null)
            result += 1;
        return result;
    }
    
    public JobQueue getJobQueue() {
        return this.jobQueue;
    }
    
    /**
     * Every add sends a wake-up. If a job is already running, runJob returns, and endJob starts
     * the next job later.
     */
    public void addJob(Job job) {
        this.jobQueue.push(job);
        this.start();
    }
    
    /**
     * Removes queued jobs only. The running job keeps running, and jobs depending on the removed
     * ones stay queued.
     */
    public void cancelJobsFromCategory(int catId){
        this.jobQueue.cancelJobsFromCategory(catId);
    }

    public void cancelJobsFromCategoryAndType(int catId, int typeId){
        this.jobQueue.cancelJobsFromCategoryAndType(catId, typeId);
    }
    
    /**
     * quitSafely still delivers messages already due, while quit drops them. After either, start()
     * messages are no longer handled.
     */
    public void shutdown() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
            workerThread.quitSafely();
        }else{
            workerThread.quit();
        }
    }
    
    // Start the next item in the queue
    // This can be called on any thread.
    private void start() {
        try {
           Message msg = new Message();
           msg.what = MSG_NEXT_JOB;
           this.workerThreadHandler.sendMessage(msg);
        } catch (Exception e) {
            // Handler not initialised, so ignore
        }
    }
    
    // Cleanup and get the next job.
    // This is called on the main thread
    private void endJob() {
        // Clearing currentJob is what lets the next runJob on the worker pop a new job.
        this.currentJob = null;
        // Listeners hear this every time the queue drains, not once per batch.
        if (this.jobQueue.size() == 0){
            for (JobManagerListener listener:this.listeners) {
                listener.onCompletedAllJobs();
            }
        }
        this.start();
    }
    
    // Run the next job
    // This is called on the worker thread.
    private void runJob() {
        
        // test if a job is currently running
        if (this.currentJob != null){
            // At most one job at a time; wake-ups that arrive meanwhile are ignored.
            return;
        }
        this.currentJob = this.jobQueue.pop();
        if (this.currentJob != null) {
            this.currentJob.setJobListener(this);
            // The handler is bound to the worker looper, so the job's timeout fires on the worker
            // thread.
            this.currentJob.setHandler(new Handler(this.workerThread.getLooper()));
            this.currentJob.setContext(this.appContext);
            this.currentJob.beforeRun();
            // The job stays current after run() returns, until it reports a result from any
            // thread.
            this.currentJob.run();
        }
    }

    // recursively remove all jobs which depend on another job
    private void removeJobsDependentOn(Long jobNumber){
    	
    	// loop through backwards as the queue will be shortened
    	ArrayList<Long> list = new ArrayList<Long>();
    	// Walks backwards so removing index i does not shift entries still to visit. The removed
    	// numbers are then handled recursively, so if job 5 fails, job 7 (depends on 5) and job 9
    	// (depends on 7) both go.
    	for (int i = (this.jobQueue.size() - 1); i >= 0; i--) {
    		Job j = this.jobQueue.get(i);
    		if (j.dependsOnJob(jobNumber)){
    			list.add(j.getNumber());
    			Log.d("ARCore","removing dependent job " + this.jobQueue.get(i).getName());
    			this.jobQueue.remove(i);
    		}
    	}
    	for (Long number:list){
    		removeJobsDependentOn(number);
    	}
    	
    }
    
    // Each job calls this when it is complete (can be called on any thread)
    public void onJobCompleted(final Job job) {
        // Add the job to the main thread to get it in sync with the main looper
        this.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // If this is not the current job its probably from an old callback - ignore it
                if (currentJob.getNumber() != job.getNumber())
                    return;
                Job theJob = currentJob;
                // Listeners run on the main thread before the next job is started.
                for (int i=0; i<listeners.size();i++) {
                	listeners.get(i).onJobCompleted(theJob, true);
                }
                // clean up and try the next job
                endJob();
            }
        });
    }
    
    // Each job calls this when it fails (can be called on any thread)
    public void onJobFailed(final Job job) {
        // Add the job to the main thread to get it in sync with the main looper
        this.mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // If this is not the current job its probably from an old callback - ignore it
                if (currentJob.getNumber() != job.getNumber())
                    return;
                Job theJob = currentJob;
                // remove all jobs that depend on this failed job
                removeJobsDependentOn(theJob.getNumber());
                // Dependents are already removed, so they never start. Failure is reported through
                // the same method with success false.
                for (int i=0; i<listeners.size();i++) {
                    listeners.get(i).onJobCompleted(theJob, false);
                }
                // clean up and try the next job
                endJob();
            }
        });
    }
}
