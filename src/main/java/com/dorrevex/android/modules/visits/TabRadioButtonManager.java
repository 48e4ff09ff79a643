/*
 * Tracks a list of radio buttons as tabs, each tagged with a caller-supplied key, and reports taps
 * to one OnTabChangedListener as the button's list position plus its tag. Tabs are looked up by
 * position for selection and by tag for title and visibility changes. reset detaches click
 * listeners and empties the list so a new set of tabs can be added. setActiveTab and setInitialTab
 * index the list directly, so tabs must be added before either is called.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.List;

public class TabRadioButtonManager implements TabButtonManagerInterface, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * The order of addTab calls fixes each tab's index, which is both what the listener receives
     * and what setActiveTab expects.
     */
    List<RadioButton> buttons = new ArrayList<RadioButton>();
    OnTabChangedListener listener;
    Context context;

    public TabRadioButtonManager(Context context) {
        this.context = context;
    }

    @Override
    public TabRadioButtonManager reset() {
        for (RadioButton button : buttons) {
            // Detaching the click listener stops removed buttons from calling back into this
            // manager after the list is cleared.
            button.setOnClickListener(null);
        }
        buttons.clear();
        return this;
    }

    @Override
    public TabRadioButtonManager addTab(Object button, Object tag, boolean isVisible) {
        RadioButton rb = (RadioButton)button;
        rb.setTag(tag);
        // Hidden tabs use GONE, which is the only state getNumVisible leaves out of its count.
        rb.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        rb.setOnClickListener(this);
        buttons.add(rb);

        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (listener == null) return;

        // Only the button becoming checked reports, so the previously checked button turning off
        // does not fire a second event.
        if (isChecked) {
            for (int i=0 ; i<buttons.size() ; i++) {
                // Buttons are matched by identity, and the loop index is the list position, e.g.
                // the third button added reports index 2.
                if (buttons.get(i)==buttonView) {
                    listener.onTabChanged(i, buttonView.getTag());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Taps that happen before a listener is set are dropped rather than queued.
        if (listener == null) return;

        for (int i=0 ; i<buttons.size() ; i++) {
            if (buttons.get(i)==v) {
                listener.onTabChanged(i, v.getTag());
            }
        }
    }

    @Override
    public void setOnTabChangedListener(TabButtonManagerInterface.OnTabChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setActiveTab(int idx) {
        // Every button is deselected first so only the requested one stays selected; an index
        // outside the list makes the list throw IndexOutOfBoundsException.
        for (RadioButton button : buttons) {
            button.setSelected(false);
        }
        buttons.get(idx).setSelected(true);
    }

    @Override
    public void setInitialTab(int idx) {
        this.setActiveTab(idx);
    }

    @Override
    public void setTabName(Object key, String title) {
        for (RadioButton button : buttons) {
            // The key must be non-null, and every button sharing that tag is renamed, not just the
            // first.
            if (key.equals(button.getTag())) {
                button.setText(title);
            }
        }
    }


    @Override
    public void setVisibility(Object key, int visibility) {
        for (RadioButton button : buttons) {
            if (key.equals(button.getTag())) {
                button.setVisibility(visibility);
            }
        }
    }

    @Override
    public int getNumVisible() {
        int visible = 0;
        for (RadioButton button : buttons) {
            // INVISIBLE buttons still count here, because only GONE is excluded.
            if (button.getVisibility()!=View.GONE)
                visible++;
        }
        return visible;
    }
}
