/*
 * Parses a firmware listing that has no success envelope. processResponse treats any JSON object
 * root as success and passes the whole root to processResponseDataObject. That method clears
 * success when last_updated_at is missing, empty or unparseable; otherwise it turns each element
 * of the firmware array into a FirmwareEntry and keeps those whose parseJSON returns true.
 */
package com.sytevel.core.webservice.responses;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytevel.core.firmware.FirmwareEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TraceFirmwareResponse extends Response {

    public List<FirmwareEntry> firmwareEntries;

    public String latestVersionNumber = null;
    public String latestVersionUrl = null;

    public String lastUpdateAtString;
    public Date lastUpdateAt;

    public JsonArray firmwares;

    public TraceFirmwareResponse() {
        firmwareEntries = new ArrayList<>();
    }

    @Override
    public void processResponse(String strJson) {

        if(strJson != null) {
            try {
                Gson gson = new Gson();
                JsonElement element = gson.fromJson(strJson, JsonElement.class);
                JsonObject root = element.getAsJsonObject();

                // No success member is read here. The flag can only be lowered afterwards by
                // processResponseDataObject.
                this.success = (root != null);

                processResponseDataObject(root);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void processResponseDataObject(JsonObject jsonData) {

        this.lastUpdateAtString = getString(jsonData, "last_updated_at", "");

        if(TextUtils.isEmpty(this.lastUpdateAtString)){
            this.success = false;
        }
        else {
            // This format uses the default time zone and locale. A parse failure sets success
            // false and returns before the firmware list is read.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                this.lastUpdateAt = dateFormat.parse(this.lastUpdateAtString);
            } catch (Exception e) {
                this.success = false;
                return;
            }

            // Parsing firmware list
            firmwares = getJsonArray(jsonData, "firmware");
            for(int index = 0; index < firmwares.size(); ++index) {
                JsonObject jsonObject = firmwares.get(index).getAsJsonObject();
                FirmwareEntry firmwareEntry = new FirmwareEntry();
                if(firmwareEntry.parseJSON(jsonObject)) {
                    // firmwareEntries is only assigned in the constructor, so parsing a second
                    // reply on the same instance appends to the entries already held.
                    firmwareEntries.add(firmwareEntry);
                }
            }
        }
    }


}
