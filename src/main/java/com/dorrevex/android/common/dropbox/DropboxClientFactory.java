/*
 * Keeps one process-wide Dropbox client together with the token it was made with, and init
 * rebuilds it whenever a different token arrives. getClient hands out that client and fails until
 * init has run once. When the app resources name an API host, an OkHttp interceptor added to the
 * SDK's default HTTP client rewrites every request's scheme, host and port to it. Otherwise
 * requests go where the SDK sends them.
 */
package com.dorrevex.android.common.dropbox;

import android.content.Context;
import android.text.TextUtils;

import com.dorrevex.android.core.R;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Holds the one Dropbox v2 client, built from the stored OAuth2 token. Its requests go to the
 * string resources dropbox_api_scheme and dropbox_api_host.
 */
public class DropboxClientFactory {
    /**
     * Passed to DbxRequestConfig as the client identifier on every request the client makes.
     */
    private static final String CLIENT_IDENTIFIER = "trace-android";

    private static DbxClientV2 sDbxClient;
    /**
     * The token sDbxClient was built with, compared in init to decide whether a rebuild is needed.
     */
    private static String sAccessToken;

    /**
     * Builds the client on the first call, and again when the token differs from the client's.
     */
    public static synchronized void init(String accessToken) {
        // TextUtils.equals treats two nulls as equal, so passing the same token again, or null
        // twice, keeps the existing client.
        if (sDbxClient == null || !TextUtils.equals(accessToken, sAccessToken)) {
            sAccessToken = accessToken;
            // Starts from the SDK's own OkHttp settings, so only the host interceptor is added on
            // top.
            OkHttpClient.Builder httpClient = OkHttp3Requestor.defaultOkHttpClientBuilder();
            // Resolved again on each rebuild, not cached.
            HttpUrl apiHost = apiHost();
            if (apiHost != null) {
                httpClient.addInterceptor(hostInterceptor(apiHost));
            }
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER)
                    .withUserLocaleFromPreferences()
                    .withHttpRequestor(new OkHttp3Requestor(httpClient.build()))
                    .build();
            // Replaces the old client; callers that kept the earlier one from getClient still hold
            // it with the old token.
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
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
     * application. Without an application the SDK's own hosts are used.
     */
    private static HttpUrl apiHost() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (context != null) {
                // HttpUrl.parse returns null when the joined string is not a valid URL, and then
                // no interceptor is added. Example: scheme http and host localhost:8080 parse to a
                // URL whose port is 8080.
                return HttpUrl.parse(context.getString(R.string.dropbox_api_scheme) + "://"
                        + context.getString(R.string.dropbox_api_host));
            }
        } catch (Exception e) {
            // Any reflection or resource failure is only printed, and the SDK's own hosts are
            // used.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The SDK always builds https URLs on its own hosts (and cannot take a host with a port), so
     * each request is sent to the configured scheme, host and port instead; one host serves the
     * API, content and notify requests.
     */
    private static Interceptor hostInterceptor(final HttpUrl apiHost) {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                HttpUrl url = chain.request().url().newBuilder()
                        .scheme(apiHost.scheme())
                        .host(apiHost.host())
                        .port(apiHost.port())
                        .build();
                return chain.proceed(chain.request().newBuilder().url(url).build());
            }
        };
    }
}
