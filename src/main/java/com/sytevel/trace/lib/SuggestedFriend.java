package com.sytevel.trace.lib;

import java.util.ArrayList;

/**
 * A suggested friend.
 */
public final class SuggestedFriend {
    /** User id */
    final long mUserId;

    /** Name of the user */
    final String mName;

    /** URL for the picture of the user */
    final String mAvatarUrl;

    /** True if the logged user is following this suggested one */
    final boolean mFollowing;

    /** Name of the home resort of the suggested user */
    final String mHomeResort;

    /** Emails of the suggested user */
    final ArrayList<String> mEmails;

    /** Phone number of the suggested user */
    final String mPhoneNumber;

    /**
     * Constructor
     */
    public SuggestedFriend(long userId, String name, String avatarUrl, boolean following, String homeResort, ArrayList<String> emails, String phoneNumber) {
        // The emails list is kept by reference, so later changes by the caller alter equality and
        // the hash of this object.
        mUserId = userId;
        mName = name;
        mAvatarUrl = avatarUrl;
        mFollowing = following;
        mHomeResort = homeResort;
        mEmails = emails;
        mPhoneNumber = phoneNumber;
    }

    /**
     * User id
     */
    public long getUserId() {
        return mUserId;
    }

    /**
     * Name of the user
     */
    public String getName() {
        return mName;
    }

    /**
     * URL for the picture of the user
     */
    public String getAvatarUrl() {
        return mAvatarUrl;
    }

    /**
     * True if the logged user is following this suggested one
     */
    public boolean getFollowing() {
        return mFollowing;
    }

    /**
     * Name of the home resort of the suggested user
     */
    public String getHomeResort() {
        return mHomeResort;
    }

    /**
     * Emails of the suggested user
     */
    public ArrayList<String> getEmails() {
        return mEmails;
    }

    /**
     * Phone number of the suggested user
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof SuggestedFriend) {
            SuggestedFriend peer = (SuggestedFriend) o;
            // Strings and the list are dereferenced, so a null name, avatar URL, home resort,
            // email list or phone number throws. Emails compare in order, so the same addresses in
            // another order are unequal.
            return ((mUserId == peer.mUserId) && (mName.equals(peer.mName)) && (mAvatarUrl.equals(peer.mAvatarUrl)) && (mFollowing == peer.mFollowing) && (mHomeResort.equals(peer.mHomeResort)) && (mEmails.equals(peer.mEmails)) && (mPhoneNumber.equals(peer.mPhoneNumber)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 17;
        // The id folds its high bits into the low, e.g. 7 gives 7 and -1 gives 0.
        h = h * 31 + (int) (mUserId ^ (mUserId >>> 32));
        h = h * 31 + mName.hashCode();
        h = h * 31 + mAvatarUrl.hashCode();
        // The boolean adds 1 or 0, matching the == comparison in equals.
        h = h * 31 + (mFollowing ? 1 : 0);
        h = h * 31 + mHomeResort.hashCode();
        h = h * 31 + mEmails.hashCode();
        h = h * 31 + mPhoneNumber.hashCode();
        return h;
    }
}
