/*
 * Runs uploads on a worker thread, with only one run at a time; a call made during a run schedules
 * one more run after it. Each run takes the outbox files not yet tried in the open series and
 * uploads data files first, then queued comments, then videos. Every request is made synchronously
 * through uploadAndWait. Counters build up across runs until finishSeries closes the series.
 * Delegate callbacks are posted to the event loop, except shouldUploadManagerComplete, which is
 * called on the upload thread. Shared fields are guarded by this object's monitor.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Uploads the session files (*.arz from the phone, *.trz from the Trace device) and videos (*.mp4,
 * Wi-Fi only) waiting in the outbox, one series at a time on its own thread. A series stays open
 * until the delegate allows it to complete.
 */
public class UploadManagerImpl extends UploadManager {

    /**
     * Lives in the outbox directory and holds a JSON array of queued comment objects.
     */
    static final String COMMENTS_FILE = "comments.json";
    /**
     * After this wait uploadAndWait returns whatever it has; with no response yet that is null,
     * which counts as a failure.
     */
    private static final long REQUEST_TIMEOUT_MINUTES = 10;

    private final ApiImpl mApi;
    private final UploadManagerDelegate mDelegate;

    private boolean mRunning;
    private boolean mSeriesOpen;
    /**
     * Paths tried in the open series; failures stay so later runs in the same series skip them,
     * successes are removed after deletion, and finishSeries clears the rest.
     */
    private final HashSet<String> mAttempted = new HashSet<String>();
    /**
     * Data file name to visit id, filled on each upload that returns a visit and not cleared by
     * finishSeries; it lets comments without a visit_id find their visit.
     */
    private final HashMap<String, Long> mUploadedVisitIds = new HashMap<String, Long>();
    private long mFilesTotal;
    private long mFilesCompleted;
    private long mFilesFailed;
    private long mVideosTotal;
    private long mVideosCompleted;
    private long mVideosFailed;
    private long mCommentsTotal;
    private long mCommentsCompleted;
    private long mCommentsFailed;
    private long mLastUploadedVisitId;
    private boolean mRunAgain;

    UploadManagerImpl(ApiImpl api, UploadManagerDelegate delegate) {
        mApi = api;
        mDelegate = delegate;
    }

    @Override
    public void startUpload() {
        synchronized (this) {
            // Only one run goes at a time; files that arrive meanwhile are picked up by the extra
            // run started from the finally block below.
            if (mRunning) {
                // Files that arrive while a run is going get a run of their own after it.
                mRunAgain = true;
                return;
            }
            mRunning = true;
        }
        mApi.startThread("upload", new Runnable() {
            @Override
            public void run() {
                try {
                    runSeries();
                } catch (Exception e) {
                    Log.error("core: upload failed: " + e);
                } finally {
                    boolean again;
                    synchronized (UploadManagerImpl.this) {
                        mRunning = false;
                        again = mRunAgain;
                        mRunAgain = false;
                    }
                    if (again) {
                        // Called from the finishing upload thread after mRunning is cleared, so it
                        // starts a fresh thread instead of setting mRunAgain again.
                        startUpload();
                    }
                }
            }
        });
    }

    private void runSeries() {
        ArrayList<File> dataFiles = new ArrayList<File>();
        ArrayList<File> videos = new ArrayList<File>();
        ArrayList<JsonObject> comments = readComments();
        synchronized (this) {
            for (File f : outboxFiles()) {
                if (mAttempted.contains(f.getPath())) {
                    continue;
                }
                // Suffixes are matched case-insensitively, so "S1.ARZ" is a data file; any other
                // file, including the comments file, is ignored.
                String name = f.getName().toLowerCase(java.util.Locale.US);
                if (name.endsWith(".arz") || name.endsWith(".trz")) {
                    dataFiles.add(f);
                } else if (name.endsWith(".mp4")) {
                    videos.add(f);
                }
            }
            // With nothing new and no series open, the run ends without callbacks; with a series
            // open it continues so the delegate is asked again whether to complete.
            if (dataFiles.isEmpty() && videos.isEmpty() && comments.isEmpty() && !mSeriesOpen) {
                return;
            }
            // Counters reset only when a series opens; later runs in the same series add to them.
            if (!mSeriesOpen) {
                mSeriesOpen = true;
                mFilesTotal = mFilesCompleted = mFilesFailed = 0;
                mVideosTotal = mVideosCompleted = mVideosFailed = 0;
                mCommentsTotal = mCommentsCompleted = mCommentsFailed = 0;
                mApi.post(new Runnable() {
                    @Override
                    public void run() {
                        mDelegate.uploadingStarted();
                    }
                });
            }
            // Two runs in one series with 3 and then 2 data files report a files total of 5.
            mFilesTotal += dataFiles.size();
            mVideosTotal += videos.size();
            mCommentsTotal += comments.size();
        }
        Log.info("core: uploading " + dataFiles.size() + " session files, " + videos.size() + " videos");

        for (File f : dataFiles) {
            String name = f.getName().toLowerCase(java.util.Locale.US);
            // The sport key comes from the current sport at upload time, and device_type is
            // "trace" for .trz files and "phone" otherwise.
            HashMap<String, String> params = ApiImpl.params("sport", mApi.currentSport().getKey(),
                    "device_type", name.endsWith(".trz") ? "trace" : "phone");
            HashMap<String, String> files = new HashMap<String, String>();
            files.put("file", f.getPath());
            JsonObject data = uploadAndWait("visits/upload", params, files);
            Visit visit = null;
            JsonObject o = data == null ? null : JsonMappers.obj(data, "visit");
            if (o != null) {
                visit = JsonMappers.visit(o);
            }
            synchronized (this) {
                mAttempted.add(f.getPath());
                // Any parsed envelope counts as a completed upload, even when it has no visit
                // object.
                if (data != null) {
                    mFilesCompleted++;
                    if (visit != null) {
                        mLastUploadedVisitId = visit.getVisitId();
                        mUploadedVisitIds.put(f.getName(), visit.getVisitId());
                    }
                } else {
                    mFilesFailed++;
                }
            }
            if (data != null) {
                // A file that can't be deleted stays in the outbox and, once removed from
                // mAttempted, is uploaded again by a later run.
                if (!f.delete()) {
                    Log.warn("core: cannot delete uploaded " + f);
                }
                synchronized (this) {
                    mAttempted.remove(f.getPath());
                }
                if (visit != null) {
                    mApi.setLastVisit(visit);
                }
            }
            postProgress();
        }

        // Comments go after the data files, so a comment for a file just uploaded finds its visit
        // id in mUploadedVisitIds.
        uploadComments(comments);

        for (File f : videos) {
            boolean ok = false;
            // Checked per video; without Wi-Fi the video counts as failed and stays in mAttempted,
            // so it isn't retried until the series closes.
            if (mApi.http().isReachableViaWifi()) {
                HashMap<String, String> files = new HashMap<String, String>();
                files.put("video", f.getPath());
                ok = uploadAndWait("videos/upload", new HashMap<String, String>(), files) != null;
            }
            synchronized (this) {
                mAttempted.add(f.getPath());
                if (ok) {
                    mVideosCompleted++;
                } else {
                    mVideosFailed++;
                }
            }
            if (ok) {
                f.delete();
                synchronized (this) {
                    mAttempted.remove(f.getPath());
                }
            }
            postProgress();
        }

        UploadManagerStatus status = snapshot(true);
        // If the delegate declines, the series stays open and its counters keep growing until
        // completeUpload or a later run that the delegate lets complete.
        if (mDelegate.shouldUploadManagerComplete(status)) {
            finishSeries();
        }
    }

    private void uploadComments(ArrayList<JsonObject> comments) {
        if (comments.isEmpty()) {
            return;
        }
        ArrayList<JsonObject> left = new ArrayList<JsonObject>();
        for (JsonObject c : comments) {
            long visitId = JsonMappers.lng(c, "visit_id");
            // A comment with visit_id 0 and data_file ".../s1.arz" uses the id stored when s1.arz
            // uploaded; with none stored the id stays 0.
            if (visitId <= 0) {
                Long uploaded;
                synchronized (this) {
                    uploaded = mUploadedVisitIds.get(new File(JsonMappers.str(c, "data_file")).getName());
                }
                visitId = uploaded == null ? 0 : uploaded;
            }
            boolean ok = false;
            // Without a visit id no request is made; the comment counts as failed and stays queued
            // for a later run.
            if (visitId > 0) {
                HashMap<String, String> params = ApiImpl.params("comment", JsonMappers.str(c, "comment"),
                        "equipment", JsonMappers.str(c, "equipment"),
                        "share_facebook", String.valueOf(JsonMappers.bool(c, "share_facebook")),
                        "share_twitter", String.valueOf(JsonMappers.bool(c, "share_twitter")));
                HashMap<String, String> files = new HashMap<String, String>();
                String image = JsonMappers.str(c, "image_file");
                // The image goes along only when its path is non-empty and the file exists;
                // otherwise the comment is sent without one.
                if (image.length() > 0 && new File(image).exists()) {
                    files.put("image", image);
                }
                ok = uploadAndWait("visits/" + visitId + "/comment", params, files) != null;
            }
            synchronized (this) {
                if (ok) {
                    mCommentsCompleted++;
                } else {
                    mCommentsFailed++;
                    left.add(c);
                }
            }
        }
        synchronized (this) {
            // The file is reread to keep comments added during the uploads; with [a,b] read
            // earlier and c added since, a sent and b failed, the new queue is [b,c]. Matching
            // uses JsonObject equality and removes one copy per processed item.
            ArrayList<JsonObject> processed = new ArrayList<JsonObject>(comments);
            for (JsonObject c : readComments()) {
                if (!processed.remove(c)) {
                    left.add(c);
                }
            }
            writeComments(left);
        }
    }

    private void finishSeries() {
        final UploadManagerStatus status;
        synchronized (this) {
            // The check under the lock means completeUpload and runSeries can't both report the
            // same series as completed.
            if (!mSeriesOpen) {
                return;
            }
            mSeriesOpen = false;
            // Clearing the attempted set lets files that failed in this series be tried again in
            // the next one.
            mAttempted.clear();
            status = snapshot(false);
        }
        Log.info("core: upload series done, " + status.getFilesCompleted() + " of " + status.getFilesTotal());
        mApi.post(new Runnable() {
            @Override
            public void run() {
                mDelegate.uploadingCompleted(status);
            }
        });
    }

    private void postProgress() {
        final UploadManagerStatus status = snapshot(true);
        mApi.post(new Runnable() {
            @Override
            public void run() {
                mDelegate.uploadingProgressChanged(status);
            }
        });
    }

    private synchronized UploadManagerStatus snapshot(boolean uploading) {
        // Comments are left out of progress; with 3 files and 1 video of which 2 are done,
        // progress is 50; with nothing queued it is 100.
        double total = mFilesTotal + mVideosTotal;
        double done = mFilesCompleted + mFilesFailed + mVideosCompleted + mVideosFailed;
        double progress = total == 0 ? 100 : done / total * 100.0;
        return new UploadManagerStatus(uploading, progress, mFilesTotal, mFilesCompleted, mFilesFailed,
                mVideosTotal, mVideosCompleted, mVideosFailed, mCommentsTotal, mCommentsCompleted, mCommentsFailed,
                mLastUploadedVisitId);
    }

    /**
     * One multipart request, waited for on this thread. Returns the envelope's data, or null.
     */
    private JsonObject uploadAndWait(String path, HashMap<String, String> params, HashMap<String, String> files) {
        // The Http callback runs on another thread; the latch blocks this upload thread until it
        // fires or the timeout passes.
        final CountDownLatch latch = new CountDownLatch(1);
        final JsonObject[] result = new JsonObject[1];
        mApi.http().upload(path, params, files, mApi.signedConfig(), new HttpCallback() {
            @Override
            public void onNetworkError(boolean status, short code) {
                latch.countDown();
            }

            @Override
            public void onSuccess(short code, String body) {
                try {
                    if (code >= 200 && code <= 299 && body != null) {
                        result[0] = RestClient.unwrap(body);
                    } else {
                        Log.info("core: upload failed with HTTP " + code);
                    }
                } catch (Exception e) {
                    Log.warn("core: bad upload response: " + e);
                } finally {
                    latch.countDown();
                }
            }

            @Override
            public void onProgress(long bytes, long total) {
            }
        });
        try {
            // The await result is ignored; on timeout result[0] is still null, and a later
            // callback writes into an array nobody reads.
            latch.await(REQUEST_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the caught exception cleared, and returns whatever
            // result holds.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    private File[] outboxFiles() {
        File[] files = new File(mApi.getOutboxDir()).listFiles();
        if (files == null) {
            return new File[0];
        }
        // File ordering compares path names, so files go up in name order.
        Arrays.sort(files);
        return files;
    }

    @Override
    public boolean completeUpload() {
        synchronized (this) {
            if (!mSeriesOpen) {
                return false;
            }
        }
        finishSeries();
        return true;
    }

    @Override
    public void addComment(UploadComment comment) {
        // Null fields are stored as "", so the comment reader's string lookups get a value for
        // every field.
        JsonObject o = new JsonObject();
        o.addProperty("data_file", comment.getDataFile() == null ? "" : comment.getDataFile());
        o.addProperty("image_file", comment.getImageFile() == null ? "" : comment.getImageFile());
        o.addProperty("comment", comment.getComment() == null ? "" : comment.getComment());
        o.addProperty("equipment", comment.getEquipment() == null ? "" : comment.getEquipment());
        o.addProperty("share_facebook", comment.getShareFacebook());
        o.addProperty("share_twitter", comment.getShareTwitter());
        o.addProperty("visit_id", comment.getVisitId());
        // Read, append and write run under the same lock that uploadComments holds while it
        // merges, so neither overwrites the other's changes.
        synchronized (this) {
            ArrayList<JsonObject> comments = readComments();
            comments.add(o);
            writeComments(comments);
        }
    }

    @Override
    public synchronized UploadManagerStatus getStatus() {
        if (mSeriesOpen) {
            return snapshot(true);
        }
        // With no series open, only data files waiting in the outbox are counted; videos and
        // comments are left out and progress is 0.
        long waiting = 0;
        for (File f : outboxFiles()) {
            String name = f.getName().toLowerCase(java.util.Locale.US);
            if (name.endsWith(".arz") || name.endsWith(".trz")) {
                waiting++;
            }
        }
        return new UploadManagerStatus(false, 0, waiting, 0, 0, 0, 0, 0, 0, 0, 0, mLastUploadedVisitId);
    }

    /**
     * A missing file gives an empty list; non-array roots and non-object entries are ignored; a
     * parse error is logged and returns what was collected.
     */
    private synchronized ArrayList<JsonObject> readComments() {
        ArrayList<JsonObject> list = new ArrayList<JsonObject>();
        File file = new File(mApi.getOutboxDir(), COMMENTS_FILE);
        if (!file.exists()) {
            return list;
        }
        try {
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                JsonElement root = JsonParser.parseReader(reader);
                if (root.isJsonArray()) {
                    for (JsonElement e : root.getAsJsonArray()) {
                        if (e.isJsonObject()) {
                            list.add(e.getAsJsonObject());
                        }
                    }
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            Log.warn("core: cannot read " + file + ": " + e);
        }
        return list;
    }

    private synchronized void writeComments(ArrayList<JsonObject> comments) {
        File file = new File(mApi.getOutboxDir(), COMMENTS_FILE);
        // An empty queue deletes the file instead of writing an empty array, so readComments then
        // finds no file.
        if (comments.isEmpty()) {
            file.delete();
            return;
        }
        JsonArray array = new JsonArray();
        for (JsonObject c : comments) {
            array.add(c);
        }
        try {
            // Written directly over the existing file, with no temporary file.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                writer.write(array.toString());
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.warn("core: cannot write " + file + ": " + e);
        }
    }
}
