/*
 * Tests the notification-cleaner bridge end to end under Robolectric, calling bridge methods
 * through BridgeHarness before and after the listener is enabled. Notifications are posted through
 * the shadow listener, then listing, single clear, clear-all and the settings shortcut are
 * checked. Order matters: refusals are checked while no listener is enabled, then the secure
 * setting and a connected service let the same calls succeed.
 */
package com.obvivik.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationListenerService;

@RunWith(RobolectricTestRunner.class)
public class NotificationCleanerTest {

    @Test
    public void listsAndClearsClearableNotifications() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // With no listener connected, both clear methods are refused with the same message, even
        // for a well-formed id.
        assertEquals("Notification listener service not active", app.refusal("clearAllNotifications", new JSONObject()));
        assertEquals("Notification listener service not active",
                app.refusal("clearNotification", new JSONObject().put("id", "0|com.example.chat|1|null|0")));
        assertFalse(app.data("getNotificationListenerStatus", new JSONObject()).getBoolean("hasPermission"));

        BridgeHarness.installApp("com.example.chat", "Chat", false);
        // Naming the listener component in this secure setting is the step between the false
        // hasPermission check above and the true one below.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                "com.obvivik.cleaner.app/com.obvivik.cleaner.app.ShieldNotificationListener");
        // The listener must be found by the NotificationListenerService intent and guarded by the
        // bind permission.
        ServiceInfo declared = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("android.service.notification.NotificationListenerService"), 0).get(0).serviceInfo;
        assertEquals(ShieldNotificationListener.class.getName(), declared.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", declared.permission);
        ShieldNotificationListener listener = Robolectric.setupService(ShieldNotificationListener.class);
        listener.onListenerConnected();
        ShadowNotificationListenerService posted = shadowOf(listener);
        // The key returned for Ann is kept so it can be matched against the listed id and used to
        // clear that one notification.
        String first = posted.addActiveNotification("com.example.chat", 1, notification("Ann", "Lunch?", false));
        posted.addActiveNotification("com.example.chat", 2, notification("Bob", "See you", false));
        posted.addActiveNotification("com.example.chat", 3, notification("Syncing", "In progress", true));

        JSONObject status = app.data("getNotificationListenerStatus", new JSONObject());
        assertTrue(status.getBoolean("hasPermission"));
        assertTrue(status.getBoolean("listenerConnected"));
        JSONArray listed = app.data("getRealNotifications", new JSONObject()).getJSONArray("notifications");
        // Only two of the three appear, because the ongoing Syncing notification is not clearable
        // and is left out.
        assertEquals(2, listed.length());
        JSONObject ann = listed.getJSONObject(0);
        assertEquals(first, ann.getString("id"));
        // The app label comes from the "Chat" name given to installApp, not the package name.
        assertEquals("Chat", ann.getString("app"));
        assertEquals("Ann", ann.getString("title"));
        assertEquals("Lunch?", ann.getString("msg"));

        // Empty params are refused before any notification is looked up.
        assertTrue(app.refusal("clearNotification", new JSONObject()).startsWith("Must provide notification id"));
        app.data("clearNotification", new JSONObject().put("id", first));
        assertEquals(2, listener.getActiveNotifications().length);
        // After Ann is cleared, clear-all removes only Bob, so the count is 1 and the ongoing
        // notification stays.
        assertEquals(1, app.data("clearAllNotifications", new JSONObject()).getInt("clearedCount"));
        assertEquals(1, listener.getActiveNotifications().length);
        assertFalse(listener.getActiveNotifications()[0].isClearable());

        app.data("openNotificationListenerSettings", new JSONObject());
        // The settings call is checked through the intent the harness activity starts.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(app.activity).getNextStartedActivity().getAction());
        listener.onListenerDisconnected();
    }

    /**
     * Ongoing notifications are built non-clearable, which decides what is listed and cleared
     * above.
     */
    private static Notification notification(String title, String text, boolean ongoing) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "chat")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }
}
