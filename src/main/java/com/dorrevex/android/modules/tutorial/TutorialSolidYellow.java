/*
 * Solid-yellow tutorial step: each resume fetches the shared TRCManager and sets LED state (1, 5),
 * the same call TutorialGPS makes first. The button keeps the base class's completion.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;
import com.sytevel.core.sync.sdk.TRCManager;

public class TutorialSolidYellow extends TutorialPage {
	private TRCManager traceManager;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
       return createView(R.layout.fragment_tutorial_solid_yellow, container, inflater);
    }
  
	@Override
	public void onResume()
	{
		super.onResume();

		// The manager is fetched again on every resume rather than cached from creation.
		traceManager = TRCManager.getInstance(getActivity(), "", "", ""); 
		traceManager.setLED(1, 5);
	}

	@Override
	public void onActionButtonClicked() {
		super.onActionButtonClicked();
	}
}
