/*
 * Records a trip into two line-based text files, one of GPS fixes and one of accelerometer
 * samples, while running as a started service driven by an integer "cmd" intent extra.
 * onHandleIntent moves the shared flags isLoggingGps, isPaused and isLoggingAcc through start,
 * pause, resume and stop. saveState stores each transition in shared preferences, so restoreState,
 * called from onCreate, can reopen the files in append mode and carry on after the process is
 * killed. Location and sensor callbacks write a header line followed by delta lines, track maximum
 * speed and altitude, and switch the accelerometer on and off by speed. Results are reported to
 * LocationEventReceiverService as intents. A 10 s handler pinger and a 15 s system alarm can both
 * call checkSamplesTimeout, which raises a lost-GPS warning after 2 minutes without a fix.
 */
package com.dorrevex.android.common.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.dorrevex.android.common.models.ARLocation;
import com.dorrevex.android.common.models.SensorSample;
import com.dorrevex.android.core.R;
import com.crashlytics.android.Crashlytics;
import com.sytevel.common.providers.TrToolLoader;
import com.sytevel.core.ntp.SntpClient;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.core.util.DateTimeManager;
import com.sytevel.core.util.ExLog;
import com.sytevel.core.util.JLogImpl;
import com.sytevel.core.util.SDCardController;
import com.sytevel.util.DorreVexSensorManager;
import com.sytevel.util.FileRecovery;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class LocationService extends ARIntentService implements android.location.LocationListener,SensorEventListener,GpsStatus.Listener  {
	public static final String TAG = "LocationService ";

	/**
	 * Set as the action on the intents built by the send methods below, whose "msg" extra then
	 * holds one of the MSG_ codes; all of them go to LocationEventReceiverService.
	 */
	public static final String LOCATION_UPDATE_ACTION = "com.dalmevio.arcore.services.LocationService.Message";
    public static final int MSG_LOCATION_SAMPLE = 1;
	public static final int MSG_DATA_FILE_READY = 2;
	public static final int MSG_UPLOAD_FILE_PREPARED = 3;
	public static final int MSG_LOCATION_LOGGING_STATE = 4;
	public static final int MSG_GPS_LOGGING_FAILED = 5;
	public static final int MSG_TRTOOL_START = 6;
    public static final int MSG_TRTOOL_SET_PAUSED_TIME = 7;

    /**
     * Values of the "cmd" extra read in onHandleIntent; a missing extra reads as -1 and, like 1,
     * matches no case and is ignored. These codes overlap numerically with the MSG_ codes, but the
     * two sets travel to different services.
     */
    public static final int CMD_START_LOGGING = 2;
	public static final int CMD_RESUME_LOGGING = 3;
	public static final int CMD_PAUSE_LOGGING = 4;
	public static final int CMD_STOP_LOGGING = 5;
	public static final int CMD_GET_LOGGING_STATE = 6;
	public static final int CMD_RESET_MAX_SPEED = 7;
	public static final int CMD_PAUSE_LOGGING_ACCEL_ONLY = 8;
	public static final int CMD_STOP_LOGGING_ACCEL_ONLY = 9;
    public static final int CMD_ALARM = 10;
	public static final int CMD_RESET_WARNING = 11;

	/**
	 * One notification id shared by startForeground, notify and cancel, so each update replaces
	 * the same ongoing notification.
	 */
	public static final int ONGOING_NOTIFICATION = 1;

	/**
	 * Idle means isLoggingGps and isPaused are both false; pauseLogging sets isPaused and clears
	 * isLoggingGps, and startGPSUpdates does the reverse; saveState treats either flag being true
	 * as an active session.
	 */
	public boolean isLoggingGps = false;
	private boolean isLoggingAcc = false;
	public boolean isPaused = false;
	private String gpsFileName;
	private String accFileName;
	private double maxSpeed = 0d;
	private double altitude = 0d;
	/**
	 * Fixes received since the last start, resume or GPS restart; zero means no fix yet, which
	 * onGpsStatusChanged uses to decide when to run the timeout check.
	 */
	private Long sampleCount = 0L;
	/**
	 * Wall-clock start of the session, moved forward by each pause length on resume so that
	 * elapsed time leaves out paused periods; startTimeSinceBoot is the same instant on the
	 * elapsedRealtime clock for the notification chronometer.
	 */
	private Long startTime = 0L;
	private Long startTimeSinceBoot = 0L;
	/**
	 * Wall-clock time of the current pause, or 0 when not paused; resumeLogging consumes it and
	 * resets it to 0.
	 */
	private Long pausedAtTime = 0L;
	/**
	 * Wall-clock time of the last fix or GPS (re)start; checkSamplesTimeout measures GPS silence
	 * from here.
	 */
	private Long restartTime = 0L;
	/**
	 * Reference samples for the most recent header lines; delta lines are differences from them,
	 * and setting one to null forces a new header on the next sample.
	 */
	private SensorSample lastHeaderAccel;
	private ARLocation lastHeaderLocation;
	private Location lastLocation;
    private SharedPreferences preferences;
    /**
     * Refreshed only at start, resume and restore; together with SNTP sync it decides whether an N
     * line is written before each GPS header.
     */
    private Boolean isNetworkAvailable = false;
	private android.location.LocationManager locationManager;
	private DorreVexSensorManager sensorManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Default used when no non-empty "email" extra has been received; it is written into the U
	 * line of both file headers.
	 */
	private String userEmail = "unknown";
	private boolean isImperial;
	/**
	 * Opened with 128-character buffers, truncating in startLogging and appending in restoreState;
	 * they stay open across pauses.
	 */
	private BufferedWriter gpsWriter;
	private BufferedWriter accWriter;

	/**
	 * A header is due when more than 60 s have passed since the last one; each GPS header also
	 * triggers a flush of both files, saveState and a TrTool attempt.
	 */
	public static final long HEADER_INTERVAL = 60000L;
	public static final long ACCEL_HEADER_INTERVAL = 60000L;
	/**
	 * The two speeds form a hysteresis band: the accelerometer starts at or above MAX_ACCEL_SPEED
	 * and stops below MIN_ACCEL_SPEED, so a speed between them keeps whatever state it is in.
	 */
	public static final double MIN_ACCEL_SPEED = 1.341123; // 3mph -> 1.34112 m/s
	public static final double MAX_ACCEL_SPEED = 2.2352; // 5mph -> 2.2352m/s
	/**
	 * Period of the handler pinger.
	 */
	private static final long INTERNAL_PING_TIMEOUT = 10*1000L;
	/**
	 * GPS silence that counts as a lost signal, checked against restartTime.
	 */
	public static final long RESTART_GPS_INTERVAL = 2*60*1000L;  // 2 minutes
	/**
	 * Only read in this file; when true the accelerometer runs for the whole session instead of
	 * following the speed band.
	 */
	private boolean usePermanentAccel = false;
	/**
	 * Set by startPing and again at the end of each doPing.
	 */
	private long lastPing;  // last time we had an "internal area" event
	private PowerManager.WakeLock wakeLock;

	/**
	 * Each alarm is one-shot, set this far ahead; onSystemAlarm arms the next one while logging.
	 */
	private static final long ALARM_REPEAT_AFTER = 15000L;

	/**
	 * Returns false, and logs the gap, once more than RESTART_GPS_INTERVAL has passed since
	 * lastPing; for example lastPing 0 and now 120001 gives false.
	 */
	private boolean isPingable(long now) {
		if (now - lastPing > RESTART_GPS_INTERVAL) {
            logMessage("Location service was not pingable during " + (now - lastPing));
			return false;
		}
		return true;
	}

	/**
	 * Logs the time since the last fix or restart, then appends power-save and interactive flags
	 * on API 21+ and the device-idle flag on API 23+. While logging, it runs the timeout check
	 * once 2 minutes have passed since restartTime and schedules the next ping.
	 */
	private void doPing(long pingTime) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        StringBuilder buf = new StringBuilder("GPS pinger - we are alive ");
        buf.append(pingTime - restartTime);
        if ((null != powerManager) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            buf.append("P:");
            buf.append(powerManager.isPowerSaveMode());
            buf.append("I:");
            buf.append(powerManager.isInteractive());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buf.append("D:");
                buf.append(powerManager.isDeviceIdleMode());
            }
        }
        logMessage(buf.toString());

        // When logging has stopped no new ping is posted, which ends the ping loop.
        if (isLoggingGps) {
            if ((pingTime - restartTime) >= RESTART_GPS_INTERVAL) {
                checkSamplesTimeout();
            }

            startPing();
        }

        // Overwrites the value startPing has just stored with the time this ping started.
        lastPing = pingTime;
	}

	/**
	 * Removing any pending pinger first keeps at most one queued, so repeated starts do not
	 * multiply the pings.
	 */
	private void startPing() {
		stopPing();

        lastPing = System.currentTimeMillis();

		// Posted on the handler inherited from the base class, 10 s ahead.
		mServiceHandler.postDelayed(continuousPinger, INTERNAL_PING_TIMEOUT);
	}

	private void stopPing() {
		mServiceHandler.removeCallbacks(continuousPinger);
	}

	/**
	 * Kept in a field so removeCallbacks in stopPing matches the same Runnable that was posted.
	 */
	private Runnable continuousPinger = new Runnable() {

		public void run() {
			doPing(System.currentTimeMillis());
		}
	};

    /**
     * Same as sendCommand with CMD_GET_LOGGING_STATE; the answer arrives as a
     * MSG_LOCATION_LOGGING_STATE intent after a timeout check has run.
     */
    public static void sendLoggingStatusCommand(Context context) {
        Intent cmdIntent = new Intent(context, LocationService.class);
        cmdIntent.putExtra("cmd", CMD_GET_LOGGING_STATE);
        context.startService(cmdIntent);
    }

	/**
	 * Starts this service with the given command in the "cmd" extra, to be dispatched by
	 * onHandleIntent.
	 */
	public static void sendCommand(Context context, int cmd) {
		Intent cmdIntent = new Intent(context, LocationService.class);
		cmdIntent.putExtra("cmd", cmd);
		context.startService(cmdIntent);
	}

	public LocationService() {
		super("LocationService");
    }

	/**
	 * ExLog is initialised before the first logMessage call. Every manager is created before
	 * restoreState, which needs locationManager, sensorManager and the notification objects to
	 * resume a session.
	 */
	@Override
	public void onCreate() {
        ExLog.initLog(this, new JLogImpl());
		logMessage("onCreate");
				super.onCreate();

        if (!Fabric.isInitialized()) {
            Fabric.with(this, new Crashlytics());
        }

        // Registered only on API 23+; the receiver just forwards to onDeviceIdleChanged, which
        // logs the new idle state.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logMessage("Enabling Doze mode listener");
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");

            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LocationService.this.onDeviceIdleChanged();
                }
            }, filter);
        }

		// These must exist before restoreState runs at the end of onCreate.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationBuilder = new NotificationCompat.Builder(this);

		sensorManager = new DorreVexSensorManager(this);
		locationManager = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// see if we have previous state to restore to
		restoreState();
	}

    /**
     * Created once on first use and cached; the private "locservice" file holds the session state
     * written by saveState.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            preferences = getSharedPreferences("locservice", MODE_PRIVATE);
        }

        return preferences;
    }

    /*
     * restore current state after process kill or power down. Note that restart of data collection
     * will also restart the GPS.
     */ private void restoreState() {
        // Does nothing unless "activeGps" was saved as true, and each key falls back to the
        // field's current value. If isLoggingGps was saved true, GPS, the wake lock and the
        // notification restart, and the accelerometer restarts only if it was running; otherwise
        // the paused notification is shown. A failure while reopening is logged and leaves the
        // restored flags in place.
        try {
            SharedPreferences pref = getPreferences();

            if (pref.getBoolean("activeGps", false)) {
                // we were writing or paused so we can restore
                isLoggingGps = pref.getBoolean("isLoggingGps", isLoggingGps);
                isLoggingAcc = pref.getBoolean("isLoggingAcc", isLoggingAcc);
                isPaused = pref.getBoolean("isPaused", isPaused);

                logMessage("Restoring state is active: " + isLoggingGps + "/" + isPaused);

                gpsFileName = pref.getString("gpsFileName", gpsFileName);
                accFileName = pref.getString("accFileName", accFileName);
                startTime = pref.getLong("startTime", startTime);
                startTimeSinceBoot = pref.getLong("startTimeSinceBoot", startTimeSinceBoot);
                pausedAtTime = pref.getLong("pausedAtTime", pausedAtTime);
                userEmail = pref.getString("userEmail", userEmail);
                // Preferences store these as floats, so maxSpeed and altitude lose double
                // precision across a restore.
                maxSpeed = pref.getFloat("maxSpeed", (float)maxSpeed);
                altitude = pref.getFloat("altitude", (float)altitude);

                try {
                    // The true argument appends, so lines written before the process died are
                    // kept.
                    gpsWriter = new BufferedWriter(new FileWriter(gpsFileName, true), 128);
                    accWriter = new BufferedWriter(new FileWriter(accFileName, true), 128);

                    logMessage("Log writers re-opened for " + gpsFileName);
                    // The GPS status listener is registered only up to API 30; on newer devices
                    // onGpsStatusChanged is not wired up here.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) locationManager.addGpsStatusListener(this);

                    if (isLoggingGps) {
                        logMessage("Restoring GPS recording at start.");

                        startGPSUpdates();

                        // Restarts the silence timer so the restored session gets a full 2 minutes
                        // before the first warning.
                        restartTime = System.currentTimeMillis();

                        startForeground(ONGOING_NOTIFICATION, getNotification(maxSpeed, altitude, true, false));
                        startWakeLock();

                        updateIsNetworkAvailable();

                        if (isLoggingAcc) {
                            startAccel();
                        }
                    } else {
                        logMessage("Restoring paused state at start");
                        startForeground(ONGOING_NOTIFICATION, getNotification(maxSpeed, altitude, false, true));
                        // A paused session never runs the accelerometer, so the restored flag is
                        // cleared.
                        isLoggingAcc = false;
                    }

                    // Broadcasts the restored state so the receiver learns of it without sending a
                    // command.
                    getLoggingState();
                } catch (SecurityException sex) {
                    logMessage("restore state sex: " + sex.getMessage());
                } catch (Exception e) {
                    logMessage("writer reopen exception " + e.getMessage());
                }
            }
        } catch (Exception ex) {
            logMessage("Restoring state at start error " + ex.getMessage());
        }
    }

    /**
     * Writes "activeGps" as true while logging or paused, and the full session only in that case.
     * When idle just the false flag is written, and any old keys are ignored because restoreState
     * checks the flag first.
     */
    private void saveState() {
        try {
            SharedPreferences pref = getPreferences();
            SharedPreferences.Editor editor = pref.edit();
            boolean writingOrPaused = isLoggingGps || isPaused;

            editor.putBoolean("activeGps", writingOrPaused);
            if (writingOrPaused) {
                editor.putBoolean("isLoggingGps", isLoggingGps);
                editor.putBoolean("isLoggingAcc", isLoggingAcc);
                editor.putBoolean("isPaused", isPaused);
                editor.putString("gpsFileName", gpsFileName);
                editor.putString("accFileName", accFileName);
                editor.putLong("startTime", startTime);
                editor.putLong("startTimeSinceBoot", startTimeSinceBoot);
                editor.putLong("pausedAtTime", pausedAtTime);
                editor.putString("userEmail", userEmail);
                editor.putFloat("maxSpeed", (float)maxSpeed);
                editor.putFloat("altitude", (float)altitude);
            }

            // commit writes synchronously, so the state is stored before the caller continues.
            editor.commit();
        } catch (Exception ex) {
            logMessage("Saving state to prefs error " + ex.getMessage());
        }
    }

    /**
     * Only logs the new idle state; nothing in the service reacts to it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void onDeviceIdleChanged() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        if (powerManager != null) {
            logMessage("Power manager idle mode: " + powerManager.isDeviceIdleMode());
        } else {
            logMessage("Power manager idle changed to ?");
        }
    }

	/**
	 * START_STICKY asks the system to recreate the service after a kill, and onCreate then
	 * restores the saved session through restoreState.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		logMessage("onStartCommand");

		return START_STICKY;
	}

	/**
	 * Flushes the writers but does not close them or call saveState, so a later restore resumes
	 * from the last saved state; stopGPSUpdates also cancels the pinger and the alarm.
	 */
	@Override
	public void onDestroy() {
			 logMessage("LocationService onDestroy");

		// remove our notification
		notificationManager.cancel(ONGOING_NOTIFICATION);
		sensorManager.removeUpdates(this);
		try {
			// Each writer is null until a session has started or been restored.
			if (gpsWriter != null) {
				gpsWriter.flush();
			}
			if (accWriter != null) {
				accWriter.flush();
			}
		} catch (IOException e) {
			ExLog.logEx("error flushing on destroy", e);
		}
		stopWakeLock();
		try {
			// Can throw SecurityException when location permission is missing, which is only
			// logged here.
			stopGPSUpdates();
		} catch (SecurityException ex) {
			ExLog.logEx(" SecurityException on Destroy service with location manager: ", ex);
		}

		super.onDestroy();
	}

	/**
	 * The extras are applied before the command runs, so a start intent that carries an email
	 * writes it into the U header line. An empty email keeps the previous value.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Integer cmd = intent.getIntExtra("cmd", -1);

		// The extras are read even when "cmd" is missing, so such an intent only updates these
		// settings.
		if ( intent.hasExtra("email")) {
			String email = intent.getStringExtra("email");

			if ((null != email) && (email.length() > 0)) {
				userEmail = email;
			}
		}

        if (intent.hasExtra("isImperial")) {
            isImperial = intent.getBooleanExtra("isImperial", true);
        }

		// Unknown command values fall through without any action.
		switch (cmd) {
		case CMD_START_LOGGING:
			startLogging();
			logMessage("LocationService.handleMessage CMD_START_LOGGING");

			break;
		case CMD_RESUME_LOGGING:
			resumeLogging();
			logMessage("LocationService.handleMessage CMD_RESUME_LOGGING");

			break;
		case CMD_PAUSE_LOGGING:
			pauseLogging();
			logMessage("LocationService.handleMessage CMD_PAUSE_LOGGING");
			break;
		case CMD_STOP_LOGGING:
			stopLogging();
			logMessage("LocationService.handleMessage CMD_STOP_LOGGING");
			break;
		// Running the timeout check first makes the reported warning flag current.
		case CMD_GET_LOGGING_STATE:
		    checkSamplesTimeout();
			getLoggingState();
			logMessage("LocationService.handleMessage CMD_GET_LOGGING_STATE");
			break;
		case CMD_RESET_MAX_SPEED:
			resetMaxSpeed();
			logMessage("LocationService.handleMessage CMD_RESET_MAX_SPEED");
			break;
		case CMD_PAUSE_LOGGING_ACCEL_ONLY:
			pauseLoggingAccelData();
			logMessage("LocationService.handleMessage CMD_PAUSE_LOGGING_ACCEL_ONLY");
			break;
		case CMD_STOP_LOGGING_ACCEL_ONLY:
			stopLoggingAccelData();
			logMessage("LocationService.handleMessage CMD_STOP_LOGGING_ACCEL_ONLY");
			break;
        case CMD_ALARM:
            onSystemAlarm();
            break;
		case CMD_RESET_WARNING:
			logMessage("CMD_RESET_WARNING: resetting GPS lost warning to initial state");
			onWarningReset();
			break;
		}
	}

	/**
	 * Clears the warning and sets forceNextUpdate, so the next fix refreshes the notification and
	 * marks its sample event as changed.
	 */
	private void onWarningReset() {
		warnGPSLost = false;
		forceNextUpdate = true;

		getLoggingState();

		if (isLoggingGps || isPaused) {
			// Only redrawn during a session; because isLoggingGps is passed as the fix argument, a
			// running session shows the waiting-for-fix layout until the next fix refreshes it.
			startForeground(ONGOING_NOTIFICATION, getNotification(maxSpeed, altitude, isLoggingGps, isPaused));
		}
	}

	/**
	 * Every message gets the "LOCS:" prefix so this service's lines can be filtered in the shared
	 * log.
	 */
	private void logMessage(String message) {
        ExLog.log.info("LOCS:" + message);
	}

    /**
     * English symbols keep '.' as the decimal separator whatever the device locale, so the
     * comma-separated file lines stay parseable. '#' drops trailing zeros, so d2Format prints 12.5
     * as "12.5" and 3.14159 as "3.14".
     */
    public static final DecimalFormat d8Format = new DecimalFormat("#.########",new DecimalFormatSymbols(Locale.ENGLISH));
    public static final DecimalFormat d2Format = new DecimalFormat("#.##",new DecimalFormatSymbols(Locale.ENGLISH));
    public static final DecimalFormat d3Format = new DecimalFormat("#.###",new DecimalFormatSymbols(Locale.ENGLISH));

    private Location testLoc = new Location("GPS");
    private Random rnd = new Random();
    /**
     * Timeout warnings since GPS updates were last started; on the fifth, checkSamplesTimeout
     * restarts GPS.
     */
    private int restartCount = 0;

	/**
	 * Called from the pinger, the alarm, every sensor event, satellite status events and the
	 * get-state command, and returns true only when it raises the warning. With restartTime 0 and
	 * now 125000, the diff of 125000 is at least 120000, so the warning is raised. Resetting
	 * restartTime then means the next warning needs another 2 minutes of silence.
	 */
	private boolean checkSamplesTimeout() {
		boolean gpsLost = false;

        Long diff = System.currentTimeMillis() - restartTime;

        if ((diff >= RESTART_GPS_INTERVAL) && isLoggingGps) {
            logMessage("no samples in " + diff.toString() + " milliseconds enable warning");
            gpsLost = true;
            restartCount++;

            // restartGPS resets restartCount through startGPSUpdates; it is set to 0 again here as
            // well.
            if (restartCount > 4) {
                restartGPS();
                restartCount = 0;
            }

            warnGPSLost = true;

            try {
                // Replaces the foreground notification with the red alert; DEFAULT_ALL adds the
                // default sound, vibration and lights.
                startForeground(ONGOING_NOTIFICATION, getAlertNotification(getResources().getString(R.string.location_service_no_gps)));
            } catch (Exception ex) {
                ExLog.logEx("getAlertNotification", ex);
            }

            getLoggingState();

            // Without this reset, every later caller would warn again at once and quickly reach
            // the GPS restart.
            restartTime = System.currentTimeMillis(); // reset counter to give time for restart
        }

        return gpsLost;
	}

	/**
	 * Chooses one of three layouts: paused (message plus values), fix=true for waiting for a fix
	 * (message only), or running (chronometer plus values). Speed and altitude are filled in only
	 * when fix is false, and values that are not positive show "--", which is why callers pass -1
	 * to blank them.
	 */
	private Notification getNotification(double maxSpeed, double altitude, boolean fix, boolean paused) {
		String intentPrefix = this.getString(R.string.app_intent_prefix);
		Intent notificationIntent = new Intent(intentPrefix + ".Main.action.launch");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews rView = new RemoteViews(getPackageName(), R.layout.notification_location_running);

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ar_actionbar_icon);
		notificationBuilder.setTicker(getString(R.string.location_service_getting_fix));

		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setContent(rView);

		Notification note = notificationBuilder.build();
		// On API 10 and older the custom view is also set directly on the notification.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			note.contentView = rView;
		}

		// The paused branch is tested first, so a paused notification never shows the chronometer.
		if (paused) {
			rView.setTextViewText(R.id.message_textview, getString(R.string.location_service_paused));
			rView.setViewVisibility(R.id.elapsed_time_label, View.GONE);
			rView.setViewVisibility(R.id.message_textview, View.VISIBLE);
			rView.setViewVisibility(R.id.elapsed_time_textview, View.GONE);
			rView.setViewVisibility(R.id.altitude_layout, View.VISIBLE);
			rView.setViewVisibility(R.id.speed_layout, View.VISIBLE);
		} else // logging
		if (fix) {
			rView.setTextViewText(R.id.message_textview, getString(R.string.location_service_getting_fix));
			rView.setViewVisibility(R.id.elapsed_time_label, View.GONE);
			rView.setViewVisibility(R.id.message_textview, View.VISIBLE);
			rView.setViewVisibility(R.id.elapsed_time_textview, View.GONE);
			rView.setViewVisibility(R.id.altitude_layout, View.GONE);
			rView.setViewVisibility(R.id.speed_layout, View.GONE);
		} else {
			rView.setViewVisibility(R.id.elapsed_time_label, View.VISIBLE);
			rView.setViewVisibility(R.id.altitude_layout, View.VISIBLE);
			rView.setViewVisibility(R.id.speed_layout, View.VISIBLE);
			rView.setViewVisibility(R.id.elapsed_time_textview, View.VISIBLE);
			rView.setViewVisibility(R.id.message_textview, View.GONE);

			// The base is on the elapsedRealtime clock; after a pause of 60000 ms a base of
			// 1000000 becomes 1060000, so the shown time skips the pause.
			rView.setChronometer(R.id.elapsed_time_textview, startTimeSinceBoot, null, !paused);
		}

		// Values are converted with the isImperial flag taken from the last intent that carried
		// it.
		if (!fix) {
			if (maxSpeed > 0d) {
				rView.setTextViewText(R.id.speed_textview, TraceUnitConverter.formatValue(maxSpeed, "speed", isImperial, false));
			} else {
				rView.setTextViewText(R.id.speed_textview, "--");
			}

			rView.setTextViewText(R.id.speed_metrics_textview, TraceUnitConverter.unitForFormatType(maxSpeed, "speed", isImperial));


			if (altitude > 0d) {
				rView.setTextViewText(R.id.altitude_textview, TraceUnitConverter.formatValue(altitude, "vertical", isImperial, false));
			} else {
				rView.setTextViewText(R.id.altitude_textview, "--");
			}

			rView.setTextViewText(R.id.alt_metrics_textview, TraceUnitConverter.unitForFormatType(altitude, "vertical", isImperial));
		}

		// warnGPSLost turns the logo and background red and shows the lost-signal text until
		// onWarningReset clears it.
		if (warnGPSLost) {
			rView.setInt(R.id.trace_logo_imview, "setBackgroundResource", R.color.trace_dark_red);
			rView.setViewVisibility(R.id.lost_signal_text, View.VISIBLE);
			rView.setInt(R.id.layout, "setBackgroundResource", R.color.trace_dark_red);
		} else { // clear warning
			rView.setInt(R.id.trace_logo_imview, "setBackgroundResource", R.color.trace_blue);
			rView.setViewVisibility(R.id.lost_signal_text, View.GONE);
			rView.setInt(R.id.layout, "setBackgroundResource", R.color.trace_dark_gray);
		}

		return note;
	}


	/**
	 * Uses the same layout with only the message visible and a red background; the logo colour and
	 * lost-signal text keep their layout defaults.
	 */
	private Notification getAlertNotification(String message) {
		String intentPrefix = this.getString(R.string.app_intent_prefix);
		Intent notificationIntent = new Intent(intentPrefix + ".Main.action.launch");

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        RemoteViews rView = new RemoteViews(getPackageName(), R.layout.notification_location_running);

		notificationBuilder = new NotificationCompat.Builder(this);
		notificationBuilder.setSmallIcon(R.drawable.ar_actionbar_icon);
		notificationBuilder.setTicker(message);

		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setContent(rView);
		notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

		Notification note = notificationBuilder.build();
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			note.contentView = rView;
		}

		rView.setTextViewText(R.id.message_textview, message);
		rView.setViewVisibility(R.id.elapsed_time_label, View.GONE);
		rView.setViewVisibility(R.id.message_textview, View.VISIBLE);
		rView.setViewVisibility(R.id.elapsed_time_textview, View.GONE);
		rView.setViewVisibility(R.id.altitude_layout, View.GONE);
		rView.setViewVisibility(R.id.speed_layout, View.GONE);


		rView.setInt(R.id.layout, "setBackgroundResource", R.color.trace_dark_red);

		return note;
	}

	/**
	 * Shows the running layout with the reset speed even before a fix has arrived.
	 */
	private void resetMaxSpeed() {
		maxSpeed = 0d;

		// update current state
		startForeground(ONGOING_NOTIFICATION, getNotification(maxSpeed, altitude, false, isPaused));

		// The sample event is skipped if no fix has been received since the service was created,
		// because lastLocation is never cleared.
		if (lastLocation != null) {
			sendLocationSampleEvent(lastLocation, startTime, maxSpeed, (double) lastLocation.getAccuracy(), altitude, true);
		}
	}

	/**
	 * Reads the active network once; the result is cached in isNetworkAvailable until the next
	 * refresh.
	 */
	private void updateIsNetworkAvailable() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		isNetworkAvailable = ((info != null) && info.isConnected());
	}

	/**
	 * Creates the two session files, stamps the start times and starts GPS. If a file cannot be
	 * created, MSG_GPS_LOGGING_FAILED is sent and GPS is not started. saveState at the end marks
	 * the session active for restoreState.
	 */
	private void startLogging() {
		logMessage("LocationService.startLogging");
		String processDir = SDCardController.getProcessDirectoryPath(this);
		String fileNamePart = DateTimeManager.getDateTimeFileNamePart();
		logMessage("Create new data files: " + processDir + "/" + fileNamePart);
        lastHeaderLocation = null;

		// Both files share one time-based base name and differ only in extension, which keeps a
		// session's pair together.
		gpsFileName = processDir + "/" + fileNamePart + ".gps";
		accFileName = processDir + "/" + fileNamePart + ".acc";

		logMessage("Log files are: " + gpsFileName + ", " + accFileName);

		sampleCount = 0L;
		// restartTime starts equal to startTime, so the 2-minute no-fix countdown begins now.
		startTime = System.currentTimeMillis();
		startTimeSinceBoot = SystemClock.elapsedRealtime();
		restartTime = startTime;

		try {
		    // Opening without append truncates any file that already has the name.
		    gpsWriter = new BufferedWriter(new FileWriter(gpsFileName), 128);
		    accWriter = new BufferedWriter(new FileWriter(accFileName), 128);

            logMessage("Log writers created");

            writeGPSFileHeaders();
		    writeAccFileHeaders();

			logMessage("Headers written to log files");
		} catch (IOException e) {
            ExLog.logEx("error in start logging", e);
            // Returning here leaves isLoggingGps false, so no pinger, alarm or notification
            // starts.
            sendAbortGPS();

            return;
		}

        updateIsNetworkAvailable();

		try {
			// The status listener is registered only up to API 30, matching its removal in
			// stopLogging.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) locationManager.addGpsStatusListener(this);
			startGPSUpdates();

			logMessage("requesting gps updates");

			startForeground(ONGOING_NOTIFICATION, getNotification(-1.0, -1.0, true, false));
			logMessage("Sending foreground service notification");
			startWakeLock();

			// If a file named test.gps exists in the root directory, TrTool is started on it as a
			// final run and the receiver is told.
			File testGpsFile = new File(SDCardController.getRootDirectoryPath(this) + "/test.gps");

			if (testGpsFile.exists()) {
			    if (TrToolLoader.getProvider(this).startTrackTool(testGpsFile.getAbsolutePath(), null, true)) {
                    sendTrtoolStartTrackTool(true);
                }
			}

			// With the default false, the accelerometer waits for onLocationChanged to see
			// MAX_ACCEL_SPEED.
			if (usePermanentAccel) {
			    startAccel();
			}

			getLoggingState();
			// Persisted last, after GPS has started and set isLoggingGps, so the saved state marks
			// an active session.
			saveState();
		} catch (SecurityException ex) {
			ExLog.logEx(" SecurityException while requesting location info: ", ex);
		}
	}

	/**
	 * If permission is missing the exception is thrown before any flag changes, leaving the
	 * previous state in place.
	 */
	private void startGPSUpdates() throws SecurityException {
		logMessage("Registering callback for GPS updates");

		// A 1000 ms minimum interval with 0 m minimum distance asks for every fix whether or not
		// the device moves.
		locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER, 1000L, 0.0f, this);
		isLoggingGps = true;
		isPaused = false;

		restartCount = 0;

		startPing();
		startAlarmInSystem();
	}

	/**
	 * Leaves the flags alone; each caller sets them itself.
	 */
	private void stopGPSUpdates() throws SecurityException {
		logMessage("Remove callback for GPS updates");
		locationManager.removeUpdates(this);
		stopPing();
		stopAlarmInSystem();
	}

	/**
	 * Called after the fifth timeout warning and whenever a write method finds its writer null. It
	 * stops the sensor and GPS and starts GPS again; files and restartTime are left as they are.
	 */
	private void restartGPS() {
		logMessage("restartGPS");
		isLoggingAcc = false;
		isLoggingGps = false;
		forceNextUpdate = true;
		sampleCount = 0L;

		try {
			sensorManager.removeUpdates(this);
			stopGPSUpdates();

			// Sets isLoggingGps back to true; if it throws SecurityException the flag stays false
			// and the session is not resumed.
			startGPSUpdates();

			isLoggingAcc = false;

			if (usePermanentAccel) {
			    startAccel();
			}

            saveState();
		} catch (SecurityException sex) {
			ExLog.logEx(" SecurityException on restartGPS with location manager:", sex);
		} catch (Exception ex) {
			ExLog.logEx("Exception in restartGPS ", ex);
		}

        logMessage("restartGPS finished");
	}

	/**
	 * Also used by onGpsStatusChanged to restart GPS after a stop event; in that case pausedAtTime
	 * is 0 and no time shift happens.
	 */
	private void resumeLogging() {
		logMessage("resumeLogging");
		sampleCount = 0L;

		// Paused at 10:00:00 and resumed at 10:05:00 gives timePaused 300000, and both start times
		// move forward by that amount. Zeroing pausedAtTime stops a second resume from shifting
		// them again.
		if (pausedAtTime > 0L) {
		    long timePaused = System.currentTimeMillis() - pausedAtTime;

		    startTime += timePaused;
			startTimeSinceBoot += timePaused;

			pausedAtTime = 0L;

			// send paused time to trtool for metadata
			TrToolLoader.getProvider(this).setPausedTime(timePaused);
			// The paused time goes both to the TrTool provider directly and to the receiver as a
			// message.
			sendTrtoolSetPausedTime(timePaused);
		}

		// Forces a fresh header on the first fix after resuming.
		lastHeaderLocation = null;

		try {
			startGPSUpdates();
			restartTime = System.currentTimeMillis();

			startForeground(ONGOING_NOTIFICATION, getNotification(-1.0, -1.0, true, false));
			startWakeLock();

			updateIsNetworkAvailable();

			if (usePermanentAccel) {
			    startAccel();
			}

			getLoggingState();
			saveState();
		} catch (SecurityException ex) {
			ExLog.logEx(" SecurityException on resumeLogging with location manager: ", ex);
		}

        logMessage("resumeLogging finished");
	}

	/**
	 * Stops GPS and the accelerometer but keeps both files open, so resumeLogging can append to
	 * them without reopening.
	 */
	private void pauseLogging() {
		logMessage("pauseLogging");

		isLoggingAcc = false;
		isLoggingGps = false;
		isPaused = true;
		pausedAtTime = System.currentTimeMillis();

		// update current state
		startForeground(ONGOING_NOTIFICATION, getNotification(maxSpeed, altitude, false, true));
		// The wake lock is released while paused because nothing is recorded.
		stopWakeLock();

		try {
			sensorManager.removeUpdates(this);
			stopGPSUpdates();

			// Clearing the header references makes each stream start with a new header after the
			// pause.
			lastHeaderAccel = null;
			lastHeaderLocation = null;

			// Flushing saves buffered lines in case the process dies while paused.
			try {
				if (gpsWriter != null) {
					gpsWriter.flush();
				}
				if (accWriter != null) {
					accWriter.flush();
				}
			} catch (IOException e) {
				ExLog.logEx("error pause logging", e);
			}

			getLoggingState();
			saveState();
		} catch (SecurityException ex) {
			ExLog.logEx(" SecurityException on pauseLogging with location manager:", ex);
		}

        logMessage("pauseLogging finished");
	}

	/**
	 * GPS keeps running. A later fix at or above MAX_ACCEL_SPEED can start the accelerometer
	 * again, because onLocationChanged only checks isLoggingAcc.
	 */
	private void pauseLoggingAccelData() {
		logMessage("pauseLoggingAccelData");

		isLoggingAcc = false;
		sensorManager.removeUpdates(this);
		lastHeaderAccel = null;

		try {
			if (accWriter != null) {
				accWriter.flush();
			}
		} catch (IOException e) {
			ExLog.logEx("error pause logging accel", e);
		}

		saveState();
	}

	/**
	 * Runs the pause first so the sensor stops and the buffer is flushed before the acc file is
	 * closed.
	 */
	private void stopLoggingAccelData() {
		logMessage("stopLoggingAccelData");

		pauseLoggingAccelData();
		try {
			if (accWriter != null) {
				accWriter.close();
			}
		} catch (IOException e) {
			ExLog.logEx("error stop logging accel", e);
		}

		saveState();
	}

	/**
	 * The order is: clear flags, stop the sensor, GPS and listener, close both files, announce
	 * them, compress and queue the upload, broadcast the idle state, drop the notification and
	 * wake lock, and finally persist the inactive state.
	 */
	private void stopLogging() {
		logMessage("stopLogging");

		isLoggingAcc = false;
		isLoggingGps = false;
		isPaused = false;
		// Clearing the cached offset makes the next session recompute it for the current time
		// zone.
		localTimeOffset = null;
		maxSpeed = 0d;
		altitude = 0d;

		try {
			sensorManager.removeUpdates(this);
			stopGPSUpdates();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) locationManager.removeGpsStatusListener(this);

			lastHeaderAccel = null;
			lastHeaderLocation = null;

			try {
				if (gpsWriter != null) {
					gpsWriter.flush();
					gpsWriter.close();
				}

				if (accWriter != null) {
					accWriter.flush();
					accWriter.close();
				}
			} catch (IOException e) {
				ExLog.logEx("error stop logging", e);
			}

			// Reported with success true and the file names of this session.
			sendLocationDataFileReady(true, gpsFileName, accFileName);

			// An upload command is sent on both branches; after a successful compression the
			// UploadService completion flag is also set to false.
			if (doCompress()) {
				UploadService.sendUploadCommand(getApplicationContext());
                UploadService.setAllowComplete(getApplicationContext(), false);
			} else {
				UploadService.sendUploadCommand(getApplicationContext());
			}

			getLoggingState();

			// cancel also runs, in case the notification survives stopForeground.
			stopForeground(true);  // remove the notification
			notificationManager.cancel(ONGOING_NOTIFICATION);   // if remove fails..

			stopWakeLock();
		} catch (SecurityException ex) {
			ExLog.logEx(" SecurityException on stopLogging with location manager: ", ex);
		}

        logMessage("stopLogging finished");

        // Persisted after everything else, so "activeGps" is saved as false and no later restore
        // resumes the stopped session.
        saveState();
	}

	/**
	 * compressProcessedFiles returns null (nothing is done), an empty string (the result was too
	 * small, so lost files are recovered) or a path. Only a path gives true. The result is then
	 * passed to the receiver together with the path, which may be null or empty.
	 */
	public boolean doCompress() {
        logMessage("LocationService.prepareFiles");
        String[] filepath = SDCardController.getProcessedFilePath(this);
        final String dataFile = SDCardController.compressProcessedFiles(this, filepath);

        // decide whether to process and upload; if discarding file, recover lost files
        boolean ret = false;

        // The null check must come before the empty test to avoid a NullPointerException.
        if (dataFile != null) {
        	if (dataFile.equalsIgnoreCase("")) {
        		FileRecovery.recoverLostFiles(this);
                logMessage("LocationService.prepareFiles file not large enough");
            } else {
        		ret = true;
        		// The backup copy runs later on the service handler; any failure there is silently
        		// dropped.
        		mServiceHandler.post( new Runnable() {

        			@Override
        			public void run() {
                        logMessage("LocationService.prepareFiles file big enough, do processing");
        				try {
        					String sentDir = SDCardController.getSentDirectoryPath(LocationService.this);
        					String[] parts = dataFile.split("/");
        					if( parts.length > 0 ){
        						String fileName = sentDir + "/" + parts[parts.length-1];
        						SDCardController.copyFile(dataFile, fileName, false);
                                logMessage("Compressed file copied to backup " + fileName);

                                SDCardController.cleanUpFiles(LocationService.this);
        					}
        				} catch (Exception e) {
        				}
        			}
        		});
        	}
        }

        // Sent on every path, so the receiver hears back even when nothing was compressed.
        sendUploadFilePrepared(ret, dataFile); // pass back zip file
		// (null when aborted)

		return ret;
	}

	/**
	 * While paused, the reported start moves forward by the time paused so far, which freezes the
	 * receiver's elapsed time. With startTime 1000000, paused at 1600000 and now 1900000, the
	 * report is 1300000, and elapsed is 600000, the time logged before the pause.
	 */
	public void getLoggingState() {
		long startedTime = startTime;
		if (isPaused) {
			startedTime += (System.currentTimeMillis() - pausedAtTime);
		}

		sendLocationLoggingState(startedTime, isLoggingGps, isLoggingAcc, isPaused, warnGPSLost);
	}


	/*
	 * Service message event handling: sent to LocationEventReceiverService
	 */

	private void sendLocationSampleEvent(Location location, Long startedTime, Double maxSpeed, Double accuracy, Double altitude, boolean isChanged) {
		// Like every sender below, it targets LocationEventReceiverService and swallows any
		// failure, so a failed report never stops logging.
		try {
			Intent i = new Intent(this, LocationEventReceiverService.class);
			i.setAction(LOCATION_UPDATE_ACTION);
			i.putExtra("msg", MSG_LOCATION_SAMPLE);
			i.putExtra("lon", location.getLongitude());
			i.putExtra("lat", location.getLatitude());
			i.putExtra("startTime", startedTime);
			i.putExtra("maxSpeed", maxSpeed);
			i.putExtra("accuracy", accuracy);
			i.putExtra("altitude", altitude);
			i.putExtra("isChanged", isChanged);

			startService(i);

		} catch (Exception ex) {
		}
	}

	/**
	 * uploadFile may be null or empty, mirroring the doCompress outcome.
	 */
	private void sendUploadFilePrepared(boolean success, String uploadFile) {
		try {
			Intent i = new Intent(this, LocationEventReceiverService.class);
			i.setAction(LOCATION_UPDATE_ACTION);
			i.putExtra("msg", MSG_UPLOAD_FILE_PREPARED);
			i.putExtra("success", success);
			i.putExtra("uploadFile", uploadFile);

			startService(i);

		} catch (Exception ex) {
		}
	}

	/*
	 * notify that the gps and acc data files of this session are ready.
	 */

	private void sendLocationDataFileReady(boolean success, String gpsFile, String accFile) {
		try {
			Intent i = new Intent(this, LocationEventReceiverService.class);
			i.setAction(LOCATION_UPDATE_ACTION);
			i.putExtra("msg", MSG_DATA_FILE_READY);
			i.putExtra("success", success);
			i.putExtra("gpsFile", gpsFile);
			i.putExtra("accFile", accFile);

			startService(i);
		} catch (Exception ex) {
		}
	}

	/**
	 * The startTime parameter hides the field so the pause-adjusted value from getLoggingState is
	 * sent.
	 */
	private void sendLocationLoggingState(long startTime, boolean isLoggingGps,
			boolean isLoggingAcc, boolean isPaused, boolean doWarnOnGPSLost) {

		try {
			Intent i = new Intent(this, LocationEventReceiverService.class);
			i.setAction(LOCATION_UPDATE_ACTION);
			i.putExtra("msg", MSG_LOCATION_LOGGING_STATE);
			i.putExtra("startTime", startTime);
			i.putExtra("isLoggingGPS", isLoggingGps);
			i.putExtra("isLoggingAcc", isLoggingAcc);
			i.putExtra("isPaused", isPaused);
			// maxSpeed and altitude come from the fields, not the parameters, so after stopLogging
			// they report 0.
			i.putExtra("maxSpeed", maxSpeed);
			i.putExtra("altitude", altitude);
			i.putExtra("noGPSWarn", doWarnOnGPSLost);

			startService(i);
		} catch (Exception ex) {
		}
	}

	/**
	 * Carries only the message code; it is sent when the session files cannot be created.
	 */
	private void sendAbortGPS() {
		logMessage("sendAbortGPS start");

		try {
			Intent i = new Intent(this, LocationEventReceiverService.class);
			i.setAction(LOCATION_UPDATE_ACTION);
			i.putExtra("msg", MSG_GPS_LOGGING_FAILED);
			startService(i);

		} catch (Exception ex) {
		}
	}



    // notify state service that we have a datafile ready for trtool lib.
    // GpsFile and accFile names are consistent across the session.

    private void sendTrtoolStartTrackTool(boolean isFinal) {
        // isFinal is true for the test.gps run at start and false for the periodic runs on each
        // GPS header.
        try {
            Intent i = new Intent(this, LocationEventReceiverService.class);
            i.setAction(LOCATION_UPDATE_ACTION);
            i.putExtra("msg", MSG_TRTOOL_START);
            i.putExtra("final", isFinal);

            startService(i);
        } catch (Exception ex) {
        }
    }

    /*
     * notify state service of system time paused prior to this trip end.
     */

    private void sendTrtoolSetPausedTime(long timePaused) {
        // pausedTime is the pause length in milliseconds computed in resumeLogging.
        try {
            Intent i = new Intent(this, LocationEventReceiverService.class);
            i.setAction(LOCATION_UPDATE_ACTION);
            i.putExtra("msg", MSG_TRTOOL_SET_PAUSED_TIME);
            i.putExtra("pausedTime", timePaused);

            startService(i);
        } catch (Exception ex) {

        }
    }

	/*
	 * LocationListener callbacks and file output support
	 */
	private boolean warnGPSLost = false;
	/**
	 * Set by the warning reset and by restartGPS; the next fix refreshes the notification, marks
	 * its sample event as changed and then clears it.
	 */
	private boolean forceNextUpdate = false;
	/**
	 * Time zone offset in milliseconds, computed once per session by localEpoch, so an offset
	 * change during a session is not picked up.
	 */
	private Long localTimeOffset = null;


	// called on each GPS location update
	@Override
	public void onLocationChanged(android.location.Location location) {
		// A null writer causes a GPS restart instead of a write, so that fix is dropped.
		if (gpsWriter == null) {
			logMessage("gpsWriter is null restarting gps");
			restartGPS();
		} else {
			logMessage("onLoc:" + location.getLongitude() + "," + location.getLatitude());

			// Every fix restarts the silence timer; the red warning stays, however, until
			// CMD_RESET_WARNING clears it.
			restartTime = System.currentTimeMillis();

			boolean maxSpeedChanged = false;
			boolean altitudeChanged = false;

			lastLocation = location;

			Long sampleCount = this.sampleCount;
			this.sampleCount++;

			// maxSpeed only grows until reset or stop, while altitude follows any changed value
			// the fix carries.
			if (location.getSpeed() > maxSpeed) {
				maxSpeed = location.getSpeed();
				maxSpeedChanged = true;
			}

			if (location.hasAltitude() && (location.getAltitude() != altitude)) {
				altitude = location.getAltitude();
				altitudeChanged = true;
			}

			// force a header line when no header was written yet
			long dTime = HEADER_INTERVAL + 1;
			if (lastHeaderLocation != null) {
				dTime = location.getTime() - lastHeaderLocation.time;
			}

            if (dTime > HEADER_INTERVAL) {
				writeGPSHeaderLine(location);
				// The reference must be stored before the delta line, which reads it; the first
				// delta after a header has zero offsets.
				lastHeaderLocation = new ARLocation(location);
				writeGPSDeltaLine(location);
			} else {
				writeGPSDeltaLine(location);
			}

			// flush both writers every HEADER_INTERVAL, on header write
			if (dTime > HEADER_INTERVAL) {
				try {
					gpsWriter.flush();
					try {
						accWriter.flush();
					} catch (IOException e) {
						ExLog.logEx("error flushing accel writer", e);
					}

                    float batteryPercent = getBatteryLevel();
                    saveState();

                    // try send to TrToolLib if we have over <minpercentage>
                    if (batteryPercent > MIN_PERCENTAGE_FOR_TRTOOL) {
                        // A battery level of 14.9 skips TrTool, while the 50 fallback for an
                        // unreadable battery still runs it.
                        if (TrToolLoader.getProvider(this).startTrackTool(gpsFileName, accFileName, false)) {
                            sendTrtoolStartTrackTool(false);
                        }
                    } else {
                        logMessage(" Do not run TrTool, low battery: " + batteryPercent);
                    }
                } catch (IOException e) {
					ExLog.logEx("error onLocation changed", e);
				}
			}

			// start accel logging above MAX_ACCEL_SPEED, stop it below MIN_ACCEL_SPEED
			if (location.getSpeed() >= MAX_ACCEL_SPEED && sensorManager.accelerometerExists() && !isLoggingAcc && !usePermanentAccel) {
				startAccel();  // signals are on a listener
			} else if (location.getSpeed() < MIN_ACCEL_SPEED && isLoggingAcc && !usePermanentAccel) {
			    logMessage("stopping accelerometer");
				sensorManager.removeUpdates(this);
				isLoggingAcc = false;
			}

			// update gps notification only if forced, or speed/altitude changed
			if (maxSpeedChanged || altitudeChanged || forceNextUpdate) {
				notificationManager.notify(ONGOING_NOTIFICATION, getNotification(maxSpeed, altitude, false, false));
			}

			// isChanged tells the receiver whether speed, altitude or a forced refresh changed the
			// shown values.
			sendLocationSampleEvent(location, startTime, maxSpeed, (double) location.getAccuracy(), altitude, altitudeChanged | maxSpeedChanged | forceNextUpdate);
			forceNextUpdate = false;
		}
	}





	/**
	 * lastHeaderAccel is not cleared here, so whether the first sample writes a header depends on
	 * the 60 s interval.
	 */
	private void startAccel() {
        logMessage("starting accelerometer " + sensorManager.getIsWakeUpSensor());
		sensorManager.requestUpdates(this);
		isLoggingAcc = true;
	}

	/**
	 * The satellite counts are only logged, and a failure to read them does not block the handling
	 * of the event below.
	 */
	@Override
	public void onGpsStatusChanged(int event) {
		try {
			int inFix = 0;
			int total = 0;

			android.location.GpsStatus status = locationManager.getGpsStatus(null);
			Iterable<GpsSatellite> sats = status.getSatellites();
			Iterator<GpsSatellite> satI = sats.iterator();

			// Counts every listed satellite and, separately, those used in the current fix.
			while (satI.hasNext()) {
				if (satI.next().usedInFix()) {
					inFix++;
				}

				total++;
			}

			logMessage("*** onGps " + event + " sats: " + inFix + "/" + total);
		} catch (SecurityException sex) {
			ExLog.logEx("gpsStatus read security exception ", sex);
		} catch (Exception ex) {
			ExLog.logEx("gpsStatus read exception ", ex);
		}

		// A stop event while logging restarts updates through resumeLogging.
		if (GpsStatus.GPS_EVENT_STOPPED == event) {
            if (isLoggingGps) {
                logMessage("restartingGPS");
                resumeLogging();
            }
		}

		// Status events before the first fix drive the timeout check, so a missing fix is noticed
		// even without sensor events.
		if (GpsStatus.GPS_EVENT_SATELLITE_STATUS == event) {
			if (isLoggingGps && (sampleCount == 0L)) {
				checkSamplesTimeout();
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
        logMessage("onProviderDisabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
        logMessage("onProviderEnabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
        logMessage("Provider status: " + status);
	}

	/* sensor callbacks */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Only accelerometer events are recorded; the timeout check at the end runs for every event,
	 * so while the sensor is on it runs at the sensor rate.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// By precedence this reads: not permanent, or a known last speed above MIN_ACCEL_SPEED;
		// with usePermanentAccel false every event passes.
		if (!usePermanentAccel || (lastLocation != null) && (lastLocation.getSpeed() > MIN_ACCEL_SPEED)) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
			    {
                    long dTime = ACCEL_HEADER_INTERVAL + 1;
                    long localTime = System.currentTimeMillis();
                    // Unlike the GPS stream, the header interval here is measured on wall-clock
                    // time.
                    if (lastHeaderAccel != null) {
                        dTime = localTime - lastHeaderAccel.localTime;
                    }

                    if (dTime > ACCEL_HEADER_INTERVAL) {
                        writeAccHeaderLine(event);
                        lastHeaderAccel = new SensorSample();
                        lastHeaderAccel.localTime = localTime;
                        lastHeaderAccel.time = event.timestamp;

                        lastHeaderAccel.x = event.values[0];
                        lastHeaderAccel.y = event.values[1];
                        lastHeaderAccel.z = event.values[2];

                        writeAccDeltaLine(event);
                    } else {
                        writeAccDeltaLine(event);
                    }

                    break;
            	}
			}
		}

		// Runs even when the event was filtered out above.
		checkSamplesTimeout();
	}



	/**
	 * Wall-clock milliseconds, used for the time field of the H line.
	 */
	public long utcEpoch() {
		return System.currentTimeMillis();
	}

	/**
	 * Adds the cached offset, so a UTC+2 zone adds 7200000 ms.
	 */
	public long localEpoch() {
		if (localTimeOffset == null) {
			Date now = new Date();
			localTimeOffset = (long) TimeZone.getDefault().getOffset(now.getTime());
		}

		return System.currentTimeMillis() + localTimeOffset;
	}

	/**
	 * SNTP time in whole seconds; the N line multiplies it back by 1000 for its ISO stamp.
	 */
	public long ntpEpoch() {
	    return SntpClient.currentTimeMillis() / 1000;
	}

	// add user account information.
	public void writeGPSFileHeaders() {
		if (null == gpsWriter) {
            logMessage(" gpsWriter is null restarting gps");
            restartGPS();
        } else {
			String email = userEmail;

			if ( (null == email) ||  (email.length() == 0)) {
				email = "unknown";
			}

			String androidId = Settings.Secure.getString( getContentResolver(),Settings.Secure.ANDROID_ID);
			String version = "";

			// A failed lookup only prints a stack trace and leaves the A field empty.
			try {
				version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			try {
				gpsWriter.write("U," + email + "\n");
				gpsWriter.write("V,1.1\n"); // API version
				gpsWriter.write("A," + version + "\n");
				gpsWriter.write(String.format("I,%s,%s,%s,%s,%s\n", androidId, Build.MODEL,
                        Build.VERSION.RELEASE, Build.DEVICE, Build.ID));
			} catch (IOException e) {
				ExLog.logEx("FAILED TO WRITE GPS HEADERS:" , e);
			}
		}
	}


	/**
	 * An N line with SNTP seconds and local milliseconds comes before the H line only when the
	 * network was available and SNTP is synced. H carries wall-clock UTC ms, latitude and
	 * longitude to 8 decimals, altitude to 2, local ms and two ISO stamps.
	 */
	public void writeGPSHeaderLine(android.location.Location location) {
		if (gpsWriter == null) {
			logMessage("gpsWriter is null restarting gps");
			restartGPS();
		} else {
			long ntpTime = ntpEpoch();
			long utcTime = utcEpoch();
			long localTime = localEpoch();

			// isNetworkAvailable is a cached value, so this depends on the last refresh, not on
			// the current connection.
			if (isNetworkAvailable && SntpClient.isSynced()) {
				try {
					gpsWriter.write(String.format("N,%d,%d,%s,%s\n", ntpTime, localTime, DateTimeManager.getISOTimeStampFromUnixTime(ntpTime * 1000), DateTimeManager.getISOTimeStampFromUnixTime(localTime)));
				} catch (IOException e) {
					e.printStackTrace();
				}

			}

			// Any formatting or write failure is logged and the delta line is still written by the
			// caller.
			try {
				gpsWriter.write(String.format("H,%d,%s,%s,%s,%d,%s,%s\n", utcTime, d8Format.format(location.getLatitude()), d8Format.format(location.getLongitude()), d2Format.format(location.getAltitude()), localTime, DateTimeManager.getISOTimeStampFromUnixTime(utcTime), DateTimeManager.getISOTimeStampFromUnixTime(localTime)));

			} catch (Exception ex) {
				ExLog.logEx("FAILED TO WRITE GPS HEADER " , ex);
			}
		}
	}

	/**
	 * Needs lastHeaderLocation set, which the header path ensures. d_time is in milliseconds of
	 * fix time since the header, and speed and bearing use 2 decimals. The writer is flushed after
	 * every line.
	 */
	public void writeGPSDeltaLine(android.location.Location location) {
		if (gpsWriter == null) {
			logMessage("gpsWriter is null restarting gps");
			restartGPS();
		} else {

			Long sampleTime = location.getTime();
			Long d_time = sampleTime - lastHeaderLocation.time;
			// Offsets are scaled to integers and truncated toward zero: latitude 48.1000253
			// against 48.1 gives 25 microdegrees, and altitude 512.37 against 510.0 gives 23
			// decimetres.
			Long d_lat = (long) ((location.getLatitude() - lastHeaderLocation.latitude) * 1000000);
			Long d_lon = (long) ((location.getLongitude() - lastHeaderLocation.longitude) * 1000000);
			Long d_alt = (long) ((location.getAltitude() - lastHeaderLocation.altitude) * 10);

			try {
				gpsWriter.write(String.format("D,%d,%d,%d,%d,%s,%s\n", d_time, d_lat, d_lon, d_alt, d2Format.format(location.getSpeed()), d2Format.format(location.getBearing())));
				// Flushing every delta line means a crash loses at most the line being written.
				gpsWriter.flush();
			} catch (Exception ex) {
				ExLog.logEx("FAILED TO WRITE GPS DELTA " , ex);
			}
		}
	}

	/**
	 * Same scheme as the GPS headers but without the A line; failures are only logged.
	 */
	public void writeAccFileHeaders() {
		if (accWriter == null) {
			logMessage("accWriter is null restarting gps");
			restartGPS();
		} else {
			String email = userEmail;

			if ((null == email) || (email.length() == 0)) {
				email = "unknown";
			}

			String androidId = Settings.Secure.getString( getContentResolver(),Settings.Secure.ANDROID_ID);

			try {
				accWriter.write("U," + email + "\n");
				accWriter.write("V,1.1\n"); // API version
				accWriter.write( String.format("I,%s,%s,%s,%s,%s\n",androidId,
                        Build.MODEL,Build.VERSION.RELEASE,Build.DEVICE,Build.ID));
			} catch ( Exception ex ) {
				ExLog.logEx("FAILED TO WRITE ACC HEADERS ", ex);
			}
		}
	}

	/**
	 * A null writer causes a GPS restart instead of a write.
	 */
	public void writeAccHeaderLine(SensorEvent event) {
		if (accWriter == null) {
			logMessage("accWriter is null restarting gps");
			restartGPS();
		} else {
			// Sensor timestamps are nanoseconds, so this gives milliseconds on the sensor clock,
			// not on the wall clock.
			long time = event.timestamp / 1000000;
			long localTime = localEpoch();

			try {
				accWriter.write(String.format("H,%d,%d,%s\n",time,localTime,DateTimeManager.getISOTimeStampFromUnixTime(localTime)));
			} catch( Exception ex ) {
				ExLog.logEx("FAILED TO WRITE ACC HEADER ", ex);
			}
		}
	}

	/**
	 * Needs lastHeaderAccel set by onSensorChanged; values are written with 3 decimals.
	 */
	public void writeAccDeltaLine(SensorEvent event) {
		if (accWriter == null) {
			logMessage("accWriter is null restarting gps");
			restartGPS();
		} else {
			double x = event.values[0];
			double y = event.values[1];
			double z = event.values[2];
			// A header at 5000000000 ns and an event at 5020000000 ns give d_time 20 ms.
			long d_time = (event.timestamp - lastHeaderAccel.time) / 1000000;
			
			try {
				accWriter.write(String.format("D,%d,%s,%s,%s\n", d_time, d3Format.format(x),d3Format.format(y), d3Format.format(z)));
			} catch (Exception ex) {
				ExLog.logEx("FAILED TO WRITE ACC DELTA ", ex);				
			}
        }
    }


    /**
     * Minimum battery level above which TrTool is started during a session.
     */
    private static final float MIN_PERCENTAGE_FOR_TRTOOL = 15.0f;
    /**
     * Get the battery level in percent, 50 when it cannot be read.
     *
     * @return the device's battery level
     */

    public float getBatteryLevel() {
        // Registering a null receiver returns the last sticky battery broadcast without keeping a
        // registration.
        try {
            Intent batteryIntent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if ((level != -1) && (scale != -1)) {
                // A scaled ratio, so level 450 on scale 1000 gives 45.0 just as 45 on 100 does.
                return ((float) level / (float) scale) * 100.0f;
            }
        } catch (Exception ex) {

        }

        // Reached when either extra is missing or reading fails.
        return 50.0f;
    }



	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
        logMessage("onTaskRemoved called");
	}

	/**
	 * A partial wake lock keeps the CPU running with the screen off. It is created once and
	 * acquired only when not already held, so repeated calls do not stack. Failures are swallowed.
	 */
	private void startWakeLock() {
		try {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);

				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.sytevel.locservice");
			}

			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Releases only a held lock; failures are swallowed.
	 */
	private void stopWakeLock() {
		try {
			if ((null != wakeLock) && wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Request code 0 with the same target makes start and stop produce the same PendingIntent.
	 * FLAG_UPDATE_CURRENT replaces the "time" extra, and extras do not affect the match, so the
	 * cancel with 0L finds the armed alarm.
	 */
	private PendingIntent getAlarmPendingIntent(long now) {
		Intent intent = new Intent(this, LocationService.class);
		intent.putExtra("cmd", LocationService.CMD_ALARM);
		intent.putExtra("time", now);
		// The alarm's intent comes back through onHandleIntent as CMD_ALARM.
		PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return pending;
	}

	/**
	 * Arms a single alarm 15 s ahead; onSystemAlarm re-arms it while logging, and stopGPSUpdates
	 * cancels it.
	 */
	private void startAlarmInSystem() {
		long now = System.currentTimeMillis();
        PendingIntent pending = getAlarmPendingIntent(now);

        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

        if (alarmMgr != null) {
            long nextAlarm = now + ALARM_REPEAT_AFTER;

            logMessage("Setting location service alarm to " + nextAlarm);

    		// From API 19, setExact with RTC_WAKEUP fires on time and wakes the device; older
    		// devices use a non-waking RTC alarm.
    		if (Build.VERSION.SDK_INT >= 19) {
    			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, nextAlarm, pending);
    		} else {
    			alarmMgr.set(AlarmManager.RTC, nextAlarm, pending);
    		}
		} else {
		    logMessage("Could not set alarm manager! alarms will be disabled");
        }
	}

	private void stopAlarmInSystem() {
		PendingIntent pending = getAlarmPendingIntent(0L);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		if (null != alarmMgr) {
			alarmMgr.cancel(pending);
		}
	}

	/**
	 * When logging has stopped the alarm is not re-armed, which ends the chain.
	 */
	private void onSystemAlarm() {
        logMessage("Got system alarm, runstate=" + isLoggingGps);

        long now = System.currentTimeMillis();

		if (isLoggingGps) {
			long delta = now - lastPing;
            long locDelta = now - restartTime;

            // Logs only when both the pinger and the fixes have been silent for over 2 minutes.
            if ((delta > RESTART_GPS_INTERVAL) && (locDelta > RESTART_GPS_INTERVAL)){
                logMessage("ALARM: no internal activity for " + delta + ", nogps " + locDelta);
            }

            checkSamplesTimeout();
			// Re-armed after the timeout check, so each alarm produces exactly one successor.
			startAlarmInSystem();
		}
	}
}
