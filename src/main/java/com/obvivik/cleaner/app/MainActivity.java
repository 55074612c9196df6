/*
 * Starts the Capacitor bridge activity, and registers the DeviceApps plugin before super.onCreate
 * creates the bridge.
 */
package com.obvivik.cleaner.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(DeviceAppsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
