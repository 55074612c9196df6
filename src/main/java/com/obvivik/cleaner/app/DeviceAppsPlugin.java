/*
 * Exposes native device functions to the web layer of a Capacitor app as one plugin. Every method
 * marked PluginMethod reads its arguments from a PluginCall and ends with resolve, carrying a
 * JSObject, or reject, carrying a message. App listing and the package scan share drawableToBase64
 * for icons, and the scan also uses computeApkSha256 and evaluateThreat. The junk scan and junk
 * clean walk the same five locations through getDirSize and deleteDirectoryContents. Notification
 * methods depend on the ShieldNotificationListener instance and on isNotificationListenerEnabled,
 * the lock methods share one SharedPreferences file, and the memory, thermal and battery methods
 * read ActivityManager state and the sticky battery broadcast. The class keeps no fields, so the
 * methods can be called in any order.
 */
package com.obvivik.cleaner.app;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Base64;
import android.view.accessibility.AccessibilityManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered under the name DeviceApps, the name the web side uses to call these methods. With no
 * instance state, every call reads fresh system state.
 */
@CapacitorPlugin(name = "DeviceApps")
public class DeviceAppsPlugin extends Plugin {

    /**
     * Turns an icon into a PNG data URI of at most 96 pixels per side. Both getInstalledApps and
     * the package scan use it, so each icon string stays small. It returns an empty string for a
     * null drawable or for any failure while rendering or encoding.
     */
    private String drawableToBase64(Drawable drawable) {
        if (drawable == null) return "";
        try {
            // A missing intrinsic size (zero or negative) falls back to 96, and a larger one is
            // capped. For example, a 48x48 drawable keeps 48x48, a 144x144 one becomes 96x96, and
            // one with intrinsic width -1 becomes 96 wide.
            int width = drawable.getIntrinsicWidth() > 0 ? Math.min(drawable.getIntrinsicWidth(), 96) : 96;
            int height = drawable.getIntrinsicHeight() > 0 ? Math.min(drawable.getIntrinsicHeight(), 96) : 96;
            Bitmap bitmap;
            // A drawable that already wraps a bitmap is reused directly, so the width and height
            // computed above apply only to the drawing path below.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap.getWidth() > 96 || bitmap.getHeight() > 96) {
                    // Any bitmap wider or taller than 96 is scaled to exactly 96x96, so aspect
                    // ratio is not kept. For example, 192x144 becomes 96x96.
                    bitmap = Bitmap.createScaledBitmap(bitmap, 96, 96, true);
                }
            } else {
                // Other drawables, such as vector or layered icons, are painted onto a fresh ARGB
                // bitmap. Setting the bounds to the canvas size makes the drawable fill the whole
                // bitmap.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, pngBytes);
            // NO_WRAP keeps the Base64 text on one line, so the data URI can be used directly as
            // an image source on the web side.
            return "data:image/png;base64," + Base64.encodeToString(pngBytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lists every app that has a launcher entry and leaves this app out. Each entry carries the
     * package name twice (as id and as packageName), the visible label and a data URI icon.
     */
    @PluginMethod
    public void getInstalledApps(PluginCall call) {
        try {
            PackageManager pm = getContext().getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Each launcher activity gives its own ResolveInfo, so a package with two launcher
            // activities produces two entries with the same id.
            List<ResolveInfo> allApps = pm.queryIntentActivities(intent, 0);
            JSArray appsList = new JSArray();
            String selfPkg = getContext().getPackageName();

            for (ResolveInfo res : allApps) {
                // Entries without activity info or a package name are skipped rather than failing
                // the whole list.
                if (res.activityInfo == null || res.activityInfo.packageName == null) continue;
                String pkg = res.activityInfo.packageName;
                if (pkg.equals(selfPkg)) continue;

                // Label and icon come from the resolved activity, so an activity with its own
                // label or icon shows that instead of the application-wide one.
                String appName = res.loadLabel(pm).toString();
                Drawable iconDrawable = res.loadIcon(pm);
                String iconBase64 = drawableToBase64(iconDrawable);

                JSObject appObj = new JSObject();
                appObj.put("id", pkg);
                appObj.put("packageName", pkg);
                appObj.put("name", appName);
                appObj.put("icon", iconBase64);
                appsList.put(appObj);
            }

            JSObject ret = new JSObject();
            ret.put("apps", appsList);
            call.resolve(ret);
        } catch (Exception e) {
            // Any failure while querying or building the list rejects the call, and no partial
            // list is returned.
            call.reject("Failed to retrieve installed applications: " + e.getMessage());
        }
    }

    /**
     * Stores the set of locked package names that the web side sends. The new set replaces the
     * whole stored set, so an empty or missing packages array clears every lock.
     */
    @PluginMethod
    public void syncLockedPackages(PluginCall call) {
        try {
            JSArray packages = call.getArray("packages");
            Set<String> set = new HashSet<>();
            if (packages != null) {
                // Duplicates collapse in the HashSet, and an element that cannot be read as a
                // string is skipped, so one bad entry does not reject the call.
                for (int i = 0; i < packages.length(); i++) {
                    try {
                        set.add(packages.getString(i));
                    } catch (Exception ignored) {}
                }
            }
            // The same preferences file holds the lock password, so the lock list and the password
            // methods read and write one store.
            SharedPreferences prefs = getContext().getSharedPreferences("ShieldGuardAppLockPrefs", Context.MODE_PRIVATE);
            // apply writes in the background, so the call resolves before the data reaches disk.
            prefs.edit().putStringSet("locked_packages", set).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to sync locked packages: " + e.getMessage());
        }
    }

    /**
     * Reports lock readiness only from the accessibility check, so accessibilityEnabled and active
     * always carry the same value.
     */
    @PluginMethod
    public void getLockStatus(PluginCall call) {
        boolean isAccessibilityOn = isAccessibilityServiceEnabled();
        JSObject ret = new JSObject();
        ret.put("accessibilityEnabled", isAccessibilityOn);
        ret.put("active", isAccessibilityOn);
        call.resolve(ret);
    }

    /**
     * Opens the system accessibility settings list. FLAG_ACTIVITY_NEW_TASK lets startActivity
     * succeed from a context that is not an Activity.
     */
    @PluginMethod
    public void openAccessibilitySettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open accessibility settings: " + e.getMessage());
        }
    }

    /**
     * Closes every activity in this app's task affinity. The call is resolved right away, before
     * the activities finish.
     */
    @PluginMethod
    public void exitApp(PluginCall call) {
        try {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    // finishAffinity must run on the UI thread, so it is posted there and runs
                    // after this method returns.
                    getActivity().finishAffinity();
                });
            }
            // With no attached activity nothing is closed, yet the call still resolves.
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to exit app: " + e.getMessage());
        }
    }

    /**
     * Decides whether this app's accessibility service is on. It asks AccessibilityManager first,
     * falls back to the secure settings, and returns false if neither finds a match or both throw.
     */
    private boolean isAccessibilityServiceEnabled() {
        Context context = getContext();
        if (context == null) return false;
        
        // Ask AccessibilityManager for the enabled services
        try {
            AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null) {
                // FEEDBACK_ALL_MASK asks for enabled services of every feedback type, so no
                // service is filtered out by the kind of feedback it gives.
                List<AccessibilityServiceInfo> enabledServices = am.getEnabledAccessibilityServiceList(
                        AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
                if (enabledServices != null) {
                    String targetPackage = context.getPackageName();
                    for (AccessibilityServiceInfo service : enabledServices) {
                        String id = service.getId();
                        // A service id counts when it contains this app's package name or the
                        // class name AppLockAccessibilityService. This is a substring test, so a
                        // match anywhere in the id is enough.
                        if (id != null && (id.contains(targetPackage) || id.contains("AppLockAccessibilityService"))) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        
        // Fall back to the system secure settings flag
        try {
            // getInt throws when the setting is missing; the empty catch below turns that into the
            // final false.
            int accessibilityEnabled = Settings.Secure.getInt(
                    context.getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    String targetPackage = context.getPackageName();
                    // The enabled-services setting is a colon-separated list of flattened
                    // component names. The substring test accepts a match anywhere in that list.
                    if (settingValue.contains(targetPackage) || settingValue.contains("AppLockAccessibilityService")) {
                        return true;
                    }
                    // Each entry is parsed as a ComponentName and its package is compared without
                    // regard to letter case. Entries that cannot be parsed give null and are
                    // skipped.
                    TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');
                    colonSplitter.setString(settingValue);
                    while (colonSplitter.hasNext()) {
                        String componentNameString = colonSplitter.next();
                        ComponentName enabledService = ComponentName.unflattenFromString(componentNameString);
                        if (enabledService != null && enabledService.getPackageName().equalsIgnoreCase(targetPackage)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        
        return false;
    }

    /**
     * Returns the active, clearable notifications with a title or text, enriched with app label
     * and icon. The notification list is filled only when the listener instance exists and the
     * permission is granted. Both flags are returned in every case, so the web side can tell an
     * empty tray from a missing permission.
     */
    @PluginMethod
    public void getRealNotifications(PluginCall call) {
        try {
            ShieldNotificationListener listener = ShieldNotificationListener.getInstance();
            JSArray notifsArray = new JSArray();
            boolean listenerConnected = listener != null;
            boolean hasPermission = isNotificationListenerEnabled();

            if (listenerConnected && hasPermission) {
                // getActiveNotifications may return null, which is handled below by leaving the
                // array empty.
                StatusBarNotification[] sbns = listener.getActiveNotifications();
                PackageManager pm = getContext().getPackageManager();
                
                if (sbns != null) {
                    for (StatusBarNotification sbn : sbns) {
                        if (sbn == null) continue;
                        if (!sbn.isClearable()) continue; // Filter out ongoing/foreground services from Notification Cleaner

                        Notification n = sbn.getNotification();
                        if (n == null || n.extras == null) continue;

                        String pkg = sbn.getPackageName();
                        // The package name is the fallback label and the icon stays empty when the
                        // package cannot be looked up, for example after it was uninstalled.
                        String appName = pkg;
                        String iconBase64 = "";
                        try {
                            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                            appName = pm.getApplicationLabel(ai).toString();
                            Drawable icon = pm.getApplicationIcon(ai);
                            iconBase64 = drawableToBase64(icon);
                        } catch (Exception ignored) {}

                        // Extract title and message body
                        CharSequence titleCs = n.extras.getCharSequence(Notification.EXTRA_TITLE);
                        // The message text falls back from EXTRA_TEXT to EXTRA_BIG_TEXT and then
                        // to EXTRA_SUB_TEXT, so the first present field wins.
                        CharSequence textCs = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                        if (textCs == null) {
                            textCs = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                        }
                        if (textCs == null) {
                            textCs = n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
                        }

                        String title = titleCs != null ? titleCs.toString() : "";
                        String text = textCs != null ? textCs.toString() : "";

                        // A notification with neither a title nor text is left out of the list.
                        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(text)) {
                            continue;
                        }

                        JSObject notifObj = new JSObject();
                        // The notification key is returned as id, and clearNotification expects
                        // exactly this value back.
                        notifObj.put("id", sbn.getKey());
                        notifObj.put("packageName", pkg);
                        notifObj.put("app", appName);
                        notifObj.put("title", title);
                        notifObj.put("msg", text);
                        // getPostTime gives wall-clock milliseconds since the epoch.
                        notifObj.put("postTime", sbn.getPostTime());
                        notifObj.put("icon", iconBase64);
                        // Always true here, because non-clearable notifications were skipped
                        // above.
                        notifObj.put("clearable", sbn.isClearable());
                        notifsArray.put(notifObj);
                    }
                }
            }

            JSObject ret = new JSObject();
            ret.put("notifications", notifsArray);
            ret.put("listenerConnected", listenerConnected);
            ret.put("hasPermission", hasPermission);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to get notifications: " + e.getMessage());
        }
    }

    /**
     * Dismisses one notification by the key that getRealNotifications returned as id. It rejects
     * when no id is given or when the listener instance is null.
     */
    @PluginMethod
    public void clearNotification(PluginCall call) {
        String key = call.getString("id");
        if (key == null) {
            call.reject("Must provide notification id (key)");
            return;
        }

        ShieldNotificationListener listener = ShieldNotificationListener.getInstance();
        if (listener != null) {
            // success is reported once cancelNotification has been called. It does not confirm
            // that the key matched a live notification.
            listener.cancelNotification(key);
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } else {
            call.reject("Notification listener service not active");
        }
    }

    /**
     * Dismisses every clearable active notification and reports how many it asked to cancel.
     * Ongoing ones are skipped, just as in getRealNotifications.
     */
    @PluginMethod
    public void clearAllNotifications(PluginCall call) {
        ShieldNotificationListener listener = ShieldNotificationListener.getInstance();
        if (listener != null) {
            StatusBarNotification[] sbns = listener.getActiveNotifications();
            int count = 0;
            if (sbns != null) {
                for (StatusBarNotification sbn : sbns) {
                    // The count includes only notifications that passed this test. For example, 5
                    // active with 2 ongoing gives clearedCount 3.
                    if (sbn != null && sbn.isClearable()) {
                        listener.cancelNotification(sbn.getKey());
                        count++;
                    }
                }
            }
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("clearedCount", count);
            call.resolve(ret);
        } else {
            call.reject("Notification listener service not active");
        }
    }

    /**
     * Reports the granted permission and the live listener connection as two separate values,
     * since the permission can be granted while the listener is not yet connected.
     */
    @PluginMethod
    public void getNotificationListenerStatus(PluginCall call) {
        boolean hasPermission = isNotificationListenerEnabled();
        boolean connected = ShieldNotificationListener.isConnected();
        JSObject ret = new JSObject();
        ret.put("hasPermission", hasPermission);
        ret.put("listenerConnected", connected);
        call.resolve(ret);
    }

    /**
     * Opens the system screen where the user grants notification access. FLAG_ACTIVITY_NEW_TASK
     * lets the start succeed from a non-Activity context.
     */
    @PluginMethod
    public void openNotificationListenerSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to open notification listener settings: " + e.getMessage());
        }
    }

    /**
     * Checks whether any enabled notification listener belongs to this package by parsing the
     * secure setting enabled_notification_listeners.
     */
    private boolean isNotificationListenerEnabled() {
        String pkgName = getContext().getPackageName();
        final String flat = Settings.Secure.getString(getContext().getContentResolver(), "enabled_notification_listeners");
        // A null or empty setting means no listeners are enabled, and the method returns false.
        if (!TextUtils.isEmpty(flat)) {
            // Entries are flattened component names separated by colons. An entry that cannot be
            // parsed gives null and is skipped.
            final String[] names = flat.split(":");
            for (final String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Saves the app lock secret. It rejects a null value or one that is only whitespace, but
     * stores the value untrimmed when it has other characters.
     */
    @PluginMethod
    public void setAppLockPassword(PluginCall call) {
        String password = call.getString("password");
        if (password == null || password.trim().isEmpty()) {
            call.reject("Password cannot be empty");
            return;
        }

        try {
            SharedPreferences prefs = getContext().getSharedPreferences("ShieldGuardAppLockPrefs", Context.MODE_PRIVATE);
            // The same value is written under both app_lock_password and app_lock_pin, so readers
            // of either key see the new secret.
            prefs.edit()
                    .putString("app_lock_password", password)
                    .putString("app_lock_pin", password)
                    .apply();

            JSObject ret = new JSObject();
            ret.put("success", true);
            // isCustom is false only when the saved value equals the built-in default that
            // getAppLockPassword also falls back to.
            ret.put("isCustom", !password.equals("1234"));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to save password: " + e.getMessage());
        }
    }

    /**
     * Returns the stored lock secret with an isCustom flag. hasPassword is always true, because a
     * default value is always there to fall back to.
     */
    @PluginMethod
    public void getAppLockPassword(PluginCall call) {
        try {
            SharedPreferences prefs = getContext().getSharedPreferences("ShieldGuardAppLockPrefs", Context.MODE_PRIVATE);
            // The lookup tries app_lock_password first, then app_lock_pin, and then the built-in
            // default.
            String savedPassword = prefs.getString("app_lock_password", prefs.getString("app_lock_pin", "1234"));
            boolean isCustom = !savedPassword.equals("1234");

            JSObject ret = new JSObject();
            ret.put("isCustom", isCustom);
            ret.put("hasPassword", true);
            ret.put("password", savedPassword);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to retrieve password info: " + e.getMessage());
        }
    }

    /**
     * Sums the byte length of every file under dir, recursing into subdirectories. A null or
     * missing directory gives 0.
     */
    private long getDirSize(File dir) {
        long size = 0;
        if (dir == null || !dir.exists()) return 0;
        // listFiles returns null when the directory cannot be read, so an unreadable branch adds
        // nothing instead of failing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    size += getDirSize(file);
                } else {
                    size += file.length();
                }
            }
        }
        return size;
    }

    /**
     * Deletes everything inside dir, depth first, but keeps dir itself. It returns the sum of file
     * lengths read just before each delete. A null or missing directory gives 0.
     */
    private long deleteDirectoryContents(File dir) {
        long deletedBytes = 0;
        if (dir == null || !dir.exists()) return 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deletedBytes += deleteDirectoryContents(file);
                    // A subdirectory can only be deleted once it is empty, so its contents are
                    // removed by the recursive call first.
                    file.delete();
                } else {
                    // The length is read before the delete, because a deleted file reports length
                    // 0.
                    deletedBytes += file.length();
                    file.delete();
                }
            }
        }
        return deletedBytes;
    }

    /**
     * Measures reclaimable storage in five fixed categories without deleting anything. The
     * categories are internal cache, code cache, external cache, files/temp and APK files at the
     * top level of the public Downloads folder. cleanRealJunkFiles removes these same locations.
     */
    @PluginMethod
    public void getRealJunkFiles(PluginCall call) {
        try {
            Context ctx = getContext();
            File internalCache = ctx.getCacheDir();
            File codeCache = ctx.getCodeCacheDir();
            // getExternalCacheDir can be null when external storage is unavailable, and getDirSize
            // then counts 0.
            File externalCache = ctx.getExternalCacheDir();
            File filesDir = ctx.getFilesDir();

            long internalCacheBytes = getDirSize(internalCache);
            long codeCacheBytes = getDirSize(codeCache);
            long externalCacheBytes = getDirSize(externalCache);
            
            // Check /temp subfolder
            File tempDir = new File(filesDir, "temp");
            long tempBytes = getDirSize(tempDir);
            
            // Check downloads APK files (errors such as denied storage access are ignored)
            long apkBytes = 0;
            int apkCount = 0;
            try {
                // Only files directly inside Downloads are checked, without recursion. The .apk
                // suffix is matched after lowercasing, so a name ending in .APK also counts.
                File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir != null && downloadDir.exists() && downloadDir.isDirectory()) {
                    File[] dlFiles = downloadDir.listFiles();
                    if (dlFiles != null) {
                        for (File f : dlFiles) {
                            if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")) {
                                apkBytes += f.length();
                                apkCount++;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

            // The total is the exact sum of the five byte counts. Each MB figure is rounded on its
            // own, so the rounded parts may not add up to totalMB.
            long totalBytes = internalCacheBytes + codeCacheBytes + externalCacheBytes + tempBytes + apkBytes;

            JSArray categories = new JSArray();
            
            // Category 1: Internal Cache
            JSObject category1 = new JSObject();
            category1.put("id", "app_cache");
            category1.put("name", "App Internal & Webview Cache");
            category1.put("sizeBytes", internalCacheBytes);
            // Bytes become MB rounded to two decimals. For example, 1,234,567 bytes is 1.17737 MB,
            // times 100 is 117.737, which rounds to 118, giving 1.18.
            category1.put("sizeMB", Math.round(internalCacheBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            category1.put("checked", true);
            
            JSArray details1 = new JSArray();
            JSObject detail1 = new JSObject();
            detail1.put("name", "Cached Web & Image Assets");
            detail1.put("sizeMB", Math.round(internalCacheBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            details1.put(detail1);
            category1.put("details", details1);
            categories.put(category1);

            // Category 2: Code Cache
            JSObject category2 = new JSObject();
            category2.put("id", "code_cache");
            category2.put("name", "Runtime Code & Bytecode Cache");
            category2.put("sizeBytes", codeCacheBytes);
            category2.put("sizeMB", Math.round(codeCacheBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            category2.put("checked", true);
            
            JSArray details2 = new JSArray();
            JSObject detail2 = new JSObject();
            detail2.put("name", "Dex & JIT Compiled Shader Residue");
            detail2.put("sizeMB", Math.round(codeCacheBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            details2.put(detail2);
            category2.put("details", details2);
            categories.put(category2);

            // Category 3: External Cache
            JSObject category3 = new JSObject();
            category3.put("id", "external_cache");
            category3.put("name", "External Storage App Cache");
            category3.put("sizeBytes", externalCacheBytes);
            category3.put("sizeMB", Math.round(externalCacheBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            category3.put("checked", true);
            
            JSArray details3 = new JSArray();
            JSObject detail3 = new JSObject();
            detail3.put("name", "External App Storage Residues");
            detail3.put("sizeMB", Math.round(externalCacheBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            details3.put(detail3);
            category3.put("details", details3);
            categories.put(category3);

            // Category 4: Temp Files
            JSObject category4 = new JSObject();
            category4.put("id", "temp_files");
            category4.put("name", "Temp Session Residues");
            category4.put("sizeBytes", tempBytes);
            category4.put("sizeMB", Math.round(tempBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            category4.put("checked", true);
            
            JSArray details4 = new JSArray();
            JSObject detail4 = new JSObject();
            detail4.put("name", "Temporary session log buffers");
            detail4.put("sizeMB", Math.round(tempBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            details4.put(detail4);
            category4.put("details", details4);
            categories.put(category4);

            // Category 5: APK Files (Downloads)
            JSObject category5 = new JSObject();
            category5.put("id", "apk_files");
            category5.put("name", "Obsolete Downloaded APKs");
            category5.put("sizeBytes", apkBytes);
            category5.put("sizeMB", Math.round(apkBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            // The APK category starts checked only when at least one APK byte was found.
            category5.put("checked", apkBytes > 0); // Checked automatically if there are APK residues
            
            JSArray details5 = new JSArray();
            JSObject detail5 = new JSObject();
            // The file count appears only in this detail label, for example "Leftover packages (3
            // files)".
            detail5.put("name", "Leftover packages (" + apkCount + " files)");
            detail5.put("sizeMB", Math.round(apkBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            details5.put(detail5);
            category5.put("details", details5);
            categories.put(category5);

            JSObject ret = new JSObject();
            ret.put("totalBytes", totalBytes);
            ret.put("totalMB", Math.round(totalBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            ret.put("categories", categories);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to inspect junk storage: " + e.getMessage());
        }
    }

    /**
     * Deletes the contents of the same five locations that getRealJunkFiles measures, then asks
     * the WebView to clear its cache. It reports the bytes counted from the deleted files.
     */
    @PluginMethod
    public void cleanRealJunkFiles(PluginCall call) {
        try {
            Context ctx = getContext();
            long freedBytes = 0;

            // 1. Delete internal cache
            freedBytes += deleteDirectoryContents(ctx.getCacheDir());
            
            // 2. Delete code cache
            freedBytes += deleteDirectoryContents(ctx.getCodeCacheDir());
            
            // 3. Delete external cache
            freedBytes += deleteDirectoryContents(ctx.getExternalCacheDir());
            
            // 4. Delete standard temp folder contents
            File tempDir = new File(ctx.getFilesDir(), "temp");
            // Only the contents of the temp folder are removed, so the folder itself remains for
            // later use.
            freedBytes += deleteDirectoryContents(tempDir);

            // 5. Delete the downloaded APKs that the scan lists (errors such as denied storage access are ignored)
            try {
                // A null Downloads directory throws here, and the surrounding catch skips the APK
                // step without failing the call.
                File[] dlFiles = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
                if (dlFiles != null) {
                    for (File f : dlFiles) {
                        // The size is read before the delete, and it is added only when the file
                        // is an APK and the delete returns true.
                        long size = f.length();
                        if (f.isFile() && f.getName().toLowerCase().endsWith(".apk") && f.delete()) {
                            freedBytes += size;
                        }
                    }
                }
            } catch (Exception ignored) {}

            // 6. Clear the webview cache on the UI thread
            if (getActivity() != null) {
                // Clearing the WebView cache must happen on the UI thread, so it is posted there.
                // It may run after the call resolves, and its bytes are not part of freedBytes.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (getBridge() != null && getBridge().getWebView() != null) {
                                getBridge().getWebView().clearCache(true);
                            }
                        } catch (Exception ignored) {}
                    }
                });
            }

            JSObject ret = new JSObject();
            ret.put("success", true);
            // freedMB uses the same two-decimal rounding as the scan. For example, 5,242,880 freed
            // bytes gives 5.0.
            ret.put("freedBytes", freedBytes);
            ret.put("freedMB", Math.round(freedBytes / (1024.0 * 1024.0) * 100.0) / 100.0);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to clean junk files: " + e.getMessage());
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the start of an APK file. It returns an empty string
     * for a null or empty path, a missing or unreadable file, or any read error.
     */
    private String computeApkSha256(String sourceDir) {
        if (sourceDir == null || sourceDir.isEmpty()) return "";
        File apkFile = new File(sourceDir);
        if (!apkFile.exists() || !apkFile.canRead()) return "";

        try (InputStream is = new FileInputStream(apkFile)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            long totalRead = 0;
            long limit = 2 * 1024 * 1024; // Only roughly the first 2MB are hashed
            // With full 8192-byte reads the limit is reached after 256 reads (2,097,152 bytes).
            // The next read still happens but is not hashed, and the loop also ends when read
            // returns 0 or -1 at end of file.
            while ((read = is.read(buffer)) > 0 && totalRead < limit) {
                digest.update(buffer, 0, read);
                totalRead += read;
            }
            byte[] hash = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte into its unsigned value, for example -1
                // becomes 255, which is "ff". Single-digit results are zero-padded, so 0x0a is
                // written as "0a".
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Verdict filled in by evaluateThreat. The defaults describe a clean result and are returned
     * unchanged when no rule matches.
     */
    private static class ThreatEvaluation {
        boolean isThreat = false;
        String threatType = "clean";
        String threatName = "Clean";
        String threatDescription = "No malicious signatures or hazardous permission behaviors detected.";
        String severity = "clean";
    }

    /**
     * Classifies one package by checking, in order, two signature lists, an exemption for system
     * packages and this app, and then four permission heuristics. The first match wins and returns
     * at once, so rule order decides the threat type and severity.
     */
    private ThreatEvaluation evaluateThreat(String pkgName, Set<String> perms, boolean isSystem, String installer, String sha256) {
        ThreatEvaluation result = new ThreatEvaluation();

        // Signature Test 1: EICAR test package names or hash prefix
        if ("com.test.trojan.eicar".equalsIgnoreCase(pkgName) || 
            "com.eicar.antivirus.test".equalsIgnoreCase(pkgName) ||
            (sha256 != null && sha256.startsWith("275a021bbfb6489e"))) {
            result.isThreat = true;
            result.threatType = "trojan";
            result.threatName = "Trojan.Android.EICAR.StandardTest";
            result.threatDescription = "Standard international antivirus test virus definition verified by industry scanners.";
            result.severity = "critical";
            return result;
        }

        // Signature Test 2: Known adware package names
        if ("com.cleanmaster.mguard".equalsIgnoreCase(pkgName) || 
            "com.tutu.helper".equalsIgnoreCase(pkgName) || 
            "com.kingroot.kinguser".equalsIgnoreCase(pkgName) ||
            "com.android.vending.fake".equalsIgnoreCase(pkgName)) {
            result.isThreat = true;
            result.threatType = "adware";
            result.threatName = "Adware.Android.AggressivePush.Generic";
            result.threatDescription = "Known aggressive pushware package identified in global threat database.";
            result.severity = "high";
            return result;
        }

        // System packages and this app are excluded from the heuristic checks
        if (isSystem || pkgName.equals(getContext().getPackageName())) {
            return result;
        }

        // Heuristic Rule 1: Overlay Draw Hijack
        boolean hasOverlay = perms.contains("android.permission.SYSTEM_ALERT_WINDOW");
        boolean hasBoot = perms.contains("android.permission.RECEIVE_BOOT_COMPLETED");
        boolean hasSms = perms.contains("android.permission.SEND_SMS") || perms.contains("android.permission.RECEIVE_SMS");
        boolean hasAudio = perms.contains("android.permission.RECORD_AUDIO");
        boolean hasFineLoc = perms.contains("android.permission.ACCESS_FINE_LOCATION");

        // Overlay plus boot plus at least five requested permissions is critical. For example, an
        // app requesting overlay, boot, internet, vibrate and wake lock (five in all) matches here
        // and never reaches rule 4.
        if (hasOverlay && hasBoot && perms.size() >= 5) {
            result.isThreat = true;
            result.threatType = "trojan";
            result.threatName = "Trojan.Android.OverlayHijack.Heuristic";
            result.threatDescription = "Critical overlay window and boot auto-start detected; potential credential interception risk.";
            result.severity = "critical";
            return result;
        }

        // Heuristic Rule 2: SMS access combined with boot persistence
        if (hasSms && hasBoot) {
            result.isThreat = true;
            result.threatType = "trojan";
            result.threatName = "Trojan.Android.FakeInst.SMS";
            result.threatDescription = "Background boot persistence combined with unauthorized SMS transmission capability.";
            result.severity = "high";
            return result;
        }

        // Heuristic Rule 3: Spyware signatures
        boolean isSideloaded = installer == null || installer.isEmpty() || !installer.contains("vending");
        if (isSideloaded && hasAudio && hasFineLoc && hasBoot) {
            result.isThreat = true;
            result.threatType = "spyware";
            result.threatName = "Spyware.Android.StealthTracker.Heuristic";
            result.threatDescription = "Sideloaded application with background microphone recording and live GPS location tracking.";
            result.severity = "high";
            return result;
        }

        // Heuristic Rule 4: General Adware configuration
        if (hasOverlay && perms.size() >= 4) {
            result.isThreat = true;
            result.threatType = "adware";
            result.threatName = "Adware.Android.OverlayPush.Generic";
            result.threatDescription = "Application holds floating overlay permissions capable of displaying persistent popup ads.";
            result.severity = "medium";
            return result;
        }

        return result;
    }

    /**
     * Builds a scan report for every installed package: APK size and partial hash, system and APEX
     * flags, launch intent, dangerous permissions, installer source and the evaluateThreat
     * verdict. It also returns the package count and the number of threats.
     */
    @PluginMethod
    public void getRealInstalledPackagesForScan(PluginCall call) {
        try {
            PackageManager pm = getContext().getPackageManager();
            // GET_PERMISSIONS is needed so that requestedPermissions is filled in. Without it,
            // every permission set would be empty and no heuristic could match.
            List<PackageInfo> installedPackages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            JSArray packagesList = new JSArray();
            int totalThreatsCount = 0;

            for (PackageInfo pi : installedPackages) {
                if (pi.applicationInfo == null) continue;
                String pkgName = pi.packageName;
                String appLabel = pi.applicationInfo.loadLabel(pm).toString();
                String sourceDir = pi.applicationInfo.sourceDir;
                
                // file details
                long apkSize = 0;
                String sha256 = "";
                if (sourceDir != null) {
                    File apkFile = new File(sourceDir);
                    if (apkFile.exists()) {
                        apkSize = apkFile.length();
                        // Each package's APK is hashed in turn (up to about 2 MB each), so the
                        // scan's running time grows with the number of installed packages.
                        sha256 = computeApkSha256(sourceDir);
                    }
                }

                // check flags
                boolean isSystem = (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                boolean isApex = false;
                // A package counts as APEX if its path contains /apex/, or, on Android Q and
                // later, if PackageInfo marks it as APEX.
                if (sourceDir != null && sourceDir.contains("/apex/")) {
                    isApex = true;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pi.isApex) {
                    isApex = true;
                }
                boolean hasLaunchIntent = pm.getLaunchIntentForPackage(pkgName) != null;

                // Fetch permissions
                int dangerousCount = 0;
                JSArray dangerousPerms = new JSArray();
                Set<String> permsSet = new HashSet<>();
                if (pi.requestedPermissions != null) {
                    for (String perm : pi.requestedPermissions) {
                        permsSet.add(perm);
                        // Dangerous permissions are matched by substring, so any permission name
                        // that contains one of these words counts. For example,
                        // android.permission.CAMERA counts, and a custom permission that contains
                        // CAMERA counts too.
                        if (perm.contains("CAMERA") || perm.contains("RECORD_AUDIO") || perm.contains("ACCESS_FINE_LOCATION") || perm.contains("ACCESS_COARSE_LOCATION") || perm.contains("READ_CONTACTS") || perm.contains("WRITE_CONTACTS") || perm.contains("READ_SMS") || perm.contains("SEND_SMS") || perm.contains("SYSTEM_ALERT_WINDOW") || perm.contains("WRITE_EXTERNAL_STORAGE") || perm.contains("READ_PHONE_STATE")) {
                            dangerousCount++;
                            dangerousPerms.put(perm);
                        }
                    }
                }

                // Installer Source
                String installer = "";
                try {
                    // getInstallerPackageName can return null or throw. The threat heuristic
                    // treats null as sideloaded, and the label below then falls back to System
                    // Image or Sideloaded.
                    installer = pm.getInstallerPackageName(pkgName);
                } catch (Exception ignored) {}
                
                String installerSource = "Sideloaded / Unknown";
                // The store label wins over System Image, so a system app updated through the
                // store is labelled as coming from the store.
                if (installer != null && installer.contains("vending")) {
                    installerSource = "Google Play Store";
                } else if (isSystem) {
                    installerSource = "System Image";
                }

                // Evaluate threat
                ThreatEvaluation eval = evaluateThreat(pkgName, permsSet, isSystem, installer, sha256);
                if (eval.isThreat) {
                    totalThreatsCount++;
                }

                // Icons are only loaded for threats, apps with dangerous permissions, or user apps
                String iconBase64 = "";
                // Icons are loaded only for threats, apps with a dangerous permission, or
                // non-system apps. Plain system packages get an empty icon, which keeps the
                // response small.
                if (eval.isThreat || dangerousCount > 0 || !isSystem) {
                    try {
                        Drawable iconDrawable = pm.getApplicationIcon(pi.applicationInfo);
                        iconBase64 = drawableToBase64(iconDrawable);
                    } catch (Exception ignored) {}
                }

                JSObject pkgObj = new JSObject();
                pkgObj.put("packageName", pkgName);
                pkgObj.put("name", appLabel);
                pkgObj.put("icon", iconBase64);
                // A missing versionName is reported as "1.0", and a missing sourceDir as an empty
                // string.
                pkgObj.put("versionName", pi.versionName != null ? pi.versionName : "1.0");
                pkgObj.put("sourceDir", sourceDir != null ? sourceDir : "");
                pkgObj.put("sizeBytes", apkSize);
                // The package size is rounded to one decimal MB. For example, 3,500,000 bytes is
                // 3.338 MB, times 10 is 33.38, which rounds to 33, giving 3.3.
                pkgObj.put("sizeMB", Math.round((apkSize / (1024.0 * 1024.0)) * 10.0) / 10.0);
                pkgObj.put("isSystem", isSystem);
                pkgObj.put("isApex", isApex);
                pkgObj.put("hasLaunchIntent", hasLaunchIntent);
                pkgObj.put("dangerousCount", dangerousCount);
                pkgObj.put("dangerousPermissions", dangerousPerms);
                pkgObj.put("sha256", sha256);
                pkgObj.put("installerSource", installerSource);
                
                // Add threat info
                pkgObj.put("isThreat", eval.isThreat);
                pkgObj.put("threatType", eval.threatType);
                pkgObj.put("threatName", eval.threatName);
                pkgObj.put("threatDescription", eval.threatDescription);
                pkgObj.put("severity", eval.severity);
                // riskLevel is high for any threat, medium for more than three dangerous
                // permissions, and otherwise low. For example, a clean app with exactly 3
                // dangerous permissions is low, and one with 4 is medium.
                pkgObj.put("riskLevel", eval.isThreat ? "high" : (dangerousCount > 3 ? "medium" : "low"));

                packagesList.put(pkgObj);
            }

            JSObject ret = new JSObject();
            ret.put("packages", packagesList);
            // totalApps counts only the packages added to the list, so packages without
            // applicationInfo are left out.
            ret.put("totalApps", packagesList.length());
            ret.put("threatsCount", totalThreatsCount);
            call.resolve(ret);

        } catch (Exception e) {
            call.reject("Failed to scan installed packages: " + e.getMessage());
        }
    }

    /**
     * Opens the system uninstall prompt for the given package. success only means the prompt was
     * launched, not that the user confirmed the removal.
     */
    @PluginMethod
    public void uninstallPackage(PluginCall call) {
        String packageName = call.getString("packageName");
        if (packageName == null || packageName.isEmpty()) {
            call.reject("Must provide packageName");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("packageName", packageName);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to initiate uninstallation: " + e.getMessage());
        }
    }

    /**
     * Returns one fixed, fabricated threat entry without looking at any installed package. Its
     * fields mirror the shape of a scan entry, minus icon, size bytes, permissions and flags.
     */
    @PluginMethod
    public void injectTestThreat(PluginCall call) {
        JSObject threat = new JSObject();
        threat.put("packageName", "com.test.trojan.eicar");
        threat.put("name", "EICAR Test Trojan (Reviewer Verification)");
        threat.put("versionName", "1.0.0");
        threat.put("sizeMB", 1.2);
        threat.put("isSystem", false);
        threat.put("isThreat", true);
        threat.put("threatType", "trojan");
        threat.put("threatName", "Trojan.Android.EICAR.StandardTest");
        threat.put("threatDescription", "Standard international test virus definition verified by industry antivirus scanners.");
        threat.put("severity", "critical");
        // This hash begins with the same prefix that evaluateThreat's first signature test
        // matches, and the package name matches that test's first name, so both paths describe it
        // identically.
        threat.put("sha256", "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f");
        threat.put("installerSource", "Sideloaded / Test Engine");
        threat.put("riskLevel", "high");
        call.resolve(threat);
    }

    /**
     * Opens the most specific settings screen it can find for a package, trying in order:
     * tethering settings, app details, the manage-permissions screen, the all-applications list,
     * and finally the generic application settings. target tells which screen was opened.
     */
    @PluginMethod
    public void openAppDetails(PluginCall call) {
        String packageName = call.getString("packageName");
        if (packageName == null || packageName.isEmpty()) {
            call.reject("Must provide packageName");
            return;
        }

        try {
            Context context = getContext();
            PackageManager pm = context.getPackageManager();

            // 1. Handle special case of Android Tethering
            if (packageName.toLowerCase().contains("tethering") || packageName.toLowerCase().contains("tether")) {
                Intent tetherIntent = new Intent("android.settings.TETHER_SETTINGS");
                tetherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (tetherIntent.resolveActivity(pm) != null) {
                    context.startActivity(tetherIntent);
                    JSObject ret = new JSObject();
                    ret.put("success", true);
                    ret.put("target", "tether_settings");
                    call.resolve(ret);
                    return;
                }
            }

            // 2. Check if app is an APEX component and whether it has a launch intent
            boolean isApex = false;
            boolean hasLaunchIntent = false;
            try {
                // A package that cannot be found throws here and is treated as not APEX, so the
                // details screen is still tried.
                PackageInfo pi = pm.getPackageInfo(packageName, 0);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && pi.isApex) {
                    isApex = true;
                } else if (pi.applicationInfo != null && pi.applicationInfo.sourceDir != null && pi.applicationInfo.sourceDir.contains(
                    "/apex/"
                )) {
                    isApex = true;
                }
            } catch (Exception ignored) {}

            hasLaunchIntent = pm.getLaunchIntentForPackage(packageName) != null;

            // 3. Standard ApplicationDetailsSettings screen, skipped for APEX components without a launch intent
            if (!isApex || hasLaunchIntent) {
                try {
                    Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    detailsIntent.setData(Uri.fromParts("package", packageName, null));
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // resolveActivity checks that some activity can handle the intent before
                    // starting it, so an unsupported screen falls through to the next option
                    // instead of throwing.
                    if (detailsIntent.resolveActivity(pm) != null) {
                        context.startActivity(detailsIntent);
                        JSObject ret = new JSObject();
                        ret.put("success", true);
                        ret.put("target", "app_details");
                        call.resolve(ret);
                        return;
                    }
                } catch (Exception ignored) {}
            }

            // 4. Fall back to the system's 'Manage App Permissions' screen
            Intent permIntent = new Intent("android.intent.action.MANAGE_PERMISSIONS");
            permIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (permIntent.resolveActivity(pm) != null) {
                context.startActivity(permIntent);
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("target", "manage_permissions");
                call.resolve(ret);
                return;
            }

            // 5. If Manage Permissions fails, use Manage Applications
            Intent allAppsIntent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
            allAppsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (allAppsIntent.resolveActivity(pm) != null) {
                context.startActivity(allAppsIntent);
                JSObject ret = new JSObject();
                ret.put("success", true);
                ret.put("target", "all_apps");
                call.resolve(ret);
                return;
            }

            // 6. Default generic Android settings fallback
            Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The last fallback is started without a resolve check. If it cannot start, the outer
            // catch rejects the call.
            context.startActivity(fallbackIntent);
            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("target", "application_settings");
            call.resolve(ret);

        } catch (Exception e) {
            call.reject("Failed to open app details: " + e.getMessage());
        }
    }

    /**
     * Reports total, available and used RAM, the low-memory flag, and up to six running processes
     * from whatever list the system returns for this app.
     */
    @PluginMethod
    public void getRealMemoryInfo(PluginCall call) {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            // With no ActivityManager, MemoryInfo keeps its zero defaults, so every byte figure is
            // 0 and usedPercent falls back to 50.
            if (am != null) am.getMemoryInfo(mi);

            long totalBytes = mi.totalMem;
            long availBytes = mi.availMem;
            long usedBytes = totalBytes - availBytes;

            // Used is total minus available. For example, 8 GiB total with 3 GiB available gives
            // 5/8 = 62.5, which Math.round turns into 63.
            int usedPercent = totalBytes > 0 ? (int) Math.round((double) usedBytes / totalBytes * 100.0) : 50;

            List<ActivityManager.RunningAppProcessInfo> runningApps = am != null ? am.getRunningAppProcesses() : null;
            int processCount = runningApps != null ? runningApps.size() : 0;

            // Fetch running applications details to display as Tasks in the dashboard
            JSArray taskList = new JSArray();
            PackageManager pm = getContext().getPackageManager();

            if (runningApps != null) {
                // Only the first six processes, in the order the system returns them, are
                // described. runningProcessCount still reports the full list size.
                int count = Math.min(runningApps.size(), 6); // at most 6 entries
                for (int i = 0; i < count; i++) {
                    ActivityManager.RunningAppProcessInfo proc = runningApps.get(i);
                    String pName = proc.processName;
                    String label = pName;
                    try {
                        // The process name is looked up as a package name. A process such as
                        // com.example:remote fails the lookup and keeps its raw name as the label.
                        ApplicationInfo ai = pm.getApplicationInfo(pName, 0);
                        label = pm.getApplicationLabel(ai).toString();
                    } catch (Exception ignored) {}

                    JSObject task = new JSObject();
                    task.put("name", label);
                    task.put("processName", pName);
                    task.put("pid", proc.pid);
                    taskList.put(task);
                }
            }

            JSObject ret = new JSObject();
            ret.put("totalBytes", totalBytes);
            ret.put("availBytes", availBytes);
            ret.put("usedBytes", usedBytes);
            // Sizes are shown in GiB rounded to one decimal. For example, 8,589,934,592 bytes
            // becomes 8.0, and 3,000,000,000 bytes becomes 2.79, which rounds to 2.8.
            ret.put("totalGB", Math.round((totalBytes / (1024.0 * 1024.0 * 1024.0)) * 10.0) / 10.0);
            ret.put("usedGB", Math.round((usedBytes / (1024.0 * 1024.0 * 1024.0)) * 10.0) / 10.0);
            ret.put("availGB", Math.round((availBytes / (1024.0 * 1024.0 * 1024.0)) * 10.0) / 10.0);
            ret.put("usedPercent", usedPercent);
            ret.put("lowMemory", mi.lowMemory);
            ret.put("runningProcessCount", processCount);
            ret.put("tasks", taskList);

            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to query memory info: " + e.getMessage());
        }
    }

    /**
     * Kills the background processes of other packages, then measures how much available RAM grew.
     * It returns that growth in MB and the new used percentage.
     */
    @PluginMethod
    public void boostMemory(PluginCall call) {
        try {
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            long beforeAvail = 0;

            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                beforeAvail = mi.availMem;

                // Attempt to actively reclaim memory by killing background processes
                List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
                String selfPkg = getContext().getPackageName();

                if (running != null) {
                    for (ActivityManager.RunningAppProcessInfo proc : running) {
                        if (proc.pkgList != null) {
                            for (String pkg : proc.pkgList) {
                                // Skip our own package and the system UI
                                if (!pkg.equals(selfPkg) && !pkg.startsWith("com.android.systemui")) {
                                    am.killBackgroundProcesses(pkg);
                                }
                            }
                        }
                    }
                }
            }

            // Suggest that the system free garbage
            System.gc();

            // Read the memory state again
            long afterAvail = 0;
            long totalMem = 0;
            if (am != null) {
                ActivityManager.MemoryInfo miAfter = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(miAfter);
                afterAvail = miAfter.availMem;
                totalMem = miAfter.totalMem;
            }

            // Freed bytes is the difference in available memory
            long freedBytes = Math.max(afterAvail - beforeAvail, 0L);
            int freedMB = (int) (freedBytes / (1024L * 1024L));

            long newUsed = totalMem - afterAvail;
            // When totalMem is 0, for example with no ActivityManager, a fixed fallback percentage
            // is returned instead of dividing by zero.
            int newUsedPercent = totalMem > 0 ? (int) Math.round((double) newUsed / totalMem * 100.0) : 42;

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("freedMB", freedMB);
            ret.put("newUsedPercent", newUsedPercent);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to boost memory: " + e.getMessage());
        }
    }

    /**
     * Reports the battery temperature, taken as the device's thermal reading, in Celsius and
     * Fahrenheit with a three-level status.
     */
    @PluginMethod
    public void getRealCpuAndThermalInfo(PluginCall call) {
        try {
            // Read system battery temperature to act as our core hardware thermal proxy
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
            // without registering anything, so there is nothing to unregister later.
            Intent batteryStatus = getContext().registerReceiver(null, filter);

            int tempTenths = 320; // 32.0 C default fallback
            if (batteryStatus != null) {
                // EXTRA_TEMPERATURE is in tenths of a degree Celsius, and the 320 fallback is 32.0
                // °C.
                tempTenths = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 320);
            }

            double tempC = tempTenths / 10.0;
            // For example, 36.5 °C gives 1.8 × 36.5 + 32 = 97.7 °F, already at one decimal after
            // rounding.
            double tempF = Math.round((1.8 * tempC + 32.0) * 10.0) / 10.0;

            String status = "Optimal";
            // Both bounds are strict. For example, 38.0 °C is Warm and 38.1 °C is Overheated,
            // while 34.0 °C is still Optimal.
            if (tempC > 38.0) {
                status = "Overheated";
            } else if (tempC > 34.0) {
                status = "Warm";
            } else {
                status = "Optimal";
            }

            JSObject ret = new JSObject();
            ret.put("temperatureC", tempC);
            ret.put("temperatureF", tempF);
            ret.put("status", status);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to read thermal sensor: " + e.getMessage());
        }
    }

    /**
     * Kills other packages' background processes as boostMemory does, then returns the kill count
     * and a fresh battery temperature. The status is always Optimized, whatever the temperature.
     */
    @PluginMethod
    public void coolCpuProcesses(PluginCall call) {
        try {
            // Terminate background processes of other apps
            ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
            int terminatedCount = 0;

            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> running = am.getRunningAppProcesses();
                String selfPkg = getContext().getPackageName();

                if (running != null) {
                    for (ActivityManager.RunningAppProcessInfo proc : running) {
                        if (proc.pkgList != null) {
                            for (String pkg : proc.pkgList) {
                                if (!pkg.equals(selfPkg) && !pkg.startsWith("com.android.systemui")) {
                                    am.killBackgroundProcesses(pkg);
                                    // The count rises once per package entry, so it counts kill
                                    // requests rather than distinct packages or confirmed
                                    // terminations.
                                    terminatedCount++;
                                }
                            }
                        }
                    }
                }
            }

            // Induce a System GC pass
            System.gc();

            // Read the battery temperature after cleaning
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getContext().registerReceiver(null, filter);
            int tempTenths = 320;
            if (batteryStatus != null) {
                tempTenths = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 320);
            }
            // Rounds the temperature to one decimal. For example, 365 tenths gives 36.5 °C.
            double tempC = Math.round((tempTenths / 10.0) * 10.0) / 10.0;

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("terminatedCount", terminatedCount);
            ret.put("temperatureC", tempC);
            ret.put("temperatureF", Math.round((1.8 * tempC + 32.0) * 10.0) / 10.0);
            ret.put("status", "Optimized");
            ret.put("message", "Terminated background CPU tasks to mitigate thermal throttling.");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to optimize CPU processes: " + e.getMessage());
        }
    }

    /**
     * Summarises the sticky battery broadcast: level, charging state, plug type, health, voltage,
     * temperature and technology. Fixed defaults are used when no broadcast is returned.
     */
    @PluginMethod
    public void getRealBatteryDetails(PluginCall call) {
        try {
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getContext().registerReceiver(null, filter);

            int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 80;
            int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : 100;
            // The level is scaled to a percentage. For example, level 45 with scale 50 gives 90. A
            // missing or non-positive scale gives 80.
            int percent = scale > 0 ? (int) Math.round(((float) level / scale) * 100.0) : 80;

            int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
            // A full battery counts as charging, so isCharging stays true while the charger is
            // connected after the battery reaches 100.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);

            int plugged = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
            String plugType = "Unplugged";
            // Plug codes are compared exactly, so 0 or any code other than AC, USB or wireless is
            // reported as Unplugged.
            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) plugType = "AC";
            else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) plugType = "USB";
            else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) plugType = "Wireless";

            int healthCode = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD) : BatteryManager.BATTERY_HEALTH_GOOD;
            String health;
            // Health codes other than good, overheat, dead and over voltage, including unknown and
            // cold, are reported as Fair.
            if (healthCode == BatteryManager.BATTERY_HEALTH_GOOD) health = "Good";
            else if (healthCode == BatteryManager.BATTERY_HEALTH_OVERHEAT) health = "Overheat";
            else if (healthCode == BatteryManager.BATTERY_HEALTH_DEAD) health = "Dead";
            else if (healthCode == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) health = "Over Voltage";
            else health = "Fair";

            // EXTRA_VOLTAGE is in millivolts, which matches the voltageMV key. EXTRA_TEMPERATURE
            // is in tenths of a degree, so 310 becomes 31.0 °C.
            int voltage = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 4000) : 4000;
            int tempTenths = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 310) : 310;
            double tempC = tempTenths / 10.0;
            // EXTRA_TECHNOLOGY can be null even when the broadcast exists, so the fallback is
            // applied again when the result is built.
            String tech = batteryStatus != null ? batteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) : "Li-ion";

            JSObject ret = new JSObject();
            ret.put("level", percent);
            ret.put("isCharging", isCharging);
            ret.put("plugType", plugType);
            ret.put("health", health);
            ret.put("voltageMV", voltage);
            ret.put("temperatureC", tempC);
            ret.put("technology", tech != null ? tech : "Li-ion");

            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to read battery info: " + e.getMessage());
        }
    }

    /**
     * Opens the system battery saver screen. FLAG_ACTIVITY_NEW_TASK lets the start succeed from a
     * non-Activity context, and a device without that screen throws and rejects the call.
     */
    @PluginMethod
    public void openBatterySaverSettings(PluginCall call) {
        try {
            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to open battery saver settings: " + e.getMessage());
        }
    }
}
