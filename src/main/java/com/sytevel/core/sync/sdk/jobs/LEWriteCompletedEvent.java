/*
 * Carries a write's characteristic and outcome to EventBus subscribers; success is false both when
 * the device rejected the write and when it never started.
 */
package com.sytevel.core.sync.sdk.jobs;

import java.util.UUID;

/**
 * Posted by the LE manager when a characteristic write has finished.
 */
public class LEWriteCompletedEvent {
    private UUID characteristicUUID;
    private boolean success;

    public LEWriteCompletedEvent(UUID characteristicUUID, boolean success) {
        this.characteristicUUID = characteristicUUID;
        this.success = success;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public boolean isSuccess() {
        return success;
    }
}
