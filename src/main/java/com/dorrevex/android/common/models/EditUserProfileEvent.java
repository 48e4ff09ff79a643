/*
 * Carries the User passed to its constructor, which getUserUpdated hands back.
 */
package com.dorrevex.android.common.models;

import com.sytevel.trace.lib.User;

public class EditUserProfileEvent {
    private User userUpdated;

    public EditUserProfileEvent(User user) {
        this.userUpdated = user;
    }

    public User getUserUpdated() {
        return userUpdated;
    }
}
