/*
 * Robolectric tests of the GoPro sync button on TraceControlsFragment, run against an NTP
 * responder and a camera stub on local ports. syncWithNtp sets SntpClient from a server that is
 * one hour ahead, starts a camera, and taps the button. The tests then wait for the result dialog
 * by title and compare the camera's clock with the NTP time. Without a camera, the sync must end
 * in an error dialog.
 */
package com.dorrevex.android.common.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.FragmentActivity;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.sync.TraceControlsFragment;
import com.dorrevex.stubs.SntpResponder;
import com.dorrevex.stubs.camera.GoProCameraStub;
import com.sytevel.core.ntp.SntpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraSyncManagerTest {
    /**
     * A one-hour offset keeps the NTP time clearly apart from the local clock, so a camera set to
     * the local clock fails the check.
     */
    private static final long NTP_SKEW_MS = 3600000L;

    @Test
    public void syncSetsAHero4ToNtpTime() throws Exception {
        GoProCameraStub camera = syncWithNtp(false);
        try {
            // NO: a Hero4 that is not a Session is set 10 s ahead.
            waitForDialog("Is this a Hero Session?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

            waitForDialog("GoPro Synced");
            // 2.5 s of tolerance covers the time between setting and reading the camera's clock.
            assertEquals(SntpClient.currentTimeMillis() + 10000, camera.currentTimeMillis(), 2500);
        } finally {
            camera.close();
        }
    }

    @Test
    public void syncSetsAHero3ToNtpTime() throws Exception {
        GoProCameraStub camera = syncWithNtp(true);
        try {
            waitForDialog("GoPro Synced");
            assertEquals(SntpClient.currentTimeMillis(), camera.currentTimeMillis(), 2500);
        } finally {
            camera.close();
        }
    }

    /** Takes the time from the NTP server, then taps "Sync GoPro" with the camera on. */
    private static GoProCameraStub syncWithNtp(boolean hero3) throws Exception {
        SntpResponder ntp = new SntpResponder(18123, NTP_SKEW_MS);
        try {
            FragmentActivity activity = openSyncControls();
            SntpClient.sync(activity.getString(R.string.ntp_server));
            // Waits up to 250 × 20 ms = 5 s for SntpClient to come within 1 s of the skewed time;
            // it does not fail if that never happens, and the later clock check catches it.
            for (int i = 0; i < 250 && Math.abs(SntpClient.currentTimeMillis() - System.currentTimeMillis() - NTP_SKEW_MS) > 1000; i++) {
                Thread.sleep(20);
            }
            // The camera must be listening before the tap; it stays open for the caller, who
            // closes it.
            GoProCameraStub camera = new GoProCameraStub(18082, hero3);
            activity.findViewById(R.id.btn_sync_go_pro).performClick();
            return camera;
        } finally {
            // The NTP responder is closed once the time has been taken; the camera is still
            // returned.
            ntp.close();
        }
    }

    @Test
    public void syncWithoutCameraIsUnableToSync() throws Exception {
        // No camera stub is started, so the sync finds nothing to connect to.
        openSyncControls().findViewById(R.id.btn_sync_go_pro).performClick();

        AlertDialog dialog = waitForDialog("Unable to sync GoPro");
        assertEquals("Camera not found. Make sure you are connect to your cameras wifi and try again.",
                shadowOf(dialog).getMessage().toString());
    }

    private static FragmentActivity openSyncControls() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The app's start (MainActivity) sets up the core and the log first.
        AppConfig.getInstance(activity);
        // commitNow attaches the fragment at once, so its views exist when the caller looks up the
        // button.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TraceControlsFragment()).commitNow();
        return activity;
    }

    /** The camera answers on worker threads; its dialogs show on the main thread. */
    private static AlertDialog waitForDialog(String title) throws InterruptedException {
        // Tries 500 times with 20 ms sleeps, at least 10 s, and accepts only a dialog that is
        // showing and has the exact title.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
                return dialog;
            }
            Thread.sleep(20);
        }
        fail("no dialog \"" + title + "\"");
        // Never reached, because fail throws; it only satisfies the return type.
        return null;
    }
}
