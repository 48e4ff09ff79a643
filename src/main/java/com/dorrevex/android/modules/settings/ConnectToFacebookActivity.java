/*
 * Runs a Facebook login behind a blank colored layout and reports the outcome to the launching
 * activity through its result code. onCreate initializes the SDK and registers a login callback.
 * onResume starts a read-permission or a publish-permission login, chosen by intent extras.
 * onActivityResult hands the login screen's reply to the callback manager. On success the profile
 * is fetched with a Graph "me" request, the token is saved in app settings and posted to the
 * server, and the activity finishes with 4343; cancel or error finishes with 4344.
 */
package com.dorrevex.android.modules.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.trace.lib.NetworkInteractor;
import com.sytevel.trace.lib.NetworkInteractorListener;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class ConnectToFacebookActivity extends AppCompatActivity {
    /**
     * Receives login replies forwarded from onActivityResult and dispatches them to the callback
     * registered in onCreate.
     */
    CallbackManager callbackManager;
    /**
     * Both flags come from intent extras; when both are true, adding_facebook wins in onResume.
     */
    private boolean addingFacebook = false;
    private boolean addingWritePermissions = false;
    private NetworkInteractor interactor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before CallbackManager and LoginManager are used below.
        FacebookSdk.sdkInitialize(getApplicationContext());
        LinearLayout ll = new LinearLayout(this);
        ll.setBackgroundColor(getResources().getColor(R.color.light_background_color));
        setContentView(ll);
        setTitle("Connect to Facebook");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Connect to Facebook");
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        callbackManager = CallbackManager.Factory.create();
        // Success continues to the profile fetch; cancel and error both end the screen through
        // authFailed.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getFacebookUserData();
                    }

                    @Override
                    public void onCancel() {
                        authFailed();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        authFailed();
                    }
                });
        // Missing extras default to false; with both false, onResume starts no login and the
        // screen stays open.
        addingFacebook = getIntent().getBooleanExtra("adding_facebook", false);
        addingWritePermissions = getIntent().getBooleanExtra("adding_write_permissions", false);
    }

    @Override
    public void onResume() {
        super.onResume();

        ARAnalytics.track(this, "PAGE_FACEBOOK_CONNECT");

        // Access Facebook data from user info
        if (addingFacebook)
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "basic_info"));
        else if (addingWritePermissions)
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("offline_access", "publish_stream","user_photos","publish_checkins","photo_upload"));

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the login callback registered in onCreate never fires, so the
        // screen never finishes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    public void getFacebookUserData() {
        // Asks Graph for the current user with the fields listed below; the callback passes the
        // whole response on, not the parsed object.
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        makeARLoginRequest(response);
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,birthday,gender,email,name,link,locale,first_name,last_name");
        request.setParameters(parameters);
        // Runs asynchronously; onCompleted later drives makeARLoginRequest.
        request.executeAsync();
    }

    public void makeARLoginRequest(GraphResponse user) {
        // A response without an id yields an empty string rather than null.
        String facebookId = user.getJSONObject().optString("id", "");
        String fbToken = AccessToken.getCurrentAccessToken().getToken();
        // The token and the connected flag are written to settings before the server post is made.
        AppConfig.getApiInstance().setStringSettingForKey("facebook_token", fbToken);
        AppConfig.getApiInstance().setBoolSettingsForKey("is_facebook_connected", true);

        HashMap<String, String> params = new HashMap<>();
        params.put("facebook_id", facebookId);
        params.put("facebook_token", fbToken);

        // The listener's body is empty, so the post's outcome does not change the result set by
        // authComplete.
        interactor = AppConfig.getApiInstance().createNetworkInteractor(new NetworkInteractorListener() {
            @Override
            public void onNetworkRequestCompleted(boolean success, String requestPath, String requestMethod) {

            }
        });
        interactor.makePostRequest("users/self/credentials/facebook", params);
        authComplete();
    }


    public void authFailed() {
        // This can be reached from SDK callbacks, so setResult and finish are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                setResult(4344);
                finish();
            }
        });
    }

    public void authComplete() {
        runOnUiThread(new Runnable() {
            public void run() {
                setResult(4343);
                finish();
            }
        });
    }
}
