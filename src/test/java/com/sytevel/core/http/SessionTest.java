/*
 * Checks how Session builds URLs once the scheme and host are set statically. Also checks that the
 * hand-written com.sytevel.core.R gives the same resource id and string as the generated app R.
 */
package com.sytevel.core.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void urlsJoinHostEndpointAndEncodedQueryUnlessThePathIsAbsolute() {
        // Scheme and host are static, so they stay set for later tests in the same process.
        Session.setScheme("http");
        Session.setHost("127.0.0.1:18080");
        ARParams params = new ARParams();
        params.add("q", "a b");
        // A relative path is joined to the host, and the space is encoded as %20, not as a plus
        // sign.
        assertEquals("http://127.0.0.1:18080/users/search?q=a%20b", Session.getUrl("users/search", params));
        // An absolute URL is kept, but its query is dropped when params is null.
        assertEquals("http://127.0.0.1:18080/track/1.json", Session.getUrl("http://127.0.0.1:18080/track/1.json?x=1", null));
    }

    @Test
    public void handWrittenCoreRNamesTheSameResourcesAsTheAppR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(com.dorrevex.android.core.R.string.app_name, com.sytevel.core.R.string.app_name);
        assertEquals(context.getString(com.dorrevex.android.core.R.string.app_name),
                context.getString(com.sytevel.core.R.string.app_name));
    }
}
