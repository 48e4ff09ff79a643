/*
 * A RelativeLayout that inflates the event stat layout and exposes its name, value and unit text
 * views and its lock image. VisitMapEventView holds six of these, one per stat slot. Both
 * constructors call init, so the getters return the inflated children from construction on.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class VisitMapStatView extends RelativeLayout {
    private TextView mUnitTextView;
    private TextView mValueTextView;
    private TextView mNameTextView;
    private ImageView mLockedView;

    public VisitMapStatView(Context context) {
        super(context);
        init();
    }

    public VisitMapStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The children must be inflated into this view before the lookups below can find them by
        // id.
        inflate(getContext(), R.layout.visit_event_stat, this);

        mNameTextView = (TextView) findViewById(R.id.txt_name);
        mValueTextView = (TextView) this.findViewById(R.id.txt_value);
        mUnitTextView = (TextView) this.findViewById(R.id.txt_unit);
        mLockedView = (ImageView) this.findViewById(R.id.img_lock);
    }

    public TextView getUnitTextView() {
        return mUnitTextView;
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    public TextView getNameTextView() {
        return mNameTextView;
    }

    public ImageView getLockedView() {
        return mLockedView;
    }

}
