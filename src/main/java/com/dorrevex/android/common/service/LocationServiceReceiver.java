/*
 * Handles the same location messages as a broadcast receiver. Each LOCATION_UPDATE_ACTION
 * broadcast is decoded by its msg type into an EventBus event or a TrToolLoader call. The receiver
 * is registered at runtime through selfRegister and removed through selfUnregister, which must get
 * the same context that was used to register. On Android 13 and later it is registered as not
 * exported, so broadcasts from other apps do not reach it.
 */
package com.dorrevex.android.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;

import com.dorrevex.android.common.models.LocationSampleEvent;
import com.dorrevex.android.common.models.UploadFilePreparedEvent;
import com.sytevel.common.providers.TrToolLoader;
import com.sytevel.core.util.ExLog;
import com.sytevel.models.LocationDataFileReadyEvent;
import com.sytevel.models.LocationLoggingStateEvent;
import com.sytevel.models.wear.TrToolStatCollection;

import de.greenrobot.event.EventBus;

public class LocationServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null intent is ignored.
        if (intent == null)
            return;

        // A missing msg extra reads as 0 and matches a case only if one of the LocationService
        // constants equals 0.
        int type = intent.getIntExtra("msg", 0);
        ExLog.log.info("LocRCV: get broadcast message with type" + type);

        switch (type) {
            case LocationService.MSG_LOCATION_SAMPLE: // new geo sample
                double lon = intent.getDoubleExtra("lon", 0);
                double lat = intent.getDoubleExtra("lat", 0);
                double maxSpeed = intent.getDoubleExtra("maxSpeed", 0);
                double accuracy = intent.getDoubleExtra("accuracy", 0);
                double altitude = intent.getDoubleExtra("altitude", 0);
                long startTime = intent.getLongExtra("startTime", 0);
                boolean isChanged = intent.getBooleanExtra("isChanged", false);

                // Only longitude, latitude and altitude go into the Location. Speed, accuracy and
                // start time are passed as separate event fields.
                Location location = new Location("gps");

                location.setLongitude(lon);
                location.setLatitude(lat);
                location.setAltitude(altitude);
                EventBus.getDefault().post(new LocationSampleEvent(location, startTime, maxSpeed, accuracy, altitude, isChanged));
                break;

            case LocationService.MSG_DATA_FILE_READY: // file recording complete
                String gpsFileName = intent.getStringExtra("gpsFile");
                String accFileName = intent.getStringExtra("accFile");
                // Always reports success. This path cannot signal a failed recording.
                EventBus.getDefault().post(new LocationDataFileReadyEvent(true, gpsFileName, accFileName));
                break;

            case LocationService.MSG_UPLOAD_FILE_PREPARED: // file preparation complete
                boolean ret = intent.getBooleanExtra("success", false);
                String uploadDataFile = intent.getStringExtra("uploadFile");
                EventBus.getDefault().post(new UploadFilePreparedEvent(ret, uploadDataFile));
                break;

            case LocationService.MSG_LOCATION_LOGGING_STATE: // Logging State Changed
                long startedTime = intent.getLongExtra("startTime", 0);
                boolean isLoggingGps = intent.getBooleanExtra("isLoggingGPS", false);
                boolean isLoggingAcc = intent.getBooleanExtra("isLoggingAcc", false);
                boolean isPaused = intent.getBooleanExtra("isPaused", false);
                // Missing speed and altitude default to -1 here, unlike the 0 used for location
                // samples.
                double localMaxSpeed = intent.getDoubleExtra("maxSpeed", -1);
                double localAltitude = intent.getDoubleExtra("altitude", -1);
                boolean noGPSWarn = intent.getBooleanExtra("noGPSWarn", false);

                // The event carries a fresh, empty stat collection rather than anything from the
                // broadcast.
                EventBus.getDefault().post(new LocationLoggingStateEvent(startedTime, isLoggingGps, isLoggingAcc, isPaused, localMaxSpeed, localAltitude, new TrToolStatCollection(), noGPSWarn));
                break;

            case LocationService.MSG_TRTOOL_START: // Trigger TrackTool analyzing
                boolean isFinal = intent.getBooleanExtra("final", false);

                // The provider is fetched with the context passed to onReceive.
                TrToolLoader.getProvider(context).startTrackToolProcessing(isFinal);
                break;

            case LocationService.MSG_TRTOOL_SET_PAUSED_TIME: // Paused Time Changed
                long pausedTime = intent.getLongExtra("pausedTime", 0);

                TrToolLoader.getProvider(context).setPausedTime(pausedTime);
                break;
        }
    }


    /**
     * Registers this instance for LOCATION_UPDATE_ACTION. If registration throws, the exception is
     * caught and discarded, and the success log line is skipped.
     */
    public void selfRegister(Context context) {
        try {
            IntentFilter filter = new IntentFilter(LocationService.LOCATION_UPDATE_ACTION);
            // RECEIVER_NOT_EXPORTED exists only from TIRAMISU (Android 13), so older versions use
            // the two-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            ExLog.log.info("Registered location service event listener");
        } catch (Exception e) {
        }
    }

    /**
     * Unregistering a receiver that is not registered throws. The exception is caught here, so a
     * repeated or unmatched call only skips the log line.
     */
    public void selfUnregister(Context context) {
        try {
            context.unregisterReceiver(this);
            ExLog.log.info("UNregistered location service event listener");
        } catch (Exception e) {
        }
    }
}
