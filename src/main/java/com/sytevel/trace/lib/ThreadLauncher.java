package com.sytevel.trace.lib;

/**
 * Starts the background threads the core uses for disk work and uploads.
 */
public abstract class ThreadLauncher {

    /**
     * Runs runFn.execute() on a new thread with the given name.
     */
    public abstract void start(String name, AsyncTask runFn);
}
