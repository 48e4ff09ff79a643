// Stand-in for the over-scroll decor library because it is not served here.
package me.everything.android.ui.overscroll;

/**
 * Lacks the real interface's two drag states, 1 and 2.
 */
public interface IOverScrollState {

    int STATE_IDLE = 0;
    int STATE_BOUNCE_BACK = 3;
}
