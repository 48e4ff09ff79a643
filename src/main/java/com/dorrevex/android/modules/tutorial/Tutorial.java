/*
 * Gives a tutorial page three ways to report to its host: that it started, that it completed
 * (optionally with routing flags), or that it failed.
 */
package com.dorrevex.android.modules.tutorial;

import android.os.Bundle;

/**
 * Callbacks from the tutorial pages to the activity that shows them in order.
 */
public interface Tutorial {
    void tutorialPageStarted(TutorialPage page);

    /**
     * The data may be null. Keys such as "go_back", "account_login", "account_signup" and
     * "login_success" change which page comes next.
     */
    void tutorialPageCompleted(TutorialPage page, Bundle data);

    /**
     * The data may carry details for the host as well.
     */
    void tutorialPageFailed(TutorialPage page, Bundle data);
}
