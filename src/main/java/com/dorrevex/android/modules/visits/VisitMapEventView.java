/*
 * A FrameLayout that inflates the visit map event layout into itself and caches its two columns,
 * two titles, six stat slots and a rank label. Callers fill these through the getters, so ids are
 * looked up only once. Both constructors run the same init, so the references are ready as soon as
 * the view is built. setRank is the only method that sets content itself, drawing a holder's
 * sequence number on a blue or yellow circle.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class VisitMapEventView extends FrameLayout {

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
    private TextView mRank;


    public VisitMapEventView(Context context) {
        super(context);
        init();
    }

    public VisitMapEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Inflating with this view as root attaches the layout's children to it, so the
        // findViewById calls below must come after this line to find anything.
        inflate(getContext(), R.layout.visit_map_event, this);

        mColumn1 = (LinearLayout) this.findViewById(R.id.col1);
        mColumn2 = (LinearLayout) this.findViewById(R.id.col2);
        mTitleTextView1 = (TextView) this.findViewById(R.id.txt_title1);
        mTitleTextView2 = (TextView) this.findViewById(R.id.txt_title2);
        // These casts require the layout to declare the stat ids as VisitMapStatView elements; any
        // other widget type there throws ClassCastException during construction.
        mStat1 = (VisitMapStatView) this.findViewById(R.id.stat1);
        mStat2 = (VisitMapStatView) this.findViewById(R.id.stat2);
        mStat3 = (VisitMapStatView) this.findViewById(R.id.stat3);
        mStat4 = (VisitMapStatView) this.findViewById(R.id.stat4);
        mStat5 = (VisitMapStatView) this.findViewById(R.id.stat5);
        mStat6 = (VisitMapStatView) this.findViewById(R.id.stat6);
        mRank = (TextView) this.findViewById(R.id.run_event_rank);
    }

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

    public TextView getRank() {
        return mRank;
    }

    public void setRank(VisitMapFragment.RunEventHolder holder) {
        // String.valueOf turns the sequence number into its text form, e.g. 3 is shown as "3".
        mRank.setText(String.valueOf(holder.seqNum));
        // A holder with isBlue set gets the blue circle background; every other holder gets the
        // yellow one.
        mRank.setBackgroundResource(holder.isBlue ? R.drawable.blue_circle : R.drawable.yellow_circle);
    }
}
