/*
 * Callback receiving one camera request's result; CameraSyncManager invokes it on the UI thread.
 */
package com.dorrevex.android.common.gopro;

public interface CameraSyncHttpHandler {
    void onComplete(CameraSyncResponse response);
}
