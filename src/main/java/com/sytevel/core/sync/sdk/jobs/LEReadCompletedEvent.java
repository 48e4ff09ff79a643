/*
 * Carries a read's characteristic and returned bytes to EventBus subscribers; an empty data array
 * marks a read that failed or never started.
 */
package com.sytevel.core.sync.sdk.jobs;

import java.util.UUID;

/**
 * Posted by the LE manager when a characteristic read has returned its value.
 */
public class LEReadCompletedEvent {
    private UUID characteristicUUID;
    private byte[] data;

    public LEReadCompletedEvent(UUID characteristicUUID, byte[] data) {
        this.characteristicUUID = characteristicUUID;
        this.data = data;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getData() {
        return data;
    }
}
