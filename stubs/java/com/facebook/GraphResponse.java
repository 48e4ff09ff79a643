// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

import org.json.JSONObject;

/**
 * Holds only the JSON object, unlike the Facebook SDK's response, which also holds any request
 * error.
 */
public class GraphResponse {

    private final JSONObject mJSONObject;

    GraphResponse(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
