/*
 * Sets a camera's clock to NTP time over its Wi-Fi HTTP interface and reports the outcome in
 * dialogs on the given Activity. A run starts with a probe request whose status picks the Hero3 or
 * Hero4 path. The Hero4 path first asks the user whether the camera is a Session, then writes the
 * time and reads back the camera status to check it. Every request goes through GET, which does
 * the network work off the main thread and hands a CameraSyncResponse to a callback on the UI
 * thread, so each step starts the next one from inside that callback. Recoverable failures retry
 * the write, corrected by the measured drift, until a shared try counter runs out.
 */
package com.dorrevex.android.common.gopro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.dorrevex.android.core.R;
import com.sytevel.core.ntp.SntpClient;
import com.sytevel.core.util.ExLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraSyncManager {
    private static final String TAG = "GoProSync:";
    /**
     * Shared across all retries. syncFailed decrements it before deciding, so starting at 3 a run
     * gets at most three write attempts: failures leave 2 and 1 (retry), then 0 (give up).
     */
    private int mTriesRemaining = 3;
    private Activity mActivity;
    private String mCameraHost;
    /**
     * The one dialog currently on screen. Each show method dismisses it before replacing it, so
     * only one of progress, question, success or failure is visible at a time.
     */
    private AlertDialog currentDialog;

    /**
     * Null until the probe answers, then "Hero3" or "Hero4"; syncFailed uses it to pick which
     * write to retry.
     */
    private String mCameraModel;
    /**
     * Camera drift in ms measured by the last verify (NTP time minus camera time with the offset
     * removed) and added to the next write. Each measurement overwrites it rather than adding to
     * it.
     */
    private long mLastCameraTimeDiff = 0;
    /**
     * Milliseconds added to the time written and subtracted from the camera's reported time when
     * checking. It is 0 for Hero3 and for the YES answer, and 10000 for the NO answer.
     */
    private long mCameraOffset = 0;

    /**
     * Builds a fresh manager, so tries, model and drift start from their initial values on each
     * call. Must be called on the UI thread because it shows a dialog at once.
     */
    public static void syncCameraTime(Activity activity) {
        CameraSyncManager syncManager = new CameraSyncManager(activity);
        syncManager.syncCameraTime();
    }

    public CameraSyncManager(Activity activity) {
        mActivity = activity;
        mCameraHost = activity.getString(R.string.gopro_camera_host);
        mCameraModel = null;
        mTriesRemaining = 3;
    }

    /**
     * Shows the progress dialog first; the probe result then drives the rest of the chain
     * asynchronously, so this returns before any network work is done.
     */
    public void syncCameraTime() {
        showProgressDialog();
        findCameraModel();
    }

    private void findCameraModel() {
        // Probe the camera with a bogus password: 403 means Hero3, 200 or 404 means Hero4 or Hero Session
        String url = "http://" + mCameraHost + "/camera/TM?t=53246875&p=boguspassword";
        GET(url, new CameraSyncHttpHandler() {
            @Override
            public void onComplete(CameraSyncResponse response) {
                int status = response.getHttpStatus();
                if (status == 403) {
                    mCameraModel = "Hero3";
                    mCameraOffset = 0;
                    // Hero3 needs no question to the user, so the write starts straight away with
                    // no offset.
                    setHero3Time();
                } else {
                    if ((status == 200) || (status == 404)) {
                        mCameraModel = "Hero4";
                        // The write waits for the user's answer, because that answer sets
                        // mCameraOffset.
                        requestIsSessionDialog();
                    } else if (status != 0) {
                        syncFailed(false, "Camera model is not supported");
                    } else {
                        syncFailed(false, "Camera not found. Make sure you are connect to your cameras wifi and try again.");
                    }
                }
            }
        });
    }


    /**
     * Parses the camera's "%YY%MM%DD%hh%mm%ss" time, where each field is two hex digits, into UTC
     * epoch millis. The leading "%" makes parts[0] empty, so fields start at index 1. The year is
     * offset from 2000, and the month is shifted to Calendar's zero-based form. For example, an
     * hour field "17" parses to 23. A missing field, bad hex or null input lands in the catch and
     * yields 0, which callers treat as no time.
     */
    public static long convertGoProTime(String description) {
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            String parts[] = description.split("[%]");
            int year = Integer.parseInt(parts[1], 16) + 2000;
            int month = Integer.parseInt(parts[2], 16) - 1;
            int day = Integer.parseInt(parts[3], 16);
            int hour = Integer.parseInt(parts[4], 16);
            int min = Integer.parseInt(parts[5], 16);
            int sec = Integer.parseInt(parts[6], 16);
            cal.set(year, month, day, hour, min, sec);
            return cal.getTimeInMillis();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Writes NTP time plus the last measured drift and the model offset to the camera as UTC. It
     * then always proceeds to verifyHero4Time whatever the write status, so the readback catches a
     * failed write.
     */
    private void setHero4Time() {
        long now = SntpClient.currentTimeMillis();
        long epoch = now + mLastCameraTimeDiff + mCameraOffset; // adjust server time with the time our device differs from the camera
        logMessage(TAG + "set Hero4 time: now=" + now + ", diff=" + mLastCameraTimeDiff + ", offs=" + mCameraOffset);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(epoch);
        // Each field becomes two uppercase hex digits, the inverse of convertGoProTime. For
        // example, minute 45 becomes "2D", and the year keeps only its last two digits.
        String year = String.format("%02X", cal.get(Calendar.YEAR) % 100);
        String month = String.format("%02X", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02X", cal.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02X", cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02X", cal.get(Calendar.MINUTE));
        String second = String.format("%02X", cal.get(Calendar.SECOND));

        String heroDateTime = "%" + year + "%" + month + "%" + day + "%" + hour + "%" + minute + "%" + second;
        String url = String.format(java.util.Locale.US, "http://%s/gp/gpControl/command/setup/date_time?p=%s", mCameraHost, heroDateTime);
        GET(url, new CameraSyncHttpHandler() {
            @Override
            public void onComplete(CameraSyncResponse response) {
                if (response.getHttpStatus() == 200) {
                    logMessage(TAG + "set Hero4 time code OK: " + response.getBody());
                } else {
                    logMessage(TAG + "set Hero4 time failed with code: " + response.getHttpStatus());
                }
                verifyHero4Time();
            }
        });
    }

    /**
     * Fallback time source for a status reply without a Date header. It reads key "40" under
     * "status" and parses it; a missing key gives "" and so 0, and malformed JSON also gives 0.
     */
    private long getCode40Time(String body) {
        long millis;
        try {
            JSONObject baseJsonResponse = new JSONObject(body);
            JSONObject status = baseJsonResponse.getJSONObject("status");
            String code40 = status.optString("40", "");
            logMessage(TAG + " extracted code 40: " + code40);
            millis = convertGoProTime(code40);
        } catch (JSONException jex) {
            logMessage(TAG + "Code40 JSONEx: " + jex.getMessage());
            millis = 0;
        }
        return millis;
    }

    /**
     * Fetches the status and records drift the same way verifyHero4Time does, but it only logs
     * code 40 and starts no further step.
     */
    private void getCode40() {
        String url = "http://" + mCameraHost + "/gp/gpControl/status";
        logMessage(TAG + "Get Hero4 status with code 40");
        GET(url, new CameraSyncHttpHandler() {
            @Override
            public void onComplete(CameraSyncResponse response) {
                if (response.getHttpStatus() == 200) {
                    mLastCameraTimeDiff = response.getNtpDate() - (response.getHttpDate() - mCameraOffset);
                    long diff = Math.abs(response.getNtpDate() - (response.getHttpDate() - mCameraOffset));
                    logMessage(TAG + "verify Hero4 time answer: date=" + response.getHttpDate() + ", ntp=" + response.getNtpDate() + ", diff=" + diff);
                    logMessage(TAG + "status body: " + response.getBody());
                    try {
                        JSONObject baseJsonResponse = new JSONObject(response.getBody());
                        JSONObject status = baseJsonResponse.getJSONObject("status");
                        String code40 = status.optString("40", "");
                        logMessage(TAG + " extracted code 40: " + code40);
                    } catch (JSONException jex) {
                        logMessage(TAG + " JSONEx: " + jex.getMessage());
                    }
                } else {
                    logMessage(TAG + "verify Hero4 failed with code: " + response.getHttpStatus());
                }
            }
        });
    }


    /**
     * Reads the camera status right after a Hero4 write and compares the camera's clock with the
     * NTP time taken when the reply headers arrived.
     */
    private void verifyHero4Time() {
        String url = "http://" + mCameraHost + "/gp/gpControl/status";
        logMessage(TAG + "Verify Hero4 time");
        GET(url, new CameraSyncHttpHandler() {
            @Override
            public void onComplete(CameraSyncResponse response) {
                if (response.getHttpStatus() == 200) {
                    long httpDate = response.getHttpDate();
                    // getHeaderFieldDate falls back to getDate, which is 0 when no Date header
                    // came, so the code 40 value in the body is tried instead.
                    if (httpDate == 0) {
                        httpDate = getCode40Time(response.getBody());
                    }
                    // Recorded even on success, so a retry adds it to the next write. Example: NTP
                    // 100000 and camera 112000 with offset 10000 give 100000 - 102000 = -2000, so
                    // the next write is moved back 2000 ms.
                    mLastCameraTimeDiff = response.getNtpDate() - (httpDate - mCameraOffset);
                    long diff = Math.abs(response.getNtpDate() - (httpDate - mCameraOffset));
                    logMessage(TAG + "verify Hero4 time answer: date=" + httpDate + ", ntp=" + response.getNtpDate() + ", diff=" + diff);
                    logMessage(TAG + "status body: " + response.getBody());
                    // Counts as success unless the gap exceeds 2500 ms. If no camera time could be
                    // read at all (httpDate 0), the check is skipped and the sync counts as done.
                    if ((diff > 2500) && (httpDate > 0)) {
                        syncFailed(true, "unable to set time on camera");
                    } else {
                        showSuccessDialog();
                    }
                } else {
                    logMessage(TAG + "verify Hero4 failed with code: " + response.getHttpStatus());
                    // A non-200 status is treated as recoverable, so the write is retried while
                    // tries remain.
                    syncFailed(true, "Unable to set time on camera");
                }
            }
        });
    }

    /**
     * Uses the same time encoding as setHero4Time but sends it to the older endpoint. There is no
     * readback here, so a 200 status alone counts as success, and the drift term stays 0 because
     * only the Hero4 verify measures it.
     */
    private void setHero3Time() {
        long now = SntpClient.currentTimeMillis();
        long epoch = now + mLastCameraTimeDiff + mCameraOffset; // adjust server time with the time our device differs from the camera
        logMessage(TAG + "set Hero3 time: now=" + now + ", diff=" + mLastCameraTimeDiff + ", offs=" + mCameraOffset);
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(epoch);
        String year = String.format("%02X", cal.get(Calendar.YEAR) % 100);
        String month = String.format("%02X", cal.get(Calendar.MONTH) + 1);
        String day = String.format("%02X", cal.get(Calendar.DAY_OF_MONTH));
        String hour = String.format("%02X", cal.get(Calendar.HOUR_OF_DAY));
        String minute = String.format("%02X", cal.get(Calendar.MINUTE));
        String second = String.format("%02X", cal.get(Calendar.SECOND));

        String heroDateTime = "%" + year + "%" + month + "%" + day + "%" + hour + "%" + minute + "%" + second;
        String url = String.format(java.util.Locale.US, "http://%s/camera/TM?t=goprohero&p=%s", mCameraHost, heroDateTime);
        GET(url, new CameraSyncHttpHandler() {
            @Override
            public void onComplete(CameraSyncResponse response) {
                if (response.getHttpStatus() == 200) {
                    showSuccessDialog();
                } else {
                    syncFailed(true, "Unable to set time on camera");
                }
            }
        });
    }

    /**
     * Logs the status and every header, one per line as <key>:value|value|. HttpURLConnection
     * files the status line under a null key, which is shown as _null_. The IOException it may
     * throw is caught by GET.
     */
    private void logConnectionHeader(HttpURLConnection httpCon) throws IOException {
        logMessage(TAG + " Response header with code=" + httpCon.getResponseCode());
        Map<String,List<String>> header = httpCon.getHeaderFields();
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String,List<String>> entry : header.entrySet()) {
            buf.append('<');
            buf.append(entry.getKey() == null ? "_null_" : entry.getKey());
            buf.append(">:");
            for (String val: entry.getValue()) {
                buf.append(val);
                buf.append('|');
            }
            buf.append('\n');
        }
        logMessage(buf.toString());
        logMessage("Header date: " + httpCon.getDate());
    }

    /**
     * Runs one HTTP GET on AsyncTask's background executor and posts exactly one response to the
     * handler on the UI thread, even when the request fails. Null arguments return without any
     * callback, so the chain would not continue.
     */
    private void GET(final String urlString, final CameraSyncHttpHandler handler) {
        if (handler == null || urlString == null) {
            return;
        }

        AsyncTask.execute(new Runnable() {
            public void run() {
                // The defaults describe "no response": status 0, no times and a null body.
                // Whatever was set before an exception is kept and delivered.
                int httpStatus = 0;
                long httpDate = 0;
                long ntpDate = 0;
                String body = null;

                HttpURLConnection httpCon = null;

                try {
                    URL url = new URL(urlString);
                    logMessage(TAG +"Hero http request: " +  urlString);
                    httpCon = (HttpURLConnection)url.openConnection();
                    // A connect may take up to 15 s and each read up to 5 s. A timeout ends in the
                    // catch, with status 0 if no status was read yet.
                    httpCon.setConnectTimeout(15000);
                    httpCon.setReadTimeout(5000);


                    httpStatus = httpCon.getResponseCode();
                    logConnectionHeader(httpCon);
                    httpDate = httpCon.getHeaderFieldDate("Date", httpCon.getDate());
                    // NTP time is read right after the headers, so it pairs with the camera's Date
                    // value in the drift calculation.
                    ntpDate = SntpClient.currentTimeMillis();
                    logMessage(TAG + "Hero response date: " + httpCon.getHeaderField("Date"));

                    // For 4xx statuses HttpURLConnection throws here, so the body stays null but
                    // the status already read is still delivered.
                    InputStream in = new BufferedInputStream(httpCon.getInputStream());

                    if (httpStatus == 200) {
                        body = getStringFromInputStream(in);
                    }
                } catch(Exception ex) {
                    ExLog.logEx("execute", ex);
                }
                finally {
                    if(httpCon != null) {
                        httpCon.disconnect();
                    }
                }

                final CameraSyncResponse resp = new CameraSyncResponse(httpStatus, httpDate, ntpDate, body);

                // Callbacks touch dialogs and fields, so they are posted to the UI thread, which
                // keeps every state change on one thread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        handler.onComplete(resp);
                    }
                });
            }
        });
    }

    /**
     * Decrements tries on every failure, including non-recoverable ones, then retries the write
     * for the known model; a recoverable failure before any model is known probes again. A retry
     * reuses the current dialog, and for Hero4 it keeps the offset chosen earlier without asking
     * again.
     */
    private void syncFailed(boolean recoverable, String message) {
        logMessage(TAG + "syncFailed: " + message);
        mTriesRemaining--;
        if (recoverable && mTriesRemaining > 0) {
            if (mCameraModel != null) {
                if (mCameraModel.equalsIgnoreCase("Hero3")) {
                    setHero3Time();
                } else if (mCameraModel.equalsIgnoreCase("Hero4")) {
                    setHero4Time();
                } else {
                    showFailedDialog(message);
                }
            } else {
                findCameraModel();
            }
        } else {
            showFailedDialog(message);
        }
    }


    /**
     * Not cancelable, so the user cannot dismiss it while requests are in flight; the question,
     * success or failure dialog replaces it.
     */
    private void showProgressDialog() {
        if (currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle("Syncing your GoPro")
                .setMessage("This will take just few seconds.")
                .setCancelable(false);

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Exceptions from dismiss and show are swallowed, so reporting a failure cannot throw out of
     * the callback.
     */
    private void showFailedDialog(String message) {
        if (currentDialog != null && currentDialog.isShowing()) {
            try {
                currentDialog.dismiss();
            } catch (Exception ex) {}
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle("Unable to sync GoPro")
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        try {
            currentDialog = builder.create();
            currentDialog.show();
        } catch (Exception ex) {}
    }

    private void showSuccessDialog() {
        if (currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle("GoPro Synced")
                .setMessage("Your GoPro has been synced with Trace.")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        currentDialog = builder.create();
        currentDialog.show();
    }


    /**
     * Non-cancelable question. Each answer sets mCameraOffset, restores the progress dialog that
     * this one replaced, and starts the Hero4 write.
     */
    private void requestIsSessionDialog() {
        logMessage(TAG + "Ask user to choose Hero4 or Session?");
        if (currentDialog != null && currentDialog.isShowing()) currentDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle("Is this a Hero Session?")
                .setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCameraOffset = 0;
                        showProgressDialog();
                        setHero4Time();
                    }
                })
                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NO shifts the written time 10000 ms later, and verifyHero4Time subtracts
                        // the same amount before comparing.
                        mCameraOffset = 10000;
                        showProgressDialog();
                        setHero4Time();
                    }
                });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Reads the whole body as text in the platform default charset, ending each line with "\n". On
     * a read error it logs and returns what was read so far.
     */
    private String getStringFromInputStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
        }
        catch (Exception e) { ExLog.logEx("getString", e); }
        return sb.toString();
    }

    private void logMessage(String msg) {
        ExLog.log.info(msg);
    }

}
