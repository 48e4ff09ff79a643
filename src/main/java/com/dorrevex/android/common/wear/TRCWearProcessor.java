/*
 * Connects a wearable to the phone app. processMessageFromWear routes each wear command either to
 * LocationService recording commands or to handlers that collect data and send it back through the
 * WearSender: session stats, weather, leaderboards and yearly progressions. Leaderboard and
 * monthly-stat requests are asynchronous: a handler starts a load on the WearInteractor created in
 * onCreate, and the interactor listener later calls the doOnEvent methods that serialize and send
 * the result. requestLeaderboardData stores the resort title and sport type, and
 * doOnEventLeaderboardsForWear reads them back to label its reply. onCreate must run before any
 * handler that uses the interactor; event bus delivery of live samples, recording state and tool
 * stats lasts from onCreate to onDestroy.
 */
package com.dorrevex.android.common.wear;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.models.LocationSampleEvent;
import com.dorrevex.android.common.models.VisitData;
import com.dorrevex.android.common.service.LocationService;
import com.dorrevex.android.common.weather.Weather;
import com.dorrevex.android.common.weather.WeatherHttpClient;
import com.dorrevex.android.common.weather.WeatherResponseHandler;
import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.common.stores.ImageStore;
import com.sytevel.core.stores.LeaderUtils;
import com.sytevel.core.util.WakeLocker;
import com.sytevel.core.wear.ByteConverter;
import com.sytevel.models.LocationLoggingStateEvent;
import com.sytevel.models.TrToolStatsEvent;
import com.sytevel.models.wear.LeaderboardCollection;
import com.sytevel.models.wear.LeaderboardData;
import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.models.wear.PhoneSettings;
import com.sytevel.models.wear.ProgressionCollection;
import com.sytevel.models.wear.ProgressionData;
import com.sytevel.models.wear.ProgressionEntry;
import com.sytevel.models.wear.RecordMode;
import com.sytevel.models.wear.ResortData;
import com.sytevel.models.wear.StatEntry;
import com.sytevel.models.wear.TrToolStatCollection;
import com.sytevel.models.wear.VisitStatCollection;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.Leader;
import com.sytevel.trace.lib.Leaderboard;
import com.sytevel.trace.lib.Locale;
import com.sytevel.trace.lib.StatProgression;
import com.sytevel.trace.lib.StatProgressionValue;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.Visit;
import com.sytevel.trace.lib.WearInteractor;
import com.sytevel.trace.lib.WearInteractorListener;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class TRCWearProcessor {
    private static final String TAG = "TRCWearProc";
    private Context context;
    private WearSender sender;
    /**
     * When true, the next LocationSampleEvent is sent even if unchanged. processRecordMode sets
     * it, and each live-data send clears it.
     */
    private boolean needNextStatUpdate = true;
    /**
     * Context of the latest leaderboard request, written by requestLeaderboardData before the
     * asynchronous load starts; resortTitle and sportType label the collection built in
     * doOnEventLeaderboardsForWear.
     */
    private long resortId;
    private String resortTitle;
    private String sportType;
    /**
     * Shared instance created lazily by getInstance.
     */
    private static TRCWearProcessor instance;

    private TRCWearProcessor(Context context) {
        this.context = context;
    }

    /**
     * The context passed on the first call is kept for the instance's lifetime; contexts passed
     * later are ignored. The sender is replaced on every call, so all outgoing messages go to the
     * sender of the most recent caller.
     */
    public static TRCWearProcessor getInstance(Context context, WearSender sender) {
        if (instance == null) {
            instance = new TRCWearProcessor(context);
        }

        instance.setSender(sender);
        return instance;
    }

    /**
     * Null until onCreate runs; every handler that loads or reads data through it depends on that
     * call.
     */
    private WearInteractor interactor;
    public void onCreate() {
        Log.d(TAG, "WearProcessor onCreate called, registering callbacks");
        // Each call creates a new interactor bound to interactorListener, replacing any earlier
        // one.
        interactor = AppConfig.getInstance(context).getApi().createWearInteractor(interactorListener);
        // Registration is guarded so that repeated onCreate calls subscribe the onEvent methods
        // only once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

    }

    /**
     * Only the event bus subscription is removed; the interactor stays in place and its callbacks
     * can still arrive.
     */
    public void onDestroy() {
        Log.d(TAG, "WearProcessor onDESTROY called, UNregistering callbacks");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Routes asynchronous interactor results to the public doOnEvent methods. For monthly stats
     * the success flag is not consulted; whatever statProgressions() currently holds is sent.
     */
    private WearInteractorListener interactorListener = new WearInteractorListener() {
        @Override
        public void onLocationByName(String termName, ArrayList<Locale> exploreResort) {
            doOnEventLocationByName(termName, exploreResort);
        }

        @Override
        public void onLocationByPosition(ArrayList<Locale> exploreResort) {
            doOnEventLocationByPosition(exploreResort);
        }

        @Override
        public void onLeaderboardsLoaded(int numStats) {
            doOnEventLeaderboardsForWear(numStats);
        }

        @Override
        public void onMonthlyStatsLoaded(boolean success) {
            doOnEventMonthlyStatProgression(interactor.statProgressions());
        }
    };

    public void setSender(WearSender sender) {
        this.sender = sender;
    }

    /**
     * processes incoming wearable messages and executes required actions inside phone
     *
     * @param command          - message command
     * @param messagePayloadIn - payload for message
     * @return true if the command was recognized and handled
     */
    public boolean processMessageFromWear(String command, byte[] messagePayloadIn) {
        // Switching on a String requires a non-null command. Of all the cases, only LEADERBOARDS
        // reads the payload.
        switch (command) {
            case TRCWearAction.RECORD_MODE:
                // RECORD_MODE is recorded as the wear connecting, then answered with the phone
                // settings.
                ARAnalytics.track(context, "WEAR_CONNECTED");
                processRecordMode();
                break;

            case TRCWearAction.START_RECORDING:
                startRecording();
                break;

            case TRCWearAction.PAUSE_RECORDING:
                pauseRecording();
                break;

            case TRCWearAction.RESUME_RECORDING:
                resumeRecording();
                break;

            case TRCWearAction.STOP_RECORDING:
                stopRecording();
                break;

            case TRCWearAction.RESET_MAX_SPEED:
                resetMaxSpeed();
                break;

            case TRCWearAction.LATEST_KNOWN_SESSION_STATS:
                processLatestSessionStats();
                break;

            case TRCWearAction.LEADERBOARDS:
                processLeaderboards(messagePayloadIn);
                break;

            case TRCWearAction.WEATHER:
                processWeather();
                break;

            case TRCWearAction.YEAR_STATS:
                processYearStatProgressions();
                break;

            default:

                return false;
        }
        return true;
    }

    public void processRecordMode() {
        // Forces the next live sample to be sent, so the wear gets live values right after it asks
        // for the record mode.
        needNextStatUpdate = true;
        Api api = AppConfig.getInstance(context).getApi();
        // Trace recording is preferred only when both settings are true.
        boolean useTrace = api.getSettingBoolForKey("use_trace_for_new_session") && api.getSettingBoolForKey("setting_has_paired_trace");
        Log.d(TAG, "Record mode request from wear, use trace=" + useTrace);
        User user = api.currentUser();

        String appSport = context.getResources().getString(R.string.app_default_sub_sport);

        PhoneSettings phoneSettings = new PhoneSettings();
        phoneSettings.recordMode = useTrace ? RecordMode.Trace : RecordMode.Phone;
        phoneSettings.isSnow = "snow".equals(appSport);
        // With no logged-in user, or in an app whose default sub-sport isn't "snow", the mode is
        // forced to Trace whatever the settings say. For example, a snow app with a user and
        // use_trace false gives Phone; the same settings in a surf app give Trace.
        if (user == null || !phoneSettings.isSnow) {
            phoneSettings.recordMode = RecordMode.Trace;
        }
        phoneSettings.isImperial = api.isImperial();
        phoneSettings.batteryLevel = getBatteryLevel();
        phoneSettings.subSportKey = api.currentSport().getKey();

        // An empty current sport key falls back to the app's default sub-sport.
        if (TextUtils.isEmpty(phoneSettings.subSportKey)) {
            phoneSettings.subSportKey = appSport;
        }

        sender.sendMessage(TRCWearAction.RECORD_MODE, ByteConverter.getBytes(phoneSettings, PhoneSettings.class));

        // Asks LocationService for its logging state; onEvent(LocationLoggingStateEvent) is the
        // method that forwards such state to the wear.
        LocationService.sendCommand(context, LocationService.CMD_GET_LOGGING_STATE);

    }

    /**
     * Reads the sticky ACTION_BATTERY_CHANGED broadcast by registering a null receiver, which
     * returns the last battery intent without subscribing. It returns 15.0 when that intent or
     * either extra is missing.
     */
    public double getBatteryLevel() {
        double level = 15.0D;

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent r = context.registerReceiver(null, ifilter);

        if (r != null) {
            int i = r.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int j = r.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if ((i != -1) && (j != -1)) {
                // The cast applies to i before dividing, so this is floating-point division: level
                // 45 and scale 50 give 90.0.
                level = (double) i / j * 100.0D;
            }
        }

        return level;
    }

    public void startRecording() {
        Log.d(TAG, "Start recording by wear command");
        Api api = AppConfig.getInstance(context).getApi();
        // An explicit intent is used here instead of sendCommand because the start command carries
        // the user's email and unit preference as extras.
        Intent cmd = new Intent(context, LocationService.class);
        cmd.putExtra("cmd", LocationService.CMD_START_LOGGING);
        // A current user is required here; its email is read directly.
        cmd.putExtra("email", api.currentUser().getEmail());
        cmd.putExtra("isImperial", api.isImperial());
        context.startService(cmd);
    }

    public void pauseRecording() {
        Log.d(TAG, "Pausing session recording by wear command");
        LocationService.sendCommand(context, LocationService.CMD_PAUSE_LOGGING);
    }

    public void resumeRecording() {
        Log.d(TAG, "Resuming recording by wear command");
        LocationService.sendCommand(context, LocationService.CMD_RESUME_LOGGING);
    }

    public void stopRecording() {
        Log.d(TAG, "Finish/stop recording by wear command");
        LocationService.sendCommand(context, LocationService.CMD_STOP_LOGGING);
    }

    public void resetMaxSpeed() {
        Log.d(TAG, "Resetting max speed by wear command");
        LocationService.sendCommand(context, LocationService.CMD_RESET_MAX_SPEED);

    }

    public void processLatestSessionStats() {
        Log.d(TAG, "Got request for latest know session stats");
        Api api = AppConfig.getInstance(context).getApi();
        // "empty" stays as the type when the last visit has id 0, so the wear gets a collection
        // with no entries.
        VisitStatCollection stats = new VisitStatCollection();
        stats.type = "empty";
        User user = api.currentUser();

        // When the user id is 0, nothing is sent back at all.
        if (user.getUserId() != 0) {
            Visit v = interactor.lastVisit();
            if (v.getVisitId() != 0) {
                Resources res = context.getResources();
                stats.type = v.getSport();
                String[] statKeys = null;
                stats.visitId = v.getVisitId();
                stats.date = v.getVisitDate().getTime();
                stats.resortName = v.getLocationName();
                // Sport names are matched case-insensitively. Any other sport is relabeled "snow"
                // in the snow app and "surfing" otherwise, and the key list changes to match; for
                // example "surf" in a non-snow app becomes "surfing".
                if (stats.type.equalsIgnoreCase("kite")) {
                    statKeys = res.getStringArray(R.array.visit_kite_session_stat_keys);
                } else if (stats.type.equalsIgnoreCase("wind")) {
                    statKeys = res.getStringArray(R.array.visit_wind_session_stat_keys);
                } else if (stats.type.equalsIgnoreCase("sup_surf")) {
                    statKeys = res.getStringArray(R.array.visit_sup_surf_keys);
                } else if (stats.type.equalsIgnoreCase("sup_race")) {
                    statKeys = res.getStringArray(R.array.visit_sup_race_keys);
                } else if (stats.type.equalsIgnoreCase("wake")) {
                    statKeys = res.getStringArray(R.array.visit_wake_keys);
                } else if (stats.type.equalsIgnoreCase("kayak")) {
                    statKeys = res.getStringArray(R.array.visit_kayak_keys);
                } else if (AppConfig.isSnowApp()) {
                    stats.type = "snow";
                    statKeys = res.getStringArray(R.array.visit_snow_session_stat_keys);
                } else { //make surf default
                    stats.type = "surfing";
                    statKeys = res.getStringArray(R.array.visit_surf_session_stat_keys);
                }

                VisitData visitData = new VisitData();
                visitData.setVisit(v);
                // init must run after setVisit and before the stats are read below.
                visitData.init();
                // One entry is added per key, in the order of the resource array.
                for (String key : statKeys) {
                    Double val = visitData.getVisitStats().getDValue(key);
                    StatEntry entry = new StatEntry().setKey(key).setValue(val);
                    stats.add(entry);
                }
            }

            byte[] data = ByteConverter.getBytes(stats, VisitStatCollection.class);
            sender.sendMessage(TRCWearAction.LATEST_KNOWN_SESSION_STATS, data);
        }
    }

    /**
     * Sends the current temperature and weather icon to the wear. Nothing is sent when fine
     * location permission is missing, when no cached location exists, or when the weather request
     * fails.
     */
    public void processWeather() {

        boolean isOk = true;
        // Check Permissions Now
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            isOk = false;
        }
        Location location = null;
        if (!isOk) {

        } else {
            try {
                // On API 23 and above the permission is checked again through the platform call
                // before reading location.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        location = getCurrentLocationInternal();
                    }
                } else {
                    location = getCurrentLocationInternal();
                }

                // With no location only a log line is written; the wear receives no reply.
                if (location == null) {
                    Log.d(TAG, "null  location setting default");

                } else {

                    // The wake lock keeps the device awake until one of the HTTP callbacks
                    // releases it.
                    final WakeLocker wakeLocker = sender.getWakeLocker();
                    wakeLocker.acquire(context, "weather");
                    WeatherHttpClient.getWeatherData(context, location.getLatitude(), location.getLongitude(), new WeatherResponseHandler() {
                        @Override
                        public void onComplete(Weather weather) {
                            Log.d(TAG, "WeatherHttpClient onComplete temp = " + weather.temp + " icon = " + weather.icon);

                            // The payload is "temperature,icon" with the temperature rounded; 12.6
                            // and icon "rain" give "13,rain".
                            String result = Math.round(weather.temp) + "," + weather.icon;
                            sender.sendMessage(TRCWearAction.WEATHER, result.getBytes());
                            wakeLocker.release(context, "weather.ok");
                        }

                        @Override
                        public void onFailure(String local) {
                            wakeLocker.release(context, "weather.fail");
                        }
                    });
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns only cached fixes, trying the network, GPS and passive providers in that order; no
     * new fix is requested. Returns null when none of them has a fix or when permission is
     * missing.
     */
    private Location getCurrentLocationInternal() {
        Location location = null;

        try {
            Log.d(TAG, "Getting  location...");
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location == null) {
                location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null) {
                    location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                }
            }
        } catch (SecurityException ignore) {
            //no permission
        }
        return location;
    }

    private void processLeaderboards(byte[] messagePayloadIn) {
        Log.d(TAG, "Got request for leaderboards");
        // The payload is read as a resort name in the platform default charset; a null or empty
        // payload selects the location lookup below.
        String resortName = messagePayloadIn == null ? null : new String(messagePayloadIn);
        Api api = AppConfig.getInstance(context).getApi();

        WakeLocker wakeLocker = sender.getWakeLocker();
        // This lock is released at the end of doOnEventLeaderboardsForWear, after the asynchronous
        // lookup and leaderboard load finish.
        wakeLocker.acquire(context, "leaderboard");
        try {
            if (!TextUtils.isEmpty(resortName)) {
                Log.d(TAG, "Looking for resort with name: " + resortName);
                // The lookup is asynchronous; results come back through onLocationByName to
                // doOnEventLocationByName.
                interactor.findLocationByName(resortName);
            } else {
                Location location = null;
                if (Build.VERSION.SDK_INT >= 23) {
                    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        location = getCurrentLocationInternal();
                    }
                } else {
                    location = getCurrentLocationInternal();
                }


                // With no location the request falls back to worldwide leaderboards, signalled by
                // resort id 0.
                if (location == null) {
                    Log.d(TAG, "null location - requesting leaderboards world wide");
                    requestLeaderboardData(0, null);
                } else {
                    Log.d(TAG, "Found  location, looking for resort");

                    // Longitude is passed before latitude; results come back through
                    // onLocationByPosition.
                    interactor.findLocationByPosition(location.getLongitude(), location.getLatitude());
                }
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception in location request, leaderboards will be worldwide", ex);
            requestLeaderboardData(0, null);
        }
    }

    private void requestLeaderboardData(long resortId, String resortName) {
        Api api = AppConfig.getInstance(context).getApi();
        Resources res = context.getResources();
        // The app's default sub-sport is passed for both arguments.
        LeaderUtils.SubSportResource subSportMiniResource = LeaderUtils.getSubSportMiniResource(res.getString(R.string.app_default_sub_sport), res.getString(R.string.app_default_sub_sport));
        Log.d(TAG, "Getting leaderboards for resort id=" + resortId + " and sport type=" + subSportMiniResource.typeName);
        User user = api.currentUser();
        // Without a logged-in user an empty collection is sent at once;
        // doOnEventLeaderboardsForWear(0) also releases the leaderboard wake lock.
        if (user == null || user.getUserId() == 0) {
            doOnEventLeaderboardsForWear(0);
            return;
        }

        String[] statTypes = subSportMiniResource.getStatTypes(context);
        // At most the first five stat types are requested: 7 available gives 5, 3 gives 3.
        int maxStats = statTypes.length < 5 ? statTypes.length : 5;
        // The "snow" type is sent to the interactor as an empty string; other types pass through
        // unchanged.
        String typeName = subSportMiniResource.typeName.equals("snow") ? "" : subSportMiniResource.typeName;
        ArrayList<String> listStats = new ArrayList<>();
        for (int i = 0; i < maxStats; i++) {
            listStats.add(statTypes[i]);
        }
        // Stored before the load starts so that the asynchronous reply can be labeled with this
        // resort and sport.
        this.sportType = typeName;
        this.resortId = resortId;
        this.resortTitle = resortName;
        // The same stat list is passed for both list parameters.
        interactor.loadLeaderboards(typeName, resortId, listStats, listStats);

    }

    /**
     * Acquires the progression wake lock, which doOnEventMonthlyStatProgression releases once the
     * reply is sent.
     */
    private void processYearStatProgressions() {
        Log.d(TAG, "Getting yearly stat progressions");
        Api api = AppConfig.getApiInstance();

        User user = api.currentUser();


        WakeLocker wakeLocker = sender.getWakeLocker();
        wakeLocker.acquire(context, "progression");

        // A user id of 0 is answered immediately with an empty list, which gives the "--" time
        // scale.
        if (user.getUserId() == 0) {
            doOnEventMonthlyStatProgression(new ArrayList<StatProgression>());
        } else {
            // The stat types come from a resource array; the result returns through
            // onMonthlyStatsLoaded.
            interactor.loadMonthlyStats(new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.mini_progression_stat_types))));
        }
    }


    /**
     * Only sends when the sample changed or a forced update is pending. Null max speed or altitude
     * values are sent as 0.
     */
    public void onEvent(LocationSampleEvent event) {
        if (event.isChanged() || needNextStatUpdate) {
            double maxSpeed = event.getMaxSpeed() != null ? event.getMaxSpeed() : 0;
            double altitude = event.getAltitude() != null ? event.getAltitude() : 0;

            // 16 bytes: two doubles in ByteBuffer's default big-endian order, max speed first,
            // then altitude.
            ByteBuffer byteBuffer = ByteBuffer.allocate(16);
            byteBuffer.putDouble(maxSpeed);
            byteBuffer.putDouble(altitude);
            Log.d(TAG, "Sending live stats update to wearable");
            sender.sendMessage(TRCWearAction.LIVE_DATA, byteBuffer.array());
            needNextStatUpdate = false;
        }
    }

    public void onEvent(LocationLoggingStateEvent locEvent) {
        byte isPaused = (byte) (locEvent.isPaused() ? 1 : 0);
        byte isGPS = (byte) (locEvent.isLoggingGPS() ? 1 : 0);
        byte isAcc = (byte) (locEvent.isLoggingGPS() ? 1 : 0);


        // 11 bytes: an 8-byte big-endian start time followed by three flag bytes, each 1 or 0, in
        // the order paused, GPS, acc.
        ByteBuffer byteBuffer = ByteBuffer.allocate(11);
        byteBuffer.putLong(locEvent.getStartTime());

        byteBuffer.put(isPaused);
        byteBuffer.put(isGPS);
        byteBuffer.put(isAcc);

        Log.d(TAG, "Sending recording state isGPS=" + locEvent.isLoggingGPS() + ", isPaused=" + locEvent.isPaused());
        sender.sendMessage(TRCWearAction.RECORDING_STATE, byteBuffer.array());
    }

    /**
     * The first result is taken as the resort, and its ResortData is sent to the wear before the
     * leaderboard request. A null or empty list sends no resort data and requests worldwide
     * leaderboards with id 0.
     */
    public void doOnEventLocationByPosition(List<Locale> myResorts) {
        long resortId = 0;
        String resortTitle = null;
        if (myResorts != null && !myResorts.isEmpty()) {
            Locale exploreResort = myResorts.get(0);
            resortId = exploreResort.getLocationId();
            resortTitle = exploreResort.getTitle();

            Log.d(TAG, "Sending resort data back to wearable: " + exploreResort.getName());
            ResortData data = new ResortData(resortId, exploreResort.getName(), exploreResort.getTitle());
            byte[] dataBytes = ByteConverter.getBytes(data, ResortData.class);
            sender.sendMessage(TRCWearAction.RESORT_DATA, dataBytes);
        }

        Log.d(TAG, "Found resort with id=" + resortId);
        requestLeaderboardData(resortId, resortTitle);
    }

    /**
     * Unlike the position path, this path never sends RESORT_DATA to the wear. A null or empty
     * result list gives resort id 0, which means worldwide.
     */
    public void doOnEventLocationByName(String termName, List<Locale> myResorts) {
        long resortId = 0;
        String resortTitle = null;
        if (myResorts != null && !myResorts.isEmpty()) {
            //defaults to the first resort, an exact title match takes precedence
            Locale exploreResort = myResorts.get(0);
            resortId = exploreResort.getLocationId();
            resortTitle = exploreResort.getTitle();
            for (Locale resort : myResorts) {
                // The title comparison is exact and case-sensitive.
                if (resort.getTitle().equals(termName)) {
                    resortId = resort.getLocationId();
                    resortTitle = resort.getTitle();
                    break;
                }
            }
        }

        Log.d(TAG, "Found resort with id=" + resortId);
        requestLeaderboardData(resortId, resortTitle);
    }

    /**
     * Builds one LeaderboardData per loaded leaderboard, each holding up to three leaders around
     * the current user. It sends the collection, then loads each avatar and sends it as a separate
     * bitmap, and finally releases the leaderboard wake lock.
     */
    public void doOnEventLeaderboardsForWear(int numLeaderboards) {
        Log.d(TAG, "Sending leaderboards back to wearable, num leaderboards = " + numLeaderboards);

        LeaderboardCollection leaders = new LeaderboardCollection();
        leaders.resortTitle = resortTitle;
        leaders.sportType = sportType;

        Api api = AppConfig.getApiInstance();

        User user = api.currentUser();
        // Without a user the id is 0, which then matches only a leader whose id is 0.
        long userId = user != null ? user.getUserId() : 0;

        for (int i = 0; i < numLeaderboards; i++) {
            Leaderboard leaderboard = interactor.leaderboard(i);

            LeaderboardData leaderboardData = new LeaderboardData();
            leaderboardData.isTotal = leaderboard.getIsTotal();
            leaderboardData.statType = leaderboard.getStatKey();
            leaderboardData.sportType = leaderboard.getSportType().getKey();
            ArrayList<Leader> leadersList = leaderboard.getLeaders();
            // Picks up to three entries centered on the user. In a list of 10 with the user at
            // index 4 the window is 3..5; at index 0, or when the user isn't found, it is 0..2; at
            // index 9 it is 7..9. A single-entry list gives just 0, and an empty list gives 0..-1,
            // so no entries are added.
            int startIdx = 0;
            //finding leader with our user
            for (int leaderIdx = 0; leaderIdx < leadersList.size(); leaderIdx++) {
                if (leadersList.get(leaderIdx).getUserId() == userId) {
                    startIdx = leaderIdx;
                    break;
                }
            }
            int endIdx = startIdx + 1;
            if (endIdx >= leadersList.size()) {
                endIdx = leadersList.size() - 1;
            }

            startIdx = endIdx - 2;
            if (startIdx < 0) {
                startIdx = 0;
            }

            endIdx = startIdx + 2;
            if (endIdx >= leadersList.size()) {
                endIdx = leadersList.size() - 1;
            }
            for (int leaderIdx = startIdx; leaderIdx <= endIdx; leaderIdx++) {
                Leader leader = leadersList.get(leaderIdx);
                LeaderboardEntry leaderboardEntry = new LeaderboardEntry();
                leaderboardEntry.rank = leader.getRank();
                leaderboardEntry.iFollow = leader.getFollowing();
                leaderboardEntry.picUrl = leader.getAvatarUrl();
                leaderboardEntry.resortName = leader.getLocationName();
                leaderboardEntry.userId = leader.getUserId();
                leaderboardEntry.userName = leader.getUserName();
                leaderboardEntry.value = leader.getStatValue();
                leaderboardData.entryList.add(leaderboardEntry);
            }

            // Entries are keyed by stat type; a later leaderboard with the same stat type replaces
            // an earlier one.
            leaders.dataMap.put(leaderboardData.statType, leaderboardData);
        }

        byte[] dataBytes = ByteConverter.getBytes(leaders, LeaderboardCollection.class);

        sender.sendMessage(TRCWearAction.LEADERBOARDS, dataBytes);
        // Avatars are sent after the data message, each loaded at 40x40. The counter in the action
        // path follows the set's iteration order.
        final Set<String> imageLinks = leaders.getImageLinks();
        ImageStore.setupImageLoader(context);
        ImageLoader imageLoader = ImageLoader.getInstance();
        final ImageSize size = new ImageSize(40 , 40);
        int counter = 0;
        final WakeLocker wakeLocker = sender.getWakeLocker();
        for (final String uri : imageLinks) {
            final String action = "image/leader/" + counter + "/" + TRCWearAction.LEADER_AVATAR;
            final String imagetag = "imageload"+counter;
            counter++;
            // Each image holds its own wake lock tag until it fails, completes or is cancelled;
            // nothing is released when loading starts.
            wakeLocker.acquire(context, imagetag+"start");
            imageLoader.loadImage(uri, size, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                   wakeLocker.release(context, imagetag+"fail");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    sender.sendBitmap(loadedImage, action, imageUri);
                    wakeLocker.release(context, imagetag+"loaded");
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    wakeLocker.release(context, imagetag+"cancel");
                }
            });
        }
        // Releases the lock taken in processLeaderboards; pending image loads are still covered by
        // their own locks.
        wakeLocker.release(context, "leaderboard");
    }

    /**
     * Converts the interactor's progressions into a ProgressionCollection, sends it, and releases
     * the progression wake lock taken in processYearStatProgressions.
     */
    public void doOnEventMonthlyStatProgression(List<StatProgression> statProgressions) {
        ProgressionCollection collection = new ProgressionCollection();
        Api api = AppConfig.getApiInstance();
        User user = api.currentUser();
        // A current user is required here; its id is read directly.
        collection.userId = user.getUserId();

        // An empty list is sent with time scale "--" and no data; otherwise each progression
        // becomes one ProgressionData with its values in order.
        if (statProgressions.isEmpty()) {
            collection.timeScale = "--";
        } else {
            collection.timeScale = "month";
            for (StatProgression statProgression : statProgressions) {
                ProgressionData data = new ProgressionData(statProgression.getMaxValue(), statProgression.getMinValue(), statProgression.getStatType());
                List<StatProgressionValue> values = statProgression.getValues();
                for (StatProgressionValue value : values) {
                    // Dates are scaled by 1000, from seconds to milliseconds: 1,000,000 becomes
                    // 1,000,000,000.
                    ProgressionEntry entry = new ProgressionEntry(value.getDate() * 1000L, value.getValue());
                    data.entryList.add(entry);
                }
                collection.dataList.add(data);
            }
        }

        Log.d(TAG, "Sending year progression stats back to wearable, num stats = " + collection.dataList.size());
        byte[] dataBytes = ByteConverter.getBytes(collection, ProgressionCollection.class);
        sender.sendMessage(TRCWearAction.YEAR_STATS, dataBytes);

        WakeLocker wakeLocker = sender.getWakeLocker();
        wakeLocker.release(context, "progression");
    }

    /**
     * Forwards the event's stat collection to the wear after serializing it, without changing it.
     */
    public void onEvent(TrToolStatsEvent statsEvent) {
        Log.d(TAG, "Sending trtool stats to wearable, num stats = " + statsEvent.collection.dataMap.size());
        byte[] dataBytes = ByteConverter.getBytes(statsEvent.collection, TrToolStatCollection.class);
        sender.sendMessage(TRCWearAction.TRTOOL_STATS, dataBytes);

    }
}
