/*
 * Robolectric tests of the session screen, VisitActivity, against the stub web service. They check
 * the track, stats and map in metric and imperial units, the owner's actions (sport change, photo,
 * reload, delete), sharing from a feed card and from the screen, jumps read from a phone
 * accelerometer file, wrapping between runs, what a non-owner is offered, and a water build's
 * conditions row. Each test signs up a user, uploads a two-run snow session through SessionFiles,
 * and opens VisitActivity from the intent MainActivity starts, either through the /session route
 * event or a profile tap. The helpers share mMain and mActivity: openMain builds MainActivity once
 * per test, and startSession must follow something that made MainActivity start the session
 * screen. Waits poll with AppTestSupport.waitFor, and clicks idle the main looper so posted work
 * runs.
 */
package com.dorrevex.android.modules.visits;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.SessionFiles;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.karumi.dexter.Dexter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sytevel.core.util.SDCardController;
import com.sytevel.models.NavigationEvent;
import com.sytevel.trace.lib.Api;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Session detail, managing your own session and sharing it, on a session uploaded through the app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the map's event markers size their numbers with real text bounds
public class VisitJobsTest {
    /**
     * One start time shared by the uploaded session and the accelerometer file's header, so the
     * phone samples line up with the first run.
     */
    private static final long START = 1767258000000L; // 2026-01-01 09:00 UTC

    private ActivityController<MainActivity> mMainController;
    private MainActivity mMain;
    private VisitActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // Starting and then resetting the stub gives each test an empty server store.
        WebServiceStub.start();
        WebServiceStub.reset();
        // Reports Bluetooth LE as present on the device.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Dexter is initialized before anything asks it for permissions.
        Dexter.initialize(RuntimeEnvironment.getApplication());
        // Clears the latest alert dialog Robolectric has recorded.
        ShadowAlertDialog.reset();
    }

    @After
    public void tearDown() {
        WebServiceStub.stop();
    }

    private void openMain() {
        // MainActivity is built only once per test, so a second openSession reuses the same
        // activity.
        if (mMain == null) {
            mMainController = Robolectric.buildActivity(MainActivity.class).setup();
            mMain = mMainController.get();
        }
    }

    /**
     * Performs the drawer's menu item as if it were tapped, without opening the drawer.
     */
    private void drawer(int id) {
        ((NavigationView) mMain.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** Opens the session screen through MainActivity's /session route and waits for its runs. */
    private void openSession(long visitId, long userId) throws Exception {
        openMain();
        // Posting the navigation event makes MainActivity route to /session and start
        // VisitActivity with the visit and user ids.
        EventBus.getDefault().post(new NavigationEvent().path("/session").param("visit_id", visitId)
                .param("user_id", userId).build());
        startSession();
    }

    /** Starts the session screen MainActivity asked for. */
    private void startSession() throws Exception {
        // Builds VisitActivity from the intent MainActivity recorded as started; that intent is
        // consumed here, so each call needs a fresh start.
        mActivity = Robolectric.buildActivity(VisitActivity.class, Shadows.shadowOf(mMain).getNextStartedActivity())
                .setup().get();
        waitForRuns();
    }

    private void waitForMainShowing(final int id) throws Exception {
        waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Laying out the decor view first makes findViewById and isShown reflect the
                // current state; a GONE progress bar means the profile has loaded.
                View view = layout(mMain.getWindow().getDecorView()).findViewById(id);
                return view != null && view.isShown() && mMain.findViewById(R.id.prof_progress).getVisibility() == View.GONE;
            }
        });
    }

    private void waitForRuns() throws Exception {
        waitFor("the session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "/ 2" matches the two runs of the uploaded snow session, and the GONE progress
                // bar means loading has finished.
                return text(R.id.txt_selected_run).endsWith("/ 2")
                        && mActivity.findViewById(R.id.main_progress).getVisibility() == View.GONE;
            }
        });
        // Lets the stats list finish its item animations, so replaced rows leave the screen.
        layout(mActivity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        layout(mActivity.getWindow().getDecorView());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private View shown(String text) {
        // Returns null when no laid-out view shows exactly this text, so callers can assert with
        // assertNull or assertNotNull.
        return findByText(layout(mActivity.getWindow().getDecorView()), text);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Idles the looper so work the click posted has run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    private void menu(int id) {
        ((Toolbar) mActivity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ShadowLooper.idleMainLooper();
    }

    private GoogleMap map() {
        // The one-element array lets the anonymous callback hand back the map; getMapAsync only
        // calls back once the looper has idled.
        final GoogleMap[] map = new GoogleMap[1];
        mActivity.mapFragment.mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    @Test
    public void sessionFromTheRouteShowsTrackStatsRecordsAndRunsInTheChosenUnits() throws Exception {
        Api api = signUp("ann@example.com", "Ann", "Lee");
        long visitId = SessionFiles.uploadSnowSession(START);
        openSession(visitId, api.currentUser().getUserId());

        // Units are metric by default, and the values come from the uploaded session.
        assertEquals("Run: All / 2", text(R.id.txt_selected_run));
        assertEquals("Chamonix", text(R.id.txt_resort_name));
        assertEquals("Vertical drop (m)", text(R.id.txt_stat1_name));
        assertEquals("237.7", text(R.id.txt_stat1_value));
        assertEquals("Max speed (kmh)", text(R.id.txt_stat2_name));
        assertEquals("36.0", text(R.id.txt_stat2_value));
        assertNotNull(shown("Vertical drop PR: 237.7 m"));
        // Both runs and the lift between them, with start and end markers on each run.
        assertEquals(3, map().getPolylines().size());
        // Four markers are a start and an end marker for each of the two runs.
        assertEquals(4, map().getMarkers().size());

        click(R.id.btn_scrollup);
        SlidingUpPanelLayout panel = (SlidingUpPanelLayout) mActivity.findViewById(R.id.sliding_layout);
        // The panel animates open, so the scroller is stepped in 20 ms slices, at most 50 times (1
        // s), until the panel reports EXPANDED.
        for (int i = 0; i < 50 && panel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            panel.computeScroll();
        }
        // Once the panel is expanded, its button offers the way back to the map.
        assertEquals("BACK TO MAP", text(R.id.more_stat_txt));
        // A snow build has no surf conditions row.
        assertNull(mActivity.findViewById(R.id.surfline_value1));

        click(R.id.btn_next_run);
        assertEquals("Run: 1 / 2", text(R.id.txt_selected_run));
        // A single run shows only its own start and end markers.
        assertEquals(2, map().getMarkers().size());

        // Units are read when the screen opens, so it is closed and opened again; 237.7 m ×
        // 3.28084 gives 779.9 ft and 36.0 km/h ÷ 1.609344 gives 22.4.
        api.setStringSettingForKey("settings_units", "imperial");
        mActivity.finish();
        openSession(visitId, api.currentUser().getUserId());
        assertEquals("Vertical drop (ft)", text(R.id.txt_stat1_name));
        assertEquals("779.9", text(R.id.txt_stat1_value));
        assertEquals("22.4", text(R.id.txt_stat2_value));
    }

    @Test
    public void ownSessionChangesSportAndPhotoReloadsAndIsDeleted() throws Exception {
        Api api = signUp("ann@example.com", "Ann", "Lee");
        final long visitId = SessionFiles.uploadSnowSession(START);
        openMain();
        // Opens the session from the profile's first visit card rather than from the route.
        drawer(R.id.nav_profile);
        waitForMainShowing(R.id.vv_visit1);
        mMain.findViewById(R.id.vv_visit1).performClick();
        // MainActivity is paused before the session screen is built from the intent it started.
        mMainController.pause();
        startSession();

        menu(R.id.visit_menu_change_sport);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.subsport_listview)).setItemChecked(1, true);
        // Confirms the second sport in the list, which the server then stores as mountain_bike.
        dialog.findViewById(R.id.subsport_ok_btn).performClick();
        waitFor("the new sport", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "mountain_bike".equals(WebServiceStub.store().visit(visitId).sport)
                        && !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Changing the sport reloads the session, so the runs are awaited again before the next
        // step.
        waitForRuns();

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(picked);
        // The picked image is 1600×1200, larger than the 600 px preview the screen must scale it
        // down to.
        Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // The storage permission is granted in advance, so the button goes straight to the picker.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.btn_change_photo);
        Intent pick = Shadows.shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers the picked file as the picker's result, as the gallery would.
        Shadows.shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Bitmap preview = ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.img_session_sheet)).getDrawable()).getBitmap();
        assertTrue(preview.getWidth() <= 600 && preview.getHeight() <= 600);
        waitFor("the photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server stores the photo as a .jpg even though the picked file was a PNG.
                return WebServiceStub.store().visit(visitId).photoPath.endsWith(".jpg");
            }
        });

        // A comment made meanwhile shows after a reload.
        WebServiceStore.Account ann = WebServiceStub.store().account(api.currentUser().getUserId());
        // Comments on the newest story in the account's feed behind the screen's back, so it can
        // only appear after a reload.
        WebServiceStub.store().comment(ann, WebServiceStub.store().stories(ann, 1, 1).getAsJsonArray("stories").get(0)
                .getAsJsonObject().get("story_id").getAsLong(), "Fresh snow");
        menu(R.id.visit_menu_reload);
        waitFor("the reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The commenter's name and the comment read as a single line of text.
                return shown("Ann Lee Fresh snow") != null;
            }
        });

        menu(R.id.visit_menu_delete);
        // Confirms the delete in the alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the screen to close", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.isFinishing();
            }
        });
        // The visit is gone from the server store once the screen closes.
        assertNull(WebServiceStub.store().visit(visitId));
        // Resuming MainActivity makes the profile reload and show the no-session view.
        mMainController.resume();
        waitForMainShowing(R.id.ll_no_active_session_view);
    }

    private Intent shared(String what) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity consumes the intent, so each call picks up the next
                // share.
                started[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        return (Intent) started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private void assertShared(Intent send, long userId, long visitId, boolean instagram) {
        assertEquals("Check out Ann Lee's session at Chamonix: http://www.skiapp.example/users/" + userId + "/visits/" + visitId,
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The Instagram share targets that package and sends an image stream; the plain share
        // sends text only, with no package and no stream.
        assertEquals(instagram ? "com.instagram.android" : null, send.getPackage());
        assertEquals(instagram ? "image/*" : "text/plain", send.getType());
        assertEquals(instagram, send.getParcelableExtra(Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void sessionIsSharedFromAFeedCardAndFromTheSessionScreen() throws Exception {
        long userId = signUp("ann@example.com", "Ann", "Lee").currentUser().getUserId();
        long visitId = SessionFiles.uploadSnowSession(START);
        // Instagram is installed, and the gallery takes the session sheet image.
        ResolveInfo instagram = new ResolveInfo();
        // Registers Instagram's share activity so an image send to that package resolves and the
        // app offers it.
        instagram.activityInfo = new ActivityInfo();
        instagram.activityInfo.packageName = "com.instagram.android";
        instagram.activityInfo.name = "com.instagram.share.ShareHandlerActivity";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*").setPackage("com.instagram.android"), instagram);
        ByteArrayOutputStream gallery = new ByteArrayOutputStream();
        // MediaStore ids 1 and 2 both write into the same stream, so whichever image the app
        // inserts lands in gallery.
        for (int id = 1; id <= 2; id++) {
            Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), gallery);
        }

        openMain();
        drawer(R.id.nav_newsfeed);
        waitFor("a feed card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View share = layout(mMain.getWindow().getDecorView()).findViewById(R.id.btn_share);
                return share != null && share.isShown();
            }
        });
        mMain.findViewById(R.id.btn_share).performClick();
        assertShared(shared("the feed card's share"), userId, visitId, false);
        mMain.findViewById(R.id.btn_insta).performClick();
        assertShared(shared("the feed card's Instagram share"), userId, visitId, true);
        // A non-empty gallery shows the share image was written before sharing.
        assertTrue(gallery.size() > 0);

        openSession(visitId, userId);
        menu(R.id.visit_menu_share);
        assertShared(shared("the session's share"), userId, visitId, false);
        mActivity.findViewById(R.id.btn_insta).performClick();
        assertShared(shared("the session's Instagram share"), userId, visitId, true);
    }

    @Test
    public void jumpsFoundInTheSessionAreListedAndMarkedOnTheRunsMap() throws Exception {
        Api api = signUp("ann@example.com", "Ann", "Lee");
        // The phone's accelerometer file: one second of free fall 40 s into the first run, then the landing.
        FileWriter acc = new FileWriter(new File(SDCardController.getProcessDirectoryPath(RuntimeEnvironment.getApplication()),
                "20260101_090000.acc"));
        // One header line, then a data line every 50 ms from 35 s to 45 s (200 samples): z is 0.5
        // for the second from 40 s, 25.0 for the 200 ms landing, and 9.81 otherwise.
        acc.write("H,0," + START + ",2026-01-01T09:00:00Z\n");
        for (int ms = 35000; ms < 45000; ms += 50) {
            double z = ms >= 40000 && ms < 41000 ? 0.5 : ms >= 41000 && ms < 41200 ? 25.0 : 9.81;
            acc.write("D," + ms + ",0.0,0.0," + z + "\n");
        }
        acc.close();
        openSession(SessionFiles.uploadSnowSession(START), api.currentUser().getUserId());

        // The third stat tab lists jumps with their heights.
        click(R.id.btn_stat_type3);
        assertNotNull(shown("Height (m)"));
        assertNotNull(shown("1.2"));
        // Moves to run 1, where the jump happened, and counts only markers whose snippet mentions
        // air_time.
        click(R.id.btn_next_run);
        int jumpMarkers = 0;
        for (Marker marker : map().getMarkers()) {
            if (marker.getSnippet() != null && marker.getSnippet().contains("air_time")) {
                jumpMarkers++;
            }
        }
        assertEquals(1, jumpMarkers);
    }

    @Test
    public void runButtonsWrapBetweenAllRunsAndTheLastRun() throws Exception {
        Api api = signUp("ann@example.com", "Ann", "Lee");
        openSession(SessionFiles.uploadSnowSession(START), api.currentUser().getUserId());
        // From All, the previous button wraps to the last run, and next from the last run wraps
        // back to All.
        click(R.id.btn_prev_run);
        assertEquals("Run: 2 / 2", text(R.id.txt_selected_run));
        click(R.id.btn_next_run);
        assertEquals("Run: All / 2", text(R.id.txt_selected_run));
    }

    @Test
    public void anotherUsersSessionOffersNoPhotoChangeDeleteOrSportChange() throws Exception {
        long owner = signUp("ann@example.com", "Ann", "Lee").currentUser().getUserId();
        long visitId = SessionFiles.uploadSnowSession(START);
        // The second sign-up becomes the current user, so the visit opened belongs to someone
        // else.
        signUp("bob@example.com", "Bob", "Day");
        openSession(visitId, owner);

        assertEquals(View.GONE, mActivity.findViewById(R.id.btn_change_photo).getVisibility());
        // Both menu actions do nothing for a non-owner: no dialog opens and the visit is still on
        // the server.
        menu(R.id.visit_menu_delete);
        menu(R.id.visit_menu_change_sport);
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(WebServiceStub.store().visit(visitId));
    }

    @Test
    public void waterBuildShowsTheConditionsRow() throws Exception {
        Api api = signUp("ann@example.com", "Ann", "Lee");
        // IS_SNOW is a static flag changed through reflection; the finally block restores it so
        // later tests run as a snow build.
        Field snow = AppConfig.class.getDeclaredField("IS_SNOW");
        snow.setAccessible(true);
        snow.set(null, false);
        try {
            openSession(SessionFiles.uploadSnowSession(START), api.currentUser().getUserId());
            // The conditions row shows the stub server's surf values for the session.
            assertEquals("2.1 m", text(R.id.surfline_value1));
            assertEquals("6.4 sec", text(R.id.surfline_value3));
        } finally {
            snow.set(null, true);
        }
    }
}
