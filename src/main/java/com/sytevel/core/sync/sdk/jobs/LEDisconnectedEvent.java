package com.sytevel.core.sync.sdk.jobs;

/**
 * Posted by the LE manager when the link to the device is lost or closed.
 */
public class LEDisconnectedEvent {
}
