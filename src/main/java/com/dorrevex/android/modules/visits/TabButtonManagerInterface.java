/*
 * Declares the tab row contract that TabButtonManager implements. Tabs are chosen by index for
 * selection and found by tag for naming and visibility. The nested listener gets the new index and
 * that tab's tag after each change.
 */
package com.dorrevex.android.modules.visits;

public interface TabButtonManagerInterface {

    TabButtonManagerInterface addTab(Object complexTab, Object tag, boolean visible);

    void setActiveTab(int index);

    void setInitialTab(int index);

    void setTabName(Object tag, String name);

    void setVisibility(Object tag, int visibility);

    int getNumVisible();

    void setOnTabChangedListener(OnTabChangedListener tabChangedListener);

    TabButtonManagerInterface reset();

    interface OnTabChangedListener {
        void onTabChanged(int newTabIndex, Object tag);
    }
}
