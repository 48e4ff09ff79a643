/*
 * Immutable value with ten fields: three long ids, a type string, a date held as a long, two
 * boolean flags, a message and the user's name and image URL. equals and hashCode both use every
 * field, so two instances are equal only when all ten match, and equal instances hash alike.
 */
package com.sytevel.trace.lib;

public final class Comment {

    final long mCommentId;

    final long mCommentableId;

    final String mCommentableType;

    final long mDate;

    final boolean mIsDeletable;

    final boolean mIsLike;

    final String mMessage;

    final long mUserId;

    final String mUserImageUrl;

    final String mUserName;



    public Comment(long commentId, long commentableId, String commentableType, long date, boolean isDeletable, boolean isLike, String message, long userId, String userImageUrl, String userName) {
        mCommentId = commentId;
        mCommentableId = commentableId;
        mCommentableType = commentableType;
        mDate = date;
        mIsDeletable = isDeletable;
        mIsLike = isLike;
        mMessage = message;
        mUserId = userId;
        mUserImageUrl = userImageUrl;
        mUserName = userName;
    }

    public long getCommentId() {
        return mCommentId;
    }

    public long getCommentableId() {
        return mCommentableId;
    }

    public String getCommentableType() {
        return mCommentableType;
    }

    public long getDate() {
        return mDate;
    }

    public boolean getIsDeletable() {
        return mIsDeletable;
    }

    public boolean getIsLike() {
        return mIsLike;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUserImageUrl() {
        return mUserImageUrl;
    }

    public String getUserName() {
        return mUserName;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false before the cast.
        if (!(obj instanceof Comment))
            return false;
        Comment other = (Comment) obj;
        // The strings are compared by calling equals on this object's fields, so all four String
        // fields must be non-null here and in hashCode, or a NullPointerException is thrown.
        return mCommentId == other.mCommentId
                && mCommentableId == other.mCommentableId
                && mCommentableType.equals(other.mCommentableType)
                && mDate == other.mDate
                && mIsDeletable == other.mIsDeletable
                && mIsLike == other.mIsLike
                && mMessage.equals(other.mMessage)
                && mUserId == other.mUserId
                && mUserImageUrl.equals(other.mUserImageUrl)
                && mUserName.equals(other.mUserName);
    }

    @Override
    public int hashCode() {
        // The fold starts at 527 (17 times 31). Each field is added after the running total is
        // multiplied by 31. A long field folds as its high 32 bits XOR its low 32 bits, and a
        // boolean counts as 1 or 0. For example, commentId 5 gives 5 plus 527, which is 532,
        // before the next multiplication.
        return ((((((((((int) (mCommentId ^ (mCommentId >>> 32)) + 527) * 31
                + (int) (mCommentableId ^ (mCommentableId >>> 32))) * 31
                + mCommentableType.hashCode()) * 31
                + (int) (mDate ^ (mDate >>> 32))) * 31
                + (mIsDeletable ? 1 : 0)) * 31
                + (mIsLike ? 1 : 0)) * 31
                + mMessage.hashCode()) * 31
                + (int) (mUserId ^ (mUserId >>> 32))) * 31
                + mUserImageUrl.hashCode()) * 31
                + mUserName.hashCode();
    }

}
