/*
 * Receives location-service messages delivered as intents and republishes them on the default
 * EventBus, or forwards track-analysis commands to the TrToolLoader provider. The integer extra
 * msg selects the case. Each case reads its own extras with fixed defaults and builds the matching
 * event or call, while unknown types do nothing. onCreate initializes the app configuration and
 * starts the wear message listener service before any intent is handled. The decoding matches
 * LocationServiceReceiver, but here it runs as an intent service instead of a broadcast receiver.
 */
package com.dorrevex.android.common.service;

import android.content.Intent;
import android.location.Location;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.LocationSampleEvent;
import com.dorrevex.android.common.models.UploadFilePreparedEvent;
import com.dorrevex.android.common.wear.TRCWearMsgListenerService;
import com.sytevel.common.providers.TrToolLoader;
import com.sytevel.core.util.ExLog;
import com.sytevel.models.LocationDataFileReadyEvent;
import com.sytevel.models.LocationLoggingStateEvent;
import com.sytevel.models.wear.TrToolStatCollection;

import de.greenrobot.event.EventBus;

public class LocationEventReceiverService extends ARIntentService {
    public LocationEventReceiverService() {
        super("LocationEventReceiver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called for its side effect of creating the shared AppConfig instance with this context.
        // The returned value is not used.
        AppConfig.getInstance(this);
        logMessage("onCreate");

        // Starts TRCWearMsgListenerService each time this service is created.
        Intent cmdIntent = new Intent(this, TRCWearMsgListenerService.class);
        startService(cmdIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logMessage("onDestroy");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null)
            return;

        // A missing msg extra reads as 0. That value matches a case only if one of the
        // LocationService constants equals 0.
        int type = intent.getIntExtra("msg", 0);
        logMessage("get message with type " + type);

        switch (type) {
            case LocationService.MSG_LOCATION_SAMPLE: // new geo sample
                double lon = intent.getDoubleExtra("lon", 0);
                double lat = intent.getDoubleExtra("lat", 0);
                double maxSpeed = intent.getDoubleExtra("maxSpeed", 0);
                double accuracy = intent.getDoubleExtra("accuracy", 0);
                double altitude = intent.getDoubleExtra("altitude", 0);
                long startTime = intent.getLongExtra("startTime", 0);
                boolean isChanged = intent.getBooleanExtra("isChanged", false);

                // The provider name is always "gps". Speed and accuracy are not set on the
                // Location; they travel as separate event fields.
                Location location = new Location("gps");

                location.setLongitude(lon);
                location.setLatitude(lat);
                location.setAltitude(altitude);
                EventBus.getDefault().post(new LocationSampleEvent(location, startTime, maxSpeed, accuracy, altitude, isChanged));
                break;

            case LocationService.MSG_DATA_FILE_READY: // file recording complete
                String gpsFileName = intent.getStringExtra("gpsFile");
                String accFileName = intent.getStringExtra("accFile");
                // The first argument is always true, so this path never reports a failed
                // recording.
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
                // Unlike the sample case, missing speed and altitude default to -1 here, so an
                // absent value reads as -1 rather than 0.
                double localMaxSpeed = intent.getDoubleExtra("maxSpeed", -1);
                double localAltitude = intent.getDoubleExtra("altitude", -1);
                boolean noGPSWarn = intent.getBooleanExtra("noGPSWarn", false);

                // Attaches a new empty TrToolStatCollection. No statistics are taken from the
                // intent.
                EventBus.getDefault().post(new LocationLoggingStateEvent(startedTime, isLoggingGps, isLoggingAcc, isPaused, localMaxSpeed, localAltitude, new TrToolStatCollection(), noGPSWarn));
                break;

            case LocationService.MSG_TRTOOL_START: // Trigger TrackTool analyzing
                boolean isFinal = intent.getBooleanExtra("final", false);

                // final defaults to false, so a message without that extra starts non-final
                // processing.
                TrToolLoader.getProvider(this).startTrackToolProcessing(isFinal);
                break;

            case LocationService.MSG_TRTOOL_SET_PAUSED_TIME: // Paused Time Changed
                // A missing pausedTime is passed on as 0.
                long pausedTime = intent.getLongExtra("pausedTime", 0);

                TrToolLoader.getProvider(this).setPausedTime(pausedTime);
                break;
        }
    }

    private void logMessage(String message) {
        ExLog.log.info("LocEventRCV: " + message);
    }
}
