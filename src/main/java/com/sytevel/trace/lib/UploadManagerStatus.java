package com.sytevel.trace.lib;

/**
 * Status of the upload manager.
 */
public final class UploadManagerStatus {
    /** True if the system is going through the upload process */
    final boolean mIsUploading;

    /** Current upload progress */
    final double mUploadProgress;

    /** Total number of files to be uploaded */
    final long mFilesTotal;

    /** Number of files that have been completed */
    final long mFilesCompleted;

    /** Number of files that have failed */
    final long mFilesFailed;

    /** Total number of videos to be uploaded */
    final long mVideosTotal;

    /** Number of videos that have been completed */
    final long mVideosCompleted;

    /** Number of videos that have failed */
    final long mVideosFailed;

    /** Total number of comments to be uploaded */
    final long mCommentsTotal;

    /** Number of comments that have been completed */
    final long mCommentsCompleted;

    /** Number of comments that have failed */
    final long mCommentsFailed;

    /** Identifier of the last uploaded session */
    final long mLastUploadedVisitId;

    /**
     * Constructor
     */
    public UploadManagerStatus(boolean isUploading, double uploadProgress, long filesTotal, long filesCompleted, long filesFailed, long videosTotal, long videosCompleted, long videosFailed, long commentsTotal, long commentsCompleted, long commentsFailed, long lastUploadedVisitId) {
        // Every value is stored unchecked. Nothing enforces completed plus failed at most total
        // for files, videos or comments, nor a range for progress.
        mIsUploading = isUploading;
        // The progress scale is not fixed here, so callers must not assume 0 to 1 or 0 to 100 from
        // this class.
        mUploadProgress = uploadProgress;
        mFilesTotal = filesTotal;
        mFilesCompleted = filesCompleted;
        mFilesFailed = filesFailed;
        mVideosTotal = videosTotal;
        mVideosCompleted = videosCompleted;
        mVideosFailed = videosFailed;
        mCommentsTotal = commentsTotal;
        mCommentsCompleted = commentsCompleted;
        mCommentsFailed = commentsFailed;
        // mLastUploadedVisitId is a plain long, and nothing here checks that a matching session
        // exists.
        mLastUploadedVisitId = lastUploadedVisitId;
    }

    /**
     * True if the system is going through the upload process
     */
    public boolean getIsUploading() {
        // No equals or hashCode is defined, so two statuses with identical counts still compare by
        // identity.
        return mIsUploading;
    }

    /**
     * Current upload progress
     */
    public double getUploadProgress() {
        return mUploadProgress;
    }

    /**
     * Total number of files to be uploaded
     */
    public long getFilesTotal() {
        return mFilesTotal;
    }

    /**
     * Number of files that have been completed
     */
    public long getFilesCompleted() {
        return mFilesCompleted;
    }

    /**
     * Number of files that have failed
     */
    public long getFilesFailed() {
        return mFilesFailed;
    }

    /**
     * Total number of videos to be uploaded
     */
    public long getVideosTotal() {
        return mVideosTotal;
    }

    /**
     * Number of videos that have been completed
     */
    public long getVideosCompleted() {
        return mVideosCompleted;
    }

    /**
     * Number of videos that have failed
     */
    public long getVideosFailed() {
        return mVideosFailed;
    }

    /**
     * Total number of comments to be uploaded
     */
    public long getCommentsTotal() {
        return mCommentsTotal;
    }

    /**
     * Number of comments that have been completed
     */
    public long getCommentsCompleted() {
        return mCommentsCompleted;
    }

    /**
     * Number of comments that have failed
     */
    public long getCommentsFailed() {
        return mCommentsFailed;
    }

    /**
     * Identifier of the last uploaded session
     */
    public long getLastUploadedVisitId() {
        return mLastUploadedVisitId;
    }
}
