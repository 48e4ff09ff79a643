// Stand-in for the over-scroll decor library because it is not served here.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Leaves the view's touch handling alone: no over-scroll, so the translate methods and the state
 * listener are never called.
 */
public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor {

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter) {
    }

    public void setOverScrollStateListener(IOverScrollStateListener listener) {
    }

    protected void translateView(View view, float offset) {
    }

    protected void translateViewAndEvent(View view, float offset, MotionEvent event) {
    }
}
