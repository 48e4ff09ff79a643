/*
 * Shows how to hold the device button. Each resume sets LED pattern 9, then a background thread
 * waits, slides the arrow left, waits again, switches to LED pattern 1, fades in the blue overlay
 * and slides the arrow back. The animation steps are posted to the UI thread and are skipped once
 * the fragment has no activity.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.dorrevex.android.core.R;
import com.sytevel.core.sync.sdk.TRCManager;

public class TutorialButton extends TutorialPage {

	private ImageView arrow;
	private ImageView traceBlue;

	// clock problems... increase if we find ahead of device
	private int firstPause = 200;
	/**
	 * Milliseconds between the press animation and the LED switch. With firstPause, the switch
	 * comes about 2.7 s after resume.
	 */
	private int holdPause = 2500;

	private TRCManager traceManager;

	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View fragment = createView(R.layout.fragment_tutorial_button, container, inflater);

		arrow = (ImageView) fragment.findViewById(R.id.imageViewArrow);
		traceBlue = (ImageView) fragment.findViewById(R.id.imageViewTraceBlue);
		// Stays hidden until runBlueFadeAnimation makes it visible and fades it in.
		traceBlue.setVisibility(View.INVISIBLE);

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// get trace and flash ours
		traceManager = TRCManager.getInstance(this.getActivity(), "", "", "");

		// show the LED pattern for holding the button
		traceManager.setLED(9, TutorialActivity.TUTORIAL_LED_DURATION);

		// The sleeps run off the UI thread so the screen stays responsive, and each view change is
		// posted back by the run helpers.
		new Thread(new Runnable() {
			public void run() {
				try {
					// clock problems... increase if we find ahead of device
					pause(firstPause);
					// run the arrow animation
					runPressAnimation();
					// hold the button
					pause(holdPause);
					// switch the LED pattern
					traceManager.setLED(1, TutorialActivity.TUTORIAL_LED_DURATION);
					// show we are about to be connected
					runBlueFadeAnimation();
					// release the button
					runReleaseAnimation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start(); 

	}

	private void runPressAnimation() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// Moves the arrow 75 px left over 500 ms. fillAfter keeps it there until
					// runReleaseAnimation moves it from -75 back to 0.
					TranslateAnimation animationPress = new TranslateAnimation(0, -75, 0, 0);
					animationPress.setDuration(500);
					animationPress.setFillAfter(true);
					animationPress.setFillEnabled(true);
					animationPress.setRepeatCount(0);
					arrow.startAnimation(animationPress);
				}
			});
		}
	}

	private void runReleaseAnimation() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					TranslateAnimation animationPress = new TranslateAnimation(-75, 0, 0, 0);
					animationPress.setDuration(500);
					animationPress.setFillAfter(true);
					animationPress.setFillEnabled(true);
					animationPress.setRepeatCount(0);
					arrow.startAnimation(animationPress);
				}
			});
		}
	}

	private void runBlueFadeAnimation() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					// transition the trace mask
					traceBlue.setVisibility(View.VISIBLE);
					Animation alphaAnimation = new AlphaAnimation(0, 1);
					alphaAnimation.setDuration(200);
					alphaAnimation.setFillAfter(true);
					alphaAnimation.setFillEnabled(true);
					alphaAnimation.setRepeatCount(0);
					traceBlue.startAnimation(alphaAnimation);
				}
			});
		}
	}

	/**
	 * An interrupted sleep is only logged, so the sequence carries on with a shorter wait.
	 */
	private void pause(int duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onActionButtonClicked() {
		// Stops both animations before TutorialPage handles the click.
		arrow.clearAnimation();
		traceBlue.clearAnimation();
		super.onActionButtonClicked();
	}	

}
