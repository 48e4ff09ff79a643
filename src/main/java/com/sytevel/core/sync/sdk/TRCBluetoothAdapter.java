/*
 * Holds a BluetoothAdapter and forwards Bluetooth LE scan start, scan stop and enabled checks to
 * it; callers can also use the public adapter field directly.
 */
package com.sytevel.core.sync.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;

@SuppressLint("NewApi")
public class TRCBluetoothAdapter
{
	public BluetoothAdapter adapter;

	public TRCBluetoothAdapter(BluetoothAdapter adapter)
	{
		this.adapter = adapter;
	}
	
	public void startLeScan(BluetoothAdapter.LeScanCallback callback)
	{
		adapter.startLeScan(callback);
	}
	
	public void stopLeScan(BluetoothAdapter.LeScanCallback callback)
	{
		adapter.stopLeScan(callback);
	}

	public boolean isEnabled()
	{
		return adapter.isEnabled();
	}
}
