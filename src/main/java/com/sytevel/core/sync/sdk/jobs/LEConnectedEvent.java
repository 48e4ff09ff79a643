package com.sytevel.core.sync.sdk.jobs;

/**
 * Posted by the LE manager once the device is connected and its services are discovered.
 */
public class LEConnectedEvent {
}
