/*
 * Drives the phone-recording flow end to end under Robolectric: sign up, start a GPS recording
 * from the controls screen, feed simulated fixes, stop, fill in or skip the comment screen, and
 * check what the web service stub ends up storing and what the main screen's upload panel shows.
 * Each test shares the same setup: a fresh stub, granted permissions, mounted storage and a
 * signed-up user on MainActivity. Background work only advances when runStartedServices is called,
 * so almost every check polls through waitFor with a callable that first runs the started services
 * and then inspects views or the stub's store.
 */
package com.dorrevex.android.modules.phonerecord;

import static com.dorrevex.android.AppTestSupport.destroyServices;
import static com.dorrevex.android.AppTestSupport.runStartedServices;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.wear.TRCWearProcessor;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.profile.ui.RichVisitView;
import com.dorrevex.android.modules.profile.ui.UserProfileFragment;
import com.dorrevex.android.modules.visits.AddVisitCommentActivity;
import com.dorrevex.stubs.webservice.SessionFileAnalyser;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.sytevel.core.stores.TraceUnitConverter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Record with the phone's GPS, comment after stop, upload: from ControlsFragment in
 * MainActivity, with the fixes fed through Robolectric's location shadow. The services the app
 * starts run here one instance each, as the system runs them: LocationService and UploadService
 * keep the recording and the upload series in their instance.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRecordJobsTest {
    /**
     * Start point of ride(); each later fix moves 0.0001 degrees of latitude south from here,
     * about 11 m.
     */
    private static final double VERBIER_LAT = 46.0961;
    private static final double VERBIER_LON = 7.2286;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager both delivers the simulated fixes and exposes the open GPS
     * requests that waitForGps reads.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy before the services
     * are destroyed.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // start comes before reset so each test begins with an empty store even though
        // aFailedUpload stops and restarts the stub.
        WebServiceStub.start();
        WebServiceStub.reset();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The watch processor outlives a test; LocationEventReceiverService starts it.
        Field wear = TRCWearProcessor.class.getDeclaredField("instance");
        wear.setAccessible(true);
        // Clearing the static field means the next LocationEventReceiverService start builds a new
        // processor instead of reusing one bound to the previous test's application.
        wear.set(null, null);
        signUp("ann@example.com", "Ann", "Lee");
        // setup runs create, start and resume, so the controls fragment is attached by the time
        // the next assertions look for it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertTrue(current() instanceof ControlsFragment);
        assertShown(R.id.start_view);
    }

    @After
    public void tearDown() {
        // The activity goes first; destroying services while it is still resumed could leave it
        // reacting to their teardown.
        controller.pause().stop().destroy();
        destroyServices();
        WebServiceStub.stop();
    }

    @Test
    public void recordingStartsPausesResumesAndStopsWithTheDashboardFollowingTheFixes() throws Exception {
        startRecording();
        assertShown(R.id.status_view);
        assertShown(R.id.pause_layout);

        // Seventy fixes end at i = 69: speed 11 m/s is 39.6 km/h, altitude 2500 - 3 * 69 = 2293,
        // and 69 gaps of about 11 m give roughly 765 m, inside the 600 to 799 range the distance
        // pattern accepts.
        ride(70);
        waitForText(R.id.speed_textview, "39\\.6");
        waitForText(R.id.altitude_textview, "2293\\.0");
        waitForText(R.id.distance_textview, "[67]\\d\\d\\.\\d");
        assertEquals("m", text(R.id.distance_metrics_textview));
        assertTrue(text(R.id.elapsed_time_textview).matches("\\d+:\\d\\d:\\d\\d|\\d\\d:\\d\\d"));

        click(R.id.pause_button);
        assertShown(R.id.resume_layout);
        // Pausing must drop the GPS request entirely, not just hide the dashboard; resume must
        // request again.
        waitForGps(false);
        click(R.id.resume_button);
        assertShown(R.id.pause_layout);
        waitForGps(true);

        click(R.id.send_button);
        assertShown(R.id.start_view);
        // The stop hands off through an intent action built from the app's prefix rather than an
        // explicit class, which recordAndStop relies on when it sets the class itself.
        assertEquals(app.getString(R.string.app_intent_prefix) + ".AddVisitComment.action.launch", commentScreen().getAction());
    }

    @Test
    public void theCommentScreenAfterStopHandsTheCommentAndPhotoToTheUpload() throws Exception {
        AddVisitCommentActivity comment = recordAndStop();
        ((EditText) comment.findViewById(R.id.edit_comment)).setText("Fresh tracks all day");
        ((EditText) comment.findViewById(R.id.edit_equipment)).setText("Twin tips");
        comment.findViewById(R.id.btn_add_photo).performClick();
        Intent pick = shadowOf(comment).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image comes back as a file URI pointing at the PNG from photo(), which is
        // what makes img_photo visible.
        shadowOf(comment).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        assertEquals(View.VISIBLE, comment.findViewById(R.id.img_photo).getVisibility());
        comment.findViewById(R.id.btn_done).performClick();
        assertTrue(comment.isFinishing());

        final WebServiceStore.VisitRecord visit = uploadedVisit();
        // The visit record can be stored before its photo, so the photo path is polled separately
        // after uploadedVisit has returned.
        waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return visit.photoPath.length() > 0;
            }
        });
        assertEquals("Twin tips", visit.equipment);
        WebServiceStore store = WebServiceStub.store();
        assertTrue(store.visitDetail(store.account(visit.userId), visit.id).toString().contains("Fresh tracks all day"));
    }

    @Test
    public void theUploadShowsProgressThenTheCompletePanelThatOpensTheProfileAndTheServerHasTheRide() throws Exception {
        // An array, because the anonymous callable can only write to an effectively final local;
        // the or-assignment latches true once the uploading subtitle has been seen on any poll.
        final boolean[] sawProgress = new boolean[1];
        recordAndStop().findViewById(R.id.btn_skip).performClick();
        waitFor("the complete panel", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                TextView subtitle = (TextView) activity.findViewById(R.id.abar_subtitle);
                sawProgress[0] |= subtitle.getVisibility() == View.VISIBLE
                        && activity.getString(R.string.main_upload_status_uploading).contentEquals(subtitle.getText());
                return panelShows(R.string.main_upload_status_complete_visit);
            }
        });
        assertTrue(sawProgress[0]);
        // Once the complete panel shows, the progress bar in the action bar must already be
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.abar_upload_progress).getVisibility());

        // The profile's recent session row shows the runs and the vertical drop the server found.
        SessionFileAnalyser.Analysis analysis = uploadedVisit().analysis;
        // Built from the server's own analysis of the uploaded file, so the expected suffix
        // follows whatever run count and vertical drop it computed rather than fixed numbers.
        final String stats = " : " + TraceUnitConverter.formatValue(analysis.stats.get("run_count"), "runs", false, true)
                + " : " + TraceUnitConverter.formatValue(analysis.stats.get("vertical_drop"), "vertical", false, true);
        activity.findViewById(R.id.view_upload_progress).performClick();
        waitFor("the profile showing the ride", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (!(current() instanceof UserProfileFragment)) {
                    return false;
                }
                // Only the first visit row is checked; with a single upload it is the ride just
                // sent.
                RichVisitView row = ((UserProfileFragment) current()).visitViews.get(0);
                return row.getVisibility() == View.VISIBLE
                        && ((TextView) row.findViewById(R.id.txt_date)).getText().toString().endsWith(stats);
            }
        });
        // Opening the profile from the panel also dismisses the panel.
        assertEquals(View.GONE, activity.findViewById(R.id.view_upload_progress).getVisibility());
    }

    @Test
    public void startingWithGpsOffAsksToEnableItAndATooShortRecordingIsNotUploaded() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        activity.findViewById(R.id.start_button).performClick();
        // Without running the started services the dialog and the absence of a GPS request would
        // not reflect the service's reaction to the disabled provider.
        runStartedServices();
        assertDialog(R.string.gps_disabled_title);
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Reset so the later getLatestAlertDialog can only return a dialog raised after this
        // point, not the GPS one.
        ShadowAlertDialog.reset();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startRecording();
        // Three fixes are too few for the app to keep the recording, so the send leads to the
        // short-recording dialog instead of the comment screen.
        ride(3);
        click(R.id.send_button);
        waitFor("the short-recording dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && activity.getString(R.string.main_dialog_short_recording_title)
                        .equals(String.valueOf(shadowOf(dialog).getTitle()));
            }
        });
        assertDialog(R.string.main_dialog_short_recording_title);
        // The short recording must never reach the store, even after the services have run.
        assertTrue(WebServiceStub.store().visits().isEmpty());
    }

    @Test
    public void aFailedUploadAndNoInternetShowRedPanelsAndATapRetries() throws Exception {
        // With the stub down and no active network the first upload fails outright.
        WebServiceStub.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        recordAndStop().findViewById(R.id.btn_skip).performClick();
        waitForPanel(R.string.main_upload_status_failed);

        // Opening the new-session screen asks for the status: files wait and there is no network.
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_new_session, 0);
        waitForPanel(R.string.main_upload_status_failed_no_inet);

        WebServiceStub.start();
        // Tapping the red panel after the stub is back triggers the retry; exactly one visit
        // proves the failed attempt left nothing stored.
        activity.findViewById(R.id.view_upload_progress).performClick();
        waitForPanel(R.string.main_upload_status_complete_visit);
        assertEquals(1, WebServiceStub.store().visits().size());
    }

    private AddVisitCommentActivity recordAndStop() throws Exception {
        startRecording();
        // Within the first minute, so the file holds one header line: LocationService stamps a
        // header with the wall clock, which a burst of fixes does not follow.
        ride(50);
        // Waiting for the altitude of the 50th fix (2500 - 3 * 49 = 2353) makes sure every fix was
        // processed before stop is pressed.
        waitForText(R.id.altitude_textview, "2353\\.0");
        click(R.id.send_button);
        Intent intent = commentScreen();
        // The started intent names only an action, so the class is set to let Robolectric build
        // the comment activity with the same extras.
        intent.setClass(app, AddVisitCommentActivity.class);
        return Robolectric.buildActivity(AddVisitCommentActivity.class, intent).setup().get();
    }

    private WebServiceStore.VisitRecord uploadedVisit() throws Exception {
        waitFor("the visit", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return !WebServiceStub.store().visits().isEmpty();
            }
        });
        // More than one visit here would mean the single recording was uploaded twice.
        assertEquals(1, WebServiceStub.store().visits().size());
        return WebServiceStub.store().visits().get(0);
    }

    private File photo() throws Exception {
        File png = new File(app.getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(png);
        // An 80 by 60 bitmap is enough to be a decodable image for the photo path.
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return png;
    }

    private boolean panelShows(int textId) {
        // Both checks are needed: the title view can keep old text while the panel itself is
        // hidden.
        return activity.findViewById(R.id.view_upload_progress).getVisibility() == View.VISIBLE
                && activity.getString(textId).equals(text(R.id.txt_upload_status_title));
    }

    private void waitForPanel(final int textId) throws Exception {
        waitFor(activity.getString(textId), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return panelShows(textId);
            }
        });
    }

    private void assertDialog(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(titleId), shadowOf(dialog).getTitle().toString());
    }

    private Fragment current() {
        // The fragment in the main content container decides which screen the tests consider
        // current.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private void startRecording() throws Exception {
        click(R.id.start_button);
        // Recording counts as started once the app holds an open GPS request.
        waitForGps(true);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Running the services right after each click lets intents the click started be handled
        // before the next check.
        runStartedServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShown(final int id) throws Exception {
        // The resource entry name labels the wait, so a timeout names the view that never
        // appeared.
        waitFor(activity.getResources().getResourceEntryName(id), new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                return activity.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private void waitForText(final int id, final String pattern) throws Exception {
        try {
            waitFor(pattern, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    runStartedServices();
                    return text(id).matches(pattern);
                }
            });
        } catch (AssertionError e) {
            assertEquals(pattern, text(id));
        }
    }

    private void waitForGps(final boolean on) throws Exception {
        waitFor("GPS " + on, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                // Empty requests mean GPS is off, so the result is true when emptiness differs
                // from the wanted state.
                return shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty() != on;
            }
        });
    }

    /** The comment screen MainActivity opened once the recording was stored. */
    private Intent commentScreen() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("the comment screen", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                runStartedServices();
                // getNextStartedActivity takes the intent off the shadow's queue, so each started
                // activity is returned once and a later call sees only newer ones.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** One fix a second down Verbier at 11 m/s, dropping 3 m a second from 2500 m. */
    private void ride(int seconds) {
        for (int i = 0; i < seconds; i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(VERBIER_LAT - 0.0001 * i);
            location.setLongitude(VERBIER_LON);
            location.setAltitude(2500 - 3 * i);
            location.setSpeed(11);
            location.setBearing(180);
            location.setAccuracy(5);
            // Wall time and elapsed realtime both step one second per fix, so the burst reads as a
            // seventy-second ride even though it is delivered at once.
            location.setTime(System.currentTimeMillis() + 1000L * i);
            // Elapsed realtime is kept in nanoseconds, hence milliseconds multiplied by 1,000,000.
            location.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() + 1000L * i) * 1000000L);
            shadowOf(locationManager).simulateLocation(location);
        }
    }
}
