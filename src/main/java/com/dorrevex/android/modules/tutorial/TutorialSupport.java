/*
 * Tutorial page that inflates its support layout. On the action button, it reports itself
 * completed with a bundle whose go_back flag is true, instead of the base page's handling.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;

public class TutorialSupport extends TutorialPage {


	public TutorialSupport() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = createView(R.layout.fragment_tutorial_support, container, inflater);

		return view;
	}

	@Override
	public void onActionButtonClicked() {
		Bundle data = new Bundle();
		data.putBoolean("go_back", true);
		getTutorial().tutorialPageCompleted(this, data);
	}

}
