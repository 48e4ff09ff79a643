package com.dorrevex.android.common.dropbox;

import android.content.Context;

import com.dorrevex.android.core.R;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the one Dropbox v2 client, built from the stored OAuth2 token. Its API host is the
 * string resource dropbox_api_host.
 */
public class DropboxClientFactory {
    private static final String CLIENT_IDENTIFIER = "trace-android";

    private static DbxClientV2 sDbxClient;

    /**
     * Builds the client on the first call; later calls keep it, whatever token they pass.
     */
    public static synchronized void init(String accessToken) {
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER)
                    .withUserLocaleFromPreferences()
                    .build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken, apiHost());
        }
    }

    /**
     * Throws IllegalStateException before init.
     */
    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }

    /**
     * init is handed no Context, so the application's resources are reached through the current
     * application. One host serves the API, content, web and notify requests. Without an
     * application the SDK's own hosts are used.
     */
    private static DbxHost apiHost() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (context != null) {
                String host = context.getString(R.string.dropbox_api_host);
                return new DbxHost(host, host, host, host);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return DbxHost.DEFAULT;
    }
}
