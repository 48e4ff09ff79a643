/*
 * Sport choice step: two buttons set the sport to "snow" or "surf" and call onActionButtonClicked.
 * That saves the choice as the "trace_sport" setting and completes the page with a bundle holding
 * "sport".
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;

public class TutorialSport extends TutorialPage {
	/**
	 * Stays empty until one of the sport buttons is tapped, which keeps the page from completing.
	 */
	private String sport = "";

	private Button actionButtonSurf;
	private Button actionButtonSnow;

	public TutorialSport() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = createView(R.layout.fragment_tutorial_sport, container, inflater);

		actionButtonSurf = (Button) rootView.findViewById(R.id.btn_action_button_surf);
		actionButtonSnow = (Button) rootView.findViewById(R.id.btn_action_button_snow);

		// Each listener stores its sport before the shared handler runs, so the handler sees the
		// chosen value.
		actionButtonSnow.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sport = "snow";
				onActionButtonClicked();
			}
		});

		actionButtonSurf.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				sport = "surf";
				onActionButtonClicked();
			}
		});

		return rootView;
	}

	@Override
	public void onActionButtonClicked()
	{
		// A tap on the generic action button before a sport is chosen does nothing. Once chosen,
		// later taps complete again with the same sport.
		if (!sport.equals(""))
		{
			Bundle bundle = new Bundle();
			bundle.putString("sport", sport);
			// Saved before notifying the Tutorial, so the setting already holds the choice when
			// the next page runs.
			AppConfig.getApiInstance().setStringSettingForKey("trace_sport", sport);
			getTutorial().tutorialPageCompleted(this, bundle);
		}
	}
}
