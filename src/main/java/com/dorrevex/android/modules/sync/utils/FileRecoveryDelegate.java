/*
 * Callback with a single method that signals a file recovery has finished.
 */
package com.dorrevex.android.modules.sync.utils;

public interface FileRecoveryDelegate {
    public void onFileRecoveryComplete();
}
