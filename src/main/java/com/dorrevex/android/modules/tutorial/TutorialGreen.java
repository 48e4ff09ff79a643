/*
 * Green blink tutorial step: on resume it sets the LED and starts a worker thread that twice fades
 * the green image out and back in. It then sets a second LED state and fades in once more. Fades
 * run on the UI thread while the worker sleeps between them. The button clears the animation, sets
 * LED state 0, and completes the page.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dorrevex.android.core.R;
import com.sytevel.core.sync.sdk.TRCManager;

public class TutorialGreen extends TutorialPage {
	private ImageView traceGreen;
	private TRCManager traceManager;
	/**
	 * fadeIn and fadeOut are animation durations. bright and dark are worker sleeps, so each sleep
	 * roughly covers the fade just started.
	 */
	private int fadeIn = 885;
	private int bright = 884;
	private int fadeOut = 885;
	private int dark = 885;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = createView(R.layout.fragment_tutorial_green, container, inflater);

		traceGreen = (ImageView) rootView.findViewById(R.id.imageViewTraceGreen);
		traceGreen.setVisibility(View.VISIBLE);

		return rootView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		traceManager = TRCManager.getInstance(getActivity(), "", "", ""); 
		traceManager.setLED(7, 5);

		new Thread(new Runnable() {
			public void run() {
				try {
					// Two iterations of fade-out, 884 ms wait, fade-in, 885 ms wait, give about
					// 3538 ms of sleeps before the final LED change.
					for (int x = 0; x < 2; x++) {
						runGreenFadeOutAnimation();
						pause(bright);
						runGreenFadeInAnimation();
						pause(dark);
					}
					traceManager.setLED(8, 5);
					// The last fade-in leaves the image fully visible because fill-after is set.
					runGreenFadeInAnimation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();

	}

	/**
	 * Green fade in
	 */
	private void runGreenFadeInAnimation() {
		// Does nothing when the fragment is detached, so the worker thread can outlive the page
		// without touching a missing activity.
		if(getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				traceGreen.setVisibility(View.VISIBLE);
				
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(fadeIn); //You can manage the time of the blink with this parameter
				anim.setFillAfter(true);
				anim.setFillEnabled(true);
				anim.setRepeatCount(0);
				traceGreen.startAnimation(anim);
			}
		});

	}

	/**
	 * Green fade out
	 */
	private void runGreenFadeOutAnimation() {
		if(getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Visibility is forced on, because the alpha animation only acts on a visible
				// view.
				traceGreen.setVisibility(View.VISIBLE);
				
				Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(fadeOut); //You can manage the time of the blink with this parameter
				anim.setFillAfter(true);
				anim.setFillEnabled(true);
				anim.setRepeatCount(0);
				traceGreen.startAnimation(anim);
			}
		});
	}

	/**
	 * Pause for time
	 * 
	 * @param time
	 */
	private void pause(int time) {
		// An interrupted sleep is printed and the loop moves on to the next fade at once.
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActionButtonClicked() {
		traceGreen.clearAnimation();
		// Sets LED state 0 before completion. It relies on onResume having assigned traceManager.
		traceManager.setLED(0, 5);
		super.onActionButtonClicked();
	}
}
