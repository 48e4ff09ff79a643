// Stand-in for the over-scroll decor library because it is not served here.
package me.everything.android.ui.overscroll.adapters;

public interface IOverScrollDecoratorAdapter {
}
