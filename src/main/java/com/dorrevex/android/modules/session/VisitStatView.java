/*
 * One stat cell for a session screen: it inflates its own stat item layout into itself and hands
 * out its name, value and unit text views for callers to set. Both constructors call init, so the
 * getters are ready once construction ends.
 */
package com.dorrevex.android.modules.session;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class VisitStatView extends RelativeLayout {

    private TextView mNameTextView;
    private TextView mUnitTextView;
    private TextView mValueTextView;

    public VisitStatView(Context context) {
        super(context);
        init();
    }

    public VisitStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The layout is attached to this view, so the lookups below return children of this cell.
        inflate(getContext(), R.layout.session_stat_item, this);
        mNameTextView = (TextView) findViewById(R.id.txt_name);
        mValueTextView = (TextView) findViewById(R.id.txt_value);
        mUnitTextView = (TextView) findViewById(R.id.txt_unit);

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


}
