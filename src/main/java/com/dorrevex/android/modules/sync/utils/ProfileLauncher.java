/*
 * Opens a profile screen with an ACTION_VIEW intent. The URI is chosen from the stored
 * "trace_sport" setting, and any exception while building or starting the intent is printed and
 * swallowed.
 */
package com.dorrevex.android.modules.sync.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrevex.android.common.AppConfig;

public class ProfileLauncher {

    public static void launch(Context context) {
        try {
            String sport = AppConfig.getInstance(context).getApi().getSettingStringForKey("trace_sport");
            Intent intent = null;
            // An empty setting or "surf" selects the surf URI, and any other value, such as
            // "snow", selects the snow URI.
            if (!TextUtils.isEmpty(sport) && !"surf".equals(sport)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("trace.snow.profile:/"));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("trace.surf.profile:/"));
            }
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            context.startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
