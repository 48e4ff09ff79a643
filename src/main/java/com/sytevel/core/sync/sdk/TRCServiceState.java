/*
 * Connection phases of the service, from no link through connecting and connected to the busy
 * downloading and updating states.
 */
package com.sytevel.core.sync.sdk;

public enum TRCServiceState {

    TRC_NOCONNECTION,
    TRC_CONNECTING,
    TRC_CONNECTED,
    TRC_CONNECTED_DOWNLOADING,
    TRC_CONNECTED_UPDATING


}
