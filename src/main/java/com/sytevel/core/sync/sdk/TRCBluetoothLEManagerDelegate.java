/*
 * Callbacks for a Bluetooth LE manager: search started or stopped, connected or disconnected, and
 * completed writes and reads keyed by UUID.
 */
package com.sytevel.core.sync.sdk;

import java.util.UUID;

public interface TRCBluetoothLEManagerDelegate
{
	void bleManagerStartedSearching();

	void bleManagerStoppedSearching();

	void bleManagerConnected();

	void bleManagerDisconnected();

	void bleManagerWriteCompleted(UUID uuid, boolean success);

	void bleManagerReadCompleted(UUID uuid, byte[] value);
}
