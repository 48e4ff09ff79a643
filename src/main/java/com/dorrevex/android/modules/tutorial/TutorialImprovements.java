/*
 * Tutorial page that only inflates fragment_tutorial_improvements; the button uses the base
 * class's default completion.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;

public class TutorialImprovements extends TutorialPage {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return createView(R.layout.fragment_tutorial_improvements, container, inflater);
	}
}
