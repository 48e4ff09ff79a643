/*
 * Compound view that inflates its own badge layout into this FrameLayout and shows a one- or
 * two-letter uppercase abbreviation over a background resource. Text and background set through
 * the chainable setters are stored, so they are reapplied whenever the subviews are looked up
 * again, as in onFinishInflate after XML inflation.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class PersonalRecordBadgeView extends FrameLayout {

    private TextView txtRecordAbb;
    private String abb;
    private int backResId;
    private View layout;

    public PersonalRecordBadgeView(Context context) {
        super(context);

        setupSubViews(context);
    }

    public PersonalRecordBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupSubViews(context);
    }

    public PersonalRecordBadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setupSubViews(context);
    }

    private void setupSubViews(Context context) {
        String infService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li = (LayoutInflater) context.getSystemService(infService);
        li.inflate(R.layout.personal_record_badge, this);

        txtRecordAbb = (TextView) findViewById(R.id.txt_record_badge);

        if (abb != null && txtRecordAbb != null)
             txtRecordAbb.setText(abb);

        layout = findViewById(R.id.lay_record_badge);

        if(backResId !=0)
            layout.setBackgroundResource(backResId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        txtRecordAbb = (TextView) findViewById(R.id.txt_record_badge);

        if (abb != null)
            txtRecordAbb.setText(abb);

        layout = findViewById(R.id.lay_record_badge);

        if(backResId !=0)
            layout.setBackgroundResource(backResId);
    }

    /**
     * Takes the first letter of each of the first two space-separated words: "personal best" gives
     * "PB" and "max" gives "M". The first word must be non-empty, or substring throws.
     */
    public PersonalRecordBadgeView setBadgeText(String text) {
        String[] parts = text.split(" ");
        abb = parts[0].substring(0, 1).toUpperCase();

        if (parts.length > 1) {
            abb += parts[1].substring(0, 1).toUpperCase();
        }

        if (txtRecordAbb != null)
            txtRecordAbb.setText(abb);

        return this;
    }

    /**
     * The value is stored so it can be reapplied later; zero is treated as no background at that
     * point.
     */
    public PersonalRecordBadgeView setBackColor(int resId)
    {
        this.backResId = resId;

        if(layout!=null)
            layout.setBackgroundResource(resId);
        return this;
    }
}
