/*
 * List adapter that turns comments into rows showing an avatar and an HTML line built from the
 * author and the message. The HTML is made clickable through the link helper, which routes taps to
 * the listener set from outside, and initList replaces the whole contents.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.LinkClickableHelper;
import com.sytevel.trace.lib.Comment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentsAdapter extends ArrayAdapter<Comment> {
    private ImageLoader imageLoader;
    private LinkClickableHelper.LinkClickListener linkClickListener;

    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        // Resource and field ids are 0 because getView inflates and fills its own layout instead
        // of using the default text view binding.
        super(context, 0, 0, comments);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A view handed back by the list is reused; only a fresh row is inflated.
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.comment_item, null);
        }

        Comment p = getItem(position);

        CircleImageView imgAvatar = (CircleImageView) v.findViewById(R.id.img_avatar);
        // With an empty or null URL no image load is started.
        if (!TextUtils.isEmpty(p.getUserImageUrl())) {
            imageLoader.displayImage(p.getUserImageUrl(), imgAvatar);
        }
        TextView txtComment = (TextView) v.findViewById(R.id.txt_comment);
        // Name and message are HTML-escaped so characters such as < and & show as text instead of
        // being read as markup; the user id is inserted as is.
        String html = String.format(v.getResources().getString(R.string.authors_comment), p.getUserId(),
                htmlEncode(p.getUserName()), htmlEncode(p.getMessage()));
        txtComment.setText(LinkClickableHelper.makeClickable(html, linkClickListener));
        // Without this movement method the links in the text would not respond to taps.
        txtComment.setMovementMethod(LinkMovementMethod.getInstance());

        return v;
    }

    private static String htmlEncode(String text) {
        // Null passes through unchanged instead of being escaped.
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    public void initList(List<Comment> list) {
        clear();
        addAll(list);
    }

    /**
     * Rows bound before this call are built with whatever listener was set at that time.
     */
    public void setLinkClickListener(LinkClickableHelper.LinkClickListener linkClickListener) {
        this.linkClickListener = linkClickListener;
    }
}
