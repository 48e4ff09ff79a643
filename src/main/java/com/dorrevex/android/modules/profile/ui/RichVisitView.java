/*
 * A composite row for one visit: it inflates a layout holding a resort name, a sub-info line, a
 * session-sheet image and a badge pane, and exposes setters that fill them. Badges arrive one at a
 * time through addBadge, which attaches at most four of them but counts every one and shows that
 * count. clearBadges resets both the attached badges and the counter, and disableBadges hides the
 * whole pane until the next addBadge or clearBadges shows it again.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class RichVisitView extends RelativeLayout {

    private TextView txtResort, txtDate;
    private LinearLayout badgeLayout;
    private TextView txtNumBadges;
    private ImageView imgSessionSheet;
    private View badgePane;
    /**
     * Counts every badge passed to addBadge since the last clearBadges, including those not
     * attached because four are already shown.
     */
    private int numRecords = 0;


    public RichVisitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupSubViews(context);
    }

    public RichVisitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSubViews(context);
    }

    public RichVisitView(Context context) {
        super(context);
        setupSubViews(context);
    }

    /**
     * Inflating with this as the root attaches the layout's children directly under this
     * RelativeLayout, so findViewById on this view finds them. Each constructor calls this, so the
     * child fields are set before any setter can run.
     */
    private void setupSubViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.profile_rich_visit_view, this);

        imgSessionSheet = (ImageView)findViewById(R.id.img_session_sheet);
        txtResort = (TextView)findViewById(R.id.txt_resort);
        txtDate = (TextView)findViewById(R.id.txt_date);
        badgeLayout = (LinearLayout)findViewById(R.id.rv_badge_lay);
        txtNumBadges = (TextView)findViewById(R.id.rv_personal_recs);
        badgePane = findViewById(R.id.rv_badge_pane);
    }

    /**
     * Child lookups happen in setupSubViews and are repeated here, which runs when this view is
     * itself inflated from a layout.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imgSessionSheet = (ImageView)findViewById(R.id.img_session_sheet);
        txtResort = (TextView)findViewById(R.id.txt_resort);
        txtDate = (TextView)findViewById(R.id.txt_date);
        badgeLayout = (LinearLayout)findViewById(R.id.rv_badge_lay);
        txtNumBadges = (TextView)findViewById(R.id.rv_personal_recs);
        badgePane = findViewById(R.id.rv_badge_pane);
    }

    /**
     * The first isEmpty check also covers null, and it must come first because resort.trim() would
     * throw on null; the trimmed check sends whitespace-only input such as "   " to the
     * unknown_resort string.
     */
    public void setResort(String resort) {
        if (!TextUtils.isEmpty(resort) && !TextUtils.isEmpty(resort.trim()))
            txtResort.setText(resort);
        else
            txtResort.setText(R.string.unknown_resort);
    }

    public void setSubInfo(CharSequence date) {
        txtDate.setText(date);
    }

    public ImageView getImgSessionSheet() {
        return imgSessionSheet;
    }

    /**
     * Only the first four badges are attached, but the counter keeps rising: six calls leave four
     * badge children and the counter text "6". The pane is made visible on every call, which
     * undoes an earlier disableBadges.
     */
    public void addBadge(PersonalRecordBadgeView badgeView) {

        badgePane.setVisibility(VISIBLE);
        if (numRecords < 4) {
            badgeLayout.addView(badgeView);
        }
        ++numRecords;
        txtNumBadges.setText(""+numRecords);
    }

    /**
     * The pane is made visible and the counter shows "0", so a visit with no badges still shows an
     * empty pane unless disableBadges is called afterwards.
     */
    public void clearBadges() {
        badgePane.setVisibility(VISIBLE);
        badgeLayout.removeAllViews();
        numRecords = 0;
        txtNumBadges.setText(""+numRecords);
    }

    /**
     * GONE removes the pane from the layout entirely, so it takes no space in the row.
     */
    public void disableBadges() {
        badgePane.setVisibility(GONE);
    }
}
