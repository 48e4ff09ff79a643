/*
 * Builds ACTION_SEND intents and always launches them through startChooser, which swallows the
 * case of no matching app. The overloads that take a User and a Visit only pull out the name,
 * location and sheet URL. The Instagram path is asynchronous: ImageLoader fetches the sheet, and
 * the callback stores it in MediaStore before sharing. Every failure along that path (no URL, load
 * failure, storing failure) falls back to the plain text share, so the user always gets some share
 * sheet.
 */
package com.sytevel.common.stores;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.dorrevex.android.core.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sytevel.trace.lib.Log;
import com.sytevel.trace.lib.User;
import com.sytevel.trace.lib.Visit;

/**
 * Shares a session (visit): as a text with the session's web link through the share sheet, or as
 * its session sheet image to Instagram.
 */
public class ShareHelper {
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    public static void shareVisit(Activity activity, long userId, long visitId, String userName, String resortTitle, String imageUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The subject goes through locationString, so an empty resort title shows the "unknown
        // resort" text.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.share_visit_subject, userName, ValueHelper.locationString(resortTitle, activity)));
        intent.putExtra(Intent.EXTRA_TEXT, shareText(activity, userId, visitId, userName, resortTitle));
        startChooser(activity, intent);
    }

    public static void shareVisit(Activity activity, long userId, User user, long visitId, Visit visit) {
        // visit must not be null; a null user only gives an empty name.
        shareVisit(activity, userId, visitId, userName(user), visit.getLocationName(), visit.getSessionSheetUrl());
    }

    /**
     * Instagram takes an image, so the session sheet is loaded first (ImageLoader, set up here if
     * needed) and stored in the gallery. Without an image the session is shared as text. Without
     * Instagram installed the image goes to the share sheet.
     */
    public static void shareVisitInstagram(final Activity activity, final long userId, final long visitId, final String userName, final String resortTitle, String imageUrl) {
        // TextUtils.isEmpty covers both null and "", so neither one ever reaches ImageLoader.
        if (TextUtils.isEmpty(imageUrl)) {
            shareVisit(activity, userId, visitId, userName, resortTitle, imageUrl);
            return;
        }

        ImageStore.setupImageLoader(activity);
        ImageLoader.getInstance().loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Uri imageContentUri = null;
                try {
                    // insertImage writes the bitmap to the gallery and returns its content URI as
                    // a string, or null. Both null and an exception leave imageContentUri null,
                    // which leads to the text fallback below.
                    String stored = MediaStore.Images.Media.insertImage(activity.getContentResolver(), loadedImage,
                            activity.getString(R.string.share_visit_subject, userName, resortTitle), null);
                    if (stored != null) {
                        imageContentUri = Uri.parse(stored);
                    }
                } catch (Exception e) {
                    Log.warn("ShareHelper: cannot store image: " + e.getMessage());
                }

                // Here imageUri is the URL the loader reports, handed on to the text share as its
                // image URL.
                if (imageContentUri == null) {
                    shareVisit(activity, userId, visitId, userName, resortTitle, imageUri);
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, imageContentUri);
                intent.putExtra(Intent.EXTRA_TEXT, shareText(activity, userId, visitId, userName, resortTitle));
                // Lets the receiving app read the MediaStore URI even without storage permission
                // of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                intent.setPackage(INSTAGRAM_PACKAGE);
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    intent.setPackage(null);
                }
                startChooser(activity, intent);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Load failures get the same text-only share as an empty URL.
                shareVisit(activity, userId, visitId, userName, resortTitle, imageUri);
            }
        });
    }

    public static void shareVisitInstagram(Activity activity, long userId, User user, long visitId, Visit visit) {
        shareVisitInstagram(activity, userId, visitId, userName(user), visit.getLocationName(), visit.getSessionSheetUrl());
    }

    private static String shareText(Activity activity, long userId, long visitId, String userName, String resortTitle) {
        String url = activity.getString(R.string.share_visit_url, userId, visitId);
        return activity.getString(R.string.share_visit_text, userName, ValueHelper.locationString(resortTitle, activity), url);
    }

    private static String userName(User user) {
        // Trimming drops the space left by an empty part: first name "Ann" with an empty last name
        // gives "Ann".
        return (user != null) ? (user.getFirstName() + " " + user.getLastName()).trim() : "";
    }

    private static void startChooser(Activity activity, Intent intent) {
        try {
            // The chooser title comes from a resource; with no app to receive, the share is
            // dropped after a log line.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_visit_chooser)));
        } catch (ActivityNotFoundException e) {
            Log.warn("ShareHelper: no app to share with");
        }
    }
}
