package com.sytevel.core.sync.sdk.jobs;

import android.bluetooth.BluetoothDevice;

import com.sytevel.core.sync.sdk.BluetoothPairingManager;
import com.sytevel.core.sync.sdk.BluetoothPairingManagerDelegate;
import com.sytevel.core.sync.sdk.TRCBluetoothSPPManager;

/**
 * The SPPConnectJob class
 */
public class SPPConnectJob extends SPPJob implements BluetoothPairingManagerDelegate {
		
	/*
	 * Members
	 */
	
	private BluetoothPairingManager pm;
	private String deviceAddress;
	
	/**
	 * Instantiates the connect job
	 * @param sppManager
	 * @param deviceAddress
	 */
	public SPPConnectJob(TRCBluetoothSPPManager sppManager, String deviceAddress) {
		super("SPPConnectJob", sppManager);
		
		this.deviceAddress = deviceAddress;
		// 10000 ms covers both pairing and the SPP connect that follows it.
		setTimeout(1000 * 10); // 10 second timeout
	}
	
	@Override
	public void completed() {
		// pm is assigned only in run(), so completed and failed depend on run() having started.
		pm.removeDelegate(this);
		pm.dispose();
		
		super.completed();
	}

	@Override
	public void failed() {
		pm.removeDelegate(this);
		pm.dispose();
		super.failed();
	}

	@Override
	public void run() {
		super.run();
		
		// get pairing manager
		pm = BluetoothPairingManager.getInstance(getContext());
		pm.addDelegate(this);

        pm.pairDevice(deviceAddress);
	}
	
	/*
	 * B L U E T O O T H   P A I R I N G   M A N A G E R   D E L E G A T E   M E T H O D S
	 */

	@Override
	public void onBluetoothEnabled() {
		// nothing to do
	}
	
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public void connectToTraceSPP () {
		sppManager.connect(deviceAddress);
	}

	@Override
	public void sppManagerConnected() {
		// The job completes when the SPP manager reports the connection, not when pairing
		// succeeds.
		completed();
	}

	@Override
	public void onDevicePaired(BluetoothDevice device) {
		connectToTraceSPP();
	}
	
	@Override
	public void onDevicePairFailed(BluetoothDevice device) {
		failed();
	}
}
