/*
 * Drives the app's watch protocol from both ends. fromWatch hands the listener service a
 * MessageEvent whose path is "/trace/snow/<action>". toWatch then polls MessageApi.SENT_MESSAGES
 * for the app's reply on an action, running started services between polls. All reads share one
 * forward-only cursor, so each test must read replies in the order the app sends them; a reply
 * passed over on the way to a later match can't be read again. Recording runs on the simulated
 * location fixes from rideDownVerbier, and uploadedVisit waits for the finished session to reach
 * the web service store.
 */
package com.dorrevex.android.common.wear;

import static com.dorrevex.android.AppTestSupport.destroyServices;
import static com.dorrevex.android.AppTestSupport.runStartedServices;
import static com.dorrevex.android.AppTestSupport.service;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.dorrevex.stubs.webservice.WeatherModel;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.sytevel.core.wear.ByteConverter;
import com.sytevel.models.wear.LeaderboardCollection;
import com.sytevel.models.wear.LeaderboardEntry;
import com.sytevel.models.wear.PhoneSettings;
import com.sytevel.models.wear.ProgressionCollection;
import com.sytevel.models.wear.RecordMode;
import com.sytevel.models.wear.TrToolStatCollection;
import com.sytevel.models.wear.VisitStatCollection;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.EditProfileListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

/**
 * The watch talks to the phone through the wearable stand-in: each test delivers watch messages to
 * the app's listener service and reads what the app sent back from MessageApi.SENT_MESSAGES. The
 * services the app starts are run here as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class TRCWearProcessorTest {
    /**
     * Both the recorded track and the weather lookup use these coordinates; fix(0, ...) sits
     * exactly on them because its latitude offset is 0.0001 * 0.
     */
    private static final double VERBIER_LAT = 46.0961;
    private static final double VERBIER_LON = 7.2286;

    private final Application app = RuntimeEnvironment.getApplication();
    private TRCWearMsgListenerService listener;
    private Api api;
    /**
     * Index in SENT_MESSAGES of the first message toWatch hasn't consumed yet; it matches index 0
     * of the list that setUp clears.
     */
    private int cursor;

    @Before
    public void setUp() throws Exception {
        // A fresh process: the app keeps these singletons for its lifetime.
        clearStatic(TRCWearProcessor.class, "instance");
        clearStatic(TRCWearSender.class, "instance");
        // Reset after start so no account or visit from an earlier test remains; uploadedVisit
        // asserts there is exactly one visit.
        WebServiceStub.start();
        WebServiceStub.reset();
        // Cleared so that a cursor of 0 points at this test's first reply.
        MessageApi.SENT_MESSAGES.clear();
        // Grants both location permissions so the app is allowed to read the simulated location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        // The signed-up account owns the session uploaded later, as the first test's final
        // assertion checks.
        api = signUp("ann@example.com", "Ann", "Rider");
        listener = service(TRCWearMsgListenerService.class);
    }

    @After
    public void tearDown() {
        // Ends the processor instance the test used, before the services are destroyed.
        TRCWearProcessor.getInstance(app, null).onDestroy();
        destroyServices();
        WebServiceStub.stop();
    }

    @Test
    public void watchControlsRecordingAndGetsLiveData() throws Exception {
        fromWatch("REC_START", null);
        ByteBuffer state = ByteBuffer.wrap(toWatch("REC_STATE"));
        // REC_STATE starts with a long, which must be positive once recording has started,
        // followed by two flag bytes.
        assertTrue(state.getLong() > 0);
        assertEquals(0, state.get()); // paused
        assertEquals(1, state.get()); // GPS

        rideDownVerbier();
        fromWatch("REC_PAUSE", null);
        // toWatch returns the earliest LIVE_DATA past the cursor, which carries the first fix: max
        // speed 11 from setSpeed(11) and altitude 2500.
        ByteBuffer live = ByteBuffer.wrap(toWatch("LIVE_DATA"));
        assertEquals(11.0, live.getDouble(), 0.01); // max speed
        assertEquals(2500.0, live.getDouble(), 0.01); // altitude
        // A minute into the session the track tool's live stats go out too.
        TrToolStatCollection stats = ByteConverter.fromBytes(toWatch("TRTOOL_STATS"), TrToolStatCollection.class);
        // 70 fixes step 0.0001 degrees of latitude each, about 11.1 m; 69 steps therefore cover
        // roughly 767 m, which is over 600.
        assertTrue(stats.dataMap.get("distance") > 600);
        state = ByteBuffer.wrap(toWatch("REC_STATE"));
        state.getLong();
        // After REC_PAUSE the first flag reads 1.
        assertEquals(1, state.get());

        // Zeroes max speed but keeps the altitude, which is now the last fix's 2500 - 3 * 69 =
        // 2293.
        fromWatch("RESET_SPEED", null);
        live = ByteBuffer.wrap(toWatch("LIVE_DATA"));
        assertEquals(0.0, live.getDouble(), 0.01);
        assertEquals(2293.0, live.getDouble(), 0.01);

        fromWatch("REC_RESUME", null);
        state = ByteBuffer.wrap(toWatch("REC_STATE"));
        state.getLong();
        // REC_RESUME clears the pause flag, and the second flag stays at 1.
        assertEquals(0, state.get());
        assertEquals(1, state.get());

        fromWatch("REC_STOP", null);
        state = ByteBuffer.wrap(toWatch("REC_STATE"));
        state.getLong();
        assertEquals(0, state.get());
        // After REC_STOP both flags are 0, and the finished session is uploaded.
        assertEquals(0, state.get());
        WebServiceStore.VisitRecord visit = uploadedVisit();
        assertEquals(WebServiceStub.store().accountByEmail("ann@example.com").id, visit.userId);
    }

    @Test
    public void watchGetsLastSessionLeadersAndYearStats() throws Exception {
        fromWatch("REC_START", null);
        // Waits until the app reports a state after REC_START before any fix is simulated.
        toWatch("REC_STATE");
        rideDownVerbier();
        fromWatch("REC_STOP", null);
        WebServiceStore.VisitRecord visit = uploadedVisit();
        // Gives the account a picture, so its leaderboard entry has a picUrl to send as
        // LEADER_AVA.
        uploadAvatar();

        fromWatch("LAST_SESSION", null);
        VisitStatCollection session = ByteConverter.fromBytes(toWatch("LAST_SESSION"), VisitStatCollection.class);
        assertEquals(visit.id, session.visitId);
        assertEquals("Verbier", session.resortName);
        assertEquals("snow", session.type);

        // The LEADER request carries the resort name as bytes, and the reply's resortTitle echoes
        // it.
        fromWatch("LEADER", "Verbier".getBytes());
        LeaderboardCollection leaders = ByteConverter.fromBytes(toWatch("LEADER"), LeaderboardCollection.class);
        assertEquals("Verbier", leaders.resortTitle);
        assertFalse(leaders.isEmpty());
        LeaderboardEntry entry = leaders.dataMap.values().iterator().next().entryList.get(0);
        assertEquals(visit.userId, entry.userId);
        // With a single rider at the resort, the first entry of the first group is that rider,
        // ranked 1.
        assertEquals(1, entry.rank);
        ByteConverter.BitmapInfo avatar = ByteConverter.fromBytesBitmap(toWatch("LEADER_AVA"));
        // The avatar reply is keyed by the same URI the leaderboard entry names.
        assertEquals(entry.picUrl, avatar.uri);

        fromWatch("YEAR_STATS", null);
        ProgressionCollection year = ByteConverter.fromBytes(toWatch("YEAR_STATS"), ProgressionCollection.class);
        assertEquals(visit.userId, year.userId);
        assertEquals("month", year.timeScale);
        assertTrue(year.dataList.get(0).maxValue > 0);
    }

    @Test
    public void watchGetsPhoneSettingsAndWeather() throws Exception {
        // Set on the phone before REC_MODE, so the settings sent to the watch report imperial
        // units.
        api.setStringSettingForKey("settings_units", "imperial");
        fromWatch("REC_MODE", null);
        PhoneSettings settings = ByteConverter.fromBytes(toWatch("REC_MODE"), PhoneSettings.class);
        assertEquals(RecordMode.Phone, settings.recordMode);
        assertTrue(settings.isSnow);
        assertTrue(settings.isImperial);
        assertEquals("snow", settings.subSportKey);
        ByteBuffer state = ByteBuffer.wrap(toWatch("REC_STATE"));
        state.getLong();
        assertEquals(0, state.get());
        // REC_MODE also sends a REC_STATE; both flags are 0 because no REC_START was sent.
        assertEquals(0, state.get()); // not recording

        Location here = fix(0, 2500);
        // With no recording running, weather uses the last known GPS location at the test
        // coordinates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        fromWatch("WEATHER", null);
        // The WEATHER reply is a comma-separated temperature followed by an icon.
        String[] weather = new String(toWatch("WEATHER")).split(",");
        WeatherModel model = WeatherModel.at(VERBIER_LAT, VERBIER_LON);
        // Imperial units turn Celsius into Fahrenheit, for example 0 C gives 32 F, checked to
        // within one degree.
        assertEquals(model.celsius * 1.8 + 32, Double.parseDouble(weather[0]), 1);
        assertEquals(model.icon, weather[1]);
    }

    private void fromWatch(final String action, final byte[] payload) {
        // Delivered synchronously to the listener; replies may be sent later from services, which
        // is why toWatch polls.
        listener.onMessageReceived(new MessageEvent() {
            @Override
            public String getSourceNodeId() {
                return "watch-1";
            }

            @Override
            public String getPath() {
                return "/trace/snow/" + action;
            }

            @Override
            public byte[] getData() {
                // May be null, as it is for every action here except LEADER.
                return payload;
            }
        });
    }

    /** The data of the next message to the watch on this action, after the last one read. */
    private byte[] toWatch(String action) throws Exception {
        // At most 750 rounds with a 20 ms sleep each, so about 15 s of sleeping before the test
        // fails.
        for (int i = 0; i < 750; i++) {
            // Replies can come from services the app started, so those run before every scan.
            runStartedServices();
            for (int index = cursor; index < MessageApi.SENT_MESSAGES.size(); index++) {
                MessageEvent message = MessageApi.SENT_MESSAGES.get(index);
                // The leading slash keeps "LEADER" from matching a ".../LEADER_AVA" path.
                if (message.getPath().endsWith("/" + action)) {
                    assertEquals("watch-1", message.getSourceNodeId());
                    // Any non-matching messages before this index are skipped for good.
                    cursor = index + 1;
                    return message.getData();
                }
            }
            Thread.sleep(20);
        }
        fail("nothing sent to the watch on " + action);
        // Unreachable, because fail throws; the return only satisfies the compiler.
        return null;
    }

    private WebServiceStore.VisitRecord uploadedVisit() throws Exception {
        // Polls in the same 15 s budget as toWatch, running started services so the upload can go
        // out.
        for (int i = 0; i < 750 && WebServiceStub.store().visits().isEmpty(); i++) {
            runStartedServices();
            Thread.sleep(20);
        }
        assertEquals(1, WebServiceStub.store().visits().size());
        return WebServiceStub.store().visits().get(0);
    }

    /** 70 one-second fixes down Verbier at 11 m/s, from 2500 m to 2293 m. */
    private void rideDownVerbier() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 70; i++) {
            // Fix i lies 0.0001 * i degrees further south at altitude 2500 - 3 * i, so the last of
            // the 70 is at 2293 m.
            shadowOf(locationManager).simulateLocation(fix(i, 2500 - 3 * i));
        }
    }

    private static Location fix(int second, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(VERBIER_LAT - 0.0001 * second);
        location.setLongitude(VERBIER_LON);
        location.setAltitude(altitude);
        // Every fix reports 11 m/s, which is the max speed the first test expects.
        location.setSpeed(11);
        // A bearing of 180 points south, matching the latitude falling with each second.
        location.setBearing(180);
        location.setAccuracy(5);
        // Wall time and elapsed realtime both advance 1000 ms per second index, so fixes are one
        // second apart on either clock; the elapsed value is converted from ms to ns with *
        // 1000000.
        location.setTime(System.currentTimeMillis() + 1000L * second);
        location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + 1000L * second) * 1000000L);
        return location;
    }

    /** The avatar goes up the way the settings screen sends it. */
    private void uploadAvatar() throws Exception {
        File png = new File(app.getFilesDir(), "avatar.png");
        FileOutputStream out = new FileOutputStream(png);
        // A 40 x 40 bitmap compressed to PNG at quality 100 and written to the app's files
        // directory.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A one-element array, so the anonymous listener can record the result.
        final boolean[] done = new boolean[1];
        api.createEditProfileInteractor(new EditProfileListener() {
            @Override
            public void onUserUpdated(boolean success) {
            }

            @Override
            public void onUserAvatarUpdated(boolean success) {
                // Stays false when the upload reports failure, so the wait below doesn't end on
                // it.
                done[0] = success;
            }
        }).updateUserAvatar(api.currentUser(), png.getAbsolutePath());
        waitFor("the avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /**
     * Sets the named private static field to null through reflection; a wrong name throws
     * NoSuchFieldException and fails setUp.
     */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
