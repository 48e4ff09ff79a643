// Stand-in for the Facebook SDK because it is not served here.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing is fetched: a me-request answers on the main looper with a JSON object holding the
 * token's user id.
 */
public class GraphRequest {

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters;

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

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject object = new JSONObject();
                if (mAccessToken != null && mAccessToken.getUserId() != null) {
                    try {
                        object.put("id", mAccessToken.getUserId());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
                if (mCallback != null) {
                    mCallback.onCompleted(object, new GraphResponse(object));
                }
            }
        });
    }

    public interface GraphJSONObjectCallback {

        void onCompleted(JSONObject object, GraphResponse response);
    }
}
