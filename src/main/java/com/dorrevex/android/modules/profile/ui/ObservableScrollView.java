/*
 * Passes each scroll change of the ScrollView to one optional listener as the difference from the
 * previous position, not as the absolute offset.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener how far it scrolled each time it scrolls.
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int deltaX, int deltaY);
    }

    /**
     * One listener at a time; setting another replaces it, and null stops the calls.
     */
    private OnScrollChangedListener onScrollChangedListener;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // super runs first so the ScrollView's own handling is done before the listener hears of
        // it.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            // Example: scrolling from top 120 to top 150 gives deltaY 30; scrolling back up gives
            // negative values.
            onScrollChangedListener.onScrollChanged(l - oldl, t - oldt);
        }
    }
}
