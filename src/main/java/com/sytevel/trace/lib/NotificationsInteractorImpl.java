/*
 * Returns the cached notifications without the hidden ones, then asks ApiImpl to refresh. A read
 * therefore shows what was cached before that refresh.
 */
package com.sytevel.trace.lib;

import java.util.ArrayList;

/**
 * The notification history from the process-wide cache, refreshed (E12) after each read.
 */
public class NotificationsInteractorImpl extends NotificationsInteractor {

    private final ApiImpl mApi;

    NotificationsInteractorImpl(ApiImpl api) {
        mApi = api;
    }

    @Override
    public User getUser() {
        return mApi.currentUser();
    }

    @Override
    public ArrayList<Notification> getNotifications() {
        // A new list is built for the caller and the cached one is only read.
        ArrayList<Notification> list = new ArrayList<Notification>();
        for (Notification n : mApi.notifications()) {
            if (!n.getHidden()) {
                list.add(n);
            }
        }
        mApi.refreshNotifications();
        return list;
    }

    @Override
    public void forceStop() {
    }
}
