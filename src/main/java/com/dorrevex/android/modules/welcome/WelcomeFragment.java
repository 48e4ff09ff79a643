/*
 * Runs the logged-out screen in two modes, toggled in place: login shows e-mail and password, and
 * sign up adds name fields and sends a default sport and the locale's country. Form submissions
 * are checked locally, show a progress overlay and go to the LoginHandler, which answers through
 * onAuthenticationCompleted or onAuthenticationFailed. Facebook login goes through LoginManager;
 * its activity result reaches this fragment as an ActivityResultEvent on the EventBus. On success,
 * a Graph request fetches the profile before the token goes to the handler. mSigningUp, fixed when
 * a request starts, picks the wording of the failure dialog.
 */
package com.dorrevex.android.modules.welcome;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.common.BaseFragment;
import com.dorrevex.android.common.models.ActivityResultEvent;
import com.dorrevex.android.core.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.Sport;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * The screen shown while nobody is logged in: log in with e-mail and password, sign up, or log
 * in with Facebook. The work is done by the LoginHandler.
 */
public class WelcomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Used as both the fragment's name and its title.
     */
    public final static String TAG = "Welcome";

    /**
     * Set by newInstance, or by init when the framework recreates the fragment through the empty
     * constructor.
     */
    private LoginHandler mHandler;
    /**
     * Receives the Facebook result that onEventMainThread feeds in.
     */
    private CallbackManager mCallbackManager;
    /**
     * Which form is shown; flipped by the switch-mode text and applied by updateMode.
     */
    private boolean mSignupMode = false;
    // Whether the request in progress is a sign up, for the failure message.
    private boolean mSigningUp = false;

    private EditText mTxtEmail;
    private EditText mTxtPassword;
    private EditText mTxtFirstName;
    private EditText mTxtLastName;
    private View mSignupFields;
    private Button mBtnSubmit;
    private TextView mTxtSwitchMode;
    private View mProgressContainer;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WelcomeFragment() {
    }

    /**
     * Links both ways: the fragment calls the handler, and setOutput lets the handler report back.
     * The handler's input is left to the caller.
     */
    public static WelcomeFragment newInstance(LoginHandler handler) {
        WelcomeFragment fragment = new WelcomeFragment();
        fragment.mHandler = handler;
        handler.setOutput(fragment);
        return fragment;
    }

    /**
     * Builds the handler when the framework recreated the fragment without newInstance.
     */
    private void init() {
        LoginHandler handler = new LoginHandler();
        // The interactor gets the handler as its listener, so authentication results come back to
        // this new handler.
        handler.setInput(AppConfig.getApiInstance().createWelcomeInteractor(handler));
        handler.setOutput(this);
        mHandler = handler;
    }

    @Override
    public String getFragmentName() {
        return TAG;
    }

    @Override
    public String getFragmentTitle() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A handler from newInstance is kept; only a fragment without one builds its own.
        if (mHandler == null) {
            init();
        }

        // The registered callback starts the Graph request on success, only hides progress on
        // cancel, and shows the failure dialog on error.
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        requestFacebookUserData();
                    }

                    @Override
                    public void onCancel() {
                        hideProgress();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        onAuthenticationFailed();
                    }
                });

        // Registered for the whole life of the fragment: the Facebook result comes back through
        // MainActivity.onActivityResult, before the activity resumes.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Paired with the register call in onCreate, so events stop once the fragment is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome, container, false);

        mTxtEmail = (EditText) view.findViewById(R.id.txt_email);
        mTxtPassword = (EditText) view.findViewById(R.id.txt_password);
        mTxtFirstName = (EditText) view.findViewById(R.id.txt_first_name);
        mTxtLastName = (EditText) view.findViewById(R.id.txt_last_name);
        mSignupFields = view.findViewById(R.id.ll_signup_fields);
        mBtnSubmit = (Button) view.findViewById(R.id.btn_submit);
        mTxtSwitchMode = (TextView) view.findViewById(R.id.txt_switch_mode);
        mProgressContainer = view.findViewById(R.id.rlProgress);

        mBtnSubmit.setOnClickListener(this);
        mTxtSwitchMode.setOnClickListener(this);
        view.findViewById(R.id.btn_facebook).setOnClickListener(this);
        view.findViewById(R.id.txt_forgot_password).setOnClickListener(this);

        // The keyboard's done action submits like the button; returning false leaves the editor's
        // default handling in place.
        mTxtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                }
                return false;
            }
        });

        // Applies the current mode to the new views, so a rebuilt view keeps the mode chosen on
        // this instance.
        updateMode();
        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_submit) {
            submit();
        } else if (id == R.id.txt_switch_mode) {
            mSignupMode = !mSignupMode;
            updateMode();
        } else if (id == R.id.btn_facebook) {
            // A Facebook login always gets the login failure wording.
            mSigningUp = false;
            showProgress();
            // Asks for e-mail and public profile read access; the result comes back through
            // onEventMainThread.
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email", "public_profile"));
        } else if (id == R.id.txt_forgot_password) {
            // Opens the password reset page outside the app; nothing on this screen changes.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.skiapp.example/account/send_password_restoration_email"));
            startActivity(intent);
        }
    }

    /**
     * The Facebook login activity's result, re-posted by MainActivity.
     */
    public void onEventMainThread(ActivityResultEvent event) {
        // Every ActivityResultEvent is forwarded, and the callback manager matches it to Facebook
        // by request code.
        mCallbackManager.onActivityResult(event.getRequestCode(), event.getResultCode(), event.getData());
    }

    private void updateMode() {
        mSignupFields.setVisibility(mSignupMode ? View.VISIBLE : View.GONE);
        mBtnSubmit.setText(mSignupMode ? R.string.welcome_signup : R.string.welcome_login);
        mTxtSwitchMode.setText(mSignupMode ? R.string.welcome_switch_to_login : R.string.welcome_switch_to_signup);
    }

    private void submit() {
        if (!validate()) {
            return;
        }
        String email = mTxtEmail.getText().toString().trim();
        // Unlike the other fields, the password is not trimmed, so its spaces are kept.
        String password = mTxtPassword.getText().toString();
        showProgress();
        // Fixed when the request is sent, so toggling the mode while waiting does not change the
        // failure wording.
        mSigningUp = mSignupMode;
        if (mSignupMode) {
            // The same string resource fills both of the Sport's values.
            String sportKey = getString(R.string.app_default_sub_sport);
            // A device locale of en_US gives "US".
            String country = getResources().getConfiguration().locale.getCountry().toUpperCase();
            mHandler.signup(email, password, mTxtFirstName.getText().toString().trim(),
                    mTxtLastName.getText().toString().trim(), new Sport(sportKey, sportKey), country);
        } else {
            mHandler.login(email, password);
        }
    }

    /**
     * Stops at the first bad field with a toast and focuses it, as the tutorial's account pages do.
     */
    private boolean validate() {
        String email = mTxtEmail.getText().toString().trim();
        if (email.equals("")) {
            return invalid(R.string.msg_email_empty, mTxtEmail);
        } else if (!email.matches("(?i)^\\S+@\\S+\\.[a-z]+$")) {
            return invalid(R.string.msg_invalid_email, mTxtEmail);
        }

        String pass = mTxtPassword.getText().toString();
        if (pass.equals("")) {
            return invalid(R.string.error_no_pass, mTxtPassword);
        } else if (pass.length() < 6) {
            return invalid(R.string.error_short_pass, mTxtPassword);
        }

        // Names are checked only in sign up mode, first name before last.
        if (mSignupMode) {
            if (mTxtFirstName.getText().toString().trim().equals("")) {
                return invalid(R.string.error_no_first_name, mTxtFirstName);
            }
            if (mTxtLastName.getText().toString().trim().equals("")) {
                return invalid(R.string.error_no_first_name, mTxtLastName);
            }
        }
        return true;
    }

    /**
     * Always returns false, so each check can return it directly.
     */
    private boolean invalid(int messageId, EditText field) {
        Toast.makeText(getActivity(), getString(messageId), Toast.LENGTH_SHORT).show();
        field.requestFocus();
        return false;
    }

    /**
     * Asks Facebook for the user's name and e-mail, then logs in with them and the token.
     */
    private void requestFacebookUserData() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A success with no current token still ends in the failure dialog, without a request.
        if (accessToken == null) {
            onAuthenticationFailed();
            return;
        }
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Falls back to the response's own JSON when the callback object is
                        // missing.
                        if (object == null && response != null) {
                            object = response.getJSONObject();
                        }
                        if (object == null) {
                            onAuthenticationFailed();
                            return;
                        }
                        // The Graph id is preferred; the token's user id is used when the field is
                        // absent.
                        String fbUserId = object.optString("id", accessToken.getUserId());
                        Log.debug("WelcomeFragment facebook user " + fbUserId);
                        // A missing e-mail or name goes to the handler as an empty string rather
                        // than failing the login.
                        mHandler.loginWithFacebook(object.optString("email", ""),
                                object.optString("first_name", ""),
                                object.optString("last_name", ""),
                                fbUserId, accessToken.getToken());
                    }
                });
        Bundle parameters = new Bundle();
        // Requests only the four fields read in the callback.
        parameters.putString("fields", "id,email,first_name,last_name");
        request.setParameters(parameters);
        // Runs asynchronously; the flow continues in the callback above.
        request.executeAsync();
    }

    private void showProgress() {
        // Null before the view is created.
        if (mProgressContainer != null) {
            mProgressContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        // A detached fragment has no activity and nothing to hide.
        if (getActivity() == null) {
            return;
        }
        // Posted to the UI thread, so it works whichever thread the result arrives on.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressContainer != null) {
                    mProgressContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    public void onAuthenticationCompleted() {
        hideProgress();
    }

    public void onAuthenticationFailed() {
        hideProgress();
        if (getActivity() == null) {
            return;
        }
        // Chosen before posting, from mSigningUp as set by the last submit or Facebook click.
        final int titleId = mSigningUp ? R.string.welcome_signup_failed_title : R.string.welcome_login_failed_title;
        final int messageId = mSigningUp ? R.string.welcome_signup_failed_message : R.string.welcome_login_failed_message;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again because the fragment can detach before the posted runnable runs.
                if (getActivity() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(titleId);
                builder.setMessage(messageId);
                // OK only dismisses the dialog; the form stays filled in for another try.
                builder.setPositiveButton(android.R.string.ok, null);
                builder.show();
            }
        });
    }
}
