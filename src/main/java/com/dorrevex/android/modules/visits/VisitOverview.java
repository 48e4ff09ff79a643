/*
 * Builds the overview item for a visit: a session sheet image, a like toggle, a liked-authors
 * line, up to three comment lines, two share buttons and a comment button. Callers attach
 * behaviour through the listener setters and fill comments by index, using getMaxComments as the
 * bound. reset clears the image, the like state, its listeners and all texts, so the same view can
 * be reused for another visit.
 */
package com.dorrevex.android.modules.visits;

import android.content.Context;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class VisitOverview extends LinearLayout {

    private ImageView imgSessionSheet;
    private ToggleButton toggleLiked;
    private ImageButton buttonChangePhoto;
    private ImageButton buttonInstaShare;
    private TextView txtLikedAuthors;
    /**
     * Set to exactly three entries in init; its length bounds setComment indices and is the value
     * getMaxComments returns.
     */
    private TextView[] commentViews;
    private Button buttonShare;
    private Button buttonComment;

    public VisitOverview(Context context) {
        super(context);
        init();
    }

    public VisitOverview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisitOverview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {
        inflate(getContext(), R.layout.visit_overview_item, this);
        imgSessionSheet = (ImageView)this.findViewById(R.id.img_session_sheet);
        toggleLiked = (ToggleButton)this.findViewById(R.id.toggle_like);
        buttonChangePhoto = (ImageButton)this.findViewById(R.id.btn_change_photo);
        txtLikedAuthors = (TextView)this.findViewById(R.id.txt_liked_authors);
        // LinkMovementMethod lets link spans in this text respond to taps; without it the links
        // would render but do nothing.
        txtLikedAuthors.setMovementMethod(LinkMovementMethod.getInstance());
        txtLikedAuthors.setLinksClickable(true);
        buttonShare = (Button)this.findViewById(R.id.btn_share);
        buttonInstaShare = (ImageButton)this.findViewById(R.id.btn_insta);
        buttonComment = (Button)this.findViewById(R.id.btn_comment);
        commentViews = new TextView[] {
            (TextView)this.findViewById(R.id.txt_comment1),
            (TextView)this.findViewById(R.id.txt_comment2),
            (TextView)this.findViewById(R.id.txt_comment3)
        };
        for (TextView tv : commentViews) {
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public ImageView getImgSessionSheet() {
        return imgSessionSheet;
    }

    public void setSessionSheet(String urlImgSheet) {
        (ImageLoader.getInstance()).displayImage(urlImgSheet, this.imgSessionSheet);
    }

    public void setIsLiked(boolean val) {
        toggleLiked.setChecked(val);
    }

    public void setChangePhotoCallback(OnClickListener listener) {
        buttonChangePhoto.setOnClickListener(listener);
        // A null listener also hides the button, so the change-photo action is only shown when a
        // callback exists.
        buttonChangePhoto.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    public void setPhotoClickCallback(OnClickListener listener) {
        imgSessionSheet.setOnClickListener(listener);
    }


    public ImageButton getButtonChangePhoto() {
        return buttonChangePhoto;
    }

    public TextView getTxtLikedAuthors() {
        return txtLikedAuthors;
    }

    public void hideComments() {
        // This only hides the slots and leaves their text in place; setComment makes a slot
        // visible again.
        for (int i=0 ; i<commentViews.length ; i++) {
            commentViews[i].setVisibility(View.GONE);
        }
    }

    public void setComment(int idx, Spanned commentText) {
        // Out-of-range indices are ignored, e.g. index 3 with three slots does nothing.
        if (idx<0 || idx>=commentViews.length) return;

        commentViews[idx].setText(commentText);
        commentViews[idx].setVisibility(View.VISIBLE);
    }

    public int getMaxComments() {
        return commentViews.length;
    }

    public void setOnLikeListener(CompoundButton.OnCheckedChangeListener onLikeListener) {
        toggleLiked.setOnCheckedChangeListener(onLikeListener);
    }

    public void setShareListener(OnClickListener onShare) {
        // Both share buttons get the same listener, so the handler has to use the clicked View to
        // tell them apart.
        buttonShare.setOnClickListener(onShare);
        buttonInstaShare.setOnClickListener(onShare);
    }

    public void setCommentListener(OnClickListener onComment) {
        buttonComment.setOnClickListener(onComment);
    }

    public Button getButtonShare() { return buttonShare; }
    public ImageButton getButtonInstaShare() { return buttonInstaShare; }

    public void reset() {
        // Passing resource id 0 clears the current drawable.
        imgSessionSheet.setImageResource(0);

        // The listeners are removed before setChecked(false), so clearing the toggle does not
        // trigger the previous visit's like handler.
        toggleLiked.setOnClickListener(null);
        toggleLiked.setOnCheckedChangeListener(null);
        toggleLiked.setChecked(false);
        txtLikedAuthors.setText("");
        txtLikedAuthors.setVisibility(View.GONE);

        for (TextView tv : commentViews) {
            tv.setText("");
            tv.setVisibility(View.GONE);
        }
    }

}
