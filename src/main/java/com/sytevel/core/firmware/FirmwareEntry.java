/*
 * Holds one firmware release read from JSON and decides whether it suits a given device. parseJSON
 * fills the public fields from a JsonObject. isOurHardware then checks the device's hardware
 * string against the entry's hardware tag, and isNewVersion checks the device's current version
 * against this entry's version, minimum allowed version and excluded versions. Both version
 * helpers pack "major.minor.patch" strings into one number before comparing.
 */
package com.sytevel.core.firmware;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class FirmwareEntry {

    public String version;
    public String url;
    public String hardware;
    public String systemFileName;
    public String systemHash;
    public String bootFileName;
    public String bootHash;
    public String minAllowedVersion;
    public String[] excludedVersions;

    public boolean isOurHardware(String arHardwareVersion) {
        boolean result;

        // Strings shorter than 10 characters never match; otherwise the second character is
        // prefixed with "v", so "x3abcdefgh" gives "v3", which must equal hardware exactly.
        if(!TextUtils.isEmpty(arHardwareVersion) && arHardwareVersion.length() >= 10) {
            String hVersion = "v" + arHardwareVersion.substring(1, 2);
            result = hardware.equals(hVersion);
        }
        else
            result = false;

        return result;
    }

    public boolean isNewVersion(String arActualVersion) {
        boolean result = false;

        // Offered only when the device is strictly above minAllowedVersion (if one is set) and
        // strictly below version; e.g. with min "1.0.0", version "1.2.0" and device "1.1.5", both
        // checks are true.
        if (!TextUtils.isEmpty(arActualVersion) && !TextUtils.isEmpty(version)
                && (TextUtils.isEmpty(minAllowedVersion) || isVersionChanged(minAllowedVersion, arActualVersion))
                && isVersionChanged(arActualVersion, version)) {

            boolean publish = true;
            // A device version listed in excludedVersions suppresses the offer even when it passed
            // the range checks.
            if(excludedVersions != null) {
                for(String excludedVersion : excludedVersions) {
                    if(isSameVersion(arActualVersion, excludedVersion)) {
                        publish = false;
                        break;
                    }
                }
            }
            if(publish)
                result = true;
        }

        return result;
    }

    public static boolean isVersionChanged(String arCurrentFirmwareVersion, String arLatestVersionNumber) {
        boolean result = false;
        String[] cvp = arCurrentFirmwareVersion.split("\\.");
        String[] lvp = arLatestVersionNumber.split("\\.");

        // Versions without exactly three dot-separated parts give false; a non-numeric part makes
        // parseInt throw NumberFormatException to the caller.
        if (cvp.length == 3 && lvp.length == 3) {
            // For example "1.2.3" becomes 1*1000000 + 2*1000 + 3 = 1002003.
            long current = Integer.parseInt(cvp[0]) * 1000000L + Integer.parseInt(cvp[1]) * 1000L + Integer.parseInt(cvp[2]);
            long latest = Integer.parseInt(lvp[0]) * 1000000L + Integer.parseInt(lvp[1]) * 1000L + Integer.parseInt(lvp[2]);

            if(latest > current) {
                result = true;
            }
        }

        return result;
    }

    public static boolean isSameVersion(String arCurrentFirmwareVersion, String arLatestVersionNumber) {
        boolean result = false;
        String[] cvp = arCurrentFirmwareVersion.split("\\.");
        String[] lvp = arLatestVersionNumber.split("\\.");

        if (cvp.length == 3 && lvp.length == 3) {
            long current = Integer.parseInt(cvp[0]) * 1000000L + Integer.parseInt(cvp[1]) * 1000L + Integer.parseInt(cvp[2]);
            long latest = Integer.parseInt(lvp[0]) * 1000000L + Integer.parseInt(lvp[1]) * 1000L + Integer.parseInt(lvp[2]);

            if(latest == current) {
                result = true;
            }
        }

        return result;
    }

    public boolean parseJSON(JsonObject json) {
        boolean result;
        // A missing required key (version, url, hardware, file, file_hash) makes get return null,
        // so getAsString throws and the method returns false; fields assigned before the failure
        // keep their new values.
        try {
            version = json.get("version").getAsString();
            url = json.get("url").getAsString();
            hardware = json.get("hardware").getAsString();

            systemFileName = json.get("file").getAsString();
            systemHash = json.get("file_hash").getAsString();

            // boot_hash is read only when boot is present, and must then exist too.
            if(json.has("boot")) {
                bootFileName = json.get("boot").getAsString();
                bootHash = json.get("boot_hash").getAsString();
            }
            if(json.has("min_firmware_version")) {
                minAllowedVersion = json.get("min_firmware_version").getAsString();
            }
            if(json.has("excluded_firmware")) {
                JsonArray excluded = json.getAsJsonArray("excluded_firmware");
                excludedVersions = new String[excluded.size()];
                for(int i = 0; i < excluded.size(); ++i) {
                    excludedVersions[i] = excluded.get(i).getAsString();
                }
            }
            result = true;
        }
        catch (Exception e) {
            e.printStackTrace();

            result = false;
        }

        return result;
    }
}
