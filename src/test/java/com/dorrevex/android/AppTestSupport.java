/*
 * Helpers shared by the job tests, with no state of their own except the service instances.
 * restartApp clears the static AppConfig instance and the services so that the next call builds a
 * new Api, as a new process would. runStartedServices, service and destroyServices imitate how the
 * system delivers service starts, keeping one instance per class. waitFor runs the main looper
 * while the core answers from worker threads, and layout and findByText let tests find views by
 * their visible text.
 */
package com.dorrevex.android;

import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.WelcomeInteractorListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared by the job tests: a process restart, waiting for the core's callbacks, finding views.
 */
public class AppTestSupport {

    /** Forgets the process-wide Api, as a restart of the app's process does. */
    public static void restartApp() throws Exception {
        // Reflection sets the private static field to null; the next AppConfig.getInstance then
        // creates a new instance.
        Field field = AppConfig.class.getDeclaredField("appConfig");
        field.setAccessible(true);
        field.set(null, null);
        // Services created for the old Api are dropped too, without calling onDestroy
        // (destroyServices does that).
        sServices.clear();
    }

    /** A fresh app process with a new account signed up through the core, as the welcome screen does. */
    public static Api signUp(String email, String firstName, String lastName) throws Exception {
        restartApp();
        Application app = RuntimeEnvironment.getApplication();
        final Api api = AppConfig.getInstance(app).getApi();
        // Stays null until the callback runs, which lets waitFor tell "no answer yet" apart from
        // "failed".
        final AtomicReference<Boolean> result = new AtomicReference<Boolean>();
        api.createWelcomeInteractor(new WelcomeInteractorListener() {
            @Override
            public void authenticationCompleted(boolean success) {
                result.set(success);
            }
        }).signup(email, "secret1", firstName, lastName, new Sport("snow", "snow"), "US");
        waitFor("the sign-up", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.get() != null;
            }
        });
        if (!result.get()) {
            fail("sign-up of " + email + " failed");
        }
        return api;
    }

    /**
     * Keyed by class name; the LinkedHashMap keeps creation order for destroyServices.
     */
    private static final Map<String, Service> sServices = new LinkedHashMap<String, Service>();

    /**
     * Hands each start the app asked for since the last call to its service, creating one
     * instance per service class as the system does.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Runs posted work first, so starts that the app requests from the main looper are already
        // queued.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = Shadows.shadowOf(app).getNextStartedService()) != null) {
            // The start id passed is the number of service instances so far, not a count of
            // starts.
            service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
                    .onStartCommand(intent, 0, sServices.size());
        }
    }

    /** The one instance of the service class, created on first use as the system does. */
    public static <T extends Service> T service(Class<T> type) {
        if (!sServices.containsKey(type.getName())) {
            sServices.put(type.getName(), Robolectric.buildService(type).create().get());
        }
        return type.cast(sServices.get(type.getName()));
    }

    /** Destroys the service instances, in the order they were created, as the end of the process does. */
    public static void destroyServices() {
        for (Service service : sServices.values()) {
            service.onDestroy();
        }
        sServices.clear();
    }

    /** Runs the main looper until the condition holds; the core answers from worker threads. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 30 s of wall time; idle and sleep both run until then.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // The short sleep gives worker threads time to post their answers.
            Thread.sleep(20);
        }
    }

    /** Lays the view out on a phone-sized screen, so that lists create their rows. */
    public static View layout(View view) {
        // Exact specs of 480 by 1600 px force a full pass even when the window has not been laid
        // out.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 1600);
        return view;
    }

    /** The first shown view whose text is the given one. */
    public static View findByText(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree. The search is depth-first in child
        // order and returns the first match; contentEquals also matches styled text.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
