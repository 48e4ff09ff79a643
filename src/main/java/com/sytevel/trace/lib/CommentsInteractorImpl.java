/*
 * Keeps one story's comment list. load fetches it; on success it swaps the local list under this
 * object's lock, copies it into ApiImpl's shared cache and then tells the listener, while a
 * failure reports null. commentOnStory posts a message, adds the returned comment to the shared
 * cache (which also raises the cached story's comment count) and then calls load again; on failure
 * it reports the current list. The loading start and end signals of this interactor's own
 * RestClient go straight to the listener.
 */
package com.sytevel.trace.lib;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * The comments of one story (E16) and posting a comment (E17).
 */
public class CommentsInteractorImpl extends CommentsInteractor {

    private final ApiImpl mApi;
    private final CommentsInteractorListener mListener;
    private final RestClient mRest;
    /**
     * Replaced as a whole by load and never changed in place; comments hands out copies.
     */
    private ArrayList<Comment> mComments = new ArrayList<Comment>();

    CommentsInteractorImpl(ApiImpl api, CommentsInteractorListener listener) {
        mApi = api;
        mListener = listener;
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
    }

    @Override
    public void load(final long storyId) {
        // A new list per call, so results from another load still in flight do not mix into this
        // one.
        final ArrayList<Comment> comments = new ArrayList<Comment>();
        mRest.get("stories/" + storyId + "/comments", null, new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                comments.addAll(JsonMappers.comments(data));
            }

            @Override
            void done(boolean success) {
                if (!success) {
                    // Null tells the listener the load failed; the last good list in mComments is
                    // kept.
                    mListener.onCommentsChanged(null);
                    return;
                }
                synchronized (CommentsInteractorImpl.this) {
                    mComments = comments;
                }
                mApi.storeStoryComments(storyId, comments);
                mListener.onCommentsChanged(new ArrayList<Comment>(comments));
            }
        });
    }

    @Override
    public void reload() {
    }

    @Override
    public void commentOnStory(final long storyId, String message) {
        final Comment[] posted = new Comment[1];
        mRest.post("stories/" + storyId + "/comments", ApiImpl.params("message", message), new RestClient.Call() {
            @Override
            void parse(JsonObject data) {
                JsonObject o = JsonMappers.obj(data, "comment");
                if (o != null) {
                    posted[0] = JsonMappers.comment(o);
                }
            }

            @Override
            void done(boolean success) {
                if (success) {
                    if (posted[0] != null) {
                        mApi.addStoryComment(storyId, posted[0]);
                    }
                    // Loads again so the listener gets the server's full list, not just the local
                    // list with the new comment added.
                    load(storyId);
                } else {
                    // Failure leaves nothing changed, so the listener gets the last loaded list
                    // again.
                    mListener.onCommentsChanged(comments());
                }
            }
        });
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public User currentUser() {
        return null;
    }

    @Override
    public synchronized ArrayList<Comment> comments() {
        return new ArrayList<Comment>(mComments);
    }

    @Override
    public void forceStop() {
    }
}
