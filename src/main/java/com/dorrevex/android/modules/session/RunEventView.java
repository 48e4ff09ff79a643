/*
 * Compound view that inflates a map event layout into itself and gives callers its two columns,
 * two titles and six stat cells to fill. Both constructors run init, so every getter returns the
 * child found there.
 */
package com.dorrevex.android.modules.session;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class RunEventView extends LinearLayout {

    private LinearLayout mColumn1;
    private LinearLayout mColumn2;


    private TextView mTitleTextView1;
    private TextView mTitleTextView2;
    private VisitMapStatView mStat1;
    private VisitMapStatView mStat2;
    private VisitMapStatView mStat3;
    private VisitMapStatView mStat4;
    private VisitMapStatView mStat5;
    private VisitMapStatView mStat6;


    public RunEventView(Context context) {
        super(context);
        init();
    }

    public RunEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Inflates with this view as the attached root, so findViewById below searches the new
     * children directly.
     */
    private void init() {
        inflate(getContext(), R.layout.session_map_event, this);
        mColumn1 = (LinearLayout) findViewById(R.id.col1);
        mColumn2 = (LinearLayout) findViewById(R.id.col2);

        mTitleTextView1 = (TextView) findViewById(R.id.txt_title1);
        mTitleTextView2 = (TextView) findViewById(R.id.txt_title2);

        // Each stat cell is a VisitMapStatView with its own name, value and unit texts for the
        // caller to set.
        mStat1 = (VisitMapStatView) findViewById(R.id.stat1);
        mStat2 = (VisitMapStatView) findViewById(R.id.stat2);
        mStat3 = (VisitMapStatView) findViewById(R.id.stat3);
        mStat4 = (VisitMapStatView) findViewById(R.id.stat4);
        mStat5 = (VisitMapStatView) findViewById(R.id.stat5);
        mStat6 = (VisitMapStatView) findViewById(R.id.stat6);
    }

    /**
     * Callers fill or hide the columns; this view sets no content in them itself.
     */
    public LinearLayout getColumn1() {
        return mColumn1;
    }

    public LinearLayout getColumn2() {
        return mColumn2;
    }

    public TextView getTitleTextView1() {
        return mTitleTextView1;
    }

    public TextView getTitleTextView2() {
        return mTitleTextView2;
    }

    public VisitMapStatView getStat1() {
        return mStat1;
    }

    public VisitMapStatView getStat2() {
        return mStat2;
    }

    public VisitMapStatView getStat3() {
        return mStat3;
    }

    public VisitMapStatView getStat4() {
        return mStat4;
    }

    public VisitMapStatView getStat5() {
        return mStat5;
    }

    public VisitMapStatView getStat6() {
        return mStat6;
    }

}
