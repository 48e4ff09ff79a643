/*
 * Manages a row of custom tabs. Each tab is a ComplexTab that bundles a layout, button, underline
 * and label, looked up by id in a root view. addTab registers a tab, stores the tag on its button
 * and tints the button by selection state. Clicks on a registered button go to setActiveTab, which
 * deselects all tabs, selects and underlines the chosen one, and tells the listener its index and
 * tag. currentIdx is the only selection state; -1 means no tab has been chosen, and setInitialTab
 * relies on that.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabButtonManager implements View.OnClickListener, TabButtonManagerInterface {

    private List<ComplexTab> complexTabs = new ArrayList<>();
    private OnTabChangedListener onTabChangedListener;
    private int currentIdx = -1;
    private Context context;

    public TabButtonManager(Context context) {
        this.context = context;
    }

    /**
     * Holds view ids until init looks them up. init must run before the tab is passed to addTab,
     * which dereferences button and layout.
     */
    public static class ComplexTab {
        public int layoutId;
        public int buttonId;
        public int underlineId;
        public int textId;
        public View layout;
        public AppCompatButton button;
        public View underline;
        public TextView text;

        public ComplexTab(int layoutId, int buttonId, int underlineId, int textId) {
            this.layoutId = layoutId;
            this.buttonId = buttonId;
            this.underlineId = underlineId;
            this.textId = textId;
        }

        public ComplexTab init(View rootView) {
            button = (AppCompatButton) rootView.findViewById(buttonId);
            layout = rootView.findViewById(layoutId);
            underline = rootView.findViewById(underlineId);
            text = (TextView) rootView.findViewById(textId);
            return this;
        }
    }

    @Override
    public void setOnTabChangedListener(OnTabChangedListener tabChangedListener) {
        this.onTabChangedListener = tabChangedListener;
    }

    @Override
    public TabButtonManager addTab(Object tabObj, Object tag, boolean enabled) {
        // Callers must pass a ComplexTab; any other object makes this cast throw
        // ClassCastException.
        final ComplexTab tab = (ComplexTab) tabObj;
        final AppCompatButton button = tab.button;
        button.setTag(tag);
        button.setOnClickListener(this);
        // A disabled tab is hidden with GONE but still registered, so tab indexes also count
        // hidden tabs.
        tab.layout.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // ColorStateList uses the first entry whose states match, so the order of the entries
        // matters.
        ColorStateList csl = new ColorStateList(
                new int[][] { new int[] { -android.R.attr.state_selected },
                        new int[] { android.R.attr.state_selected },
                        new int[] { android.R.attr.state_pressed }},
                new int[] { -11184811, -1, -13382605 }
        );
        button.setSupportBackgroundTintList(csl);
        // MULTIPLY blends the tint with the button's background instead of replacing it.
        button.setSupportBackgroundTintMode(PorterDuff.Mode.MULTIPLY);
        complexTabs.add(tab);
        return this;
    }

    @Override
    public void setActiveTab(int index) {
        // Out-of-range indexes and the current tab are ignored, so the listener fires only on a
        // real change.
        if (index >= 0 && index < complexTabs.size() && index != currentIdx) {
            for (ComplexTab tab : complexTabs) {
                tab.button.setSelected(false);
                tab.underline.setVisibility(View.GONE);
            }
            currentIdx = index;
            Button button = complexTabs.get(index).button;
            button.setSelected(true);
            complexTabs.get(index).underline.setVisibility(View.VISIBLE);
            if (onTabChangedListener != null) {
                onTabChangedListener.onTabChanged(currentIdx, button.getTag());
            }
        }
    }

    @Override
    public void onClick(View view) {
        Button button;
        // The clicked button is found by identity; a click from a view that is not registered does
        // nothing.
        for (int i = 0; i < complexTabs.size(); i++) {
            button = complexTabs.get(i).button;
            if (button == view) {
                setActiveTab(i);
                break;
            }
        }
    }

    @Override
    public void setInitialTab(int idx) {
        if (currentIdx == -1) { // not initialised
            // Only the first call has an effect; later calls are ignored until reset sets
            // currentIdx back to -1.
            setActiveTab(idx);
        }
    }

    @Override
    public void setTabName(Object tag, String name) {
        for (ComplexTab tab : complexTabs) {
            // Only visible tabs are renamed. Every tab checked must have a non-null tag, because
            // equals is called on it.
            if (tab.layout.getVisibility() == View.VISIBLE && tab.button.getTag().equals(tag)) {
                tab.text.setText(name);
            }
        }
    }

    @Override
    public void setVisibility(Object tag, int visibility) {
        for (ComplexTab tab : complexTabs) {
            // Unlike setTabName, this matches hidden tabs too, so it can show a tab that was
            // hidden in addTab.
            if (tab.button.getTag().equals(tag)) {
                tab.layout.setVisibility(visibility);
            }
        }
    }

    @Override
    public int getNumVisible() {
        int count = 0;
        for (ComplexTab tab : complexTabs) {
            // INVISIBLE and GONE tabs both count as hidden.
            if (tab.layout.getVisibility() == View.VISIBLE) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes all registered tabs.
     */
    @Override
    public TabButtonManagerInterface reset() {
        // currentIdx goes back to -1, so setInitialTab works again after a reset.
        complexTabs.clear();
        currentIdx = -1;
        return this;
    }
}
