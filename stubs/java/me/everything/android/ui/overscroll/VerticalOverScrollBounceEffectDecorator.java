// Stand-in for the over-scroll decor library because it is not served here.
package me.everything.android.ui.overscroll;

import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter;

/**
 * Pulling the view down while it is scrolled to its top translates it by a third of the pull and
 * takes over the touch events; releasing puts it straight back. Anything else is left to the
 * view's own scrolling.
 */
public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor {

    private static final int STATE_DRAG_START_SIDE = 1;
    private static final float DRAG_RATIO = 3f;

    private IOverScrollStateListener mStateListener;
    private int mState = IOverScrollState.STATE_IDLE;
    private float mLastY;
    private float mOffset;

    public VerticalOverScrollBounceEffectDecorator(IOverScrollDecoratorAdapter viewAdapter) {
        View view = viewAdapter.getView();
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }
        });
    }

    public void setOverScrollStateListener(IOverScrollStateListener listener) {
        mStateListener = listener;
    }

    protected void translateView(View view, float offset) {
        view.setTranslationY(offset);
    }

    protected void translateViewAndEvent(View view, float offset, MotionEvent event) {
        view.setTranslationY(offset);
        event.offsetLocation(offset - event.getY(0), 0);
    }

    private boolean handleTouch(View view, MotionEvent event) {
        float y = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = y;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dy = y - mLastY;
                mLastY = y;
                if (mState == IOverScrollState.STATE_IDLE) {
                    if (dy <= 0 || view.canScrollVertically(-1)) {
                        return false;
                    }
                    setState(STATE_DRAG_START_SIDE);
                }
                float offset = mOffset + dy / DRAG_RATIO;
                if (offset <= 0) {
                    mOffset = 0;
                    translateView(view, 0);
                    setState(IOverScrollState.STATE_IDLE);
                    return false;
                }
                mOffset = offset;
                translateViewAndEvent(view, offset, event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == STATE_DRAG_START_SIDE) {
                    setState(IOverScrollState.STATE_BOUNCE_BACK);
                    mOffset = 0;
                    translateView(view, 0);
                    setState(IOverScrollState.STATE_IDLE);
                }
                return false;
            default:
                return false;
        }
    }

    private void setState(int state) {
        int oldState = mState;
        mState = state;
        if (mStateListener != null) {
            mStateListener.onOverScrollStateChange(this, oldState, state);
        }
    }
}
