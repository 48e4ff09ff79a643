/*
 * Binds a visit and its story event to a VisitOverview view: the session sheet image, the like
 * toggle, the text naming who liked it, the latest comments and photo changes. setVisit and
 * setEvent each push their state into the view. setOverview swaps in a new view and replays both,
 * along with the stored share and comment listeners, so these fields are the state that carries
 * across views. The control is also the view's click and like listener: like toggles go to the
 * news feed interactor, and the change photo button goes to the photo select listener.
 * changeSessionSheet shows a user-picked photo as a local preview and uploads it; while that
 * preview is held, setVisit for the same visit keeps it in place.
 */
package com.dorrevex.android.modules.visits.logic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.dorrevex.android.common.models.StoryEvent;
import com.dorrevex.android.core.R;
import com.dorrevex.android.modules.visits.VisitOverview;
import com.sytevel.common.stores.ARAnalytics;
import com.sytevel.common.stores.ImageStore;
import com.sytevel.common.stores.LinkClickableHelper;
import com.sytevel.core.util.SDCardController;
import com.sytevel.models.MiniVisit;
import com.sytevel.trace.lib.Comment;
import com.sytevel.trace.lib.Like;
import com.sytevel.trace.lib.NewsFeedInteractor;
import com.sytevel.trace.lib.Visit;
import com.sytevel.trace.lib.VisitInteractor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class VisitOverviewControl implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * May stay null while event is set; setEvent then falls back to the event's mini visit for the
     * sheet image.
     */
    private Visit visit;
    private StoryEvent event;
    private long visitId;
    /**
     * Decides whether the change photo callback is this control or null, so only the owner gets
     * the photo button action.
     */
    private boolean isMine;
    private NewsFeedInteractor newsFeedInteractor;

    private VisitOverview overview;

    /**
     * Kept so setOverview can attach it again to a replacement view.
     */
    private View.OnClickListener shareListener;
    private View.OnClickListener commentListener;
    private View.OnClickListener onPhotoSelectListener;
    /**
     * Read each time author and comment text is built, so it must be set before setEvent for names
     * to use it.
     */
    private LinkClickableHelper.LinkClickListener userClickedListener;

    // This is the selected by user photo.
    private Bitmap sessionSheetPreview;

    public VisitOverviewControl(VisitOverview overview, NewsFeedInteractor newsFeedInteractor) {
        this.newsFeedInteractor = newsFeedInteractor;
        this.overview = overview;
    }

    /**
     * A null visit only updates the fields and leaves the view as it is.
     */
    public void setVisit(Visit visit, boolean isMine) {
        Visit oldVisit = this.visit;
        this.visit = visit;
        this.isMine = isMine;
        if (visit != null) {
            visitId = visit.getVisitId();

            // Reloads the sheet when there was no previous visit, no local preview, or a different
            // visit id. For example, after changeSessionSheet sets a preview, a refresh with the
            // same visit id skips the URL, so the picked photo stays on screen.
            if (oldVisit == null || !hasSessionSheetPreview() || oldVisit.getVisitId() != visit.getVisitId()) {
                String html = visit.getSessionSheetUrl();
                overview.setSessionSheet(html);
                overview.setChangePhotoCallback(isMine ? this : null);
            }
            overview.setOnLikeListener(this);
        }
    }

    /**
     * A null event hides comments and the liked-by text.
     */
    public void setEvent(StoryEvent event) {
        this.event = event;
        if (event != null) {
            overview.setIsLiked(event.isLikedByMe());

            if (event.getLikes().isEmpty()) {
                hideEventInfo();
            } else {
                overview.getTxtLikedAuthors().setVisibility(View.VISIBLE);
                overview.getTxtLikedAuthors().setText(getLikedAuthors());
            }
            setComments();

            // The mini visit is used only when no full visit is set, so data from setVisit always
            // takes priority.
            if (event.getVisit() != null && visit == null) {
                MiniVisit miniVisit = event.getVisit();
                visitId = miniVisit.visitId;
                String sessionSheetUrl = miniVisit.imageUrl;
                // An empty URL leaves whatever sheet is already shown.
                if (!TextUtils.isEmpty(sessionSheetUrl)) {
                    overview.setSessionSheet(sessionSheetUrl);
                }
                overview.setChangePhotoCallback(isMine ? this : null);
                overview.setOnLikeListener(this);
            }
        } else {
            hideEventInfo();
        }
    }

    private void hideEventInfo() {
        overview.hideComments();
        overview.getTxtLikedAuthors().setVisibility(View.GONE);
    }

    /**
     * Called only when the like list is non-empty. One to three likes name every user. Four or
     * more name the first three and add the remaining count; for example, 7 likes give three names
     * plus 4.
     */
    private Spanned getLikedAuthors() {
        Resources resources = overview.getResources();
        List<Like> likes = event.getLikes();
        int len = likes.size();
        String likedAuthorsStr;

        switch (len) {
            case 1:
                Like liked1 = event.getLikes().get(0);
                likedAuthorsStr = String.format(resources.getString(R.string.like_author1), liked1.getUserId(), liked1.getUserName());
                break;
            case 2:
                Like liked2a = event.getLikes().get(0);
                Like liked2b = event.getLikes().get(1);
                likedAuthorsStr = String.format(resources.getString(R.string.like_author2),
                        liked2a.getUserId(), liked2a.getUserName(),
                        liked2b.getUserId(), liked2b.getUserName());
                break;
            case 3:
                Like liked3a = event.getLikes().get(0);
                Like liked3b = event.getLikes().get(1);
                Like liked3c = event.getLikes().get(2);
                likedAuthorsStr = String.format(resources.getString(R.string.like_author3),
                        liked3a.getUserId(), liked3a.getUserName(),
                        liked3b.getUserId(), liked3b.getUserName(),
                        liked3c.getUserId(), liked3c.getUserName());

                break;
            default:
                Like liked5a = event.getLikes().get(0);
                Like liked5b = event.getLikes().get(1);
                Like liked5c = event.getLikes().get(2);
                likedAuthorsStr = String.format(resources.getString(R.string.like_author4),
                        liked5a.getUserId(), liked5a.getUserName(),
                        liked5b.getUserId(), liked5b.getUserName(),
                        liked5c.getUserId(), liked5c.getUserName(),
                        len - 3);
        }
        return LinkClickableHelper.makeClickable(likedAuthorsStr, userClickedListener);
    }

    /**
     * Shows the newest comments, oldest first. With a maximum of 3 and 5 comments, commentsCount
     * is 3 and startPos is 2, so comments 2, 3 and 4 fill slots 0, 1 and 2.
     */
    private void setComments() {
        List<Comment> comments = event.getComments();
        String comment;
        Spanned commentsStr;
        Resources resources = overview.getResources();

        int commentsCount = Math.min(overview.getMaxComments(), comments.size());
        int startPos = comments.size() - commentsCount;
        // Resets the comment slots before filling them, so slots past commentsCount do not keep
        // text from an earlier event.
        overview.hideComments();

        for (int i = 0; i < commentsCount; ++i) {
            Comment commentItem = comments.get(startPos + i);
            comment = String.format(resources.getString(R.string.authors_comment), commentItem.getUserId(), commentItem.getUserName(), commentItem.getMessage());
            commentsStr = LinkClickableHelper.makeClickable(comment, userClickedListener);
            overview.setComment(i, commentsStr);
        }
    }

    public void setVisible(boolean visible) {
        overview.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Nothing happens unless a photo select listener has been set.
        if (v == overview.getButtonChangePhoto() && onPhotoSelectListener != null) {
            ARAnalytics.track(v.getContext(), "EVENT_SESSION_DETAIL_CHANGE_PHOTO");
            onPhotoSelectListener.onClick(v);
        }
        if (v == overview.getButtonShare()) {
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Acts only when the checked state differs from the event's flag. A state that already
        // matches, such as one restored by setEvent, sends no request. The local flag is updated
        // right after the request so the next toggle compares against it.
        if (event != null && (event.isLikedByMe() != isChecked)) {
            ARAnalytics.track(buttonView.getContext(), "EVENT_SESSION_DETAIL_LIKE_SESSION");

            if (isChecked) {
                newsFeedInteractor.likeStory(event.getStory().getStoryId());
                event.setIsLikedByMe(true);
            } else {
                newsFeedInteractor.unlikeStory(event.getStory().getStoryId());
                event.setIsLikedByMe(false);
            }
        }
    }

    public void setUserClickedListener(LinkClickableHelper.LinkClickListener userClickedListener) {
        this.userClickedListener = userClickedListener;
    }

    /**
     * The null check allows storing the listener before a view exists; setOverview applies it
     * later.
     */
    public void setShareListener(View.OnClickListener shareListener) {
        this.shareListener = shareListener;
        if (overview != null) {
            overview.setShareListener(shareListener);
        }
    }

    public void setPhotoSelectListener(View.OnClickListener onPhotoSelectListener) {
        this.onPhotoSelectListener = onPhotoSelectListener;
    }

    public boolean hasSessionSheetPreview() {
        return sessionSheetPreview != null;
    }

    /**
     * Clears the preview. With showSnapshot, it runs setVisit again, and because no preview is
     * held the check in setVisit now passes, so the sheet URL loads again.
     */
    public void resetSessionSheetPreview(boolean showSnapshot) {
        sessionSheetPreview = null;
        if (showSnapshot) {
            setVisit(this.visit, this.isMine);
        }
    }

    /**
     * Asks ImageStore for a version scaled to 600 by 600 and writes it as an 80 quality JPEG in
     * the outbox directory, using the current time in milliseconds as the file name. It then shows
     * the bitmap as the preview, removes the change photo callback, and uploads the file path. A
     * null bitmap does nothing, and any exception is printed and swallowed.
     */
    public void changeSessionSheet(Uri selectedImage, VisitInteractor visitInteractor) {
        try {
            Bitmap scaledBitmap = ImageStore.scaleImage(overview.getContext(), selectedImage, 600, 600);
            if (scaledBitmap != null) {
                final File bmFile = new File(SDCardController.getOutboxDirectoryPath(overview.getContext()) + "/" + System.currentTimeMillis() + ".jpg");
                if (bmFile.exists()) {
                    bmFile.delete();
                }

                //write the bytes in file
                FileOutputStream fos = new FileOutputStream(bmFile);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                sessionSheetPreview = scaledBitmap;
                overview.getImgSessionSheet().setImageBitmap(sessionSheetPreview);
                overview.setChangePhotoCallback(null);
                visitInteractor.uploadVisitPhoto(bmFile.getAbsolutePath());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public VisitOverview getOverview() {
        return overview;
    }

    public void setCommentListener(View.OnClickListener commentListener) {
        this.commentListener = commentListener;
        if (overview != null) {
            overview.setCommentListener(commentListener);
        }
    }

    /**
     * setVisit runs before setEvent so that, when a full visit exists, the mini visit fallback in
     * setEvent is skipped.
     */
    public void setOverview(VisitOverview overview) {
        this.overview = overview;
        setVisit(visit, isMine);
        setEvent(event);
        setShareListener(shareListener);
        setCommentListener(commentListener);
    }

}
