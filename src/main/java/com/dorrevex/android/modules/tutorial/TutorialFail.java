/*
 * Shows a fixed failure layout with no input of its own. A retry is reported as a completion
 * carrying a go_back flag, not as a failure.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;

/**
 * Shown when connecting to the Trace failed. Its button goes back to the connect page to try
 * again.
 */
public class TutorialFail extends TutorialPage {

	public TutorialFail() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(R.layout.fragment_tutorial_fail, container, inflater);
	}

	@Override
	public void onActionButtonClicked() {
		// A fresh Bundle per click; tutorialPageFailed is never called from this page.
		Bundle data = new Bundle();
		// The fail page sits right after the connect page, so one step back retries.
		data.putBoolean("go_back", true);
		getTutorial().tutorialPageCompleted(this, data);
	}

}
