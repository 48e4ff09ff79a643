/*
 * Offers two ways on from the account question, each reported through completeWith. It builds a
 * Bundle holding a single true flag and passes it to the tutorial as a completion. The sign up
 * path is wired to a button in this page's own layout. The login path comes through the page's
 * action button.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorrevex.android.core.R;

/**
 * Asks whether the user already has an account. The action button leads to the login page and
 * the sign up button to the sign up page.
 */
public class TutorialAccountHaveAccount extends TutorialPage {

	public TutorialAccountHaveAccount() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createView(R.layout.fragment_tutorial_account_have_account, container, inflater);

		Button signupButton = (Button) view.findViewById(R.id.btn_signup_button);
		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second choice on one page, so it needs its own listener rather than the action
				// button callback.
				completeWith("account_signup");
			}
		});

		return view;
	}

	@Override
	public void onActionButtonClicked() {
		completeWith("account_login");
	}

	/**
	 * The tutorial inserts the login or sign up page after this one, according to the key.
	 */
	private void completeWith(String key) {
		// A fresh Bundle per call holding exactly one key, so a completion carries either the
		// login or the sign up choice, never both.
		Bundle data = new Bundle();
		data.putBoolean(key, true);
		getTutorial().tutorialPageCompleted(this, data);
	}

}
