/*
 * Takes the first accelerometer the system lists when constructed and registers or unregisters a
 * caller's SensorEventListener against it. Both calls do nothing when no accelerometer was found,
 * and exceptions from them are printed and swallowed.
 */
package com.sytevel.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.List;

public class DorreVexSensorManager {
	
	public static final String TAG = DorreVexSensorManager.class.getSimpleName();
	
	Context context;
	private SensorManager sensorManager;
	private Sensor accSensor;
	/**
	 * Stays -1 without an accelerometer or below API level 21; otherwise it is 1 for a wake-up
	 * sensor and 0 for any other.
	 */
	int isWakeUpSensor = -1;
	boolean needAccSensor;
	
	public DorreVexSensorManager(Context c) {
		this.context = c;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		defineSensors();
	}
	
	public void defineSensors() {
		List<Sensor> accelSensors = sensorManager
				.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (accelSensors.size() > 0) {
			accSensor = accelSensors.get(0);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				isWakeUpSensor = accSensor.isWakeUpSensor() ? 1 : 0;	
			}
		}
	}

	public boolean accelerometerExists() {
		return accSensor != null;
	}

	public void requestUpdates(SensorEventListener sensorListener) {
		try {
			if (accelerometerExists()) {
				int microsInMilli = 1000;
				// From API level 9 the rate is a sampling period in microseconds: 17 * 1000 =
				// 17000 µs, about 59 samples a second. Older levels get the fastest delay constant
				// instead.
				int rate = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)?(17*microsInMilli):SensorManager.SENSOR_DELAY_FASTEST;
				sensorManager.registerListener(sensorListener, accSensor, rate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void removeUpdates(SensorEventListener sensorListener) {
		try {
			if (accelerometerExists()) {
				sensorManager.unregisterListener(sensorListener, accSensor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getIsWakeUpSensor() {
		return isWakeUpSensor;
	}
}
