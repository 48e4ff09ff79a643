/*
 * Shows a tutorial page with no state of its own: the fragment's view is inflated from the
 * before-mount layout through TutorialPage's createView helper.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;

public class TutorialBeforeMount extends TutorialPage {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = createView(R.layout.fragment_tutorial_before_mount, container, inflater);

		return fragment;
	}

}
