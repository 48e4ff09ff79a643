/*
 * Runs the signup page of the tutorial flow. It collects email, first name, last name and
 * password, validates them locally, and sends a signup request through a WelcomeInteractor from
 * AppConfig. The action button or the done key in the password field leads to validate, then the
 * progress overlay, then signup. signup also passes a default sport key from resources and the
 * device locale's country code. Results arrive through the listener field and go to
 * signupCompleted or signupFailed, each switching to the UI thread. On success, the current user's
 * profile is read back from the API instance and handed to the tutorial as a bundle.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.trace.lib.Sport;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.WelcomeInteractor;
import com.sytevel.trace.lib.WelcomeInteractorListener;

public class TutorialAccountSignup extends TutorialPage {

    EditText txtEmail;
    EditText txtFirstName;
    EditText txtLastName;
    EditText txtPassword;
    RelativeLayout progressContainer;

    /**
     * Set at the end of onCreateView with the listener below, so signup and tryLogin need the view
     * to have been created first.
     */
    WelcomeInteractor interactor;

    /**
     * Success leads to signupCompleted and failure to signupFailed. Results of tryLogin's login
     * request land here too, because it uses the same interactor and therefore the same listener.
     */
    WelcomeInteractorListener listener = new WelcomeInteractorListener() {

        @Override
        public void authenticationCompleted(boolean success) {
            if (success) {
                signupCompleted();
            } else {
                signupFailed();
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(R.layout.fragment_tutorial_account_signup, container, inflater);
        txtEmail = (EditText) view.findViewById(R.id.txt_email);
        txtFirstName = (EditText) view.findViewById(R.id.txt_first_name);
        txtLastName = (EditText) view.findViewById(R.id.txt_last_name);
        txtPassword = (EditText) view.findViewById(R.id.txt_password);
        progressContainer = (RelativeLayout) view.findViewById(R.id.rlProgress);

        final TutorialAccountSignup self = this;

        // Mirrors the action button for the keyboard. Returning false leaves the event to the
        // editor's default handling.
        txtPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 6 is the IME "done" action
                if (actionId == 6) {
                    self.onActionButtonClicked();
                }
                return false;
            }
        });

        interactor = AppConfig.getApiInstance().createWelcomeInteractor(listener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus starts on the email field whenever the page resumes.
        txtEmail.requestFocus();
    }

    /**
     * Stops at the first failing field, in the order email, first name, last name, password. It
     * shows a toast and focuses that field. Names only need to be non-empty, so a single space
     * passes.
     */
    public Boolean validate () {
        String email = txtEmail.getText().toString();
        if (email.equals("")) {
            String errorMessage = getText(R.string.msg_email_empty).toString();
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            txtEmail.requestFocus();
            return false;
        } else { // Verify email
            if (!email.matches("(?i)^\\S+@\\S+\\.[a-z]+$")) {
                String errorMessage = getText(R.string.msg_invalid_email).toString();
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                txtEmail.requestFocus();
                return false;
            }
        }

        String firstName = txtFirstName.getText().toString();
        if (firstName.isEmpty()) {
            String errorMessage = getText(R.string.error_no_first_name).toString();
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            txtFirstName.requestFocus();
            return false;
        }

        String lastName = txtLastName.getText().toString();
        if (lastName.isEmpty()) {
            String errorMessage = getText(R.string.error_no_first_name).toString();
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            txtLastName.requestFocus();
            return false;
        }

        String pass = txtPassword.getText().toString();
        if (pass.equals("")) {
            String errorMessage = getText(R.string.error_no_pass).toString();
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            txtPassword.requestFocus();
            return false;
        } else if (pass.length() < 6) {
            String errorMessage = getText(R.string.error_short_pass).toString();
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            txtPassword.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * runOnUiThread lets this be called from the listener's callbacks as well as from the UI
     * thread.
     */
    private void showProgressBar() {
        final TutorialAccountSignup self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.progressContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        final TutorialAccountSignup self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.progressContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the request, then shows the overlay. The sport key from resources is passed as both
     * Sport constructor arguments. The country is the device locale's country code in upper case,
     * for example US.
     */
    private void signup() {
        ARAnalytics.track(getActivity(), "EVENT_SIGNUP_PRESSED");
        String firstName = txtFirstName.getText().toString();
        String lastName = txtLastName.getText().toString();
        String email = txtEmail.getText().toString();
        String pass = txtPassword.getText().toString();
        String sportKey = getContext().getString(R.string.app_default_sub_sport);
        String country = getResources().getConfiguration().locale.getCountry().toUpperCase();
        interactor.signup(email, pass, firstName, lastName, new Sport(sportKey, sportKey), country);
        showProgressBar();
    }

    /**
     * Issues a login with the current email and password. Because it shares the listener, success
     * runs signupCompleted and failure runs signupFailed.
     */
    public void tryLogin() {
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        interactor.login(email, password);
    }

    /**
     * Records the failure event, hides the overlay and shows a long toast on the UI thread. The
     * typed fields are kept so the user can retry.
     */
    public void signupFailed() {
        ARAnalytics.track(getActivity(), "EVENT_SIGNUP_FAILED");
        hideProgressBar();
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), "Unable to sign up. Please try again.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the bundle from the API's current user rather than from the form fields, then passes
     * it to the owning tutorial on the UI thread.
     */
    public void signupCompleted() {
        hideProgressBar();

        final TutorialAccountSignup self = this;
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                User user = AppConfig.getApiInstance().currentUser();
                Bundle data = new Bundle();
                data.putString("first_name", user.getFirstName());
                data.putString("last_name", user.getLastName());
                data.putString("email", user.getEmail());
                data.putString("gender", user.getGender());
                // A zero date of birth counts as absent and leaves out the dob key. Otherwise the
                // value is scaled by 1000, so 86400 is stored as 86400000.
                if(user.getDateOfBirth() != 0)
                    data.putLong("dob", 1000 * user.getDateOfBirth());
                getTutorial().tutorialPageCompleted(self, data);
            }
        });
    }

    @Override
    public void onActionButtonClicked() {
        if (validate()) {
            showProgressBar();
            signup();
        }
    }

}
