// Stand-in for the over-scroll decor library because it is not served here.
package me.everything.android.ui.overscroll.adapters;

import android.widget.ScrollView;

public class ScrollViewOverScrollDecorAdapter implements IOverScrollDecoratorAdapter {

    public ScrollViewOverScrollDecorAdapter(ScrollView view) {
    }
}
