package com.sytevel.trace.lib;

/**
 * Comment to be uploaded.
 */
public final class UploadComment {
    /** Identifier of the comment to upload */
    final long mUploadCommentId;

    /** File path to the data file */
    final String mDataFile;

    /** Image associated with the comment */
    final String mImageFile;

    /** Comment content */
    final String mComment;

    /** The user’s equipment */
    final String mEquipment;

    /** Whether the comment is shared to Facebook */
    final boolean mShareFacebook;

    /** Whether the comment is shared to Twitter */
    final boolean mShareTwitter;

    /** Reference to the stored session */
    final long mVisitId;

    /**
     * Constructor
     */
    public UploadComment(long uploadCommentId, String dataFile, String imageFile, String comment, String equipment, boolean shareFacebook, boolean shareTwitter, long visitId) {
        // All fields are stored unchecked. No equals or hashCode is defined, so two comments with
        // the same id are still distinct keys in collections.
        mUploadCommentId = uploadCommentId;
        mDataFile = dataFile;
        mImageFile = imageFile;
        mComment = comment;
        mEquipment = equipment;
        // The two share flags are independent, so both, either or neither may be set.
        mShareFacebook = shareFacebook;
        mShareTwitter = shareTwitter;
        // mVisitId is a plain long, and nothing here checks that a matching session exists.
        mVisitId = visitId;
    }

    /**
     * Identifier of the comment to upload
     */
    public long getUploadCommentId() {
        return mUploadCommentId;
    }

    /**
     * File path to the data file
     */
    public String getDataFile() {
        return mDataFile;
    }

    /**
     * Image associated with the comment
     */
    public String getImageFile() {
        return mImageFile;
    }

    /**
     * Comment content
     */
    public String getComment() {
        return mComment;
    }

    /**
     * The user’s equipment
     */
    public String getEquipment() {
        return mEquipment;
    }

    /**
     * Whether the comment is shared to Facebook
     */
    public boolean getShareFacebook() {
        return mShareFacebook;
    }

    /**
     * Whether the comment is shared to Twitter
     */
    public boolean getShareTwitter() {
        return mShareTwitter;
    }

    /**
     * Reference to the stored session
     */
    public long getVisitId() {
        return mVisitId;
    }
}
