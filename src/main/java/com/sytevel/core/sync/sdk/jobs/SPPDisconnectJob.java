/*
 * Asks the SPP manager to disconnect, and completes once the manager reports the link down through
 * sppManagerDisconnected.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

/**
 * The SPPDisconnectJob class
 */
public class SPPDisconnectJob extends SPPJob {
		
	/**
	 * Instantiates the disconnect job
	 */
	public SPPDisconnectJob(TRCBluetoothSPPManager sppManager) {
		super("SPPDisconnectJob", sppManager);
	}
	
	@Override
	public void run() {
		super.run();
		
		sppManager.disconnect();
	}
	
	@Override
	public void sppManagerDisconnected() {
		completed();
	}
}
