/*
 * Screen driven by VisitsPresenter: loading and empty-result indicators, plus a user-change
 * notice.
 */
package com.dorrevex.android.modules.profile.logic;

public interface VisitsPage {

    void setLoading(boolean visible);
    void setNoResults(boolean visible);
    void userChanged();
}
