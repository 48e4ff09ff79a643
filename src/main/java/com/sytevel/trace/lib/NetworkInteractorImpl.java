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
        send("GET", "GET", resourcePath, params, null);
    }

    @Override
    public void makePostRequest(String resourcePath, HashMap<String, String> params) {
        send("POST", "POST", resourcePath, params, null);
    }

    @Override
    public void makePostWithFilesRequest(String resourcePath, HashMap<String, String> params, HashMap<String, String> files) {
        send("UPLOAD", "POST", resourcePath, params, files);
    }

    private void send(String method, final String requestMethod, final String resourcePath,
                      HashMap<String, String> params, HashMap<String, String> files) {
        HashMap<String, String> copy = new HashMap<String, String>();
        if (params != null) {
            for (String key : params.keySet()) {
                String value = params.get(key);
                copy.put(key, value == null ? "" : value);
            }
        }
        mRest.send(method, resourcePath, copy, files, false, true, new RestClient.Call() {
            @Override
            void done(boolean success) {
                if (mListener != null) {
                    mListener.onNetworkRequestCompleted(success, resourcePath, requestMethod);
                }
            }
        });
    }

    @Override
    public void forceStop() {
        mRest.forceStop();
    }
}
