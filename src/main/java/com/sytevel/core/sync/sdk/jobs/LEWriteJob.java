/*
 * Writes a byte array to one BLE characteristic, with setCharUUID and setData called before run.
 * The manager's write-completed callback ends the job, completing it on success and failing it
 * otherwise.
 */
package com.sytevel.core.sync.sdk.jobs;

import com.sytevel.core.sync.sdk.TRCBluetoothLEManager;

import java.util.UUID;

/**
 * The LEWriteJob class
 */
public class LEWriteJob extends LEJob {
	
	/*
	 * Members
	 */
	
	private UUID charUUID;
	private byte[] data = null;
	
	/**
	 * Instantiates the write job
	 * @param manager
	 */
	public LEWriteJob(TRCBluetoothLEManager manager) {
		super("LEWriteJob", manager);
	}
	
	@Override
	public void run() {
		super.run();

        logMessage("LEWriteJob started");
		leManager.writeProperty(charUUID, data);
	}

	@Override
	public void bleManagerWriteCompleted(UUID charUUID, boolean success) {
		// The callback's UUID is not compared with charUUID, so any write completion ends this
		// job.
		if (success) {
			logMessage("LEWriteJob completed");
			completed();
		} else {
			logMessage("LEWriteJob failed");
			failed();
		}
	}
	
	/*
	 * P U B L I C
	 */

	public byte[] getData() {
		return data;
	}
	public void setData(byte[] data) {
		this.data = data;
	}

	public UUID getCharUUID() {
		return charUUID;
	}
	public void setCharUUID(UUID charUUID) {
		this.charUUID = charUUID;
	}
}
