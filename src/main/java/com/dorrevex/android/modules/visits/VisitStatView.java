/*
 * A RelativeLayout row for one visit stat that inflates its layout and exposes name, value and
 * unit text views plus a lock icon and a personal-record icon. VisitStatsAdapter creates or
 * recycles these rows and sets all of their content through the getters. Both constructors run
 * init, so the children exist from construction on.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class VisitStatView extends RelativeLayout {
    private TextView mUnitTextView;
    private TextView mValueTextView;
    private TextView mNameTextView;
    private ImageView mLockedView;
    private ImageView mPersonalRecordView;

    public VisitStatView(Context context) {
        super(context);
        init();
    }

    public VisitStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The children are inflated into this view so the lookups below can find them; the casts
        // require the layout to use these widget types for these ids.
        inflate(getContext(), R.layout.visit_stat_item, this);

        mNameTextView = (TextView) findViewById(R.id.txt_name);
        mValueTextView = (TextView) this.findViewById(R.id.txt_value);
        mUnitTextView = (TextView) this.findViewById(R.id.txt_unit);
        mLockedView = (ImageView) this.findViewById(R.id.img_lock);
        mPersonalRecordView = (ImageView) this.findViewById(R.id.precord_icon);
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

    public ImageView getPersonalRecordView() {
        return mPersonalRecordView;
    }
}
