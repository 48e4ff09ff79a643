/*
 * Loads one visit and everything about it in a single REST call and parses the reply into a fresh
 * Detail. On success the Detail is swapped into mDetail under this object's monitor, the listener
 * is told which parts changed, and then the track files are fetched from the cache directory or
 * the network. The Detail is stored in the ApiImpl cache only once the main track has arrived. The
 * getters read mDetail under the same monitor and hand out copies of its lists. Removal,
 * reprocessing and photo upload each read the visit id under the lock, post the request, and then
 * drop cached state.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One visit with everything shown about it (E18), its track files (fetched from track_url and
 * track_paddle_url, kept under the track cache directory), removal (E19), reprocessing (E20) and
 * the session photo (E21). A fully loaded visit is cached for the process; an interactor built
 * with a cached visit shows it and loads it afresh, so likes, comments and records follow.
 */
public class VisitInteractorImpl extends VisitInteractor {

    /**
     * Everything loaded for one visit.
     */
    static final class Detail {
        Visit visit;
        User user;
        /**
         * The lists start empty, so the getters always have something to copy even when the reply
         * has none of that kind.
         */
        ArrayList<VisitSegment> segments = new ArrayList<VisitSegment>();
        ArrayList<VisitEvent> events = new ArrayList<VisitEvent>();
        ArrayList<VisitTrail> trails = new ArrayList<VisitTrail>();
        VisitWeather weather;
        Story story;
        ArrayList<Like> likes = new ArrayList<Like>();
        ArrayList<Comment> comments = new ArrayList<Comment>();
        ArrayList<StatProgression> personalRecords = new ArrayList<StatProgression>();
        /**
         * These are filled only after the track files arrive, which can be after this Detail is
         * already in mDetail; they stay empty if a fetch fails.
         */
        ArrayList<TrackSegment> track = new ArrayList<TrackSegment>();
        ArrayList<TrackSegment> paddleTrack = new ArrayList<TrackSegment>();
    }

    private final ApiImpl mApi;
    /**
     * mVisitId and mUserId are read and written only under this object's monitor, because load and
     * the request callbacks both touch them.
     */
    private long mVisitId;
    private long mUserId;
    private final VisitInteractorListener mListener;
    private final RestClient mRest;
    /**
     * Replaced as a whole when a load succeeds; null until then, and the getters then return empty
     * lists, null or blank objects.
     */
    private Detail mDetail;

    VisitInteractorImpl(ApiImpl api, long visitId, long userId, VisitInteractorListener listener) {
        mApi = api;
        mVisitId = visitId;
        mUserId = userId;
        mListener = listener;
        // The RestClient's loading start and end are forwarded straight to the listener.
        mRest = new RestClient(api, new RestClient.Loading() {
            @Override
            void started() {
                mListener.onLoadingStarted();
            }

            @Override
            void completed() {
                mListener.onLoadingCompleted();
            }
        });
        // A cached visit is shown at once and refreshed here; without one, nothing loads until
        // load is called.
        mDetail = api.visitDetail(visitId);
        if (mDetail != null) {
            load(visitId, userId);
        }
    }

    @Override
    public void load(final long visit_id, long user_id) {
        synchronized (this) {
            mVisitId = visit_id;
            // A user id of zero or less keeps the user already known.
            if (user_id > 0) {
                mUserId = user_id;
            }
        }
        // Each load fills its own Detail, so a failed or half-parsed reply never reaches what is
        // already shown.
        final Detail detail = new Detail();
        mRest.get("visits/" + visit_id, null, new RestClient.Call() {
            @Override
            void parse(JsonObject data) throws Exception {
                JsonObject visit = JsonMappers.obj(data, "visit");
                // A reply without a visit object is rejected by throwing from parse, so nothing
                // later can rely on a null visit.
                if (visit == null) {
                    throw new Exception("no visit");
                }
                detail.visit = JsonMappers.visit(visit);
                JsonObject user = JsonMappers.obj(data, "user");
                detail.user = user == null ? null : JsonMappers.user(user, mApi.currentUserId());
                for (JsonObject o : JsonMappers.objects(data, "segments")) {
                    detail.segments.add(JsonMappers.segment(o));
                }
                // Segments are put in ascending start time. Collections.sort is stable, so
                // segments with equal start times keep the server's order.
                Collections.sort(detail.segments, new Comparator<VisitSegment>() {
                    @Override
                    public int compare(VisitSegment a, VisitSegment b) {
                        return a.getStartTime() < b.getStartTime() ? -1 : (a.getStartTime() == b.getStartTime() ? 0 : 1);
                    }
                });
                for (JsonObject o : JsonMappers.objects(data, "events")) {
                    detail.events.add(JsonMappers.event(o));
                }
                for (JsonObject o : JsonMappers.objects(data, "trails")) {
                    detail.trails.add(JsonMappers.trail(o));
                }
                JsonObject weather = JsonMappers.obj(data, "weather");
                detail.weather = weather == null ? null : JsonMappers.weather(weather);
                JsonObject story = JsonMappers.obj(data, "story");
                // Likes and comments live inside the story object; without a story they stay
                // empty.
                if (story != null) {
                    detail.story = JsonMappers.story(story);
                    detail.likes = JsonMappers.likes(story);
                    detail.comments = JsonMappers.comments(story);
                }
                detail.personalRecords = JsonMappers.statProgressions(data, "personal_records");
            }

            @Override
            void done(boolean success) {
                // On failure the previous Detail, the cache and the listener are all left as they
                // were.
                if (!success) {
                    return;
                }
                synchronized (VisitInteractorImpl.this) {
                    mDetail = detail;
                }
                mListener.onUserChanged();
                mListener.onVisitChanged();
                if (detail.story != null) {
                    mListener.onStoryChanged();
                }
                mListener.onWeatherChanged();
                mListener.onPersonalRecordsChanged();
                // Tracks load last, so onTrackChanged always comes after the other change
                // callbacks.
                loadTracks(detail);
            }
        });
    }

    private File trackFile(long visitId, boolean paddle) {
        // For visit 42 this gives 42.json and 42_paddle.json in the track cache directory.
        return new File(mApi.getTrackCacheDir(), visitId + (paddle ? "_paddle" : "") + ".json");
    }

    /**
     * Both track files, from the cache directory or the network; onTrackChanged once both are in.
     */
    private void loadTracks(final Detail detail) {
        final long visitId = detail.visit.getVisitId();
        final String trackUrl = detail.visit.getTrackUrl();
        final String paddleUrl = detail.visit.getTrackPaddleUrl();
        // Both values are one-element arrays so the anonymous callbacks can change them. pending
        // counts the track fetches still outstanding.
        final int[] pending = {0};
        // trackOk starts true when there is no main track. A paddle-only visit is then still
        // cached once the paddle fetch ends, but onTrackChanged is not fired for it.
        final boolean[] trackOk = {trackUrl.length() == 0};
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                // With both URLs set, pending is 2: the first callback takes it to 1 and returns,
                // and the second takes it to 0 and carries on.
                if (--pending[0] > 0) {
                    return;
                }
                // A failed main track keeps the Detail out of the cache, so the next interactor
                // loads it again. A failed paddle track does not block caching.
                if (trackOk[0]) {
                    mApi.setVisitDetail(visitId, detail);
                }
                if (trackUrl.length() > 0 && trackOk[0]) {
                    mListener.onTrackChanged();
                }
            }
        };
        // Both counts are taken before any fetch starts, so a callback that runs early cannot take
        // pending to zero too soon.
        if (trackUrl.length() > 0) {
            pending[0]++;
        }
        if (paddleUrl.length() > 0) {
            pending[0]++;
        }
        // A visit with no track URLs is cached at once.
        if (pending[0] == 0) {
            mApi.setVisitDetail(visitId, detail);
            return;
        }
        if (trackUrl.length() > 0) {
            loadTrack(trackUrl, trackFile(visitId, false), new TrackResult() {
                @Override
                void loaded(boolean success, ArrayList<TrackSegment> segments) {
                    if (success) {
                        detail.track = segments;
                    }
                    trackOk[0] = success;
                    finish.run();
                }
            });
        }
        if (paddleUrl.length() > 0) {
            loadTrack(paddleUrl, trackFile(visitId, true), new TrackResult() {
                @Override
                void loaded(boolean success, ArrayList<TrackSegment> segments) {
                    if (success) {
                        detail.paddleTrack = segments;
                    }
                    finish.run();
                }
            });
        }
    }

    private abstract static class TrackResult {
        abstract void loaded(boolean success, ArrayList<TrackSegment> segments);
    }

    private void loadTrack(final String url, final File file, final TrackResult result) {
        final ArrayList<TrackSegment> segments = new ArrayList<TrackSegment>();
        // A cached file is read and parsed through a background call. If that fails, the file is
        // deleted and loadTrack runs again, which then goes to the network.
        if (file.exists()) {
            mRest.background("track", new RestClient.Call() {
                @Override
                void parseBody(String body) throws Exception {
                    segments.addAll(JsonMappers.trackSegments(readFile(file)));
                }

                @Override
                void done(boolean success) {
                    if (success) {
                        result.loaded(true, segments);
                    } else {
                        file.delete();
                        loadTrack(url, file, result);
                    }
                }
            });
            return;
        }
        mRest.getExternal(url, new RestClient.RawCall() {
            @Override
            void parseRaw(String body) throws Exception {
                // The body is parsed before it is written, so only a reply that parses is stored
                // in the cache.
                segments.addAll(JsonMappers.trackSegments(body));
                // A failed write is only logged by writeFile and does not change the result.
                writeFile(file, body);
            }

            @Override
            void done(boolean success) {
                // On failure the list may be empty or partly filled, so the callers look at
                // success first.
                result.loaded(success, segments);
            }
        });
    }

    private static String readFile(File file) throws Exception {
        StringBuilder sb = new StringBuilder();
        Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
        try {
            char[] buffer = new char[8192];
            int n;
            // The loop ends when read returns -1 at end of stream; the text is decoded as UTF-8.
            while ((n = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    private static void writeFile(File file, String text) {
        // The text goes to a .tmp file first and is then renamed, so a half-written file never
        // sits under the cached name. If the rename fails, the .tmp file is removed and any
        // earlier file stays as it was.
        File tmp = new File(file.getPath() + ".tmp");
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            if (!tmp.renameTo(file)) {
                tmp.delete();
            }
        } catch (Exception e) {
            Log.warn("core: cannot cache track " + file + ": " + e);
            tmp.delete();
        }
    }

    @Override
    public void reload() {
        long visitId;
        long userId;
        synchronized (this) {
            visitId = mVisitId;
            userId = mUserId;
        }
        // The cached Detail and both track files are dropped before the load, so everything,
        // tracks included, comes fresh from the network.
        mApi.setVisitDetail(visitId, null);
        trackFile(visitId, false).delete();
        trackFile(visitId, true).delete();
        load(visitId, userId);
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public boolean isVisitForCurrentUser() {
        return false;
    }

    @Override
    public boolean isOffline() {
        return false;
    }

    @Override
    public synchronized User user() {
        // Falls back first to the loaded user, then to the stored current user if the ids match,
        // and otherwise to a blank user with this id.
        if (mDetail != null && mDetail.user != null) {
            return mDetail.user;
        }
        if (mUserId != 0 && mUserId == mApi.currentUserId()) {
            return mApi.currentUser();
        }
        return JsonMappers.blankUser(mUserId);
    }

    @Override
    public synchronized Visit visit() {
        return mDetail == null ? null : mDetail.visit;
    }

    @Override
    public synchronized Story story() {
        if (mDetail != null && mDetail.story != null) {
            return mDetail.story;
        }
        return JsonMappers.blankStory();
    }

    @Override
    public synchronized ArrayList<Like> likes() {
        // The list getters return new lists, so a caller may change what it gets without touching
        // mDetail.
        return mDetail == null ? new ArrayList<Like>() : new ArrayList<Like>(mDetail.likes);
    }

    @Override
    public synchronized ArrayList<Comment> comments() {
        return mDetail == null ? new ArrayList<Comment>() : new ArrayList<Comment>(mDetail.comments);
    }

    @Override
    public synchronized ArrayList<VisitSegment> segments() {
        return mDetail == null ? new ArrayList<VisitSegment>() : new ArrayList<VisitSegment>(mDetail.segments);
    }

    @Override
    public synchronized ArrayList<VisitEvent> events() {
        return mDetail == null ? new ArrayList<VisitEvent>() : new ArrayList<VisitEvent>(mDetail.events);
    }

    @Override
    public synchronized ArrayList<VisitTrail> trails() {
        return mDetail == null ? new ArrayList<VisitTrail>() : new ArrayList<VisitTrail>(mDetail.trails);
    }

    @Override
    public synchronized ArrayList<TrackSegment> trackSegments() {
        return mDetail == null ? new ArrayList<TrackSegment>() : new ArrayList<TrackSegment>(mDetail.track);
    }

    @Override
    public synchronized ArrayList<TrackSegment> trackPaddleSegments() {
        return mDetail == null ? new ArrayList<TrackSegment>() : new ArrayList<TrackSegment>(mDetail.paddleTrack);
    }

    @Override
    public synchronized ArrayList<StatProgression> personalRecords() {
        return mDetail == null ? new ArrayList<StatProgression>() : new ArrayList<StatProgression>(mDetail.personalRecords);
    }

    @Override
    public synchronized VisitWeather weather() {
        return mDetail == null ? null : mDetail.weather;
    }

    @Override
    public void removeVisit() {
        final long visitId;
        synchronized (this) {
            visitId = mVisitId;
        }
        mRest.post("visits/" + visitId + "/delete", null, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (!success) {
                    Log.warn("core: removing visit " + visitId + " failed");
                    return;
                }
                // Only a successful delete clears the ApiImpl state and the track files; a failure
                // is only logged.
                mApi.visitRemoved(visitId);
                trackFile(visitId, false).delete();
                trackFile(visitId, true).delete();
                mListener.onVisitRemoved();
            }
        });
    }

    @Override
    public void reprocessVisit(Sport sport) {
        final long visitId;
        synchronized (this) {
            visitId = mVisitId;
        }
        // A null sport is sent as an empty sport key.
        mRest.post("visits/" + visitId + "/reprocess", ApiImpl.params("sport", sport == null ? "" : sport.getKey()),
                new RestClient.Call() {
                    @Override
                    void done(boolean success) {
                        mListener.onVisitReprocessed(success);
                        if (success) {
                            // reload drops the cache and the track files, so the reprocessed
                            // tracks are fetched again.
                            reload();
                        }
                    }
                });
    }

    @Override
    public void uploadVisitPhoto(final String path) {
        final long visitId;
        synchronized (this) {
            visitId = mVisitId;
        }
        java.util.HashMap<String, String> files = new java.util.HashMap<String, String>();
        files.put("photo", path);
        mRest.upload("visits/" + visitId + "/photo", null, files, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (success) {
                    // After a successful upload the local photo file is deleted and the cached
                    // Detail is dropped. mDetail itself is not reloaded here.
                    new File(path).delete();
                    mApi.setVisitDetail(visitId, null);
                }
                mListener.onVisitPhotoUploaded(success);
            }
        });
    }

    @Override
    public void likeStory() {
    }

    @Override
    public void unlikeStory() {
    }

    @Override
    public void forceStop() {
        // Stops whatever requests the RestClient has running.
        mRest.forceStop();
    }
}
