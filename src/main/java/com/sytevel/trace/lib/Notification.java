/*
 * Immutable record of one notification: the constructor copies thirteen values into final fields
 * and each getter returns its field. Nothing validates or converts the values on the way in or
 * out.
 */
package com.sytevel.trace.lib;

import java.util.Date;

/**
 * Basic class for notification information
 */
public final class Notification {
    /**
     * Parameters are stored in the order given with no null or range checks, so an id of 0 or a
     * null string is kept exactly as passed.
     */
    public Notification(
            long notification_id,
            java.util.Date date,
            String message,
            String type,
            long user_id,
            String user_name,
            String user_avatar_url,
            long visit_id,
            long visit_user_id,
            long story_id,
            String story_user_name,
            String story_image_url,
            boolean hidden) {
        mNotificationId = notification_id;
        mDate = date;
        mMessage = message;
        mType = type;
        mUserId = user_id;
        mUserName = user_name;
        mUserAvatarUrl = user_avatar_url;
        mVisitId = visit_id;
        mVisitUserId = visit_user_id;
        mStoryId = story_id;
        mStoryUserName = story_user_name;
        mStoryImageUrl = story_image_url;
        mHidden = hidden;
    }
    public long getNotificationId() {
        return mNotificationId;
    }

    final long mNotificationId;
    /**
     * The Date reference is stored and returned as is, not copied, so a caller that changes the
     * returned Date changes this notification's date too.
     */
    public java.util.Date getDate() {
        return mDate;
    }

    final java.util.Date mDate;
    public String getMessage() {
        return mMessage;
    }

    final String mMessage;
    public String getType() {
        return mType;
    }

    final String mType;
    public long getUserId() {
        return mUserId;
    }

    final long mUserId;
    public String getUserName() {
        return mUserName;
    }

    final String mUserName;
    public String getUserAvatarUrl() {
        return mUserAvatarUrl;
    }

    final String mUserAvatarUrl;
    public long getVisitId() {
        return mVisitId;
    }

    final long mVisitId;
    public long getVisitUserId() {
        return mVisitUserId;
    }

    final long mVisitUserId;
    public long getStoryId() {
        return mStoryId;
    }

    final long mStoryId;
    public String getStoryUserName() {
        return mStoryUserName;
    }

    final String mStoryUserName;
    public String getStoryImageUrl() {
        return mStoryImageUrl;
    }

    final String mStoryImageUrl;
    public boolean getHidden() {
        return mHidden;
    }

    final boolean mHidden;

    /**
     * Known type strings; getType() returns whatever string was passed to the constructor, and no
     * code here compares it against these constants.
     */
    static public final String NOTIF_TYPE_LIKE = "like";
    static public final String NOTIF_TYPE_COMMENT = "comment";
    static public final String NOTIF_TYPE_FOLLOW = "follow";
}
