/*
 * Runs the login page of the tutorial flow. It inflates the login form, checks the typed email and
 * password locally, and only then hands them to a WelcomeInteractor obtained from AppConfig.
 * Pressing the page's action button, or the keyboard's done action in the password field, goes
 * through validate, shows the progress overlay and calls login. The interactor reports back
 * through the listener field, which routes to loginCompleted or loginFailed. Both of those switch
 * onto the UI thread before touching views or the tutorial.
 */
package com.dorrevex.android.modules.tutorial;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import com.sytevel.trace.lib.WelcomeInteractor;
import com.sytevel.trace.lib.WelcomeInteractorListener;

public class TutorialAccountLogin extends TutorialPage {

    /**
     * Created in onCreateView, so login cannot be sent before the view exists; it is built with
     * the listener below.
     */
    private WelcomeInteractor interactor;

    EditText txtEmail;
    EditText txtPassword;
    RelativeLayout progressContainer;
    TextView txtForgotPassword;

    /**
     * The flag decides the outcome: true leads to loginCompleted and false leads to loginFailed.
     */
    private WelcomeInteractorListener listener = new WelcomeInteractorListener() {

        @Override
        public void authenticationCompleted(boolean signup) {

            if (signup) {
                loginCompleted();
            } else {
                loginFailed();
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wires the listener in, so results of interactor.login come back to this page.
        interactor = AppConfig.getApiInstance().createWelcomeInteractor(listener);

        View view = createView(R.layout.fragment_tutorial_account_login, container, inflater);

        txtEmail = (EditText) view.findViewById(R.id.txt_login_email);
        txtPassword = (EditText) view.findViewById(R.id.txt_password);
        progressContainer = (RelativeLayout) view.findViewById(R.id.rlProgress);
        txtForgotPassword = (TextView) view.findViewById(R.id.txt_forgot_password);
        final TutorialAccountLogin self = this;
        // Lets the keyboard submit the form the same way the action button does. Returning false
        // leaves the event unconsumed, so the editor's default handling still runs.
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

        // Opens the password restoration web page in whichever app handles an ACTION_VIEW of that
        // address, leaving this page in place.
        txtForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.skiapp.example/account/send_password_restoration_email"));
                getActivity().startActivity(myIntent);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the cursor in the email field each time the page comes back to the foreground.
        txtEmail.requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Checks the email first, then the password, and stops at the first failure. It shows a short
     * toast and moves focus to the failing field. A true result means the form may be sent.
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

    private void showProgressBar() {
        final TutorialAccountLogin self = this;
        // Posted to the UI thread so it can be called from any thread; when already on the UI
        // thread, runOnUiThread runs it at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.progressContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        final TutorialAccountLogin self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                self.progressContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Sends the raw field text, untrimmed, to the interactor. The outcome arrives later through
     * listener, not as a return value.
     */
    private void login() {
        ARAnalytics.track(getActivity(), "EVENT_LOGIN_PRESSED");
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        interactor.login(email, password);
    }

    /**
     * Hides the overlay first, then shows a modal alert whose OK button only dismisses it. The
     * typed email and password stay in the form for another try.
     */
    private void loginFailed() {
        hideProgressBar();
        final TutorialAccountLogin self = this;
        self.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(self.getActivity());
                builder.setTitle("Login Failed");
                builder.setMessage("Check the email and password you entered and try again");
                builder.setPositiveButton(self.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dlg = builder.create();
                dlg.show();
            }
        });

    }

    /**
     * Hands a bundle with login_success set to true to the owning tutorial, which decides what
     * comes next.
     */
    private void loginCompleted() {
        final TutorialAccountLogin self = this;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                data.putBoolean("login_success", true);
                getTutorial().tutorialPageCompleted(self, data);
            }
        });
    }

    @Override
    public void onActionButtonClicked() {
        if (validate()) {
            showProgressBar();
            login();
        }
    }
}
