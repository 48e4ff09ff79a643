/*
 * Parses firmware index entries from JSON into FirmwareEntry and checks the two filters an update
 * must pass: isNewVersion against the device's current version and isOurHardware against its
 * hardware string. The entry helper asserts that parseJSON succeeded, so each test starts from a
 * fully parsed entry.
 */
package com.sytevel.core.firmware;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareEntryTest {

    private static FirmwareEntry entry(String json) {
        FirmwareEntry entry = new FirmwareEntry();
        assertTrue(entry.parseJSON(JsonParser.parseString(json).getAsJsonObject()));
        return entry;
    }

    @Test
    public void onlyAStrictlyNewerNumericVersionAboveTheMinimumAndNotExcludedIsOffered() {
        FirmwareEntry release = entry("{\"version\":\"1.10.0\",\"url\":\"u\",\"hardware\":\"v3\",\"file\":\"f\",\"file_hash\":\"h\","
                + "\"min_firmware_version\":\"1.2.0\",\"excluded_firmware\":[\"1.5.1\"]}");
        // 1.9.9 counts as older than 1.10.0, so components are compared as numbers and not as
        // text.
        assertTrue(release.isNewVersion("1.9.9"));
        assertFalse(release.isNewVersion("1.10.0"));
        assertFalse(release.isNewVersion("2.0.0"));
        // A current version equal to the minimum 1.2.0 is refused, so the device must be strictly
        // above it.
        assertFalse(release.isNewVersion("1.2.0"));
        // Refused even though 1.05.1 lies numerically between the minimum and 1.10.0.
        assertFalse(release.isNewVersion("1.05.1"));
        // A two-part version and an empty string are both refused.
        assertFalse(release.isNewVersion("1.9"));
        assertFalse(release.isNewVersion(""));
    }

    @Test
    public void hardwareMatchesOnTheSecondCharacterOfAtLeastTenCharacters() {
        FirmwareEntry release = entry("{\"version\":\"2.0.0\",\"url\":\"u\",\"hardware\":\"v3\",\"file\":\"f\",\"file_hash\":\"h\"}");
        // The entry's hardware v3 matches on the second character, 3. T4 does not match, and an
        // 8-character string is refused for being under ten characters.
        assertTrue(release.isOurHardware("T3-REV-B-0042"));
        assertFalse(release.isOurHardware("T4-REV-B-0042"));
        assertFalse(release.isOurHardware("T3-REV-B"));
    }
}
