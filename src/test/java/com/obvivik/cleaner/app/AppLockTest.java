/*
 * Exercises the app lock from end to end: the DeviceApps bridge methods that store the locked list
 * and the password, the accessibility service that reacts to window changes, and the
 * AppLockActivity screen that checks the password. The parts share state through AppLockState's
 * static members and the "ShieldGuardAppLockPrefs" preferences file, which the bridge writes and
 * the service and lock screen read. Each test seeds that state, drives events or clicks, and then
 * checks the intents that were started and the screen's outcome.
 */
package com.obvivik.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.text.InputType;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * This package is guarded in every test, and the lock intents must carry it as the
     * target_package extra.
     */
    private static final String LOCKED = "com.example.bank";

    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    /**
     * AppLockState keeps static state that outlives a test instance, so temporary unlocks and the
     * last foreground package are cleared before each test to keep the tests independent.
     */
    @Before
    public void resetLockState() {
        AppLockState.clearAll();
        AppLockState.setCurrentForegroundPackage("");
    }

    /**
     * Builds a one-key options object for a bridge call, such as a "packages" array or a
     * "password" string.
     */
    private static JSONObject options(String key, Object value) throws Exception {
        return new JSONObject().put(key, value);
    }

    @Test
    public void setUpStoresLockedSetAndPasswordWhereTheLockReadsThem() throws Exception {
        BridgeHarness app = new BridgeHarness();
        app.data("syncLockedPackages", options("packages", new JSONArray().put(LOCKED)));
        // The password reads back as "1234" before any password is stored, so a default applies
        // when none is saved.
        assertEquals("1234", app.data("getAppLockPassword", new JSONObject()).getString("password"));
        assertTrue(app.data("setAppLockPassword", options("password", "s3cret")).getBoolean("isCustom"));
        JSONObject saved = app.data("getAppLockPassword", new JSONObject());
        assertEquals("s3cret", saved.getString("password"));
        assertTrue(saved.getBoolean("isCustom"));
        // A whitespace-only password is refused with an error message, and the earlier "s3cret"
        // stays in effect for the unlock below.
        assertEquals("Password cannot be empty", app.refusal("setAppLockPassword", options("password", "  ")));

        // The synced list lands in the locked_packages string set, which is the key the service
        // test below seeds directly.
        assertTrue(lockPrefs().getStringSet("locked_packages", null).contains(LOCKED));
        // Typing the custom password on a fresh lock screen finishes it, so the bridge and the
        // screen read the same stored password.
        AppLockActivity lock = startLockScreen().get();
        ((EditText) lock.findViewById(R.id.password_input)).setText("s3cret");
        lock.findViewById(R.id.btn_unlock).performClick();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void serviceLocksLockedAppsAndRelocksOnLeaving() {
        // Seeds the locked set without the bridge; commit() writes at once, so the service sees it
        // on the first event.
        lockPrefs().edit().putStringSet("locked_packages", java.util.Set.of(LOCKED)).commit();
        // Resolves the manifest entry for the accessibility service action, then checks that the
        // entry is guarded by the bind permission and that its metadata points at the service
        // config XML.
        ResolveInfo declared = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent("android.accessibilityservice.AccessibilityService"), PackageManager.GET_META_DATA).get(0);
        assertEquals(AppLockAccessibilityService.class.getName(), declared.serviceInfo.name);
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", declared.serviceInfo.permission);
        assertEquals(R.xml.accessibility_service_config, declared.serviceInfo.metaData.getInt("android.accessibilityservice"));
        // Registers a launcher that answers MAIN with the HOME and DEFAULT categories, so that a
        // window from this package counts as the home screen in the steps below.
        ComponentName home = new ComponentName("com.google.android.apps.nexuslauncher", "Launcher");
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(home);
        packages.addIntentFilterForActivity(home, homeFilter);
        AppLockAccessibilityService service = Robolectric.setupService(AppLockAccessibilityService.class);

        // A window from an app that is not locked starts nothing, and a window from the locked app
        // starts AppLockActivity for it.
        service.onAccessibilityEvent(windowOf("com.example.notes"));
        assertNull(application.getNextStartedActivity());
        service.onAccessibilityEvent(windowOf(LOCKED));
        Intent lock = application.getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(LOCKED, lock.getStringExtra("target_package"));

        // While the package is temporarily unlocked its windows pass through, and switching to
        // another app drops the unlock.
        AppLockState.setTemporarilyUnlocked(LOCKED);
        service.onAccessibilityEvent(windowOf(LOCKED));
        assertNull(application.getNextStartedActivity());
        service.onAccessibilityEvent(windowOf("com.example.notes"));
        assertFalse(AppLockState.isTemporarilyUnlocked(LOCKED));

        // Going to the home screen also drops the unlock, so reopening the locked app brings the
        // lock back.
        AppLockState.setTemporarilyUnlocked(LOCKED);
        service.onAccessibilityEvent(windowOf("com.google.android.apps.nexuslauncher"));
        assertFalse(AppLockState.isTemporarilyUnlocked(LOCKED));
        service.onAccessibilityEvent(windowOf(LOCKED));
        assertEquals(LOCKED, application.getNextStartedActivity().getStringExtra("target_package"));
    }

    @Test
    public void lockScreenChecksPasswordAndLeavesForHome() {
        // The app is installed as launchable so that its label gives the title "Bank is Locked"
        // and a correct password can launch it.
        BridgeHarness.installApp(LOCKED, "Bank", true);
        // The stored password replaces the default; commit() makes it readable when the screen is
        // created.
        lockPrefs().edit().putString("app_lock_password", "2468").commit();
        AppLockActivity lock = startLockScreen().get();
        EditText password = lock.findViewById(R.id.password_input);
        TextView status = lock.findViewById(R.id.status_text);
        TextView toggle = lock.findViewById(R.id.btn_toggle_visibility);
        assertEquals("Bank is Locked", ((TextView) lock.findViewById(R.id.app_title)).getText().toString());

        // Each click on the toggle flips both the button text and the input variation; masking
        // with TYPE_MASK_VARIATION compares only the variation bits.
        toggle.performClick();
        assertEquals("HIDE", toggle.getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        toggle.performClick();
        assertEquals("SHOW", toggle.getText().toString());
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);

        // A wrong password shows the error text in the status color, clears the field and keeps
        // the screen open.
        password.setText("1111");
        lock.findViewById(R.id.btn_unlock).performClick();
        assertEquals("Incorrect password. Try again.", status.getText().toString());
        assertEquals(0xFFEF4444, status.getCurrentTextColor());
        assertEquals("", password.getText().toString());
        assertFalse(lock.isFinishing());

        // The keyboard's Done action submits like the unlock button does; on success the package
        // is marked temporarily unlocked, an activity in the target package starts and the screen
        // finishes.
        password.setText("2468");
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(AppLockState.isTemporarilyUnlocked(LOCKED));
        assertEquals(LOCKED, shadowOf(lock).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(lock.isFinishing());

        // Cancel and Back both send the user to the home screen and finish, instead of returning
        // to the locked app.
        AppLockActivity cancelled = startLockScreen().get();
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertTrue(shadowOf(cancelled).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(cancelled.isFinishing());

        AppLockActivity backed = startLockScreen().get();
        backed.onBackPressed();
        assertTrue(shadowOf(backed).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(backed.isFinishing());
    }

    @Test
    public void lockStatusFollowsAccessibilitySettings() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // With no accessibility settings written, the lock reports that it is inactive.
        assertFalse(app.data("getLockStatus", new JSONObject()).getBoolean("active"));

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Accessibility enabled with only another service listed still reads as inactive; the lock
        // becomes active once its own component appears in the colon-separated
        // ENABLED_ACCESSIBILITY_SERVICES list.
        Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.ReaderService");
        assertFalse(app.data("getLockStatus", new JSONObject()).getBoolean("active"));
        Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.example.reader/.ReaderService:com.obvivik.cleaner.app/.AppLockAccessibilityService");
        JSONObject status = app.data("getLockStatus", new JSONObject());
        assertTrue(status.getBoolean("accessibilityEnabled"));
        assertTrue(status.getBoolean("active"));

        // The settings shortcut starts the accessibility settings screen from the bridge's
        // activity.
        app.data("openAccessibilitySettings", new JSONObject());
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app.activity).getNextStartedActivity().getAction());
    }

    /**
     * Names the same preferences file the lock code reads, so that seeded values reach it.
     */
    private static SharedPreferences lockPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ShieldGuardAppLockPrefs", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume so that its views exist; the
     * target_package extra names the app the screen locks.
     */
    private static ActivityController<AppLockActivity> startLockScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppLockActivity.class)
                .putExtra("target_package", LOCKED);
        return Robolectric.buildActivity(AppLockActivity.class, intent).setup();
    }

    /**
     * The service reacts to window-state changes, so only the event type and the package name are
     * set.
     */
    private static AccessibilityEvent windowOf(String packageName) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        return event;
    }
}
