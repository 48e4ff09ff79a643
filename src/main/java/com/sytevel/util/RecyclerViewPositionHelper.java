/*
 * Wraps a RecyclerView and answers position questions by measuring the laid-out children against
 * the list's padded bounds along its scroll direction.
 */
package com.sytevel.util;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Finds the visible positions of a RecyclerView from its children, whatever its LayoutManager is.
 */
public class RecyclerViewPositionHelper {
    private final RecyclerView recyclerView;

    private RecyclerViewPositionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        // A null list is rejected here, so the query methods need no null check of their own.
        if (recyclerView == null) {
            throw new NullPointerException("Recycler View is null");
        }
        return new RecyclerViewPositionHelper(recyclerView);
    }

    /**
     * Returns the adapter position of the first child that is wholly inside the list, or
     * RecyclerView.NO_POSITION (-1) when there is none.
     */
    public int findFirstCompletelyVisibleItemPosition() {
        // Read each time, so a manager set after the helper was made is used too.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) {
            return RecyclerView.NO_POSITION;
        }
        OrientationHelper helper;
        // A vertically scrolling manager is measured along the vertical axis; any other manager,
        // including one that does not scroll, is measured along the horizontal axis.
        if (manager.canScrollVertically()) {
            helper = OrientationHelper.createVerticalHelper(manager);
        } else {
            helper = OrientationHelper.createHorizontalHelper(manager);
        }
        // The bounds leave out the list's padding, and each child is measured together with its
        // decorations.
        final int start = helper.getStartAfterPadding();
        final int end = helper.getEndAfterPadding();
        final int count = manager.getChildCount();
        // Children are checked in child order, and the first one that fits is returned. With
        // bounds 0 to 1000, a child from -20 to 180 is skipped and the next one, from 180 to 380,
        // is returned.
        for (int i = 0; i < count; i++) {
            View child = manager.getChildAt(i);
            if (helper.getDecoratedStart(child) >= start && helper.getDecoratedEnd(child) <= end) {
                return recyclerView.getChildAdapterPosition(child);
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
