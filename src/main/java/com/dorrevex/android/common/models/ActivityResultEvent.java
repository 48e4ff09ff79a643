/*
 * Carries the request code, result code and result intent unchanged, so EventBus subscribers can
 * match the request code they used and then read the result.
 */
package com.dorrevex.android.common.models;

import android.content.Intent;

/**
 * An activity result re-posted on EventBus, for fragments that started the request.
 */
public class ActivityResultEvent {
    private int requestCode;
    private int resultCode;
    /**
     * May be null when the finished activity returned no intent; SettingsFragment checks it before
     * use.
     */
    private Intent data;

    public ActivityResultEvent(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getData() {
        return data;
    }
}
