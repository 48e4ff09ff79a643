/*
 * Turns incoming Firebase data messages into a system notification that opens the app's main
 * activity. onMessageReceived passes the data map to sendNotification. That method stops early
 * when the notifications_enabled setting is off or when title or message is missing. Otherwise it
 * copies every data entry onto the launch intent as a string extra. It then wraps the intent in a
 * PendingIntent whose request code comes from the shared static counter, and posts the
 * notification under a fixed id.
 */
package com.dorrevex.android.common.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dorrevex.android.common.AppConfig;
import com.dorrevex.android.core.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sytevel.core.util.ExLog;
import com.sytevel.util.CLogImpl;

import java.util.Map;
import java.util.Set;

public class GCMMessagingService extends FirebaseMessagingService {
    /**
     * Used as the PendingIntent request code and incremented after each notification. Successive
     * intents therefore get codes 1221, 1222 and so on, and FLAG_UPDATE_CURRENT does not overwrite
     * the extras of an earlier PendingIntent.
     */
    public static int NOTIFICATION_COUNT = 1221;
    /**
     * Every notification is posted with this same id, so a new one replaces the one still showing
     * instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1287;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> extras = message.getData();

        if (extras != null) {
            sendNotification(extras);
        }
    }

    private void sendNotification(Map<String, String> extras) {
        // Checked first, so a disabled setting drops the message even when it is otherwise
        // complete.
        if (!AppConfig.getInstance(getApplicationContext()).getApi().getSettingBoolForKey("notifications_enabled")) {
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (!extras.containsKey("title")) {
            return;
        }

        String title = extras.get("title");

        if (!extras.containsKey("message")) {
            return;
        }

        String msg = extras.get("message");

        final String intentPrefix = getString(R.string.app_intent_prefix);

        // The action is built from the app_intent_prefix string resource. For example, a prefix
        // "x.y" gives the action "x.y.Main.action.launch".
        Intent mainActivityIntent = new Intent(intentPrefix + ".Main.action.launch");

        // Only comment and like messages get the notification flag. Other types still open the
        // activity with their data extras.
        if ("new_comment".equals(extras.get("type")) || "new_like".equals(extras.get("type"))) {
            mainActivityIntent.putExtra("notification", true);
        }

        ExLog.log.debug("Get notification: type=" + extras.get("type"));

        // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP reuses an
        // existing main activity rather than stacking another.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Set<String> keys = extras.keySet();

        // Every entry, including title, message and type, becomes a string extra. Entries with
        // null values are skipped.
        for (String key : keys) {
            if (extras.containsKey(key)) {
                try {
                    String val = extras.get(key);

                    if (val != null) {
                        mainActivityIntent.putExtra(key, val);
                        ExLog.log.debug("Get notification: param=" + key + " -> " + val);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_COUNT, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NOTIFICATION_COUNT++;

        Uri default_sound_uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ar_actionbar_icon)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg)
                        .setAutoCancel(true)
                        .setSound(default_sound_uri)
                        .setContentIntent(contentIntent);

        // Because setAutoCancel is set, tapping the notification removes it as well as firing
        // contentIntent.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    @Override
    public void onCreate() {
        super.onCreate();
        ExLog.initLog(this, new CLogImpl());
    }
}
