/*
 * Turns Call objects into Http requests and routes their results back through one path. send (or
 * background for disk work) records the current generation and bumps the loading count. The Http
 * callback parses the body on the HTTP thread. finish then posts to the event loop, where done
 * runs and the count drops. mGeneration, mLoadingCount and mInFlight are guarded by this object's
 * monitor and only change inside synchronized blocks. Each request's id array has its own lock,
 * which joins the thread that stores the id to the event-loop runnable that reads it.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The requests of one core object. It signs each request with the stored access token, unwraps
 * the {"success":true,"data":{..}} envelope on the HTTP thread, and delivers the result on the
 * event loop. It counts requests in flight for the loading callbacks, and forceStop drops every
 * result of an older generation.
 */
final class RestClient {

    /**
     * One request's handlers. parse runs on the HTTP thread (data is the envelope's data object;
     * throwing counts as a failure), done on the event loop.
     */
    abstract static class Call {

        /**
         * unwrap throws on any failed or malformed envelope before parse runs, so parse only ever
         * receives the data object of a successful response.
         */
        void parseBody(String body) throws Exception {
            parse(unwrap(body));
        }

        /**
         * Empty by default, so a Call that needs only the outcome overrides just done.
         */
        void parse(JsonObject data) throws Exception {
        }

        abstract void done(boolean success);
    }

    /**
     * For an absolute URL outside the web service: the body is the payload, with no envelope.
     */
    abstract static class RawCall extends Call {

        @Override
        void parseBody(String body) throws Exception {
            parseRaw(body);
        }

        abstract void parseRaw(String body) throws Exception;
    }

    /**
     * The loading callbacks of the owner's listener.
     */
    abstract static class Loading {
        abstract void started();

        abstract void completed();
    }

    /**
     * Supplies the Http instance, the signed and anonymous configs, the event-loop post and thread
     * start.
     */
    private final ApiImpl mApi;
    private final Loading mLoading;
    /**
     * Ids of requests sent in the current generation that have not reached finish; forceStop
     * cancels exactly these.
     */
    private final HashSet<Long> mInFlight = new HashSet<Long>();
    /**
     * Bumped only by forceStop; every request and posted callback carries the value it saw, and a
     * mismatch means its result is dropped.
     */
    private int mGeneration;
    /**
     * Counted requests of the current generation whose done has not run; started fires on the step
     * from 0 to 1, completed on the step back to 0.
     */
    private int mLoadingCount;

    RestClient(ApiImpl api, Loading loading) {
        mApi = api;
        mLoading = loading;
    }

    long get(String path, HashMap<String, String> params, Call call) {
        return send("GET", path, params, null, true, true, call);
    }

    long post(String path, HashMap<String, String> params, Call call) {
        return send("POST", path, params, null, true, true, call);
    }

    long upload(String path, HashMap<String, String> params, HashMap<String, String> files, Call call) {
        return send("UPLOAD", path, params, files, true, true, call);
    }

    long getExternal(String url, Call call) {
        return send("EXTERNAL", url, null, null, true, true, call);
    }

    /**
     * Runs call.parseBody(null) on a new thread (disk work), then call.done on the event loop,
     * counted like a request.
     */
    void background(String name, final Call call) {
        // The generation is read together with the count increment under one lock, so a forceStop
        // can't fall between them.
        final int generation;
        synchronized (this) {
            generation = mGeneration;
            mLoadingCount++;
            if (mLoadingCount == 1 && mLoading != null) {
                mApi.post(new Runnable() {
                    @Override
                    public void run() {
                        // started is posted, so a forceStop can run before it does; the check then
                        // suppresses a started whose matching completed would never come.
                        if (isCurrent(generation)) {
                            mLoading.started();
                        }
                    }
                });
            }
        }
        // No Http request backs this work, so id stays 0 and exists only because finish takes an
        // id array.
        final long[] id = {0};
        mApi.startThread(name, new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                try {
                    call.parseBody(null);
                    ok = true;
                } catch (Exception e) {
                    Log.warn("core: " + e);
                }
                finish(generation, id, true, call, ok);
            }
        });
    }

    /**
     * counted: whether the request takes part in the loading callbacks; signed: whether the
     * stored access token goes with it (login and signup send none).
     */
    long send(String method, String path, HashMap<String, String> params, HashMap<String, String> files,
              boolean counted, boolean signed, final Call call) {
        // Captured before the request goes out and passed to every callback, so results can be
        // matched to the generation that sent them.
        final int generation;
        synchronized (this) {
            generation = mGeneration;
            if (counted) {
                mLoadingCount++;
                // With two counted requests sent back to back, only the first (count 1) posts
                // started; the second (count 2) posts nothing.
                if (mLoadingCount == 1 && mLoading != null) {
                    mApi.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isCurrent(generation)) {
                                mLoading.started();
                            }
                        }
                    });
                }
            }
        }
        final boolean isCounted = counted;
        // The Http callback can fire before http.get returns; the array is shared with finish,
        // which reads the id under the array's lock after the assignment below.
        final long[] id = new long[1];
        HttpCallback cb = new HttpCallback() {
            @Override
            public void onNetworkError(boolean status, short code) {
                finish(generation, id, isCounted, call, false);
            }

            @Override
            public void onSuccess(short code, String result) {
                boolean ok = false;
                // Only a 2xx status with a body is parsed; a 204 with a null body or a 404 counts
                // as failure without calling parseBody.
                if (code >= 200 && code <= 299 && result != null) {
                    try {
                        call.parseBody(result);
                        ok = true;
                    } catch (Exception e) {
                        Log.warn("core: bad response (" + code + "): " + e);
                    }
                } else {
                    Log.info("core: request failed with HTTP " + code);
                }
                finish(generation, id, isCounted, call, ok);
            }

            @Override
            public void onProgress(long bytes, long total) {
            }
        };
        // A null params map becomes an empty one, so Http always receives a map.
        HashMap<String, String> p = params == null ? new HashMap<String, String>() : params;
        HttpConfig conf = signed ? mApi.signedConfig() : mApi.anonymousConfig();
        Http http = mApi.http();
        // Holding the array's lock while the id is stored makes a finish runnable that runs early
        // wait here, instead of reading 0.
        synchronized (id) {
            if ("GET".equals(method)) {
                id[0] = http.get(path, p, conf, cb);
            } else if ("POST".equals(method)) {
                id[0] = http.post(path, p, conf, cb);
            } else if ("UPLOAD".equals(method)) {
                id[0] = http.upload(path, p, files == null ? new HashMap<String, String>() : files, conf, cb);
            } else {
                id[0] = http.getExternal(path, cb);
            }
        }
        synchronized (this) {
            // If forceStop ran after the generation was captured, the id is not recorded; the
            // result is still dropped by the generation check in finish.
            if (generation == mGeneration) {
                mInFlight.add(id[0]);
            }
        }
        return id[0];
    }

    private void finish(final int generation, final long[] id, final boolean counted, final Call call,
                        final boolean ok) {
        // All delivery happens on the event loop, so done and the loading callbacks never run on
        // the HTTP thread.
        mApi.post(new Runnable() {
            @Override
            public void run() {
                long requestId;
                synchronized (id) {
                    requestId = id[0];
                }
                synchronized (RestClient.this) {
                    // Removed even for a stale generation, so a finished id is never cancelled
                    // later.
                    mInFlight.remove(requestId);
                    // Stale results skip done and leave the count alone, since forceStop already
                    // reset it to 0.
                    if (generation != mGeneration) {
                        return;
                    }
                }
                // The finally block keeps the count correct even if done throws, so completed
                // still fires.
                try {
                    call.done(ok);
                } finally {
                    if (counted) {
                        boolean last;
                        synchronized (RestClient.this) {
                            // Starting from a count of 2, the first finish leaves 1 with no
                            // callback; the second reaches 0 and fires completed; the > 0 test
                            // keeps the count from going negative.
                            last = generation == mGeneration && mLoadingCount > 0 && --mLoadingCount == 0;
                        }
                        if (last && mLoading != null) {
                            mLoading.completed();
                        }
                    }
                }
            }
        });
    }

    synchronized boolean isCurrent(int generation) {
        return generation == mGeneration;
    }

    synchronized int generation() {
        return mGeneration;
    }

    /**
     * Cancels every request in flight, drops their results and resets the loading count without
     * a callback. The client stays usable.
     */
    void forceStop() {
        Long[] ids;
        synchronized (this) {
            // Every outstanding callback and every pending started check now sees a different
            // generation and is dropped.
            mGeneration++;
            mLoadingCount = 0;
            // Ids are copied under the lock and cancelled after it is released, so cancelRequest
            // never runs while this monitor is held.
            ids = mInFlight.toArray(new Long[mInFlight.size()]);
            mInFlight.clear();
        }
        for (Long requestId : ids) {
            mApi.http().cancelRequest(requestId);
        }
    }

    /**
     * The data object of a successful envelope; anything else throws.
     */
    static JsonObject unwrap(String body) throws Exception {
        JsonElement root = JsonParser.parseString(body);
        if (!root.isJsonObject()) {
            throw new Exception("not an object");
        }
        JsonObject o = root.getAsJsonObject();
        if (!JsonMappers.bool(o, "success")) {
            JsonObject error = JsonMappers.obj(o, "error");
            // The message carries the error object's id when there is one; otherwise it has no id.
            throw new Exception("error " + (error == null ? "" : JsonMappers.str(error, "id")));
        }
        JsonElement data = o.get("data");
        // A success with absent or null data yields an empty object, so parse still runs and the
        // request counts as successful.
        if (data == null || data.isJsonNull()) {
            return new JsonObject();
        }
        if (!data.isJsonObject()) {
            throw new Exception("data is not an object");
        }
        return data.getAsJsonObject();
    }
}
