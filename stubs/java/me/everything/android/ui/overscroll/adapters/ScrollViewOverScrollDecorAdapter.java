// Stand-in for the over-scroll decor library because it is not served here.
package me.everything.android.ui.overscroll.adapters;

import android.view.View;
import android.widget.ScrollView;

public class ScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {

    private final ScrollView mView;

    public ScrollViewOverScrollDecorAdapter(ScrollView view) {
        mView = view;
    }

    @Override
    public View getView() {
        return mView;
    }
}
