// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing is fetched: a me-request answers on the main looper with a JSON object holding the
 * token's user id and, of the fields asked for, those that a test set for that user.
 */
public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters;

    private static final Map<String, JSONObject> sUserFields = new HashMap<String, JSONObject>();

    /**
     * A test's own call: the profile fields, such as email, first_name and last_name, of a user.
     */
    public static synchronized void setUserFields(String userId, JSONObject fields) {
        sUserFields.put(userId, fields);
    }

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /**
     * Returns nothing, unlike the Facebook SDK, whose executeAsync returns the
     * GraphRequestAsyncTask that runs the request.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                if (mAccessToken != null && mAccessToken.getUserId() != null) {
                    JSONObject user;
                    synchronized (GraphRequest.class) {
                        user = sUserFields.get(mAccessToken.getUserId());
                    }
                    String fields = mParameters != null ? mParameters.getString("fields", "") : "";
                    try {
                        object.put("id", mAccessToken.getUserId());
                        for (String field : fields.split(",")) {
                            if (user != null && user.has(field)) {
                                object.put(field, user.get(field));
                            }
                        }
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (mCallback != null) {
                    // The response carries only this object and never an error, while the Facebook
                    // SDK reports request failures through the response.
                    mCallback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
