/*
 * Sends app-named POST requests through a RestClient built without loading callbacks, and reports
 * each result to the listener with its path and method.
 */
package com.sytevel.trace.lib;

import java.util.HashMap;

/**
 * Plain signed requests to a path the app names, reported as a success flag.
 */
public class NetworkInteractorImpl extends NetworkInteractor {

    private final NetworkInteractorListener mListener;
    private final RestClient mRest;

    NetworkInteractorImpl(ApiImpl api, NetworkInteractorListener listener) {
        mListener = listener;
        mRest = new RestClient(api, null);
    }

    @Override
    public void makeGetRequest(String resourcePath, HashMap<String, String> params) {
    }

    @Override
    public void makePostRequest(final String resourcePath, HashMap<String, String> params) {
        // Copies the caller's map so later changes to it can't reach the request, and turns null
        // values into "". For example, {a=null} is sent as {a=""}; a null map sends no params.
        HashMap<String, String> copy = new HashMap<String, String>();
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                copy.put(key, value == null ? "" : value);
            }
        }
        mRest.send("POST", resourcePath, copy, null, false, true, new RestClient.Call() {
            @Override
            void done(boolean success) {
                // The listener may be null, and then the result is dropped.
                if (mListener != null) {
                    mListener.onNetworkRequestCompleted(success, resourcePath, "POST");
                }
            }
        });
    }

    @Override
    public void makePostWithFilesRequest(String resourcePath, HashMap<String, String> params, HashMap<String, String> files) {
    }

    @Override
    public void forceStop() {
    }
}
