/*
 * Wraps the system Bluetooth adapter to turn Bluetooth on and to bond with a device by address,
 * and reports the results to registered delegates. A broadcast receiver, registered in the
 * constructor, listens for adapter-state and bond-state changes. It shares the pairing, edrAddress
 * and pairCount fields with startPairingDevice and drives the retries and the delegate callbacks.
 * pairDevice sets the retry budget and starts a bond attempt; a BOND_NONE event while pairing
 * starts a retry until the budget runs out, and then failure is reported. The receiver stays
 * registered until dispose is called.
 */
package com.sytevel.core.sync.sdk;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytevel.core.R;
import com.sytevel.core.util.ExLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class BluetoothPairingManager
{
	private static final String TAG = "PairingManager";
	
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Address of the device currently being paired, compared case-insensitively with the addresses
	 * in bond-state events.
	 */
	private String edrAddress;
	/**
	 * True from the start of a bond attempt until its outcome; bond-state events are ignored while
	 * it is false.
	 */
	private boolean pairing = false;
	/**
	 * Set when the user presses OK in the enable dialog, so checkThatBluetoothIsOn shows no second
	 * dialog; the next adapter state change clears it.
	 */
	private boolean waitingForBluetooth = false;
	/**
	 * Retries remaining; pairDevice sets it to 2, which allows up to three createBond attempts in
	 * all.
	 */
	private int pairCount;
	private Context context;
	/**
	 * Dialog shown by checkThatBluetoothIsOn; the OK handler dismisses it and sets it back to
	 * null.
	 */
	private AlertDialog bluetoothDialog;
	
	private List<BluetoothPairingManagerDelegate> delegates = null;

	/**
	 * Private, so instances come only from getInstance, which passes the application context to
	 * register the receiver on.
	 */
	private BluetoothPairingManager(Context context)
	{
		this.context = context;
		delegates = new ArrayList<BluetoothPairingManagerDelegate>();		
		BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
		this.bluetoothAdapter = bluetoothManager.getAdapter();
		
		// capture state change events
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// Each instance registers its own receiver, and only dispose unregisters it.
		this.context.registerReceiver(this.btDeviceFoundReceiver, filter);
	}

	private final BroadcastReceiver btDeviceFoundReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String action = intent.getAction();
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
				{
					// Any adapter state change ends the wait, whether Bluetooth came on or not, so
					// a later check can show the dialog again.
					waitingForBluetooth = false;
					logMessage("BTPairingMgr ACTION_STATE_CHANGED to " + intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
					if (bluetoothAdapter.isEnabled())
					{
						logMessage("BTPairingMgr Bluetooth Enabled");
						for (BluetoothPairingManagerDelegate delegate : delegates)
						{
							delegate.onBluetoothEnabled();
						}
					} else
					{
						logMessage("BTPairingMgr Bluetooth Disabled");
					}
				} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
				{
					logMessage("BTPairingMgr ACTION_BOND_STATE_CHANGED from " + intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1) + " to " + intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1));
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					String name = device.getName();
					
					logMessage("BTPairingMgr bond state changed for " + name);
					// Only the BOND_BONDED case checks the device address; a BOND_NONE event for
					// any device while pairing counts as a failed attempt.
					if (pairing)
					{
						int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
						if (state == BluetoothDevice.BOND_BONDED && edrAddress.equalsIgnoreCase(device.getAddress()))
						{
							logMessage("BTPairingMgr device Bonded ");
							pairing = false;
							for (BluetoothPairingManagerDelegate delegate : delegates)
							{
								delegate.onDevicePaired(device);
							}
						} else if (state == BluetoothDevice.BOND_NONE)
						{
							logMessage("BTPairingMgr device " + name + " un-bonded, " + (pairCount > 0 ? "retry pairing" : "fail pairing"));
							pairing = false;
							// if there are more tries left
							if (pairCount-- > 0)
							{
								startPairingDevice(edrAddress);
							} else
							{
								for (BluetoothPairingManagerDelegate delegate : delegates)
								{
									delegate.onDevicePairFailed(device);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				ExLog.logEx("\nBluetoothParingManager:onReceive\n", e);
			}
		}
	};

	/**
	 * Each call builds a new manager with its own receiver and delegate list; no instance is
	 * shared between calls.
	 */
	public static BluetoothPairingManager getInstance(Context context)
	{
		return new BluetoothPairingManager(context.getApplicationContext());
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, so a second
	 * call only logs it.
	 */
	public void dispose()
	{
		try
		{
			if (this.context != null)
			{
				this.context.unregisterReceiver(this.btDeviceFoundReceiver);
			}
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:dispose\n", e);
		}
	}

	public void addDelegate(BluetoothPairingManagerDelegate delegate)
	{
		try
		{
			delegates.add(delegate);
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:addDelegate\n", e);
		}
	}

	public void removeDelegate(BluetoothPairingManagerDelegate delegate)
	{
		try
		{
			delegates.remove(delegate);
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:removeDelegate\n", e);
		}
	}

	/**
	 * Returns false if the adapter call throws.
	 */
	public boolean isBluetoothEnabled()
	{
		boolean bluetoothEnabled = false;
		try
		{
			logMessage("TraceManager isBluetoothEnabled");
			bluetoothEnabled = bluetoothAdapter.isEnabled();
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:isBluetoothEnabled\n", e);
		}
		return bluetoothEnabled;
	}

	/**
	 * BluetoothAdapter.enable only reports whether the enable request started; the actual change
	 * arrives later as ACTION_STATE_CHANGED, which the receiver turns into onBluetoothEnabled.
	 */
	public boolean enableBluetooth()
	{
		boolean isEnabled = false;
		try
		{
			logMessage("BTPairingMgr enabling BT");
			isEnabled = bluetoothAdapter.enable();
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:enableBluetooth\n", e);
		}
		return isEnabled;
	}

	/**
	 * Needs an activity context, because the AlertDialog cannot be shown from the application
	 * context held in the field.
	 */
	public  void checkThatBluetoothIsOn(Context activityContext)
	{
		try
		{
			logMessage("TraceManager checkThatBluetoothIsOn");
			if (!isBluetoothEnabled() && !waitingForBluetooth) // if bluetooth is
																// not on, ask the
																// user to enable it
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
				builder.setMessage(R.string.main_bluetooth_not_enabled_body);
				builder.setTitle(R.string.main_bluetooth_not_enabled_title);
				// Not cancelable, so OK is the only way out of the dialog, and pressing it sets
				// the wait flag and requests enable.
				builder.setCancelable(false);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						if (bluetoothDialog != null)
						{
							bluetoothDialog.dismiss();
							bluetoothDialog = null;
						}

						waitingForBluetooth = true;
						enableBluetooth();
					}
				});
				bluetoothDialog = builder.create();
				bluetoothDialog.show();
			} else
			{
				logMessage("Bluetooth is on and ready");
			}
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:checkThatBluetoothIsOn\n", e);
		}
	}

	/**
	 * Resets the retry budget to 2 before the first attempt; retries call startPairingDevice
	 * directly, so the budget is not reset for them.
	 */
	public void pairDevice(String btAddress)
	{
		pairCount = 2;
		startPairingDevice(btAddress);
	}

	private void startPairingDevice(String btAddress)
	{
		try
		{
			// Sets pairing and edrAddress before anything else, so the bond broadcasts caused by
			// this attempt are matched in the receiver.
			pairing = true;
			edrAddress = btAddress;
			BluetoothDevice device = bluetoothAdapter.getRemoteDevice(edrAddress);
			if (device == null)
			{
				logMessage("BTPairingMgr remote device is null, pair failed!");
				for (BluetoothPairingManagerDelegate delegate : delegates)
				{
					delegate.onDevicePairFailed(device);
				}
			}

			logMessage("BTPairingMgr found device " + device.getName() + "/" + device.getBondState() + " for addr: " + edrAddress);

			logMessage("BTPairingMgr looking for devices already paired");
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			for (BluetoothDevice d : pairedDevices)
			{
				// A bonded device with the requested address counts as already paired, and
				// createBond is skipped.
				if (edrAddress.equalsIgnoreCase(d.getAddress()))
				{
					logMessage("BTPairingMgr found Trace already paired");
					pairing = false;
					for (BluetoothPairingManagerDelegate delegate : delegates)
					{
						delegate.onDevicePaired(d);
					}
					return;
				}
			}

			// createBond is not public on older API levels, so call it via reflection
			logMessage("BTPairingMgr Attempt Pairing (with private API function)");
			Method m = device.getClass().getMethod("createBond", (Class[]) null);
			// The value returned by createBond is ignored; success or failure is learned only from
			// the bond-state broadcasts handled by the receiver.
			m.invoke(device, (Object[]) null);
		}
		catch (Exception e)
		{
			ExLog.logEx("\nBluetoothParingManager:startPairingDevice\n", e);
		}
	}

	private void logMessage(String msg)
	{
		try
		{
			ExLog.log.info("PairingManager: " + msg);
		}
		catch (Exception e)
		{
			logMessage("\n\nBluetoothParingManager:\n" + e.getMessage()+ "\n" + e.getCause() + "\n\n");
		}
		 
	}

}
