/*
 * Carries one sync update from producer to display. Fields are set only by the two constructors
 * and have no setters, so an event never changes after it is built. Callers pick the constructor
 * by event type and read the fields that type fills.
 */
package com.sytevel.models;

/**
 * Progress of a sync from the device. Types: 1 started, 2 progress, 3 completed, 4 failed,
 * 5 file synced (only the file is set).
 */
public class TraceSyncEvent {
    private int eventType;
    private int progress;
    private Integer sessionsRemaining;
    private Integer totalSessions;
    private String file;

    /**
     * Only eventType and file are set here, so progress reads 0 and both session counts read null.
     */
    public TraceSyncEvent(int eventType, String file) {
        this.eventType = eventType;
        this.file = file;
    }

    /**
     * The byte counts are not kept: only the percentage is shown. The session counts are boxed
     * because the device may not have reported them yet.
     */
    public TraceSyncEvent(int eventType, int progress, long totalSize, long totalDownloaded,
                          Integer sessionsRemaining, Integer totalSessions) {
        // The file stays null on this path, so callers should read getFile only for events built
        // with the other constructor.
        this.eventType = eventType;
        this.progress = progress;
        this.sessionsRemaining = sessionsRemaining;
        this.totalSessions = totalSessions;
    }

    public int getEventType() {
        return eventType;
    }

    public int getProgress() {
        return progress;
    }

    public Integer getSessionsRemaining() {
        return sessionsRemaining;
    }

    public Integer getTotalSessions() {
        return totalSessions;
    }

    public String getFile() {
        return file;
    }
}
