/*
 * Tutorial page that only inflates the welcome layout through the base page's createView, with no
 * animations or button handling of its own.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorrevex.android.core.R;

public class TutorialWelcome extends TutorialPage {


    public TutorialWelcome() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.fragment_tutorial_welcome, container, inflater);
    }

}
