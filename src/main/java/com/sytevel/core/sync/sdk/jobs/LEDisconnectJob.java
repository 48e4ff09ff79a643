package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothLEManager;

/**
 * The LEDisconnectJob class
 */
public class LEDisconnectJob extends LEJob {

	/**
	 * Instantiates a new disconnect job
	 */
	public LEDisconnectJob(TRCBluetoothLEManager manager) {
		super("LEConnectJob", manager);
		
		// 5000 ms, the same as the LEJob default.
		setTimeout(1000 * 5); // set 5 second timeout for disconnect operation
	}
	
	/*
	 * O V E R R I D E S
	 */

	@Override
	public void run() {
		super.run();
		
		logMessage("LEDisconnectJob started");
		leManager.disconnect();
	}
	
	@Override
	public void completed() {
		logMessage("LEDisconnectJob completed");

        // The pending timeout is removed so it cannot fire during the 1 second delay below.
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }

        // finish the job after a 1 second delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the first completion reaches the listener, because super.completed() clears
                // running and leaves the event bus; a later disconnect event then does nothing.
                if (jobListener != null && running) {
                    leManager.removeListener(LEDisconnectJob.this);
                    LEDisconnectJob.super.completed();
                }
            }
        }, 1000);
	}

	@Override
	public void failed() {
		logMessage("LEDisconnectJob failed");
        
		super.failed();
	}

    @Override
    public void bleManagerDisconnected() {
        // For this job a disconnect is success, unlike LEJob where it fails the job.
        completed();
    }
}
