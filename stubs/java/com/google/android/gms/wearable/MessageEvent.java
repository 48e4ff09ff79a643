// Stand-in for Google Play services (wearable) because it is not served here.
package com.google.android.gms.wearable;

public interface MessageEvent {

    String getSourceNodeId();

    String getPath();

    byte[] getData();
}
