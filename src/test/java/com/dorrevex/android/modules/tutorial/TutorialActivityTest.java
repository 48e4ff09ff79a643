/*
 * Robolectric tests of the tutorial's device pairing against the stubbed device. One test pairs,
 * checks the stored pairing settings, then follows the LED demo until the device lights; the other
 * stops the device so the connect attempt times out onto the fail page. setUp logs in without a
 * paired device, and each test opens the connect page through the rig and polls the current page
 * with onPage conditions.
 */
package com.dorrevex.android.modules.tutorial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevex.android.modules.sync.DeviceJobRig;
import com.dorrevex.stubs.device.TraceDeviceShadow;
import com.sytevel.core.sync.sdk.TRCSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TraceDeviceShadow.class)
public class TutorialActivityTest {
    private DeviceJobRig rig;
    private TutorialActivity tutorial;

    @Before
    public void setUp() throws Exception {
        rig = new DeviceJobRig();
        // Logs in with no paired device, so the connect page has something to pair.
        rig.logIn(true, false);
    }

    @After
    public void tearDown() {
        rig.tearDown();
    }

    private void openConnectPage() {
        tutorial = rig.openTutorialConnectPage().get();
    }

    /**
     * Returns the tutorial's current page, whose actionButton the tests press.
     */
    private TutorialPage page() {
        return DeviceJobRig.page(tutorial);
    }

    private DeviceJobRig.Condition onPage(Class<? extends TutorialPage> pageClass) {
        return DeviceJobRig.onPage(tutorial, pageClass);
    }

    @Test
    public void pairingWithTheDeviceSucceedsAndTheAppThenRecordsWithIt() {
        openConnectPage();

        assertTrue("success page", rig.waitFor(onPage(TutorialSuccess.class)));
        // Pairing stores both flags: that a device was paired and that new sessions use it.
        assertTrue(rig.api.getSettingBoolForKey("setting_has_paired_trace"));
        assertTrue(rig.api.getSettingBoolForKey("use_trace_for_new_session"));

        // the LED demo that follows lights the paired device
        page().actionButton.performClick();
        // The success page's action button moves on to the solid-yellow LED page.
        assertTrue(rig.waitFor(onPage(TutorialSolidYellow.class)));
        assertTrue("LED", rig.waitFor(new DeviceJobRig.Condition() {
            @Override
            public boolean met() {
                // The stub remembers the last LED mode it was sent, which is compared with the SDK
                // constant.
                return rig.device.led() == TRCSDK.TRACE_LED_YELLOW_SOLID;
            }
        }));
    }

    @Test
    public void aDeviceOutOfReachShowsTheFailPage() {
        // Stopping the stub before the page opens leaves no device in reach.
        rig.device.stop();
        openConnectPage();

        // the connect attempt gives up after 30 s
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        // The looper was advanced 31 s, one past the 30 s give-up time, so the timeout has already
        // fired before polling starts.
        assertTrue("fail page", rig.waitFor(onPage(TutorialFail.class)));
        // A failed attempt leaves the paired flag false.
        assertFalse(rig.api.getSettingBoolForKey("setting_has_paired_trace"));
    }
}
