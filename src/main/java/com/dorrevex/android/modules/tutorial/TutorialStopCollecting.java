/*
 * Animates a tutorial page about stopping collection. onResume gets a TRCManager, sets its LED and
 * starts a background thread. That thread flashes a blue trace image three times, sets the LED
 * again, plays an arrow press and leaves the blue image shown. Every view change is posted to the
 * UI thread with runOnUiThread, and the thread sleeps between steps. The loopAnimation flag is
 * shared by the thread, the press animation's listener and the button handler. onCreateView must
 * run before onResume, because the animations use the views it looks up.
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

public class TutorialStopCollecting extends TutorialPage {


    private ImageView arrow;
    private ImageView traceBlue;
    private TRCManager traceManager;
    /**
     * Milliseconds the blue image stays on and then off in each flash, so one flash takes 1500 ms
     * and three flashes about 4.5 s.
     */
    private int flashPause = 750;
    /**
     * The background thread checks this before each flash and before leaving the flash loop. The
     * button handler clears it, and so does the end of the press animation.
     */
    private boolean loopAnimation = true;

    public TutorialStopCollecting() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = createView(R.layout.fragment_tutorial_stop_collecting, container, inflater);
        arrow = (ImageView) fragment.findViewById(R.id.imageViewArrow);
        traceBlue = (ImageView) fragment.findViewById(R.id.imageViewTraceBlue);
        traceBlue.setVisibility(View.INVISIBLE);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        traceManager = TRCManager.getInstance(getActivity(), "", "", "");
        traceManager.setLED(4, 5);

        // Set again on every resume, so a page that was stopped earlier replays the whole sequence
        // in a new thread.
        loopAnimation = true;

        Thread tutorialThread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Flash the blue light three times, then show the button press
                    for (int i = 0; ; i++) {
                        if (loopAnimation == false)
                            return;

                        runBlueFadeInAnimation();
                        pause(flashPause);
                        runBlueFadeOutAnimation();
                        pause(flashPause);

                        // Leaving after the pass where i is 2 gives three flashes (i = 0, 1, 2)
                        // when nothing stops the loop first.
                        if (i == 2) {
                            if (loopAnimation == false)
                                return;
                            break;
                        }
                    }

                    traceManager.setLED(2, 5);

                    runPressAnimation();
                    // Matches the press animation: 750 ms out plus 750 ms reversed back, so the
                    // blue image returns once the arrow is home.
                    pause(1500);
                    runBlueFadeInAnimation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tutorialThread.start();
    }

    private void runPressAnimation() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the arrow 75 px left. REVERSE with one repeat plays it back again, so it
                // ends where it started without fill-after.
                TranslateAnimation animationPress = new TranslateAnimation(0, -75, 0, 0);
                animationPress.setDuration(750);
                animationPress.setFillAfter(false);
                animationPress.setRepeatMode(Animation.REVERSE);
                animationPress.setRepeatCount(1);
                animationPress.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loopAnimation = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                arrow.startAnimation(animationPress);
            }
        });
    }

    private void runBlueFadeInAnimation() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                traceBlue.setVisibility(View.VISIBLE);
                Animation alphaAnimation = new AlphaAnimation(0, 1);
                // A 1 ms duration makes the change practically instant, and fill-after keeps alpha
                // at 1 once it ends.
                alphaAnimation.setDuration(1);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setFillEnabled(true);
                alphaAnimation.setRepeatCount(0);

                traceBlue.startAnimation(alphaAnimation);
            }
        });
    }

    private void runBlueFadeOutAnimation() {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The view stays VISIBLE and is hidden by alpha held at 0, so the next fade-in
                    // only animates alpha.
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
    }

    private void pause(int duration) {
        try {
            Thread.sleep(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActionButtonClicked() {
        // Makes the background thread return at its next check. Clearing the animations drops
        // their held alpha and offset before the base page handles the click.
        loopAnimation = false;
        arrow.clearAnimation();
        traceBlue.clearAnimation();
        super.onActionButtonClicked();
    }
}
