/*
 * Checks that starting MainActivity gives a bridge with the DeviceApps plugin registered, and that
 * a call routed through it returns data.
 */
package com.obvivik.cleaner.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startRunsBridgeWithDeviceAppsRegistered() throws Exception {
        BridgeHarness app = new BridgeHarness();
        assertNotNull(app.activity.getBridge().getPlugin("DeviceApps"));
        JSONObject reply = app.call("getLockStatus", new JSONObject());
        // Prints the raw reply to show the whole envelope that the bridge sends back.
        System.out.println("DeviceApps.getLockStatus through MainActivity's bridge: " + reply);
        JSONObject status = reply.getJSONObject("data");
        assertFalse(status.getBoolean("accessibilityEnabled"));
    }
}
