/*
 * Receives firmware results: file lists (null when none) and newly available version strings.
 */
package com.dorrevex.android.modules.sync.utils;

import java.io.File;
import java.util.List;

public interface TraceFirmwareManagerListener {
    public void traceFirmwareDownloadAvailable(List<File> files);
    public void traceFirmwareUpdateAvailable(String version);
}
