/*
 * Draws one leaderboard row as a RelativeLayout that inflates its own children: avatar, follow
 * badge, user name, resort and value text. Each of the three constructors calls init, so the child
 * references are set however the view is created, in code or from XML. The setters format text and
 * choose the badge image, and setClickListener spreads two listeners and a tag across the
 * children. The tag lets a shared handler tell which row was tapped.
 */
package com.dorrevex.android.modules.newsfeed.leaderboard;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevex.android.core.R;

public class LeaderInfoView extends RelativeLayout {

    private ImageView avatar;
    private ImageView badge;
    private TextView userNameText;
    private TextView resortNameText;
    private TextView valueText;

    public LeaderInfoView(Context context) {
        super(context);
        init();
    }

    public LeaderInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeaderInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Inflates with this view as the parent, so the layout's children become direct children
        // of this row and findViewById finds them.
        inflate(getContext(), R.layout.leader_info_item, this);
        avatar = (ImageView)findViewById(R.id.lii_img_avatar);
        badge = (ImageView)findViewById(R.id.lii_badge);
        userNameText = (TextView)findViewById(R.id.lii_user_name);
        resortNameText = (TextView)findViewById(R.id.lii_resort);
        valueText = (TextView)findViewById(R.id.lii_value);
    }

    public ImageView getAvatar() {
        return avatar;
    }

    public ImageView getBadge() {
        return badge;
    }

    /**
     * A null, empty or "-" value shows the localized unknown-resort string; any other value is
     * shown as given.
     */
    public void setResortNameText(String value) {
        String name;
        if (TextUtils.isEmpty(value) || "-".equals(value))
            name = getContext().getResources().getString(R.string.unknown_resort);
        else
            name = value;
        resortNameText.setText(name);
    }

    public void setUserNameText(String value) {
        userNameText.setText(value);
    }

    public void setValueText(String value) {
        valueText.setText(value);
    }

    /**
     * Picks the blue image when the user follows this person and the green one otherwise.
     */
    public void setFollowing(boolean iFollow) {
        badge.setImageResource(iFollow?R.drawable.bluefollowingbutton:R.drawable.greenfollowingbutton);
    }

    /**
     * The badge alone gets listener, which callers use for follow toggles. The row itself and
     * every other child get listenerFace. The tag is set on the five children but not on the row
     * itself, so a handler that reads the tag learns the row only from a child tap.
     */
    public void setClickListener(View.OnClickListener listener, View.OnClickListener listenerFace, Object tag) {
        avatar.setTag(tag);
        avatar.setOnClickListener(listenerFace);
        setOnClickListener(listenerFace);
        badge.setTag(tag);
        badge.setOnClickListener(listener);
        userNameText.setTag(tag);
        userNameText.setOnClickListener(listenerFace);
        resortNameText.setTag(tag);
        resortNameText.setOnClickListener(listenerFace);
        valueText.setTag(tag);
        valueText.setOnClickListener(listenerFace);
    }
}
