/*
 * Tracks whether the system has bound this notification listener by keeping the connected instance
 * in a static field, which getInstance and isConnected read. Posted and removed notifications are
 * ignored.
 */
package com.obvivik.cleaner.app;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class ShieldNotificationListener extends NotificationListenerService {
    private static final String TAG = "ShieldNotifListener";
    private static ShieldNotificationListener instance;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        Log.i(TAG, "ShieldNotificationListener connected to Android OS");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // Clears the field only when it still holds this object, so a newer instance that
        // connected meanwhile is kept.
        if (instance == this) {
            instance = null;
        }
        Log.i(TAG, "ShieldNotificationListener disconnected");
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Returns null while no listener is connected.
     */
    public static ShieldNotificationListener getInstance() {
        return instance;
    }

    public static boolean isConnected() {
        return instance != null;
    }
}
