/*
 * Starts the app's screens through implicit intents whose action is the app's intent prefix string
 * plus a fixed screen suffix, so each app build can route the same helpers to its own activities.
 * Each Activity helper sets its extras, starts the activity, then applies the push-left animation.
 * That call must come right after the start to affect this transition. The web page helper takes a
 * plain Context and plays no animation.
 */
package com.dorrevex.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorrevex.android.core.R;

/**
 * Navigation helpers.
 */
public class ARNav {
    /**
     * A null resource becomes an empty prefix, so the action is just the suffix, such as
     * ".Visit.action.launch".
     */
    public static String getPrefix(Context context) {
        String prefix = context.getString(R.string.app_intent_prefix);
        if(prefix==null) prefix = "";
        return prefix;
    }

    public static void startFindFriends(Activity context) {
        // With prefix "com.example.app" the action becomes
        // "com.example.app.FindFriends.action.launch".
        Intent intent = new Intent(getPrefix(context)+".FindFriends.action.launch");
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startShareVisitActivity(Activity context, long visitId) {
        Intent intent = new Intent(getPrefix(context)+".AddVisitComment.action.launch");
        intent.putExtra("data_file","share");
        intent.putExtra("visit_id",visitId);
        // Shares the screen and request code 2 with startAddVisitCommentActivity; here data_file
        // is fixed to "share" and the visit id is added.
        context.startActivityForResult(intent, 2);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startVisitActivity(Activity context, long visitId, long userId) {
        Intent intent = new Intent(getPrefix(context)+".Visit.action.launch");
        intent.putExtra("user_id",userId);
        intent.putExtra("visit_id",visitId);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startAddVisitCommentActivity(Activity context, String dataFile) {
        Intent intent = new Intent(getPrefix(context)+".AddVisitComment.action.launch");
        intent.putExtra("data_file", dataFile);
        // The caller's onActivityResult receives request code 2 for this launch.
        context.startActivityForResult(intent, 2);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startContactSupportActivity(Activity context) {
        Intent intent = new Intent(getPrefix(context)+".ContactSupport.action.launch");
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startTutorialActivity(Activity context) {
        Intent intent = new Intent(getPrefix(context)+".SportTutorial.action.launch");
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startEditProfileActivity(Activity context) {
        Intent intent = new Intent(getPrefix(context)+".EditProfile.action.launch");
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startCommentsActivity(Activity context, long userId, long visitId, long storyId) {
        Intent intent = new Intent(getPrefix(context)+".Comments.action.launch");
        intent.putExtra("user_id", userId);
        intent.putExtra("visit_id", visitId);
        intent.putExtra("story_id", storyId);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void openGetTraceWebPage(Context activity) {
        try {
            Intent getTraceIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.get_trace_url)));
            activity.startActivity(getTraceIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
