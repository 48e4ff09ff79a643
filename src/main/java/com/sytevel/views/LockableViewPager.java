/*
 * A ViewPager that can stop the user from paging by swiping while setCurrentItem still moves
 * between pages. One flag gates touch handling, interception and the horizontal-scroll check
 * together.
 */
package com.sytevel.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swipe paging can be switched off; setCurrentItem still changes pages.
 */
public class LockableViewPager extends ViewPager {
    private boolean swipeLocked;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(boolean swipeLocked) {
        this.swipeLocked = swipeLocked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The short-circuit keeps super from seeing any event while the lock is set, so no drag
        // starts partway.
        return !swipeLocked && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Also answers false to parents and other views that ask whether the pager can scroll.
        return !swipeLocked && super.canScrollHorizontally(direction);
    }
}
