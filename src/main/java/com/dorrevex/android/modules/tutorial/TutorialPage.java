/*
 * Base fragment for every tutorial page: it inflates a layout, wires an optional action button,
 * and holds the owning Tutorial. By default the button reports the page as completed with no
 * bundle. Subclasses override onActionButtonClicked to add work or their own results. It also
 * converts between dp and pixels from the display density.
 */
package com.dorrevex.android.modules.tutorial;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dorrevex.android.core.R;

public class TutorialPage extends Fragment {
	/**
	 * Inflates without attaching to the container, leaving the parent to add the view. Layouts
	 * without btn_action_button leave actionButton null, which the hide and show helpers tolerate.
	 */
	protected View createView(int layout, ViewGroup container, LayoutInflater inflater) {
		View rootView  = inflater.inflate(layout, container, false);
		actionButton = (Button) rootView.findViewById(R.id.btn_action_button);

		if(actionButton != null) {
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onActionButtonClicked();
				}
			});
		}

		return rootView;
	}

	private Tutorial tutorial;
	/**
	 * Public and reassigned on every createView, so it always points at the current view's button
	 * or null.
	 */
	public Button actionButton;

    public TutorialPage() {
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public void setTutorial(Tutorial tutorial) {
        this.tutorial = tutorial;
    }

    public void hideActionButton() {
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
    }

    public void showActionButton() {
        if (actionButton != null) {
            actionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Default action: completion with a null bundle. It is silently skipped when no Tutorial was
     * set.
     */
    public void onActionButtonClicked() {
        if (tutorial != null) {
            tutorial.tutorialPageCompleted(this, null);
        }
    }

    @SuppressWarnings("deprecation")
	public float convertDpToPixel(float dp){
	    Resources resources = getActivity().getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Scales by densityDpi/160. At 480 dpi, 10 dp gives 10 × 3 = 30 px.
	    return dp * (metrics.densityDpi / 160f);
	}
	
    @SuppressWarnings("deprecation")
	public float convertPixelsToDp(float px){
	    Resources resources = getActivity().getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // Inverse of convertDpToPixel. At 480 dpi, 30 px gives 10 dp. Both need an attached
	    // activity.
	    return px / (metrics.densityDpi / 160f);
	}
}
