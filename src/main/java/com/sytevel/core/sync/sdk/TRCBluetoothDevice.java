/*
 * Holds a single BluetoothDevice reference that callers can read or replace; it adds no behavior
 * of its own.
 */
package com.sytevel.core.sync.sdk;

import android.bluetooth.BluetoothDevice;

public class TRCBluetoothDevice
{
	private BluetoothDevice device;

	public TRCBluetoothDevice(BluetoothDevice d)
	{
		device = d;
	}
	
	public BluetoothDevice getDevice()
	{
		return device;
	}

	public void setDevice(BluetoothDevice device)
	{
		this.device = device;
	}
}
