package com.dorrevex.android.modules.phonerecord;

/**
 * Marks a screen that takes the recording updates of LocationService. They arrive through
 * EventBus (onEventMainThread for LocationSampleEvent, LocationLoggingStateEvent and
 * TrToolStatsEvent), so the interface itself declares nothing.
 */
public interface ARlocationUpdateHandler {
}
