/*
 * GPS tutorial step: on resume it fetches the shared TRCManager, sets the LED, and shows the
 * yellow image. After 750 ms on a background thread it changes the LED and fades in the blue image
 * over 885 ms on the UI thread. The button clears the fade and then completes the page.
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

public class TutorialGPS extends TutorialPage {
	private ImageView traceYellow;
	private ImageView traceBlue;
	private TRCManager traceManager;
	/**
	 * Milliseconds the worker thread sleeps before switching the LED and images.
	 */
	private int startPause = 750;
	/**
	 * Duration in milliseconds of the blue alpha fade-in.
	 */
	private int fadeInPause = 885;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
       View rootView = createView(R.layout.fragment_tutorial_gps, container, inflater);
       
       traceBlue = (ImageView)rootView.findViewById(R.id.imageViewTraceBlue);
       traceBlue.setVisibility(View.INVISIBLE);
       traceYellow = (ImageView)rootView.findViewById(R.id.imageViewTraceYellow);
       traceYellow.setVisibility(View.VISIBLE);
       
       return rootView;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		traceManager = TRCManager.getInstance(getActivity(), "", "", ""); 
		traceManager.setLED(1, 5);
		
		// Visibility is reset on every resume, so returning to the page replays the yellow-to-blue
		// sequence from the start.
		traceBlue.setVisibility(View.INVISIBLE);
		traceYellow.setVisibility(View.VISIBLE);
		
		// The sleep runs off the UI thread so the screen stays responsive. The LED call also runs
		// on this worker thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					pause(startPause);
					traceManager.setLED(2, -1);
					runBlueFadeInAnimation();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Blue fade in
	 */
	private void runBlueFadeInAnimation() {
		// Skips the UI update when the fragment is no longer attached, for example after leaving
		// the page during the 750 ms wait.
		if(getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				traceYellow.setVisibility(View.INVISIBLE);
				traceBlue.setVisibility(View.VISIBLE);
				Animation anim = new AlphaAnimation(0.0f, 1.0f);
				anim.setDuration(fadeInPause); //You can manage the time of the blink with this parameter
				// With fill-after enabled the image stays fully opaque once the fade ends, instead
				// of snapping back.
				anim.setFillAfter(true);
				anim.setFillEnabled(true);
				anim.setRepeatCount(0);
				traceBlue.startAnimation(anim);
			}
		});
		
	}

	/**
	 * Pause for time
	 * 
	 * @param time
	 */
	private void pause(int time) {
		// An interrupted sleep is printed and the caller continues early.
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActionButtonClicked() {
		// Stops a running fade before the page is completed.
		traceBlue.clearAnimation();
		super.onActionButtonClicked();
	}
}
