/*
 * Builds a URL from weather_url with lat and lon query values, sends it asynchronously on one
 * shared OkHttp client, and turns the answer into a Weather. OkHttp calls back on its own threads,
 * so each outcome is posted to the main looper before the WeatherResponseHandler sees it. Failures
 * of every kind go through postFailure, successes through a posted onComplete.
 */
package com.dorrevex.android.common.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dorrevex.android.core.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the current weather for a position from the weather service (string resource
 * weather_url, queried with ?lat=..&lon=..) and parses it with WeatherJSONParser.
 */
public class WeatherHttpClient {
    /**
     * Created on first use by getClient and reused for every request, so requests share its
     * connection pool and threads.
     */
    private static OkHttpClient client;

    /**
     * Returns at once. The handler is called later on the main thread, with the weather or with a
     * failure message (network error, error status or an answer that does not parse).
     */
    public static void getWeatherData(Context context, double latitude, double longitude, final WeatherResponseHandler handler) {
        // Created per call; it only forwards results to the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // A resource that is not a valid URL is reported to the handler, still on the main thread,
        // and nothing is sent.
        HttpUrl baseUrl = HttpUrl.parse(context.getString(R.string.weather_url));
        if (baseUrl == null) {
            postFailure(mainHandler, handler, "bad weather url");
            return;
        }
        // Locale.US keeps a dot as the decimal separator.
        HttpUrl url = baseUrl.newBuilder()
                .addQueryParameter("lat", String.format(Locale.US, "%.6f", latitude))
                .addQueryParameter("lon", String.format(Locale.US, "%.6f", longitude))
                .build();

        // The query holds coordinates rounded to six places by %.6f: latitude 47.1234567 goes out
        // as lat=47.123457.
        Request request = new Request.Builder().url(url).build();
        // enqueue returns at once; the callback runs later on an OkHttp worker thread.
        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(mainHandler, handler, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // Status codes outside 200 to 299 are failures reported with their code, for
                    // example "weather service answered 503".
                    if (!response.isSuccessful()) {
                        postFailure(mainHandler, handler, "weather service answered " + response.code());
                        return;
                    }
                    // The whole body is read as a string before parsing, and a null from the
                    // parser is reported as unreadable data.
                    final Weather weather = WeatherJSONParser.getWeather(response.body().string());
                    if (weather == null) {
                        postFailure(mainHandler, handler, "weather data not readable");
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // weather is final so the runnable can carry it to the main thread.
                            handler.onComplete(weather);
                        }
                    });
                } finally {
                    // Closing in finally releases the connection on every path, including the
                    // early returns above.
                    response.close();
                }
            }
        });
    }

    /**
     * Synchronized so that two first calls from different threads cannot create two clients.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Posts rather than calling directly, so failures, like successes, reach the handler on the
     * main thread.
     */
    private static void postFailure(Handler mainHandler, final WeatherResponseHandler handler, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onFailure(message);
            }
        });
    }
}
