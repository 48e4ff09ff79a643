/*
 * Splits a batched reply whose data is an array of per-request envelopes. Each element's data goes
 * to the Response at the same index in responses, so that list must be filled in batch order
 * before parsing.
 */
package com.sytevel.core.webservice.responses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class BatchResponse extends Response {

    public ArrayList<Response> responses = new ArrayList<>();

    @Override
    public void processResponseDataArray(JsonArray jsonData) {
        if(jsonData != null){
            for(int index = 0; index < jsonData.size(); ++index) {
                try {
                    Response response = responses.get(index);

                    JsonObject resp = jsonData.get(index).getAsJsonObject();
                    // The batch's own validJson and success are overwritten by each element, and
                    // an element with no success field keeps the previous value. Any exception,
                    // such as a missing entry in responses, is printed and the loop goes on with
                    // the next index.
                    this.validJson = (resp != null);
                    if ((this.validJson) && (resp != null)) {
                        if (resp.has("success")) {
                            this.success = getBool(resp, "success", false);
                        }
                    }

                    if (this.success) {
                        JsonElement data = resp.get("data");
                        if (data.isJsonArray()) {
                            response.processResponseDataArray(data.getAsJsonArray());
                        } else if (data.isJsonObject()) {
                            response.processResponseDataObject(data.getAsJsonObject());
                        }
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
