package com.sytevel.trace.lib;

/**
 * Story about an activity of a user.
 */
public final class Story {
    /** Story type for an unknown story */
    public static final long STORY_TYPE_UNKNOWN = 0L;

    /** Story type for an added visit */
    public static final long STORY_TYPE_VISIT_ADDED = 1L;

    /** Story type for an added friend */
    public static final long STORY_TYPE_FRIEND_ADDED = 2L;

    /** Story type for an added video */
    public static final long STORY_TYPE_VIDEO_ADDED = 3L;

    /** Matches any story type */
    public static final long STORY_TYPE_ANY = -1L;

    /** Story context data */
    final String mContextData;

    /** Story context id */
    final long mContextId;

    /** Context location id */
    final String mContextLocation;

    /** Name of the context location */
    final String mContextLocationName;

    /** Object url associated to the story */
    final String mContextUrl;

    /** Epoch date of the activity */
    final long mDate;

    /** Story id */
    final long mStoryId;

    /** Story type */
    final long mStoryType;

    /** Logged user liked the story */
    final boolean mIsLiked;

    /** Number of comments received */
    final long mNumberOfComments;

    /** Number of likes received */
    final long mNumberOfLikes;

    /** User that completed the activity */
    final long mUserId;

    /** Avatar image url */
    final String mUserImageUrl;

    /** Name of the user */
    final String mUserName;

    /** Last update of the story */
    final String mUpdatedAt;

    /**
     * Constructor
     */
    public Story(String contextData, long contextId, String contextLocation, String contextLocationName, String contextUrl, long date, long storyId, long storyType, boolean isLiked, long numberOfComments, long numberOfLikes, long userId, String userImageUrl, String userName, String updatedAt) {
        // Every argument is stored unchecked. The seven strings must be non-null for equals and
        // hashCode to work.
        mContextData = contextData;
        mContextId = contextId;
        mContextLocation = contextLocation;
        mContextLocationName = contextLocationName;
        mContextUrl = contextUrl;
        mDate = date;
        mStoryId = storyId;
        // Any long is accepted here, not only the STORY_TYPE_* constants.
        mStoryType = storyType;
        mIsLiked = isLiked;
        mNumberOfComments = numberOfComments;
        mNumberOfLikes = numberOfLikes;
        mUserId = userId;
        mUserImageUrl = userImageUrl;
        mUserName = userName;
        mUpdatedAt = updatedAt;
    }

    /**
     * Story context data
     */
    public String getContextData() {
        return mContextData;
    }

    /**
     * Story context id
     */
    public long getContextId() {
        return mContextId;
    }

    /**
     * Context location id
     */
    public String getContextLocation() {
        return mContextLocation;
    }

    /**
     * Name of the context location
     */
    public String getContextLocationName() {
        return mContextLocationName;
    }

    /**
     * Object url associated to the story
     */
    public String getContextUrl() {
        return mContextUrl;
    }

    /**
     * Epoch date of the activity
     */
    public long getDate() {
        return mDate;
    }

    /**
     * Story id
     */
    public long getStoryId() {
        return mStoryId;
    }

    /**
     * Story type
     */
    public long getStoryType() {
        return mStoryType;
    }

    /**
     * Logged user liked the story
     */
    public boolean getIsLiked() {
        return mIsLiked;
    }

    /**
     * Number of comments received
     */
    public long getNumberOfComments() {
        return mNumberOfComments;
    }

    /**
     * Number of likes received
     */
    public long getNumberOfLikes() {
        return mNumberOfLikes;
    }

    /**
     * User that completed the activity
     */
    public long getUserId() {
        return mUserId;
    }

    /**
     * Avatar image url
     */
    public String getUserImageUrl() {
        return mUserImageUrl;
    }

    /**
     * Name of the user
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * Last update of the story
     */
    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Story) {
            Story peer = (Story) o;
            // Seven string fields are dereferenced, so a null in any of them throws
            // NullPointerException. mUpdatedAt is a String and compares by exact text, so two
            // encodings of the same instant are unequal.
            return ((mContextData.equals(peer.mContextData)) && (mContextId == peer.mContextId) && (mContextLocation.equals(peer.mContextLocation)) && (mContextLocationName.equals(peer.mContextLocationName)) && (mContextUrl.equals(peer.mContextUrl)) && (mDate == peer.mDate) && (mStoryId == peer.mStoryId) && (mStoryType == peer.mStoryType) && (mIsLiked == peer.mIsLiked) && (mNumberOfComments == peer.mNumberOfComments) && (mNumberOfLikes == peer.mNumberOfLikes) && (mUserId == peer.mUserId) && (mUserImageUrl.equals(peer.mUserImageUrl)) && (mUserName.equals(peer.mUserName)) && (mUpdatedAt.equals(peer.mUpdatedAt)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 17;
        h = h * 31 + mContextData.hashCode();
        // Each long folds its high 32 bits into the low 32.
        h = h * 31 + (int) (mContextId ^ (mContextId >>> 32));
        h = h * 31 + mContextLocation.hashCode();
        h = h * 31 + mContextLocationName.hashCode();
        h = h * 31 + mContextUrl.hashCode();
        h = h * 31 + (int) (mDate ^ (mDate >>> 32));
        h = h * 31 + (int) (mStoryId ^ (mStoryId >>> 32));
        // STORY_TYPE_ANY (-1) folds to 0, the same contribution as STORY_TYPE_UNKNOWN (0). The
        // hashes may collide, but equals still tells the two apart.
        h = h * 31 + (int) (mStoryType ^ (mStoryType >>> 32));
        // The boolean adds 1 or 0, mirroring the == check in equals.
        h = h * 31 + (mIsLiked ? 1 : 0);
        h = h * 31 + (int) (mNumberOfComments ^ (mNumberOfComments >>> 32));
        h = h * 31 + (int) (mNumberOfLikes ^ (mNumberOfLikes >>> 32));
        h = h * 31 + (int) (mUserId ^ (mUserId >>> 32));
        h = h * 31 + mUserImageUrl.hashCode();
        h = h * 31 + mUserName.hashCode();
        h = h * 31 + mUpdatedAt.hashCode();
        return h;
    }
}
