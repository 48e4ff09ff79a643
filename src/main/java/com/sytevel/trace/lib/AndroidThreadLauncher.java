/*
 * Runs each task's execute on a new thread with the given name, started at once; threads are not
 * pooled, joined or limited.
 */
package com.sytevel.trace.lib;

/**
 * ThreadLauncher that starts one plain thread per task.
 */
public class AndroidThreadLauncher extends ThreadLauncher {

    public AndroidThreadLauncher() {
    }

    @Override
    public void start(String name, final AsyncTask runFn) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runFn.execute();
            }
        }, name).start();
    }
}
