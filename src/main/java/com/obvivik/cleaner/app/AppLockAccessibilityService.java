/*
 * Watches window changes through the accessibility framework and opens the password screen over
 * apps the user has chosen to lock. Each change records the foreground package in AppLockState and
 * relocks the app being left. The launcher or system UI coming up clears every unlock.
 * AppLockActivity marks a package unlocked after a correct password, which stops this service from
 * showing the screen again until the user moves to another app.
 */
package com.obvivik.cleaner.app;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

public class AppLockAccessibilityService extends AccessibilityService {

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes mark an app coming to the front; all other event types are
        // ignored.
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            return;
        }

        CharSequence eventPkg = event.getPackageName();
        if (eventPkg == null) {
            return;
        }

        String pkg = eventPkg.toString();

        // Returning to the home screen (the default launcher) or the system UI relocks every app
        android.content.pm.ResolveInfo home = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        // If no launcher resolves, home is null and only the system UI check applies. Recording
        // the launcher as foreground means the next app opened finds no unlocked previous app to
        // relock.
        if ((home != null && pkg.equals(home.activityInfo.packageName)) || pkg.equals("com.android.systemui")) {
            AppLockState.clearAll();
            AppLockState.setCurrentForegroundPackage(pkg);
            return;
        }

        // Skip our own app packages or Android system overlays
        if (pkg.equals(getPackageName()) || pkg.equals("android")) {
            // Because the lock screen shares this app's package, its appearance leaves the
            // foreground package on the target app, so the target's unlock survives the trip
            // through the lock screen.
            return;
        }

        // Relocking logic: if the package changed, we lock the previous app if it was temporarilyUnlocked
        String lastPkg = AppLockState.getCurrentForegroundPackage();
        // Example: the last package was "a" and "b" now appears, so "a" is removed from the
        // unlocked set. The same package again, or the empty value at startup, relocks nothing.
        if (!lastPkg.isEmpty() && !lastPkg.equals(pkg)) {
            AppLockState.lockPackage(lastPkg);
        }
        
        // Update current foreground app in state
        AppLockState.setCurrentForegroundPackage(pkg);

        // Load Locked Apps from SharedPreferences
        android.content.SharedPreferences prefs = getSharedPreferences("ShieldGuardAppLockPrefs", MODE_PRIVATE);
        java.util.Set<String> lockedPackages = prefs.getStringSet("locked_packages", java.util.Collections.emptySet());

        // Locked apps that are unlocked for now pass without the lock screen.
        if (lockedPackages != null && lockedPackages.contains(pkg) && !AppLockState.isTemporarilyUnlocked(pkg)) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.putExtra("target_package", pkg);
            // Flags to launch the activity on top of any other application
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // NEW_TASK is needed to start an activity from a service; SINGLE_TOP with CLEAR_TOP
            // reuses a lock screen already on top instead of stacking another.
            startActivity(intent);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
