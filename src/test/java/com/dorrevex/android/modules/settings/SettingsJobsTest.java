package com.dorrevex.android.modules.settings;

import static com.dorrevex.android.AppTestSupport.findByText;
import static com.dorrevex.android.AppTestSupport.layout;
import static com.dorrevex.android.AppTestSupport.restartApp;
import static com.dorrevex.android.AppTestSupport.signUp;
import static com.dorrevex.android.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.dropbox.DropboxManager;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.phonerecord.ControlsFragment;
import com.dorrevex.android.modules.sync.ContactSupport;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.dropbox.core.android.AuthActivity;
import com.facebook.AccessToken;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

/** Settings, edit profile, Facebook, Dropbox, contact support, outside pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * The signed-up session's Api. It is read again after restartApp wherever a test needs the Api
     * of the restarted app.
     */
    private Api mApi;
    /**
     * Kept alongside the activity so the Dropbox test can pause and resume that same activity.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        WebServiceStub.start();
        WebServiceStub.reset();
        // Clears any Facebook token an earlier test set, so the connect test starts without one.
        AccessToken.setCurrentAccessToken(null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Restarts before signing up, so the sign-up lands in a fresh app state and not in one an
        // earlier test left.
        restartApp();
        mApi = signUp("sam@example.com", "Sam", "Reed");
    }

    @After
    public void tearDown() {
        WebServiceStub.stop();
    }

    private WebServiceStore.Account account() {
        // Reads the stub server's record by email. Tests keep the returned object and poll its
        // fields, expecting them to change as the app's requests arrive.
        return WebServiceStub.store().accountByEmail("sam@example.com");
    }

    private void openApp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // Waits until ControlsFragment fills the content container, so later drawer and menu taps
        // act on a started screen.
        waitFor("the new-session screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mActivity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ControlsFragment;
            }
        });
    }

    private void openSettings() throws Exception {
        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Waits for the log-out row as the sign that the settings list has been drawn.
        row(R.string.settings_log_out);
    }

    /** The settings row titled with the string, once the list shows it. */
    private View row(int titleId) throws Exception {
        final String title = mActivity.getString(titleId);
        waitFor("the row " + title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the title text can be found in the window, since the list fills
                // asynchronously.
                return findByText(layout(mActivity.getWindow().getDecorView()), title) != null;
            }
        });
        View row = findByText(mActivity.getWindow().getDecorView(), title);
        // Climbs from the title's TextView to the first ancestor that is clickable or holds a
        // cb_setting checkbox; that ancestor is the row itself.
        while (!row.isClickable() && row.findViewById(R.id.cb_setting) == null) {
            row = (View) row.getParent();
        }
        return row;
    }

    private String detail(int titleId) throws Exception {
        return ((TextView) row(titleId).findViewById(R.id.txt_details)).getText().toString();
    }

    private Intent nextStarted() {
        // Consumes the next intent the activity started, so each call returns a later one, and
        // null once none is left.
        return Shadows.shadowOf(mActivity).getNextStartedActivity();
    }

    private void chooseInLatestDialog(int index) {
        // Clicks an item in the most recently shown list dialog, such as the units, map type or
        // gender chooser.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void settingsRowsWorkAndTogglesPersistAcrossRestart() throws Exception {
        openApp();
        // The toolbar's settings item is a second way into the list, besides the drawer.
        Shadows.shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        ((CheckBox) row(R.string.settings_notifications).findViewById(R.id.cb_setting)).performClick();
        row(R.string.settings_units).performClick();
        // Item 0 is expected to be imperial and map-type item 1 terrain, as the assertions after
        // the restart show.
        chooseInLatestDialog(0);
        row(R.string.settings_map_type).performClick();
        chooseInLatestDialog(1);
        row(R.string.settings_trace_device).performClick();
        // Each row launches an activity through an action built from the package name. nextStarted
        // consumes the intent, so the next assertion sees the next launch.
        assertEquals(mActivity.getPackageName() + ".SportTutorial.action.launch", nextStarted().getAction());
        row(R.string.settings_edit_profile).performClick();
        assertEquals(mActivity.getPackageName() + ".EditProfile.action.launch", nextStarted().getAction());
        row(R.string.settings_contact_support).performClick();
        assertEquals(mActivity.getPackageName() + ".ContactSupport.action.launch", nextStarted().getAction());
        ((CheckBox) row(R.string.settings_use_trace).findViewById(R.id.cb_setting)).performClick();

        // Restarts so the toggles are read back from storage and not from memory.
        restartApp();
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Recording with the device, which is not paired, now opens the pairing tutorial.
        assertEquals(mActivity.getPackageName() + ".SportTutorial.action.launch", nextStarted().getAction());
        Shadows.shadowOf(mActivity).clickMenuItem(R.id.action_settings);
        assertTrue(((CheckBox) row(R.string.settings_use_trace).findViewById(R.id.cb_setting)).isChecked());
        assertFalse(((CheckBox) row(R.string.settings_notifications).findViewById(R.id.cb_setting)).isChecked());
        assertEquals(mActivity.getString(R.string.settings_units_imperial), detail(R.string.settings_units));
        assertEquals(mActivity.getString(R.string.settings_map_terrain), detail(R.string.settings_map_type));
        // The units choice also shows through the Api that the rest of the app uses.
        assertTrue(AppConfig.getApiInstance().isImperial());
    }

    @Test
    public void editedProfileIsSavedToTheServerAndShownInDrawerProfileAndEditor() throws Exception {
        openApp();
        openSettings();
        row(R.string.settings_edit_profile).performClick();
        // The editor is built from the very intent the row started, so any extras it carries reach
        // the activity.
        EditProfileActivity editor = Robolectric.buildActivity(EditProfileActivity.class, nextStarted()).setup().get();
        ((EditText) editor.findViewById(R.id.txt_first_name)).setText("Samuel");
        ((EditText) editor.findViewById(R.id.txt_last_name)).setText("Reid");
        ((EditText) editor.findViewById(R.id.txt_bio)).setText("Powder days");
        ((EditText) editor.findViewById(R.id.txt_equipment)).setText("Twin tips");
        // Typed before the choosers, which redraw the weight from the value typed.
        ((EditText) editor.findViewById(R.id.txt_weight)).setText("70");
        // The gender chooser's item 1 is expected to be saved as female, and the sport list's item
        // 1 as snowboarders.
        editor.findViewById(R.id.txt_gender).performClick();
        chooseInLatestDialog(1);
        editor.findViewById(R.id.txt_sport).performClick();
        Dialog sports = ShadowDialog.getLatestDialog();
        ((ListView) sports.findViewById(R.id.subsport_listview)).setItemChecked(1, true);
        sports.findViewById(R.id.subsport_ok_btn).performClick();
        editor.findViewById(R.id.txt_dob).performClick();
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the date through the dialog and confirms with its positive button; the looper is
        // then idled so work posted to the main thread runs before the save.
        dob.updateDate(1990, Calendar.MARCH, 7);
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        editor.findViewById(R.id.btn_save).performClick();
        // Save finishes the editor at once, so the server update is checked afterwards by polling.
        assertTrue(editor.isFinishing());

        final WebServiceStore.Account account = account();
        waitFor("the saved profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for both the server copy and the drawer header, which shows the name in
                // upper case.
                return "Samuel".equals(account.firstName) && "SAMUEL REID".contentEquals(
                        ((TextView) mActivity.findViewById(R.id.uprof_txt_user_name)).getText());
            }
        });
        assertEquals("Reid", account.lastName);
        assertEquals("female", account.gender);
        assertEquals("snowboarders", account.sport);
        // The server holds the typed 70 as 70000, checked to within 0.1.
        assertEquals(70000, account.weight, 0.1);
        assertEquals("Powder days", account.bio);
        assertEquals("Twin tips", account.equipment);
        Calendar born = Calendar.getInstance();
        // dateOfBirth is in seconds, while Calendar takes milliseconds, hence the factor of 1000.
        born.setTimeInMillis(account.dateOfBirth * 1000);
        assertEquals(1990, born.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, born.get(Calendar.MONTH));
        assertEquals(7, born.get(Calendar.DAY_OF_MONTH));

        ((NavigationView) mActivity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        waitFor("the profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The profile screen sets the activity title to the name in normal case.
                return "Samuel Reid".contentEquals(mActivity.getTitle());
            }
        });

        // Back in the editor after a restart: the date and, in the chosen units, the weight.
        restartApp();
        // The Api is fetched again from AppConfig after the restart, and units are set to imperial
        // before the editor opens, this time with no intent.
        mApi = AppConfig.getInstance(RuntimeEnvironment.getApplication()).getApi();
        mApi.setStringSettingForKey("settings_units", "imperial");
        editor = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The date reads month/day/year, and the saved weight is shown in the imperial units just
        // chosen.
        assertEquals("3/7/1990", ((TextView) editor.findViewById(R.id.txt_dob)).getText().toString());
        assertEquals("154", ((TextView) editor.findViewById(R.id.txt_weight)).getText().toString());
    }

    @Test
    public void pickedPhotoBecomesTheServersAvatar() throws Exception {
        // Grants storage reading so the app can open the picked file.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        FileOutputStream out = new FileOutputStream(photo);
        // Writes an 800 × 600 PNG to the cache directory for the picker's result to point at.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        openApp();
        openSettings();
        row(R.string.settings_profile_photo).performClick();
        // The photo row starts a pick for a result; the test answers that request with the file's
        // Uri, as a gallery app would.
        Intent pick = Shadows.shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Shadows.shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        final WebServiceStore.Account account = account();
        waitFor("the uploaded avatar", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the server holds a non-empty avatar URL and the app's current user
                // reports the same one.
                return account.avatarUrl.length() > 0 && account.avatarUrl.equals(mApi.currentUser().getAvatarUrl());
            }
        });
    }

    @Test
    public void facebookConnectIsCancelledWithoutTokenAndStoredLocallyAndOnServerWithOne() throws Exception {
        openApp();
        openSettings();
        // The first round runs with no token and the second with one, both on the same settings
        // screen.
        for (String token : new String[]{null, "fb-token-9"}) {
            AccessToken.setCurrentAccessToken(token == null ? null : new AccessToken(token, "fb-9"));
            row(R.string.settings_facebook).performClick();
            Intent request = Shadows.shadowOf(mActivity).getNextStartedActivityForResult().intent;
            // The connect activity is built from the request intent; its result is then handed
            // back to settings the way the system returns a result.
            final ConnectToFacebookActivity connect = Robolectric.buildActivity(ConnectToFacebookActivity.class, request).setup().get();
            waitFor("the Facebook login", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The connect activity finishes on its own once the login resolves, whether it
                    // succeeds or not.
                    return connect.isFinishing();
                }
            });
            int result = Shadows.shadowOf(connect).getResultCode();
            Shadows.shadowOf(mActivity).receiveResult(request, result, null);
            if (token == null) {
                // Without a token, the connect activity finishes with result code 4344 and the row
                // stays not connected.
                assertEquals(4344, result);
                assertEquals(mActivity.getString(R.string.settings_not_connected), detail(R.string.settings_facebook));
            }
        }
        // After the second round, three things must hold: the row reads connected, the token is in
        // the local settings, and the server holds both the id and the token.
        assertEquals(mActivity.getString(R.string.settings_connected), detail(R.string.settings_facebook));
        assertEquals("fb-token-9", mApi.getSettingStringForKey("facebook_token"));
        final WebServiceStore.Account account = account();
        waitFor("the server's Facebook link", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "fb-9".equals(account.facebookId) && "fb-token-9".equals(account.facebookToken);
            }
        });
    }

    @Test
    public void dropboxConnectsWithTheAuthResultAndTheAccountCallAndReconnectsWithAnotherAccount() throws Exception {
        openApp();
        openSettings();
        // Keeps each round's Dropbox account id so the two can be compared at the end.
        String[] accountIds = new String[2];
        for (int i = 0; i < 2; i++) {
            if (i > 0) {
                row(R.string.settings_dropbox).performClick();
                // In the second round, tapping the connected row first asks for confirmation; the
                // positive button disconnects.
                ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                assertEquals(mActivity.getString(R.string.settings_not_connected), detail(R.string.settings_dropbox));
            }
            row(R.string.settings_dropbox).performClick();
            // The start of the Dropbox auth activity is looked up on the application's shadow
            // rather than the activity's.
            Intent auth = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
            // The auth result for the Dropbox library to read back; each round's secret and uid
            // end in the round number, so the two rounds differ.
            AuthActivity.result = new Intent()
                    .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                    .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "dbx-token-" + i)
                    .putExtra(AuthActivity.EXTRA_UID, "300" + i);
            // Pausing and resuming sends the activity through onResume again, which is what makes
            // the settings screen pick up the result set above.
            mController.pause().resume();
            waitFor("the connected Dropbox row", new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    return mActivity.getString(R.string.settings_connected).equals(detail(R.string.settings_dropbox));
                }
            });
            assertEquals("dbx-token-" + i, mApi.getSettingStringForKey("dropbox_token"));
            assertTrue(mApi.getSettingBoolForKey("is_dropbox_connected"));
            // Asks DropboxManager for the user id obtained in this round, to be compared with the
            // other round's.
            accountIds[i] = DropboxManager.getInstance(mActivity, "").getDropboxUserId();
        }
        // the account call went out with the second account's token
        assertNotEquals(accountIds[0], accountIds[1]);
    }

    @Test
    public void contactSupportMailsTheDetailsWithTheCompressedLogs() throws Exception {
        // Writes a log file into the app's logs directory so the attachment has something to
        // compress.
        FileWriter log = new FileWriter(SDCardController.getLogsDirectoryPath(RuntimeEnvironment.getApplication()) + "/trace.log");
        log.write("recording started\n");
        log.close();
        openApp();
        // As the sync screen's "sync failed" dialog asks for it.
        EventBus.getDefault().post(new NavigationEvent().path("contact/support").build());
        // The support activity is built from the intent that the navigation event started.
        ContactSupport support = Robolectric.buildActivity(ContactSupport.class, nextStarted()).setup().get();
        support.findViewById(R.id.txt_email).performClick();

        Intent mail = Shadows.shadowOf(support).getNextStartedActivity();
        // The mail goes out as ACTION_SENDTO with a mailto URI.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@mail.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the user id, the phone model, the app version with its build number,
        // and the device version, which reads unknown here.
        assertTrue(body, body.contains("USER ID: " + mApi.currentUser().getUserId())
                && body.contains("MODEL: ") && body.contains("APP VERSION: 1.0 (1)\n") && body.contains("TRACE VERSION: unknown"));
        // The stream extra is a file Uri to a zip, and the log written above must be an entry in
        // it.
        ZipFile zip = new ZipFile(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertNotNull(zip.getEntry("trace.log"));
        zip.close();
    }

    @Test
    public void outsidePagesOpenTheConfiguredAddresses() throws Exception {
        openApp();
        // Posted on the EventBus the way in-app links are. The browser start arrives
        // asynchronously, so it is polled with peek, which leaves the intent for nextStarted to
        // take.
        EventBus.getDefault().post(new NavigationEvent().path("/webpage/gettrace").build());
        waitFor("the browser", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent view = Shadows.shadowOf(mActivity).peekNextStartedActivity();
                return view != null && Intent.ACTION_VIEW.equals(view.getAction());
            }
        });
        assertEquals(mActivity.getString(R.string.get_trace_url), nextStarted().getDataString());
        // The learn-more button opens its fixed address directly.
        mActivity.findViewById(R.id.btn_learn_more_trace).performClick();
        assertEquals("http://www.learnmore.example", nextStarted().getDataString());
        mActivity.findViewById(R.id.controls_power_save_layout).performClick();
        // The power-save dialog's neutral button opens the GPS help page; idling the looper runs
        // that posted start.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(mActivity.getString(R.string.gpshelp_url), nextStarted().getDataString());
    }
}
