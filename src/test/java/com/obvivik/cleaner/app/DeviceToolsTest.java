/*
 * Tests the DeviceApps bridge methods that list apps, scan and clean junk files, scan installed
 * packages for threats, open the uninstall and settings screens, read the battery and exit. Most
 * tests first set up device state (installed packages, files, installers, resolvable intents or a
 * sticky battery broadcast), then build BridgeHarness and check the reply data and the intents the
 * activity started. The install helper reuses BridgeHarness.installApp without a launcher entry,
 * so packages meant only for the scan carry no launcher activity.
 */
package com.obvivik.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolsTest {
    /**
     * Content written into the scanned APK file; its SHA-256 must equal EICAR_SHA256, and its
     * length is the expected sizeBytes.
     */
    private static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    private static final String EICAR_SHA256 = "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f";
    /**
     * These two permissions, combined with others, drive the threat rules checked in threatRules.
     */
    private static final String OVERLAY = "android.permission.SYSTEM_ALERT_WINDOW";
    private static final String BOOT = "android.permission.RECEIVE_BOOT_COMPLETED";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packageManager = shadowOf(context.getPackageManager());

    @Test
    public void installedAppsListsLauncherAppsButThisOne() throws Exception {
        // Two launchable apps and one without a launcher entry are installed; only Chat and Maps
        // are expected, so the daemon and this app itself are left out.
        BridgeHarness.installApp("com.example.chat", "Chat", true);
        BridgeHarness.installApp("com.example.maps", "Maps", true);
        BridgeHarness.installApp("com.example.daemon", "Daemon", false);
        BridgeHarness app = new BridgeHarness();

        JSONArray apps = app.data("getInstalledApps", new JSONObject()).getJSONArray("apps");
        Map<String, String> names = new HashMap<>();
        for (int i = 0; i < apps.length(); i++) {
            JSONObject listed = apps.getJSONObject(i);
            // Every entry repeats its package name as its id.
            assertEquals(listed.getString("packageName"), listed.getString("id"));
            String icon = listed.getString("icon");
            // Icons are PNG data URIs; bytes 1 to 3 of a PNG file read "PNG", so this check
            // confirms that real PNG data follows the base64 prefix.
            assertTrue(icon.startsWith("data:image/png;base64,"));
            byte[] png = Base64.decode(icon.substring(icon.indexOf(',') + 1), Base64.DEFAULT);
            assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
            names.put(listed.getString("packageName"), listed.getString("name"));
        }
        assertEquals(Map.of("com.example.chat", "Chat", "com.example.maps", "Maps"), names);
        // The manifest must request QUERY_ALL_PACKAGES for the listing of other apps.
        assertTrue(BridgeHarness.requested("android.permission.QUERY_ALL_PACKAGES"));
    }

    @Test
    public void junkScanSizesEachPlaceAndCleaningFreesWhatItListed() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // Writes one file for each junk place: the app cache (inside a subfolder), the code cache,
        // the external cache, files/temp and an APK in Downloads.
        File cache = write(new File(context.getCacheDir(), "img/a.bin"), 1000);
        File code = write(new File(context.getCodeCacheDir(), "b.bin"), 200);
        File external = write(new File(context.getExternalCacheDir(), "c.bin"), 30);
        File temp = write(new File(context.getFilesDir(), "temp/d.log"), 4);
        File apk = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "old.apk"), 50000);
        write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "photo.jpg"), 7);

        JSONObject junk = app.data("getRealJunkFiles", new JSONObject());
        // 1000 + 200 + 30 + 4 + 50000 = 51234; the 7-byte photo.jpg in Downloads is not counted.
        assertEquals(51234, junk.getLong("totalBytes"));
        JSONArray categories = junk.getJSONArray("categories");
        // Categories come back in a fixed order that matches these sizes: cache, code cache,
        // external cache, temp and leftover packages.
        long[] sizes = {1000, 200, 30, 4, 50000};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals(sizes[i], categories.getJSONObject(i).getLong("sizeBytes"));
        }
        // The detail entry for leftover packages names its file count.
        assertEquals("Leftover packages (1 files)",
                categories.getJSONObject(4).getJSONArray("details").getJSONObject(0).getString("name"));

        // Cleaning reports the same 51234 bytes it listed and deletes the files along with the img
        // subfolder of the cache, so a new scan finds nothing.
        assertEquals(51234, app.data("cleanRealJunkFiles", new JSONObject()).getLong("freedBytes"));
        assertFalse(cache.exists() || cache.getParentFile().exists() || code.exists() || external.exists() || temp.exists() || apk.exists());
        assertEquals(0, app.data("getRealJunkFiles", new JSONObject()).getLong("totalBytes"));
    }

    @Test
    public void scanReportsSizeHashPermissionsInstallerAndVerdict() throws Exception {
        // write() creates the file empty, and it is then filled with the EICAR text, so its size
        // equals EICAR.length().
        File eicarApk = write(new File(context.getFilesDir(), "eicar.apk"), 0);
        try (FileOutputStream out = new FileOutputStream(eicarApk)) {
            out.write(EICAR.getBytes(StandardCharsets.US_ASCII));
        }
        // The package is installed, then installed again after sourceDir points at that file, so
        // the scan sizes and hashes that file.
        PackageInfo sample = install("com.example.sample", false, "com.android.vending",
                "android.permission.CAMERA", "android.permission.INTERNET");
        sample.applicationInfo.sourceDir = eicarApk.getPath();
        packageManager.installPackage(sample);
        BridgeHarness app = new BridgeHarness();

        JSONObject scan = app.data("getRealInstalledPackagesForScan", new JSONObject());
        JSONObject found = find(scan.getJSONArray("packages"), "com.example.sample");
        assertEquals(EICAR.length(), found.getLong("sizeBytes"));
        assertEquals(EICAR_SHA256, found.getString("sha256"));
        // Of CAMERA and INTERNET, only CAMERA is reported as dangerous.
        assertEquals(new JSONArray().put("android.permission.CAMERA").toString(),
                found.getJSONArray("dangerousPermissions").toString());
        // The com.android.vending installer is reported under its store label.
        assertEquals("Google Play Store", found.getString("installerSource"));
        assertEquals("Trojan.Android.EICAR.StandardTest", found.getString("threatName"));
        // The count is at least one because other scanned packages may also be flagged.
        assertTrue(scan.getInt("threatsCount") >= 1);

        JSONObject injected = app.data("injectTestThreat", new JSONObject());
        assertEquals("com.test.trojan.eicar", injected.getString("packageName"));
        assertEquals(EICAR_SHA256, injected.getString("sha256"));
    }

    @Test
    public void threatRules() throws Exception {
        // Each package checks one rule; "a", "b" and "c" are filler permissions that only raise
        // the permission count.
        install("com.eicar.antivirus.test", false, null);
        install("com.tutu.helper", false, "com.android.vending");
        // Same permissions as overlayboot but with FLAG_SYSTEM, which the scan reports as clean
        // with a "System Image" source.
        install("com.example.systemoverlay", true, null, OVERLAY, BOOT, "a", "b", "c");
        install("com.example.overlayboot", false, null, OVERLAY, BOOT, "a", "b", "c");
        install("com.example.overlayboot4", false, null, OVERLAY, BOOT, "a", "b");
        install("com.example.smsboot", false, "com.android.vending", "android.permission.RECEIVE_SMS", BOOT);
        String[] spy = {"android.permission.RECORD_AUDIO", "android.permission.ACCESS_FINE_LOCATION", BOOT};
        install("com.example.spy", false, "com.other.store", spy);
        install("com.example.playrecorder", false, "com.android.vending", spy);
        install("com.example.overlay3", false, null, OVERLAY, "a", "b");
        BridgeHarness app = new BridgeHarness();

        JSONArray packages = app.data("getRealInstalledPackagesForScan", new JSONObject()).getJSONArray("packages");
        // The package name alone gives the EICAR verdict, with no installer and no permissions.
        assertEquals("Trojan.Android.EICAR.StandardTest", find(packages, "com.eicar.antivirus.test").getString("threatName"));
        // com.tutu.helper is flagged as adware even when it comes from the vending store.
        assertEquals("Adware.Android.AggressivePush.Generic", find(packages, "com.tutu.helper").getString("threatName"));
        assertEquals("Clean", find(packages, "com.example.systemoverlay").getString("threatName"));
        assertEquals("System Image", find(packages, "com.example.systemoverlay").getString("installerSource"));
        // Overlay plus boot with five permissions gives the hijack verdict; overlayboot4, with
        // four, drops to the medium-severity push adware verdict.
        assertEquals("Trojan.Android.OverlayHijack.Heuristic", find(packages, "com.example.overlayboot").getString("threatName"));
        assertEquals("Adware.Android.OverlayPush.Generic", find(packages, "com.example.overlayboot4").getString("threatName"));
        assertEquals("medium", find(packages, "com.example.overlayboot4").getString("severity"));
        // RECEIVE_SMS together with boot is flagged even from the vending store.
        assertEquals("Trojan.Android.FakeInst.SMS", find(packages, "com.example.smsboot").getString("threatName"));
        // Audio, fine location and boot are flagged when they come from another store, shown as
        // "Sideloaded / Unknown", but the same set from the vending store is clean.
        assertEquals("Spyware.Android.StealthTracker.Heuristic", find(packages, "com.example.spy").getString("threatName"));
        assertEquals("Sideloaded / Unknown", find(packages, "com.example.spy").getString("installerSource"));
        assertEquals("Clean", find(packages, "com.example.playrecorder").getString("threatName"));
        // Overlay with two filler permissions and no boot is not a threat and rates low risk.
        JSONObject clean = find(packages, "com.example.overlay3");
        assertFalse(clean.getBoolean("isThreat"));
        assertEquals("low", clean.getString("riskLevel"));
    }

    @Test
    public void flaggedAppOpensUninstallOrTheFirstSettingsScreenThatResolves() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // A missing packageName and an empty one are both refused with the same message.
        assertEquals("Must provide packageName", app.refusal("uninstallPackage", new JSONObject()));
        assertEquals("Must provide packageName", app.refusal("openAppDetails", new JSONObject().put("packageName", "")));
        // Uninstall starts ACTION_DELETE on a package: URI, and the manifest must request
        // REQUEST_DELETE_PACKAGES.
        app.data("uninstallPackage", new JSONObject().put("packageName", "com.example.spy"));
        Intent uninstall = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.spy", uninstall.getDataString());
        assertTrue(BridgeHarness.requested("android.permission.REQUEST_DELETE_PACKAGES"));

        // Each step makes one more settings intent resolvable and expects openAppDetails to switch
        // to it. This shows the preference order: tether settings, then app details, then manage
        // permissions, then all apps, with application settings used when nothing else resolves.
        String tethering = "com.android.networkstack.tethering";
        assertEquals("application_settings", openDetails(app, tethering, Settings.ACTION_APPLICATION_SETTINGS));
        resolvable(new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS));
        assertEquals("all_apps", openDetails(app, tethering, Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS));
        resolvable(new Intent("android.intent.action.MANAGE_PERMISSIONS"));
        assertEquals("manage_permissions", openDetails(app, tethering, "android.intent.action.MANAGE_PERMISSIONS"));
        resolvable(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", tethering, null)));
        assertEquals("app_details", openDetails(app, tethering, Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        resolvable(new Intent("android.settings.TETHER_SETTINGS"));
        assertEquals("tether_settings", openDetails(app, tethering, "android.settings.TETHER_SETTINGS"));
    }

    @Test
    public void batteryDetailsComeFromTheBatteryBroadcast() throws Exception {
        // Level 45 on a scale of 50 is reported as 90 percent, and the temperature of 367 in
        // tenths becomes 36.7 °C; the USB and overheat constants become the labels checked below.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVERHEAT)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 367)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-poly"));
        BridgeHarness app = new BridgeHarness();

        JSONObject battery = app.data("getRealBatteryDetails", new JSONObject());
        assertEquals(90, battery.getInt("level"));
        assertTrue(battery.getBoolean("isCharging"));
        assertEquals("USB", battery.getString("plugType"));
        assertEquals("Overheat", battery.getString("health"));
        assertEquals(4123, battery.getInt("voltageMV"));
        assertEquals(36.7, battery.getDouble("temperatureC"), 0.0);
        assertEquals("Li-poly", battery.getString("technology"));

        // Battery saver settings open through the bridge's activity.
        app.data("openBatterySaverSettings", new JSONObject());
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void exitAppFinishesTheActivity() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // exitApp finishes the bridge's activity.
        app.data("exitApp", new JSONObject());
        assertTrue(app.activity.isFinishing());
    }

    /**
     * Returns the target name from the reply and checks the action of the intent that was started.
     */
    private String openDetails(BridgeHarness app, String packageName, String expectedAction) throws Exception {
        String target = app.data("openAppDetails", new JSONObject().put("packageName", packageName)).getString("target");
        assertEquals(expectedAction, shadowOf(app.activity).getNextStartedActivity().getAction());
        return target;
    }

    /**
     * Adds a settings activity and a ResolveInfo for exactly this intent, so that the package
     * manager resolves it.
     */
    private void resolvable(Intent intent) {
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = packageManager.addActivityIfNotPresent(
                new android.content.ComponentName("com.android.settings", "com.android.settings.Screen"));
        packageManager.addResolveInfoForIntent(intent, settings);
    }

    /**
     * Installs through installApp without a launcher entry, sets the permissions and the system
     * flag, then installs again; an installer is recorded only when one is given.
     */
    private PackageInfo install(String packageName, boolean system, String installer, String... permissions) {
        PackageInfo info = BridgeHarness.installApp(packageName, packageName, false);
        info.requestedPermissions = permissions;
        if (system) {
            info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        }
        packageManager.installPackage(info);
        if (installer != null) {
            context.getPackageManager().setInstallerPackageName(packageName, installer);
        }
        return info;
    }

    /**
     * Searches the packages in order by packageName; a package that is missing fails the test.
     */
    private static JSONObject find(JSONArray packages, String packageName) throws Exception {
        for (int i = 0; i < packages.length(); i++) {
            if (packages.getJSONObject(i).getString("packageName").equals(packageName)) {
                return packages.getJSONObject(i);
            }
        }
        throw new AssertionError(packageName + " not scanned");
    }

    /**
     * Creates the parent folders and writes the given number of zero bytes, so the file's size
     * equals bytes.
     */
    private static File write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }
}
