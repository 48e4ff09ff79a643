/*
 * Sends the device's Firebase push token to the server whenever Firebase issues a new one.
 * onTokenRefresh reads the current token and passes it to the static registerGcmToken, which other
 * code can also call with any Context. registerGcmToken stores the token as a setting and posts it
 * through one shared network interactor, whose listener only logs whether the request succeeded.
 */
package com.dorrevex.android.common.service;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevex.android.common.AppConfig;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.sytevel.core.util.ExLog;
import com.sytevel.trace.lib.Api;
import com.sytevel.trace.lib.NetworkInteractor;
import com.sytevel.trace.lib.NetworkInteractorListener;
import com.sytevel.util.CLogImpl;

import java.util.HashMap;

public class GCMFirebaseInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Created lazily on the first non-empty token and then reused, so every later registration
     * reports through the same logging listener.
     */
    private static NetworkInteractor interactor;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        registerGcmToken(refreshedToken, getApplicationContext());
    }

    public static void registerGcmToken(String refreshedToken, Context context) {
        ExLog.log.info("Firebase: Refreshed GCM token: " + refreshedToken);

        final Api api = AppConfig.getInstance(context).getApi();

        // A null or empty token is only logged. Nothing is stored and no request is sent.
        if (!TextUtils.isEmpty(refreshedToken)) {
            if (interactor == null) {
                interactor = api.createNetworkInteractor(new NetworkInteractorListener() {
                    @Override
                    public void onNetworkRequestCompleted(boolean success, String requestPath, String requestMethod) {
                        if (success) {
                            ExLog.log.info("Firebase: Refreshed GCM token sent to the server");
                        } else {
                            ExLog.log.warn("Firebase: Refreshed GCM token was failed to send to the server");
                        }
                    }
                });
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("registration_id", refreshedToken);

            // The token is saved locally before the request is made, so the setting holds it
            // whether or not the post succeeds.
            api.setStringSettingForKey("gms_notification_token", refreshedToken);
            interactor.makePostRequest("users/self/android/notifications/register", params);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up logging when the service is created, before any token callback writes through
        // ExLog.
        ExLog.initLog(this, new CLogImpl());
    }
}
