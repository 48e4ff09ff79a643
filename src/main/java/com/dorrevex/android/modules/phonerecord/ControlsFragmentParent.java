package com.dorrevex.android.modules.phonerecord;

/**
 * The activity that hosts ControlsFragment and starts phone recording for it.
 */
public interface ControlsFragmentParent {
    /**
     * Returns true if location permission is already granted; otherwise it asks for it and
     * returns false.
     */
    boolean checkLocationPermissions();

    /**
     * Starts LocationService recording after the permission, GPS and storage checks.
     */
    void startRecording();
}
