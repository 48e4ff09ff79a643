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

/**
 * Shows a double press, then blinks the blue mask to mirror the collecting LED pattern until the
 * action button is pressed.
 */
public class TutorialCollecting extends TutorialPage {

	private ImageView arrow;
	private ImageView traceBlue;
	
	// clock problems... increase if we find ahead of device
	private int firstPause = 200;
	/**
	 * 200*4+183 = 983 ms for each of the bright and dark phases, a blink period of 1966 ms.
	 */
	private int bright = 200*4+183;
	private int dark = 200*4+183;
	
	private TRCManager traceManager;  
	/**
	 * The loop runs until onActionButtonClicked clears this.
	 */
	private boolean loopAnimation = true;
	/**
	 * The blink thread started by the latest onResume; cleared in onPause so that thread stops.
	 */
	private volatile Thread loopThread;


	@Override
	public View onCreateView(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState) {
		View fragment = createView(R.layout.fragment_tutorial_collecting, container, inflater);

		arrow = (ImageView) fragment.findViewById(R.id.imageViewArrow);
		traceBlue = (ImageView) fragment.findViewById(R.id.imageViewTraceBlue);

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();

		// get trace and flash ours
		traceManager = TRCManager.getInstance(this.getActivity(), "", "", "");

		// show the LED pattern for the start of collecting
		traceManager.setLED(2, TutorialActivity.TUTORIAL_LED_DURATION);

		loopThread = new Thread(new Runnable() {
			public void run() {
				try {
					// clock problems... increase if we find ahead of device
					pause(firstPause);
					
					// run the arrow animation
					runPressAnimation();
					
					// wait long enough for the double click to register and then flash blue
					pause(1500);

					// show the LED pattern for collecting
					traceManager.setLED(4, TutorialActivity.TUTORIAL_LED_DURATION);
					
					// Each pass posts a fade out, waits dark, posts a fade in, then waits bright.
					while (loopAnimation && Thread.currentThread() == loopThread) {
						runBlueFadeOutAnimation();
						pause(dark);
						runBlueFadeInAnimation();
						pause(bright);						
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		loopThread.start();

	}

	@Override
	public void onPause() {
		loopThread = null;
		super.onPause();
	}

	private void runPressAnimation() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					TranslateAnimation animationPress = new TranslateAnimation(0, -75, 0, 0);
					animationPress.setDuration(750);
					animationPress.setFillAfter(false);
					// REVERSE with one repeat plays the slide out and back once, 1500 ms in total,
					// and fill-after off leaves the arrow at its start.
					animationPress.setRepeatMode(Animation.REVERSE);
					animationPress.setRepeatCount(1);
					arrow.startAnimation(animationPress);
				}
			});
		}
	}

	private void runBlueFadeInAnimation() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// transition the trace mask
				traceBlue.setVisibility(View.VISIBLE);
				Animation alphaAnimation = new AlphaAnimation(0, 1);
				// A 1 ms animation with fill-after acts as an instant show; the fade-out below is
				// the matching instant hide.
				alphaAnimation.setDuration(1);
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setFillEnabled(true);
				alphaAnimation.setRepeatCount(0);
				traceBlue.startAnimation(alphaAnimation);
			}
		});
	}

	private void runBlueFadeOutAnimation() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// transition the trace mask
				traceBlue.setVisibility(View.VISIBLE);
				Animation alphaAnimation = new AlphaAnimation(1, 0);
				alphaAnimation.setDuration(1);
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setFillEnabled(true);
				alphaAnimation.setRepeatCount(0);
				traceBlue.startAnimation(alphaAnimation);
			}
		});
	}

	private void pause(int duration) {
		try {
			Thread.sleep(duration);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onActionButtonClicked() {
		// Stops the blink loop at its next check before the animations are cleared.
		loopAnimation = false;
		arrow.clearAnimation();
		traceBlue.clearAnimation();
		super.onActionButtonClicked();
	}	

}
