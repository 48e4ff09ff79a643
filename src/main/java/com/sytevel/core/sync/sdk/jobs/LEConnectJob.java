package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothLEManager;

/**
 * The LEConnectJob class
 */
public class LEConnectJob extends LEJob {

	/**
	 * Instantiates the Connect job 
	 */
	public LEConnectJob(TRCBluetoothLEManager manager) {
		super("LEConnectJob", manager);
		
		// Overrides the 5 second LEJob default with 30 seconds (30000 ms) for connecting.
		setTimeout(1000 * 30); // set 30 second timeout for connect operation
	}
	
	/*
	 * O V E R R I D E S
	 */

	@Override
	public void run() {
		super.run();
		
        logMessage("+ LEConnectJob starting");
        leManager.connect();
	}

	@Override
	public void cancel() {
		// Stop any device search before the base cancel runs.
		leManager.stopSearchingForDevice();
		
		super.cancel();
	}

	@Override
	public void bleManagerConnected() {
        logMessage("- LEConnectJob completed bleManagerConnected");
		completed();
	}

    @Override
    public void bleManagerDisconnected() {
        // A disconnect that arrives while connecting fails this job.
        logMessage("- LEConnectJob completed bleManagerDisconnected");
        failed();
    }
}
