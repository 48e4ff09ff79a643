// Stand-in for Google Play services (wearable) because it is not served here.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends nothing: every message is kept in SENT_MESSAGES, in order, for a test to read. There the
 * node id of each message is the node it was addressed to.
 */
public class MessageApi {

    public static final List<MessageEvent> SENT_MESSAGES = new CopyOnWriteArrayList<>();

    MessageApi() {
    }

    /**
     * Returns nothing here, where the real call returns a PendingResult.
     */
    public void sendMessage(GoogleApiClient client, final String nodeId, final String path, byte[] data) {
        final byte[] payload = data == null ? null : data.clone();
        SENT_MESSAGES.add(new MessageEvent() {
            @Override
            public String getSourceNodeId() {
                return nodeId;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public byte[] getData() {
                return payload;
            }
        });
    }
}
