/*
 * Tests the memory and CPU bridge methods against ActivityManager's memory info and running
 * process list and against the temperature in the battery broadcast. Kills are observed through
 * ShadowActivityManager's background package, which holds the package last passed to
 * killBackgroundProcesses. Process lists are swapped between calls to control what the bridge
 * sees.
 */
package com.obvivik.cleaner.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemoryAndCpuTest {
    /**
     * Bytes in a gigabyte, 1024 cubed.
     */
    private static final long GB = 1024L * 1024L * 1024L;

    private final ShadowActivityManager activityManager = shadowOf((ActivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));

    @Test
    public void memoryInfoAndBoostReportWhatIsMeasured() throws Exception {
        // 4 GB total with 1 GB available gives 3 GB used, which is 75 percent.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4 * GB;
        memory.availMem = GB;
        activityManager.setMemoryInfo(memory);
        // Seven processes: a game, this app, the system UI and four idle apps.
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process("com.example.game"));
        processes.add(process("com.obvivik.cleaner.app"));
        processes.add(process("com.android.systemui"));
        for (int i = 0; i < 4; i++) {
            processes.add(process("com.example.idle" + i));
        }
        activityManager.setProcesses(processes);
        BridgeHarness app = new BridgeHarness();

        JSONObject info = app.data("getRealMemoryInfo", new JSONObject());
        assertEquals(4.0, info.getDouble("totalGB"), 0.0);
        assertEquals(3.0, info.getDouble("usedGB"), 0.0);
        assertEquals(75, info.getInt("usedPercent"));
        // All seven count as running, but the task list holds six, with the game first.
        assertEquals(7, info.getInt("runningProcessCount"));
        assertEquals(6, info.getJSONArray("tasks").length());
        assertEquals("com.example.game", info.getJSONArray("tasks").getJSONObject(0).getString("processName"));

        // Boost sees only the first three processes; the last recorded kill is the game, so
        // neither this app nor the system UI was killed after it.
        activityManager.setProcesses(processes.subList(0, 3));
        JSONObject boost = app.data("boostMemory", new JSONObject());
        assertEquals("com.example.game", activityManager.getBackgroundPackage());
        // The memory info is unchanged after the kill, so 0 MB is freed and usage stays at 75
        // percent.
        assertEquals(0, boost.getInt("freedMB"));
        assertTrue(BridgeHarness.requested("android.permission.KILL_BACKGROUND_PROCESSES"));
        assertEquals(75, boost.getInt("newUsedPercent"));
    }

    @Test
    public void thermalStatusAndCoolingCountWhatWasTerminated() throws Exception {
        BridgeHarness app = new BridgeHarness();
        // Temperatures are in tenths of a degree: 34.0 °C is still Optimal, 34.1 and 38.0 are
        // Warm, and 39.5 is Overheated.
        assertEquals("Optimal", thermalStatusAt(app, 340));
        assertEquals("Warm", thermalStatusAt(app, 341));
        assertEquals("Warm", thermalStatusAt(app, 380));
        assertEquals("Overheated", thermalStatusAt(app, 395));
        JSONObject thermal = app.data("getRealCpuAndThermalInfo", new JSONObject());
        // The last broadcast left 395, which gives 39.5 °C, and 39.5 × 9 / 5 + 32 = 103.1 °F.
        assertEquals(39.5, thermal.getDouble("temperatureC"), 0.0);
        assertEquals(103.1, thermal.getDouble("temperatureF"), 0.0);

        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process("com.obvivik.cleaner.app"));
        processes.add(process("com.android.systemui"));
        activityManager.setProcesses(processes);
        // With only this app and the system UI running, nothing is terminated; adding the game
        // makes the count 1 and makes it the killed package.
        assertEquals(0, app.data("coolCpuProcesses", new JSONObject()).getInt("terminatedCount"));
        processes.add(process("com.example.game"));
        activityManager.setProcesses(processes);
        JSONObject cooled = app.data("coolCpuProcesses", new JSONObject());
        assertEquals(1, cooled.getInt("terminatedCount"));
        assertEquals("com.example.game", activityManager.getBackgroundPackage());
        assertEquals(39.5, cooled.getDouble("temperatureC"), 0.0);
    }

    /**
     * Sends a sticky battery broadcast that carries only the temperature extra, then reads the
     * status the bridge derives from it.
     */
    private static String thermalStatusAt(BridgeHarness app, int tenthsOfDegree) throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
        return app.data("getRealCpuAndThermalInfo", new JSONObject()).getString("status");
    }

    /**
     * The pid is the name's hash masked to its low 15 bits, so it is never negative.
     */
    private static ActivityManager.RunningAppProcessInfo process(String packageName) {
        return new ActivityManager.RunningAppProcessInfo(
                packageName, packageName.hashCode() & 0x7fff, new String[] {packageName});
    }
}
