package com.sytevel.trace.lib;

/**
 * The loop that every listener callback of the core runs on (the main thread on Android).
 */
public abstract class EventLoop {

    /**
     * Runs task.execute() later on the loop thread.
     */
    public abstract void post(AsyncTask task);
}
