/*
 * Array adapter listing the notifications of a notifications interactor created at construction.
 * Each row shows the actor's avatar, the message text, the story image and a relative time. init
 * fills the list once, and update clears and reloads it; both return whether any notifications
 * exist. Follow, like and comment notifications get a formatted message with clickable links built
 * from user ids and names, with the current user shown as "you". Other types show the
 * notification's own message. The current user is captured once, when the adapter is built.
 */
package com.dorrevex.android.modules.newsfeed.logic;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sytevel.common.stores.LinkClickableHelper;
import com.sytevel.common.stores.ValueHelper;
import com.sytevel.core.stores.TraceUnitConverter;
import com.sytevel.trace.lib.Notification;
import com.sytevel.trace.lib.NotificationsInteractor;
import com.sytevel.trace.lib.User;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;

public class NotificationHistoryAdapter extends ArrayAdapter<Notification> {
    /**
     * Last list fetched from the interactor.
     */
    ArrayList<Notification> items;
    LayoutInflater inflater;
    NotificationsInteractor interactor;
    User currentUser;
    private LinkClickableHelper.LinkClickListener linkClickListener;

    public NotificationHistoryAdapter(Context context, int resource) {
        super(context, resource);
        linkClickListener = new LinkClickableHelper.LinkClickListener() {
            @Override
            public void onLinkClicked(URI uriClicked) {
            }
        };
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        interactor = AppConfig.getApiInstance().createNotificationsInteractor();
        // Captured once and used later for the "you" wording and the own-avatar fallback.
        currentUser = interactor.getUser();
    }

    public boolean init() {
        items = interactor.getNotifications();
        // Adds to whatever the adapter already holds; update is the variant that clears first and
        // notifies.
        addAll(items);
        return !items.isEmpty();
    }

    public boolean update() {
        // The adapter is cleared before adding so rows are replaced. notifyDataSetChanged then
        // redraws the list.
        clear();
        items = interactor.getNotifications();
        addAll(items);
        notifyDataSetChanged();
        return !items.isEmpty();
    }

    /**
     * Example: with a current user id of 42, userId 42 gives "you" and any other id gives
     * userName. When the name comes first in a message, upcaseFirstLetter turns it into "You".
     */
    private String getDisplayUserName(long userId, String userName) {
        if (currentUser.getUserId() == userId) {
            return "you";
        }
        return userName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled rows are reused. Every view below is written for each position, including null
        // images, so nothing from an earlier row stays visible.
        if(view == null) {
            view = inflater.inflate(R.layout.list_item_notification, null);
        }

        Notification history = getItem(position);

        CircleImageView profileAvatar = (CircleImageView) view.findViewById(R.id.vi_img_avatar1);
        String avatarUrl = history.getUserAvatarUrl();
        // With no avatar URL, only the current user's own avatar is loaded; otherwise the image
        // view is cleared.
        if (TextUtils.isEmpty(avatarUrl)) {
            if (currentUser.getUserId() == history.getUserId()) {
                ImageLoader.getInstance().displayImage(currentUser.getAvatarUrl(), profileAvatar);
            } else {
                ImageLoader.getInstance().displayImage(null, profileAvatar);
            }
        } else {
            ImageLoader.getInstance().displayImage(history.getUserAvatarUrl(), profileAvatar);
        }

        TextView textView = (TextView) view.findViewById(R.id.vi_text);
        String message;
        switch (history.getType()) {
            case "follow":
                // The format arguments are actor id, capitalised actor name, visit owner id, and
                // visit owner name taken from the story user name. The like and comment cases use
                // the same order, so each string resource must use these positions.
                message = String.format(getContext().getResources().getString(R.string.notification_followed_other),
                        history.getUserId(),
                        ValueHelper.upcaseFirstLetter(getDisplayUserName(history.getUserId(), history.getUserName())),
                        history.getVisitUserId(),
                        getDisplayUserName(history.getVisitUserId(), history.getStoryUserName()));
                textView.setText(LinkClickableHelper.makeClickable(message, linkClickListener));
                break;
            case "like":
                message = String.format(getContext().getResources().getString(R.string.notification_liked_other),
                        history.getUserId(),
                        ValueHelper.upcaseFirstLetter(getDisplayUserName(history.getUserId(), history.getUserName())),
                        history.getVisitUserId(),
                        getDisplayUserName(history.getVisitUserId(), history.getStoryUserName()));
                textView.setText(LinkClickableHelper.makeClickable(message, linkClickListener));
                break;
            case "comment":
                message = String.format(getContext().getResources().getString(R.string.notification_commented_other),
                        history.getUserId(),
                        ValueHelper.upcaseFirstLetter(getDisplayUserName(history.getUserId(), history.getUserName())),
                        history.getVisitUserId(),
                        getDisplayUserName(history.getVisitUserId(), history.getStoryUserName()));
                textView.setText(LinkClickableHelper.makeClickable(message, linkClickListener));
                break;
            default:
                // Unknown types show the raw message, with no clickable links.
                textView.setText(history.getMessage());
        }
        // The story image is loaded only when a story user name is present; otherwise it is
        // cleared.
        ImageView storyImage = (ImageView) view.findViewById(R.id.vi_img_avatar2);
        if (!TextUtils.isEmpty(history.getStoryUserName())) {
            ImageLoader.getInstance().displayImage(history.getStoryImageUrl(), storyImage);
        } else {
            ImageLoader.getInstance().displayImage(null, storyImage);
        }
        Date historyDate = history.getDate();
        textView = (TextView) view.findViewById(R.id.vi_text2);
        // The date is turned into epoch milliseconds and shown as time-ago text.
        textView.setText(TraceUnitConverter.timeAgoInWords(historyDate.getTime()));

        return view;
    }
}
