/*
 * Runs SntpClient.sync against a local SntpResponder whose clock is one hour ahead, and checks
 * that the client's offset from the system clock settles at that skew. sync returns before the
 * exchange finishes, so the test polls. The responder is closed in finally, so its socket is
 * released even when the test fails.
 */
package com.sytevel.core.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrevex.stubs.SntpResponder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
    /**
     * 3,600,000 ms, so the responder's clock is one hour ahead.
     */
    private static final long SERVER_SKEW_MS = 3600000L;

    @Test
    public void syncAdoptsTheServerClockGivenAsHostAndPort() throws Exception {
        SntpResponder responder = new SntpResponder(0, SERVER_SKEW_MS);
        try {
            // Host and port go together in one string; the port comes from the responder.
            SntpClient.sync("127.0.0.1:" + responder.getPort());

            // sync answers on its own thread; wait up to 5 s for the new offset.
            for (int i = 0; i < 100 && !(responder.getRequestCount() > 0 && SntpClient.isSynced()
                    && Math.abs(offset() - SERVER_SKEW_MS) < 1000); i++) {
                Thread.sleep(50);
            }

            // Exactly one request, so sync does not retry after a good answer.
            assertEquals(1, responder.getRequestCount());
            assertTrue(SntpClient.isSynced());
            assertEquals(SERVER_SKEW_MS, offset(), 1000);
        } finally {
            responder.close();
        }
    }

    /**
     * Reads the two clocks one after the other; the gap between the reads is why the checks allow
     * 1000 ms.
     */
    private static long offset() {
        return SntpClient.currentTimeMillis() - System.currentTimeMillis();
    }
}
