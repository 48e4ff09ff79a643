package com.sytevel.core.sync.sdk;

import android.bluetooth.BluetoothDevice;

public interface BluetoothPairingManagerDelegate
{
	/** Callback that indicate the pairing op result */
	void onDevicePaired(BluetoothDevice device);

	/**
	 * device is null when no remote device was obtained for the address.
	 */
	void onDevicePairFailed(BluetoothDevice device);

	void onBluetoothEnabled();
}
