/*
 * Animates a tutorial page about turning the trace on. On resume, a background thread waits, then
 * slides an arrow left as a press and holds it. It then shows a yellow trace image and slides the
 * arrow back. Each view change is posted to the UI thread while the thread sleeps between steps.
 * onCreateView must run first, since it looks up both views and hides the yellow one.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.dorrevex.android.core.R;

public class TutorialTurnOnTrace extends TutorialPage {

    private ImageView traceYellow;
    private ImageView arrow;
    private int firstPause = 200;
    /**
     * With firstPause, the release starts about 2.7 s after resume. The 500 ms press runs inside
     * the hold, so the arrow rests pressed about 2 s.
     */
    private int holdPause = 2500;

    public TutorialTurnOnTrace() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = createView(R.layout.fragment_tutorial_turnontrace, container, inflater);
        traceYellow = (ImageView) fragment.findViewById(R.id.imageViewTraceYellow);
        traceYellow.setVisibility(View.INVISIBLE);
        arrow = (ImageView) fragment.findViewById(R.id.imageViewArrow);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        Thread tutorialThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pause(firstPause);
                    runPressAnimation();
                    pause(holdPause);

                    runReleaseAnimation();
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
                TranslateAnimation animationPress = new TranslateAnimation(0, convertDpToPixel(-35), 0, 0);
                animationPress.setDuration(500);
                // Fill-after keeps the arrow at the pressed offset through the hold instead of
                // snapping back.
                animationPress.setFillAfter(true);
                animationPress.setFillEnabled(true);
                animationPress.setRepeatCount(0);

                arrow.startAnimation(animationPress);
            }
        });
    }

    private void runReleaseAnimation() {

        if (getActivity() != null) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    traceYellow.setVisibility(View.VISIBLE);

                    // Starts from the offset the press ended on, so the arrow moves back without a
                    // jump.
                    TranslateAnimation animationPress = new TranslateAnimation(convertDpToPixel(-35), 0, 0, 0);
                    animationPress.setDuration(500);
                    animationPress.setFillAfter(true);
                    animationPress.setFillEnabled(true);
                    animationPress.setRepeatCount(0);

                    arrow.startAnimation(animationPress);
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
        // Drops any held offset, so the arrow is back in place before the base page handles the
        // click.
        arrow.clearAnimation();
        super.onActionButtonClicked();
    }
}
