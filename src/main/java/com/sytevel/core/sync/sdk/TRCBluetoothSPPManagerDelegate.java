package com.sytevel.core.sync.sdk;

/**
 * Callbacks arrive on the manager's background threads, not on the main thread.
 */
public interface TRCBluetoothSPPManagerDelegate {

	/** 
	 * called when connect was successful
	 */
	public void sppManagerConnected();
	
	/** 
	 * called when disconnect was successful
	 */
	public void sppManagerDisconnected();

	public void sppManagerFirmwareUpdateStarted();
	public void sppManagerFirmwareUpdateCompleted(final boolean success);
	public void sppManagerAGPSComplete(final boolean success);
	/**
	 * params is null for frames that carry no parameters.
	 */
	public void handleCommand(final byte cmdCode, final byte[] params, final byte[] rxBuffer);
}
