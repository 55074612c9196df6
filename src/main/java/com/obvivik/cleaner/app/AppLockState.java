/*
 * Keeps in-memory lock state shared by the accessibility service and the lock screen: which
 * packages are unlocked for now and which package was last seen in front. Nothing is saved, so all
 * unlocks are lost when the process ends.
 */
package com.obvivik.cleaner.app;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AppLockState {
    // Set of package names the user has unlocked and not yet left
    private static final Set<String> temporarilyUnlockedPackages = Collections.synchronizedSet(new HashSet<>());
    
    // The package of the app currently displayed in the foreground
    private static volatile String currentForegroundPackage = "";

    public static boolean isTemporarilyUnlocked(String packageName) {
        // Null is treated as locked.
        if (packageName == null) return false;
        return temporarilyUnlockedPackages.contains(packageName);
    }

    public static void setTemporarilyUnlocked(String packageName) {
        if (packageName != null) {
            temporarilyUnlockedPackages.add(packageName);
        }
    }

    public static void lockPackage(String packageName) {
        if (packageName != null) {
            temporarilyUnlockedPackages.remove(packageName);
        }
    }

    public static void clearAll() {
        temporarilyUnlockedPackages.clear();
    }

    public static String getCurrentForegroundPackage() {
        return currentForegroundPackage;
    }

    public static void setCurrentForegroundPackage(String pkg) {
        currentForegroundPackage = pkg != null ? pkg : "";
    }
}
