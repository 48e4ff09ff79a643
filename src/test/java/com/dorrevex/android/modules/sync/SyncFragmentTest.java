/*
 * Robolectric tests that drive the sync screen against a simulated trace device and web service
 * held by DeviceJobRig. Each test seeds the rig's device or web-service store, opens the app on
 * the sync screen, acts through the UI or the job queue, and then polls with rig.waitFor until a
 * Condition holds. Its assertions then check the device state and the store. A new rig is built
 * before each test and torn down after it. The sync field is set only once a test has opened the
 * main activity.
 */
package com.dorrevex.android.modules.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevex.android.MainActivity;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.tutorial.TutorialActivity;
import com.dorrevex.android.modules.tutorial.TutorialSuccess;
import com.dorrevex.stubs.device.TraceDeviceShadow;
import com.dorrevex.stubs.device.TraceDeviceStub;
import com.dorrevex.stubs.webservice.WebServiceStore;
import com.dorrevex.stubs.webservice.WebServiceStub;
import com.sytevel.core.jobqueue.Job;
import com.sytevel.core.jobqueue.JobManager;
import com.sytevel.core.jobqueue.JobManagerListener;
import com.sytevel.core.sync.sdk.TRCBluetoothLEManager;
import com.sytevel.core.sync.sdk.jobs.LEDisconnectJob;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * The shadow listed in Config is applied for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TraceDeviceShadow.class)
public class SyncFragmentTest {
    /**
     * Recreated for every test, so device files, firmware and store contents start over each time.
     */
    private DeviceJobRig rig;
    private SyncFragment sync;

    @Before
    public void setUp() throws Exception {
        rig = new DeviceJobRig();
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, even one whose assertion threw, so the rig's teardown
        // is never skipped.
        rig.tearDown();
    }

    /** Logs in with the device paired and opens the app, which starts on the sync screen. */
    private void openSyncScreen() {
        rig.logIn(true, true);
        // Robolectric's setup() takes the activity through create, start and resume, so the sync
        // fragment is attached to R.id.content before the lookup.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync = (SyncFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Null-safe because conditions may poll before a fragment has a view. isShown also needs every
     * ancestor to be visible.
     */
    private boolean shown(View view) {
        return view != null && view.isShown();
    }

    @Test
    public void syncAfterPairingInTheTutorialDownloadsVerifiesAndUploadsTheDeviceSessionAsAVisit() {
        rig.device.setFirmwareVersion(2, 0, 0);
        // The argument is an epoch-millisecond timestamp handed to verbierRun to build the file's
        // contents.
        rig.device.addFile("data0001.trc", DeviceJobRig.verbierRun(1770717600000L));
        rig.logIn(true, false);
        ActivityController<TutorialActivity> tutorial = rig.openTutorialConnectPage();
        // waitFor returns false rather than throwing if the condition never holds, so assertTrue
        // turns a timeout into a failure carrying this label.
        assertTrue("paired", rig.waitFor(DeviceJobRig.onPage(tutorial.get(), TutorialSuccess.class)));
        // The tutorial's last page ends it: it pauses as the main screen opens on the sync screen.
        tutorial.get().completeTutorial();
        tutorial.pause();
        // The rig starts the main activity from the intent the tutorial launched. The tutorial is
        // then stopped and destroyed to finish its lifecycle.
        MainActivity main = rig.startMainActivity(shadowOf(tutorial.get()).getNextStartedActivity());
        tutorial.stop().destroy();
        sync = (SyncFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);

        // the user taps once the status reads are in, the device's classic address among them
        assertTrue("pending card", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return "1".equals(sync.traceStatusFragment.btnMain.getText().toString())
                        && sync.traceDevice.getEdrAddress() != null;
            }
        }));
        assertEquals(sync.getString(R.string.main_files_pending), sync.traceStatusFragment.txtTitle.getText().toString());
        tapSyncAndChooseTheFirstSport();

        assertTrue("sync complete and uploaded", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                // Both must hold: the completed card is on screen and the store has received
                // exactly one visit.
                return shown(sync.traceCompletedFragment.getView()) && WebServiceStub.store().visits().size() == 1;
            }
        }));
        WebServiceStore.VisitRecord visit = WebServiceStub.store().visits().get(0);
        assertEquals("trace", visit.deviceType);
        // The device held data0001.trc, but the uploaded visit is expected to be named with a .trz
        // ending.
        assertTrue(visit.fileName.endsWith("data0001.trz"));
        // The device's file list must be empty once the session has been downloaded.
        assertTrue(rig.device.files().isEmpty());
    }

    /**
     * Taps the main button, which should open the sport dialog. The latest dialog is assumed to be
     * that one: its first list item is checked and OK confirms it.
     */
    private void tapSyncAndChooseTheFirstSport() {
        sync.traceStatusFragment.btnMain.performClick();
        Dialog sport = ShadowDialog.getLatestDialog();
        ((ListView) sport.findViewById(R.id.subsport_listview)).setItemChecked(0, true);
        sport.findViewById(R.id.subsport_ok_btn).performClick();
    }

    @Test
    public void syncTappedBeforeTheDeviceAddressIsKnownReadsItAndDownloadsOverSpp() {
        rig.device.setFirmwareVersion(2, 0, 0);
        rig.device.addFile("data0001.trc", DeviceJobRig.verbierRun(1770717600000L));
        openSyncScreen();
        assertTrue("pending card", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return "1".equals(sync.traceStatusFragment.btnMain.getText().toString())
                        && sync.traceDevice.getEdrAddress() != null;
            }
        }));
        // as when the tap comes before the status read of the classic address is in
        sync.traceDevice.setEdrAddress(null);
        tapSyncAndChooseTheFirstSport();

        assertTrue("downloaded", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return rig.device.files().isEmpty();
            }
        }));
    }

    @Test
    public void aDisconnectJobLeavesTheEventBusWhenItCompletes() {
        // A one-element array lets the anonymous listener write a result the test can read, since
        // captured locals must be effectively final.
        final boolean[] completed = new boolean[1];
        JobManager jobs = new JobManager("disconnect", rig.app);
        jobs.registerListener(new JobManagerListener() {
            @Override
            public void onJobCompleted(Job job, boolean success) {
                // A failed job leaves the flag false, so waitFor times out and the assertion
                // reports "completed".
                completed[0] = success;
            }

            @Override
            public void onCompletedAllJobs() {
            }
        });
        LEDisconnectJob disconnect = new LEDisconnectJob(new TRCBluetoothLEManager(rig.app));
        jobs.addJob(disconnect);

        assertTrue("completed", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return completed[0];
            }
        }));
        // Once the job has completed, it must no longer be registered with the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(disconnect));
    }

    @Test
    public void recordButtonsStartAndStopTheDeviceAndFollowItsStatus() {
        rig.device.setFirmwareVersion(2, 0, 0);
        openSyncScreen();
        // Held in a final local so the anonymous conditions below can capture it.
        final TraceControlsFragment controls = sync.traceControlsFragment;
        assertTrue("idle controls", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return shown(controls.btnRecording);
            }
        }));

        controls.btnRecording.performClick();
        assertTrue("recording", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return shown(controls.btnStopRecording) && !shown(controls.btnRecording);
            }
        }));
        // Checked after the UI settles, so the button swap and the device status agree.
        assertEquals(TraceDeviceStub.STATUS_RECORDING, rig.device.status());

        controls.btnStopRecording.performClick();
        assertTrue("idle again", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return shown(controls.btnRecording) && !shown(controls.btnStopRecording);
            }
        }));
        assertEquals(TraceDeviceStub.STATUS_IDLE, rig.device.status());
    }

    @Test
    public void newerFirmwareIsDownloadedCheckedUploadedOverSppAndTheDeviceRebooted() {
        // Clearing the store makes the "2.1.0" release the only firmware on offer.
        WebServiceStub.store().clearFirmware();
        WebServiceStore.Firmware release = WebServiceStub.store().addFirmware("v3", "2.1.0", "");
        openSyncScreen();
        assertTrue("update prompt", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                return sync.promptFirmwareUpdateDialog != null && sync.promptFirmwareUpdateDialog.isShowing();
            }
        }));
        // The positive button accepts the update and starts the download and upload.
        sync.promptFirmwareUpdateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue("update complete", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                // Waits for the completion dialog and for the device to report 2.1.0, so the
                // checks below run after the upload and the version change.
                return sync.firmwareUpdatedDialog != null && sync.firmwareUpdatedDialog.isShowing()
                        && "2.1.0".equals(rig.device.firmwareVersion());
            }
        }));
        AlertDialog done = sync.firmwareUpdatedDialog;
        assertEquals(sync.getString(R.string.main_firmware_update_complete_body),
                ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        Map<String, byte[]> uploaded = rig.device.firmwareFiles();
        // The firmware and boot images stored on the device, looked up by their file names, must
        // match the release's bytes exactly. The device must also have rebooted exactly once.
        assertArrayEquals(release.file, uploaded.get(release.fileName));
        assertArrayEquals(release.boot, uploaded.get(release.bootFileName));
        assertEquals(1, rig.device.reboots());
    }
}
