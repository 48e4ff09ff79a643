/*
 * Hooks that sync transient fields with the sent fields around a transfer.
 */
package com.sytevel.models.wear;

public interface Transferable {
    void afterReceive();
    void beforeSend();
}
