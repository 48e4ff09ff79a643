package com.sytevel.core.sync.sdk;

/**
 * Sync callbacks (progress, file, started, completed, failed) arrive on the main thread through
 * TRCManager's event handler. The other callbacks come from the service listener.
 */
public interface TRCManagerDelegate {
    /**
     * Indicates the progress of the current session
     */
    void traceManagerSyncingSession(TRCManager traceManager, Integer sessionsRemaining, Integer totalSessions, double progress);

    /**
     * Indicates that a session has been downloaded
     */
    void traceManagerDidSyncFile(TRCManager traceManager, String sessionName);

    /**
     * Indicates that the sync has been started
     */
    void traceManagerStartedSync(TRCManager traceManager);

    /**
     * Indicates that the sync has finished
     */
    void traceManagerCompletedSync(TRCManager traceManager, Integer totalSessions);

    /**
     * Indicates that there is an error on the sync
     */
    void traceManagerSyncFailed(TRCManager traceManager);

    /**
     * Connection status
     */
    void traceManagerDidConnectToTrace(TRCManager traceManager, TRCDevice traceDevice);

    void traceManagerDidDisconnectFromTrace(TRCManager traceManager, TRCDevice traceDevice);

    void traceManagerDidUpdateProperty(TRCManager traceManager, TRCDevice traceDevice, String propertyName);

    void traceManagerFirmwareUpdated(TRCManager traceManager, boolean success);

    /**
     * Called after each successful bind and service initialization, once this delegate is attached
     * as a listener.
     */
    void traceManagerTraceServiceReady(TRCManager traceManager);

    /**
     * AGPS process announcements
     */
    void traceManagerStartedAGPS(TRCManager traceManager);

    void traceManagerAGPSComplete(TRCManager traceManager, boolean success);
}
