/*
 * A compound row view that inflates profile_visit_view into itself and then looks up the
 * session-sheet image and the resort and date texts, so callers can fill them. All three
 * constructors share setupSubViews.
 */
package com.dorrevex.android.modules.profile.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class VisitView extends RelativeLayout {

    private ImageView imgSessionSheet;
    private TextView txtResort, txtDate;


    public VisitView(Context context) {
        super(context);
        setupSubViews(context);
    }

    public VisitView (Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setupSubViews(context);
    }

    public VisitView (Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        setupSubViews(context);
    }

    /**
     * Inflating with this view as the root attaches the layout's children directly to it.
     */
    private void setupSubViews (Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.profile_visit_view, this);
    }

    /**
     * The child lookups run once the framework finishes inflating this view from XML, and the
     * setters below rely on them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imgSessionSheet = (ImageView) findViewById(R.id.img_session_sheet);
        txtResort = (TextView) findViewById(R.id.txt_resort);
        txtDate = (TextView) findViewById(R.id.txt_date);
    }

    public void setResort(CharSequence txt) {
        txtResort.setText(txt);
    }

    public void setDate (CharSequence txt) {
        txtDate.setText(txt);
    }

    public ImageView getImgSessionSheet() {
        return imgSessionSheet;
    }

    /**
     * Replaces only the stored reference; the view hierarchy is left unchanged.
     */
    public void setImgSessionSheet(ImageView image) {
        this.imgSessionSheet = image;
    }

}
