/*
 * Drives the app the way its web page does: it builds MainActivity with Robolectric, posts
 * Capacitor messages to the WebView's androidBridge interface and reads the replies from the
 * JavaScript the bridge evaluates. The constructor must run before any call; call() matches
 * replies by callback id, and data() and refusal() assert success or failure on top of it. The
 * static helpers install packages into the package manager and read the permissions the manifest
 * requests.
 */
package com.obvivik.cleaner.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

/** Starts MainActivity, installs apps for the tests, and talks to its Capacitor bridge the way the web page does. */
final class BridgeHarness {
    /**
     * Prefix of the JavaScript that carries a reply; the text after it, without the closing
     * parenthesis, is the reply JSON.
     */
    private static final String REPLY = "window.Capacitor.fromNative(";

    final MainActivity activity;
    private final WebView webView;
    /**
     * Incremented on each call, so every message from one harness gets its own callback id,
     * starting at 1.
     */
    private int lastCallbackId;

    BridgeHarness() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        // The WebView package is set before the activity is built, because the bridge and its
        // WebView are created during setup().
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends a DeviceApps message through the bridge and returns the reply that the bridge sends back. */
    JSONObject call(String methodName, JSONObject options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", "DeviceApps")
                .put("methodName", methodName)
                .put("options", options);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        // Polls for up to ten seconds; each pass runs the queued main-looper work and then looks
        // at the last evaluated script.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(REPLY)) {
                JSONObject reply = new JSONObject(js.substring(REPLY.length(), js.length() - 1));
                // The last script may still be an earlier reply, so only a reply with this call's
                // id is accepted; otherwise the loop sleeps 5 ms and tries again.
                if (callbackId.equals(reply.getString("callbackId"))) {
                    return reply;
                }
            }
            Thread.sleep(5);
        }
        // Reached when no matching reply arrives before the deadline.
        throw new AssertionError("no reply to " + methodName);
    }

    /** The data of a call that must succeed. */
    JSONObject data(String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(methodName, options);
        if (!reply.getBoolean("success")) {
            throw new AssertionError(methodName + " failed: " + reply);
        }
        // A successful call that has no data object yields an empty object, so callers can read
        // fields without checking for null.
        return reply.optJSONObject("data") != null ? reply.getJSONObject("data") : new JSONObject();
    }

    /** The error message of a call that must be refused. */
    String refusal(String methodName, JSONObject options) throws Exception {
        JSONObject reply = call(methodName, options);
        if (reply.getBoolean("success")) {
            throw new AssertionError(methodName + " was not refused: " + reply);
        }
        // error.message holds the text the plugin refused the call with, for example "Must provide
        // packageName".
        return reply.getJSONObject("error").getString("message");
    }

    /** Whether the manifest asks for the permission. */
    static boolean requested(String permission) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reads requestedPermissions from this app's own package info, which is fetched with
        // GET_PERMISSIONS.
        return Arrays.asList(context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions)
                .contains(permission);
    }

    /** Installs a package with a label, and a launcher activity when launchable. */
    static PackageInfo installApp(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the label that is returned when the app's name is loaded, which
        // gives names such as "Chat".
        info.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        // Only launchable packages get a MAIN/LAUNCHER activity named packageName.Main; the
        // launcher-app test shows that getInstalledApps lists these and leaves out the rest.
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addActivityIfNotPresent(main);
            packages.addIntentFilterForActivity(main, filter);
        }
        // The info is returned so that callers can change it and install it again.
        return info;
    }
}
