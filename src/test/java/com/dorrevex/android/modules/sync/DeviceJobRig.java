/*
 * Sets up what the device-sync tests need around the app. That means a fresh app state with
 * TRCManager's singleton cleared, granted location, storage and Bluetooth permissions, an enabled
 * adapter, and the stub web service and stub device. TRCService is bound through Robolectric so
 * the app's bindService calls reach a real binder, and startMainActivity replaces that service
 * once it has stopped itself. Tests call logIn before opening screens and use waitFor for every
 * asynchronous step, since it both runs started services and moves the clock. tearDown stops both
 * stubs.
 */
package com.dorrevex.android.modules.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dorrevex.android.AppTestSupport;
import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.modules.tutorial.TutorialActivity;
import com.dorrevex.android.modules.tutorial.TutorialConnectToTrace;
import com.dorrevex.android.modules.tutorial.TutorialPage;
import com.dorrevex.android.modules.tutorial.TutorialTurnOnTrace;
import com.dorrevex.stubs.device.TraceDeviceStub;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.sytevel.core.sync.sdk.TRCManager;
import com.sytevel.core.sync.sdk.TRCService;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.WelcomeInteractorListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Plays the phone around the device jobs: Bluetooth on with its permissions, the stand-in web
 * service and device, TRCService bound for TRCManager, started services run, and the clock moved
 * while waiting.
 */
public class DeviceJobRig {
    /**
     * A check that waitFor polls between ticks; it should return quickly and not block.
     */
    public interface Condition {
        boolean met();
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final TraceDeviceStub device;
    public final Api api;

    public DeviceJobRig() throws Exception {
        // A fresh process: the app keeps these singletons for its lifetime.
        AppTestSupport.restartApp();
        // Nulls the static instance field, so no TRCManager built by an earlier test survives into
        // this one.
        clearStatic(TRCManager.class, "instance");
        api = AppConfig.getInstance(app).getApi();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Turns the shadowed Bluetooth adapter on.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        WebServiceStub.start();
        WebServiceStub.reset();
        device = TraceDeviceStub.start(app);
        // As on a phone, an unbind does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        bindTraceService();
    }

    private void bindTraceService() {
        TRCService service = AppTestSupport.service(TRCService.class);
        Intent bind = new Intent(app, TRCService.class);
        // Registers the service's binder for this intent, so a bindService with it connects to the
        // instance AppTestSupport.service returns.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, TRCService.class), service.onBind(bind));
    }

    /**
     * Opens MainActivity with the intent; first, as the system does, a TRCService that stopped
     * itself is destroyed, so that the next bind gets a new one.
     */
    public MainActivity startMainActivity(Intent intent) {
        // Only a service that stopped itself is replaced; otherwise the existing binding is kept.
        if (shadowOf(AppTestSupport.service(TRCService.class)).isStoppedBySelf()) {
            AppTestSupport.destroyServices();
            bindTraceService();
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** "New session" with the device on and none paired opens the tutorial; on to its connect page. */
    public ActivityController<TutorialActivity> openTutorialConnectPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Skips any other activities MainActivity started until the tutorial launch.
        // String.valueOf turns a missing action into "null" instead of throwing.
        while (intent != null && !String.valueOf(intent.getAction()).endsWith(".SportTutorial.action.launch")) {
            intent = shadowOf(main).getNextStartedActivity();
        }
        assertTrue("tutorial started", intent != null);
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup();
        // The first tap moves to the turn-on page. The second, made once that page shows, moves to
        // the connect page, which is asserted before returning.
        page(tutorial.get()).actionButton.performClick();
        waitFor(onPage(tutorial.get(), TutorialTurnOnTrace.class));
        page(tutorial.get()).actionButton.performClick();
        assertTrue(waitFor(onPage(tutorial.get(), TutorialConnectToTrace.class)));
        return tutorial;
    }

    public static TutorialPage page(TutorialActivity tutorial) {
        return (TutorialPage) tutorial.getSupportFragmentManager().findFragmentByTag("fragment");
    }

    public static Condition onPage(final TutorialActivity tutorial, final Class<? extends TutorialPage> pageClass) {
        return new Condition() {
            @Override
            public boolean met() {
                return pageClass.isInstance(page(tutorial));
            }
        };
    }

    /** Logs a new account in through the core, and sets the device settings for new sessions. */
    public void logIn(boolean useTrace, boolean paired) {
        // A one-element array, because the anonymous listener can only write through a final
        // reference.
        final boolean[] loggedIn = new boolean[1];
        api.createWelcomeInteractor(new WelcomeInteractorListener() {
            @Override
            public void authenticationCompleted(boolean success) {
                loggedIn[0] = success;
            }
        }).signup("rider@example.com", "secret1", "Ria", "Rider", new Sport("snow", "snow"), "US");
        // Polls until the listener reports success; a failed sign-up never meets the condition, so
        // the wait runs out.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return loggedIn[0];
            }
        });
        // These settings are written after sign-up, so they apply to the signed-in Api.
        api.setBoolSettingsForKey("use_trace_for_new_session", useTrace);
        api.setBoolSettingsForKey("setting_has_paired_trace", paired);
    }

    /** Idles the main looper 50 ms of clock at a time, for up to 60 s of clock. */
    public boolean waitFor(Condition condition) {
        // 1200 rounds of 50 ms give the 60 s of clock. Each round also sleeps 20 ms of real time,
        // giving other threads a chance to run.
        for (int i = 0; i < 1200; i++) {
            try {
                // Runs services started since the last round before idling the looper, so their
                // work is queued in time for this tick.
                AppTestSupport.runStartedServices();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            if (condition.met()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as unmet.
                return false;
            }
        }
        return false;
    }

    public void tearDown() {
        device.stop();
        WebServiceStub.stop();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** A downhill run at Verbier in the device's .trc text: one GPS fix a second. */
    public static byte[] verbierRun(long startUtcMs) {
        // The text holds a V line, then one H line carrying startUtcMs, then the data lines.
        StringBuilder lines = new StringBuilder("V,1.1\n");
        lines.append(String.format(Locale.US, "H,%d,46.0960,7.2280,2600.0,%d,2026-02-10T10:00:00Z,2026-02-10T10:00:00Z\n", startUtcMs, startUtcMs));
        // 120 data lines, one every 1000 ms, so two minutes of data; for s = 5 the line is
        // D,5000,-500,50,-150,12.0,180.0.
        for (int s = 1; s <= 120; s++) {
            // 12 m/s down the fall line, losing 3 m of height every second
            lines.append(String.format(Locale.US, "D,%d,%d,%d,%d,12.0,180.0\n", s * 1000, -s * 100, s * 10, -s * 30));
        }
        // The text is ASCII only, so the platform's default charset encodes it the same on any
        // machine.
        return lines.toString().getBytes();
    }
}
