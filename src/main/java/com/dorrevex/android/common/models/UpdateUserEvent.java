/*
 * Carries the id of a user passed to its constructor, readable through getUserId.
 */
package com.dorrevex.android.common.models;

public class UpdateUserEvent {
    private long userId;

    public UpdateUserEvent(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }
}
